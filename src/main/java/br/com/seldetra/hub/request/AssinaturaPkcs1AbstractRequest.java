/*
 * Provides the shared fields and validation rules for PKCS#1 signing requests, which
 * FinalizarAssinaturaPkcs1Request extends. Six string fields are required, and Bean Validation
 * also checks constraints on inherited fields when a subclass instance is validated.
 * formatoDadosSaida is optional, and the signature format and operation type carry defaults.
 * toString builds a common prefix that a subclass can extend.
 */
package br.com.seldetra.hub.request;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

public abstract class AssinaturaPkcs1AbstractRequest {

	/**
	 * Each required field carries both constraints, so an empty string fails only the NotEmpty
	 * check while null is caught by NotNull.
	 */
	@NotNull(message = "Parâmetro 'padrao' não pode ser nulo.")
	@NotEmpty(message = "Parâmetro 'padrao' não pode ser vazio.")
	private String padrao;

	@NotNull(message = "Parâmetro 'perfil' não pode ser nulo.")
	@NotEmpty(message = "Parâmetro 'perfil' não pode ser vazio.")
	private String perfil;

	@NotNull(message = "Parâmetro 'certificado' não pode ser nulo.")
	@NotEmpty(message = "Parâmetro 'certificado' não pode ser vazio.")
	private String certificado;

	@NotNull(message = "Parâmetro 'formatoDadosEntrada' não pode ser nulo.")
	@NotEmpty(message = "Parâmetro 'formatoDadosEntrada' não pode ser vazio.")
	private String formatoDadosEntrada;

	@NotNull(message = "Parâmetro 'nonce' não pode ser nulo.")
	@NotEmpty(message = "Parâmetro 'nonce' não pode ser vazio.")
	private String nonce;

	@NotNull(message = "Parâmetro 'algoritmoDeHash' não pode ser nulo.")
	@NotEmpty(message = "Parâmetro 'algoritmoDeHash' não pode ser vazio.")
	private String algoritmoDeHash;

	/**
	 * The only field without constraints, so it may stay null.
	 */
	private String formatoDadosSaida;

	/**
	 * HASH here and ASSINATURA below hold until a setter replaces them.
	 */
	private String formatoAssinatura = "HASH";

	private String tipoOperacao = "ASSINATURA";

	public String getFormatoDadosSaida() {
		return formatoDadosSaida;
	}

	public void setFormatoDadosSaida(String formatoDadosSaida) {
		this.formatoDadosSaida = formatoDadosSaida;
	}

	public String getPadrao() {
		return padrao;
	}

	public void setPadrao(String padrao) {
		this.padrao = padrao;
	}

	public String getPerfil() {
		return perfil;
	}

	public void setPerfil(String perfil) {
		this.perfil = perfil;
	}

	public String getCertificado() {
		return certificado;
	}

	public void setCertificado(String certificado) {
		this.certificado = certificado;
	}

	public String getFormatoDadosEntrada() {
		return formatoDadosEntrada;
	}

	public void setFormatoDadosEntrada(String formatoDadosEntrada) {
		this.formatoDadosEntrada = formatoDadosEntrada;
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public String getAlgoritmoDeHash() {
		return algoritmoDeHash;
	}

	public void setAlgoritmoDeHash(String algoritmoDeHash) {
		this.algoritmoDeHash = algoritmoDeHash;
	}

	public String getTipoOperacao() {
		return tipoOperacao;
	}

	public void setTipoOperacao(String tipoOperacao) {
		this.tipoOperacao = tipoOperacao;
	}

	public String getFormatoAssinatura() {
		return formatoAssinatura;
	}

	public void setFormatoAssinatura(String formatoAssinatura) {
		this.formatoAssinatura = formatoAssinatura;
	}

	@Override
	public String toString() {
		StringBuilder texto = new StringBuilder();
		// certificado is not printed, and algoritmoDeHash appears under the key algoritmoHash;
		// with nonce n1 and padrao X the text starts nonce=n1,padrao=X, and any unset field prints
		// as null.
		texto.append("nonce=" + nonce);
		texto.append(",padrao=" + padrao);
		texto.append(",perfil=" + perfil);
		texto.append(",formatoDadosEntrada=" + formatoDadosEntrada);
		texto.append(",algoritmoHash=" + algoritmoDeHash);
		texto.append(",formatoDadosSaida=" + formatoDadosSaida);
		texto.append(",tipoOperacao=" + tipoOperacao);
		texto.append(",formatoAssinatura=" + formatoAssinatura);
		return texto.toString();
	}

}

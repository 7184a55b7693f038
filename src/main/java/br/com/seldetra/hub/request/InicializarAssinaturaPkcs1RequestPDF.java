/*
 * Carries the data that starts a PKCS#1 signing operation: profile, hash algorithm, input and
 * output formats, the signer certificate and a list of nonce strings. It has the same fields,
 * constraints and toString layout as InicializarAssinaturaPkcs1RequestXML, so a change to one
 * class leaves the two out of step unless both are edited. The constraints take effect only when a
 * caller validates the object.
 */
package br.com.seldetra.hub.request;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotEmpty;

public class InicializarAssinaturaPkcs1RequestPDF {

	/**
	 * perfil, algoritmoHash, formatoDadosSaida and formatoDadosEntrada carry only NotNull, so an
	 * empty string passes them; certificado also rejects the empty string.
	 */
	@NotNull(message = "Parâmetro 'perfil' de 'dados_inicializar' não pode ser nulo.")
	private String perfil;

	@NotNull(message = "Parâmetro 'algoritmoHash' de 'dados_inicializar' não pode ser nulo.")
	private String algoritmoHash;

	@NotNull(message = "Parâmetro 'formatoDadosSaida' de 'dados_inicializar' não pode ser nulo.")
	private String formatoDadosSaida;

	@NotNull(message = "Parâmetro 'certificado' de 'dados_inicializar' não pode ser nulo.")
	@NotEmpty(message = "Parâmetro 'certificado' de 'dados_inicializar' não pode ser vazio.")
	private String certificado;

	@NotNull(message = "Parâmetro 'formatoDadosEntrada' de 'dados_inicializar' não pode ser nulo.")
	private String formatoDadosEntrada;

	/**
	 * Together these constraints require a list with at least one element; the elements themselves
	 * have no constraint, so null or empty nonces still pass.
	 */
	@Size(min = 1, message = "Parâmetro 'nonces' de 'dados_inicializar' não pode ser vazio.")
	@NotNull(message = "Parâmetro 'nonces' de 'dados_inicializar' não pode ser nulo.")
	private List<String> nonces;

	public InicializarAssinaturaPkcs1RequestPDF() {
	}

	public String getPerfil() {
		return perfil;
	}

	public void setPerfil(String perfil) {
		this.perfil = perfil;
	}

	public String getAlgoritmoHash() {
		return algoritmoHash;
	}

	public void setAlgoritmoHash(String algoritmoHash) {
		this.algoritmoHash = algoritmoHash;
	}

	public String getFormatoDadosSaida() {
		return formatoDadosSaida;
	}

	public void setFormatoDadosSaida(String formatoDadosSaida) {
		this.formatoDadosSaida = formatoDadosSaida;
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

	public List<String> getNonces() {
		return nonces;
	}

	public void setNonces(List<String> nonces) {
		this.nonces = nonces;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		text.append("nonces=[");
		// nonces has no default, so toString needs it set first; nonces n1 and n2 print as
		// nonces=[n1,n2], an empty list prints as nonces=[], and certificado is never printed.
		for (String s : this.nonces) {
			text.append(s);
			text.append(",");
		}
		// remove a vírgula final
		if (!this.nonces.isEmpty()) {
			text.deleteCharAt(text.length() - 1);
		}
		text.append("]");
		text.append(",perfil=" + this.perfil);
		text.append(",algoritmoHash=" + this.algoritmoHash);
		text.append(",formatoDadosEntrada=" + this.formatoDadosEntrada);
		text.append(",formatosDadosSaida=" + this.formatoDadosSaida);
		return text.toString();
	}

}

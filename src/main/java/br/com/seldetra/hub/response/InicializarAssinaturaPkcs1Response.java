/*
 * Response of the first PKCS#1 step. It holds values shared by the whole batch (nonce, profile,
 * standard, hash algorithm, and input and output formats) plus one AssinaturaInicializada per item
 * the client must encrypt. Entries are appended in call order by addAssinaturaInicializada.
 * setAssinaturasInicializadas replaces the whole list.
 */
package br.com.seldetra.hub.response;

import br.com.seldetra.hub.model.AssinaturaInicializada;

import java.util.ArrayList;
import java.util.List;

/**
 * Resposta do primeiro passo da assinatura PKCS#1: os dados a serem cifrados pelo cliente, cada
 * um com o seu nonce.
 */
public class InicializarAssinaturaPkcs1Response {

	/**
	 * This batch-level nonce is separate from the nonce that each AssinaturaInicializada carries.
	 */
	private String nonce;

	private String perfil;

	private String padrao;

	private String algoritmoHash;

	private String formatoDadosEntrada;

	private String formatoDadosSaida;

	private List<AssinaturaInicializada> assinaturasInicializadas;

	public InicializarAssinaturaPkcs1Response() {
		// Começa vazia para que addAssinaturaInicializada possa ser usado sem o setter.
		this.assinaturasInicializadas = new ArrayList<AssinaturaInicializada>();
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public String getPerfil() {
		return perfil;
	}

	public void setPerfil(String perfil) {
		this.perfil = perfil;
	}

	public String getPadrao() {
		return padrao;
	}

	public void setPadrao(String padrao) {
		this.padrao = padrao;
	}

	public String getAlgoritmoHash() {
		return algoritmoHash;
	}

	public void setAlgoritmoHash(String algoritmoHash) {
		this.algoritmoHash = algoritmoHash;
	}

	public String getFormatoDadosEntrada() {
		return formatoDadosEntrada;
	}

	public void setFormatoDadosEntrada(String formatoDadosEntrada) {
		this.formatoDadosEntrada = formatoDadosEntrada;
	}

	public String getFormatoDadosSaida() {
		return formatoDadosSaida;
	}

	public void setFormatoDadosSaida(String formatoDadosSaida) {
		this.formatoDadosSaida = formatoDadosSaida;
	}

	/**
	 * Returns the live list, so changes made through it show up in the response.
	 */
	public List<AssinaturaInicializada> getAssinaturasInicializadas() {
		return assinaturasInicializadas;
	}

	public void setAssinaturasInicializadas(List<AssinaturaInicializada> assinaturasInicializadas) {
		this.assinaturasInicializadas = assinaturasInicializadas;
	}

	/**
	 * Appends to whichever list is current, so after setAssinaturasInicializadas(null) this throws
	 * NullPointerException.
	 */
	public void addAssinaturaInicializada(AssinaturaInicializada assinaturaInicializada) {
		this.assinaturasInicializadas.add(assinaturaInicializada);
	}

}

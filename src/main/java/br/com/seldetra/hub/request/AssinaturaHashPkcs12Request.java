/*
 * Carries the parameters of a hash signing request for a PKCS#12 certificate: the signer, profile,
 * data format, hash algorithm and a list of hash strings, with the signature format and operation
 * type already set. Callers fill it through the setters, and toString renders every field on one
 * line for logging.
 */
package br.com.seldetra.hub.request;

import java.util.ArrayList;
import java.util.List;

public class AssinaturaHashPkcs12Request {

	private String signatario;
	private String perfil;

	private String formatoDados;

	private String algoritmoHash;
	private List<String> hashes;

	/**
	 * Starts as HASH, and tipoOperacao below starts as ASSINATURA; a setter call replaces either
	 * one.
	 */
	private String formatoAssinatura = "HASH";

	private String tipoOperacao = "ASSINATURA";

	public AssinaturaHashPkcs12Request() {
		// Starting with an empty list lets toString iterate hashes without a null check; a list
		// later passed to setHashes replaces it and must not be null for toString to work.
		this.hashes = new ArrayList<String>();
	}

	public String getFormatoDados() {
		return formatoDados;
	}

	public void setFormatoDados(String formatoDados) {
		this.formatoDados = formatoDados;
	}

	public String getAlgoritmoHash() {
		return algoritmoHash;
	}

	public void setAlgoritmoHash(String algoritmoHash) {
		this.algoritmoHash = algoritmoHash;
	}

	public List<String> getHashes() {
		return hashes;
	}

	public void setHashes(List<String> hashes) {
		this.hashes = hashes;
	}

	public String getSignatario() {
		return signatario;
	}

	public void setSignatario(String signatario) {
		this.signatario = signatario;
	}

	public String getPerfil() {
		return perfil;
	}

	public void setPerfil(String perfil) {
		this.perfil = perfil;
	}

	public String getTipoOperacao() {
		return this.tipoOperacao;
	}

	public void setTipoOperacao(String tipoOperacao) {
		this.tipoOperacao = tipoOperacao;
	}

	public String getFormatoAssinatura() {
		return this.formatoAssinatura;
	}

	public void setFormatoAssinatura(String formatoAssinatura) {
		this.formatoAssinatura = formatoAssinatura;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("signatario=" + this.signatario);
		stringBuilder.append(",perfil=" + this.perfil);
		stringBuilder.append(",algoritmoHash=" + this.algoritmoHash);
		stringBuilder.append(",formatoDados=" + this.formatoDados);
		stringBuilder.append(",tipoOperacao=" + this.tipoOperacao);
		stringBuilder.append(",formatoAssinatura=" + this.formatoAssinatura);
		stringBuilder.append(",hashes=[");
		// Each hash gets a trailing comma and the last comma is then removed, so hashes a and b
		// print as hashes=[a,b]; the isEmpty guard keeps the opening bracket from being deleted,
		// so an empty list prints hashes=[].
		for (String h : this.hashes) {
			stringBuilder.append(h);
			stringBuilder.append(",");
		}
		// remove a vírgula final
		if (!this.hashes.isEmpty()) {
			stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		}
		stringBuilder.append("]");
		return stringBuilder.toString();
	}

}

package br.com.seldetra.hub.model;

public class AssinaturaPKCS12PDF {

	/** CNPJ ou CPF do titular do certificado. Informação utilizada para localizar certificado do usuário. **/
	private String signatario;

	/** Perfil associado a assinatura **/
	private String perfil;

	/** Nome do algoritmo hash que será utilizado **/
	private String algoritmoHash;

	/**
	 * @return the signatario
	 */
	public String getSignatario() {
		return this.signatario;
	}

	/**
	 * @param signatario the signatario to set
	 */
	public void setSignatario(final String signatario) {
		this.signatario = signatario;
	}

	public String getPerfil() {
		return this.perfil;
	}

	public void setPerfil(String perfil) {
		this.perfil = perfil;
	}

	/**
	 * @return the algoritmoHash
	 */
	public String getAlgoritmoHash() {
		return this.algoritmoHash;
	}

	/**
	 * @param algoritmoHash the algoritmoHash to set
	 */
	public void setAlgoritmoHash(final String algoritmoHash) {
		this.algoritmoHash = algoritmoHash;
	}

	@Override
	public String toString() {
		final StringBuilder texto = new StringBuilder();
		texto.append("signatario=" + this.signatario);
		texto.append(",perfil=" + this.perfil);
		texto.append(",algoritmoHash=" + this.algoritmoHash);
		return texto.toString();
	}
}

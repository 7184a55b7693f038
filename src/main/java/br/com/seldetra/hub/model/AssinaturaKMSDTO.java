package br.com.seldetra.hub.model;

import javax.validation.constraints.NotNull;

public class AssinaturaKMSDTO {

	private String signatario;

	@NotNull(message = "Parâmetro 'algoritmoHash' de 'dados_assinatura' não pode ser nulo.")
	private String algoritmoHash;

	@NotNull(message = "Parâmetro 'perfil' de 'dados_assinatura' não pode ser nulo.")
	private String perfil;

	private String uuid;

	/**
	 * @return the signatario
	 */
	public String getSignatario() {
		return signatario;
	}

	/**
	 * @param signatario the signatario to set
	 */
	public void setSignatario(String signatario) {
		this.signatario = signatario;
	}

	/**
	 * @return the algoritmoHash
	 */
	public String getAlgoritmoHash() {
		return algoritmoHash;
	}

	/**
	 * @param algoritmoHash the algoritmoHash to set
	 */
	public void setAlgoritmoHash(String algoritmoHash) {
		this.algoritmoHash = algoritmoHash;
	}

	/**
	 * @return the perfil
	 */
	public String getPerfil() {
		return perfil;
	}

	/**
	 * @param perfil the perfil to set
	 */
	public void setPerfil(String perfil) {
		this.perfil = perfil;
	}

	/**
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * @param uuid the uuid to set
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	@Override
	public String toString() {
		return "CPF=" + signatario + ",uuid=" + uuid + ",algoritmoHash=" + algoritmoHash + ",perfil=" + perfil;
	}
}

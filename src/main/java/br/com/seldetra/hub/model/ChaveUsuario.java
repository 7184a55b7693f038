package br.com.seldetra.hub.model;

/**
 * Utilizado na consulta de certificados.
 */
public class ChaveUsuario {

	private String uuid;

	/** CPF, CNPJ ou e-mail, dependendo do tipo de certificado. **/
	private String identificador;

	/** certificado codificado. **/
	private Certificado certificado;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getIdentificador() {
		return identificador;
	}

	public void setIdentificador(String identificador) {
		this.identificador = identificador;
	}

	public Certificado getCertificado() {
		return certificado;
	}

	public void setCertificado(Certificado certificado) {
		this.certificado = certificado;
	}

}

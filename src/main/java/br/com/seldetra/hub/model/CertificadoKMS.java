package br.com.seldetra.hub.model;

public class CertificadoKMS {
	
	private String uuidChave;
	private String encoded;
	
	public CertificadoKMS() {
		// Construtor Padrão
	}
	
	/**
	 * 
	 * @param uuidChave UUID da chave em que o certificado encoded pertence.
	 * @param encoded Certificado codificado em Base64.
	 */
	public CertificadoKMS(String uuidChave, String encoded) {
		this.uuidChave = uuidChave;
		this.encoded = encoded;
	}
	
	/**
	 * @return the uuidChave UUID da chave em que o certificado encoded pertence.
	 */
	public String getUuidChave() {
		return uuidChave;
	}
	
	/**
	 * @param uuidChave the uuidChave to set
	 */
	public void setUuidChave(String uuidChave) {
		this.uuidChave = uuidChave;
	}
	
	/**
	 * @return the encoded
	 */
	public String getEncoded() {
		return encoded;
	}
	
	/**
	 * @param encoded the encoded to set
	 */
	public void setEncoded(String encoded) {
		this.encoded = encoded;
	}
}

package br.com.seldetra.hub.model;

import java.util.Date;

/**
 * Utilizado na consulta de certificados.
 */
public class Certificado {

	/** certificado codificado em base64. **/
	private String encoded;

	/** Data até a qual o certificado é válido. */
	private Date naoDepois;

	/**
	 * @return the naoDepois
	 */
	public Date getNaoDepois() {
		return naoDepois;
	}

	/**
	 * @param naoDepois the naoDepois to set
	 */
	public void setNaoDepois(Date naoDepois) {
		this.naoDepois = naoDepois;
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

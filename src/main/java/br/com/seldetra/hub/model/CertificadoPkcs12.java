package br.com.seldetra.hub.model;

/**
 * Arquivo PKCS#12 de um signatário cadastrado no gerenciador de certificados.
 */
public class CertificadoPkcs12 {

	private String cpf;

	/** conteúdo do arquivo PKCS#12. **/
	private byte[] encoded;

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public byte[] getEncoded() {
		return encoded;
	}

	public void setEncoded(byte[] encoded) {
		this.encoded = encoded;
	}

}

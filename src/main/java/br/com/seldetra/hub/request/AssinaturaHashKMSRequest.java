package br.com.seldetra.hub.request;

/**
 * Requisição de assinatura de hashes com chave do KMS: os mesmos campos da requisição PKCS#12, mais o uuid.
 */
public class AssinaturaHashKMSRequest extends AssinaturaHashPkcs12Request {

	/** identificador do compartimento/certificado no KMS (opcional). **/
	private String uuid;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public String toString() {
		return "uuid=" + this.uuid + "," + super.toString();
	}

}

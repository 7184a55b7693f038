package br.com.seldetra.x509.carimbo.enums;

/**
 * Lista os OIDs utilizados como auxiliares para
 * construção da requisição de um carimbo.
 *
 */
public enum BRyAtributosRequisicao {
	
	/**
	 * OID do atributo que indica ao servidor que a resposta do carimbo
	 * conterá o certificado utilizado na assinatura dele.
	 */
	OID_EXTENSAO_CERTIFICADO("1.3.6.1.4.1.14975.2.3.0"),
	/**
	 * OID do atributo que indica ao servidor que a resposta do carimbo
	 * conterá os atributos com informações do carimbo que foram
	 * assinados.
	 */
	OID_EXTENSAO_ASSINATURA("1.3.6.1.4.1.14975.2.3.1"),
	/**
	 * OID do atributo que indica ao servidor que o hash encaminhado para
	 * carimbagem no nó principal está em Base 64. Enviado somente no
	 * nó assinador.
	 */
	OID_EXTENSAO_DETACHED("1.3.6.1.4.1.14975.2.5.0"),
	
	/**
	 * This enum has no lookup by OID, unlike the other attribute enums, so callers only read
	 * values out through getOID.
	 */
	OID_POLITICA_BRY("1.3.6.1.4.1.14975.2.1.0");
	
	/**
	 * Set once in the constructor and never reassigned, so each constant's OID is fixed.
	 */
	private String oid;
	
	private BRyAtributosRequisicao(String oid) {
		this.oid = oid;
	}
	
	public final String getOID() {
		return this.oid;
	}
}

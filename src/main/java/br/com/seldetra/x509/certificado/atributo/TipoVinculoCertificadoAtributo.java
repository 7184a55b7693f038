package br.com.seldetra.x509.certificado.atributo;

/**
 * How an attribute certificate is bound to its holder. TitularCertificadoAtributo.toString chooses
 * which fields to print from this value.
 */
public enum TipoVinculoCertificadoAtributo {
	
	/**
	 * Identificador único do certificado dado pelo emissor.
	 */
	ISSUER_SERIAL,
	
	/**
	 * Identificador do certificado através do seu titular.
	 */
	SUBJECT,
	
	/**
	 * Identificador do certificado através do hash do seu conteúdo.
	 */
	HASH_CERT,
	
	/**
	 * Identificados do certificado através do hash da chave pública.
	 */
	HASH_PUB_KEY;
	
}

package br.com.seldetra.x509.certificado.atributo;

/**
 * Kinds of attribute certificate; CIE is parsed by X509CertificadoAtributoCIE.
 */
public enum TipoCertificadoAtributo {

	/**
	 * Atributo de Carteira de Identidade do Estudante - CIE
	 */
	CIE,

	ALVARA;
}

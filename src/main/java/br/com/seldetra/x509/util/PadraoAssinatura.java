/*
 * Signature formats that X509Util.getPadraoAssinatura can report for a stream.
 */
package br.com.seldetra.x509.util;

public enum PadraoAssinatura {
	
	CADES,
	
	CMS,
	
	PDF,
	
	PADES,
	
	XADES,
	
	XML
	
}

/*
 * Names the supported signature formats as plain constants, with no fields or behaviour.
 */
package br.com.seldetra.comuns.status.enums;

public enum PadraoAssinaturaEnum {
	
	CMS,
	
	PDF, 
	
	CADES, 
	
	XADES, 
	
	XML, 
	
	PADES; 

}

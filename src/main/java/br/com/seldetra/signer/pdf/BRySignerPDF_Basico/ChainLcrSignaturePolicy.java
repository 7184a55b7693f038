/*
 * Extends the chain profile by also requiring the CRL attribute in both unsigned mandatory lists.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

public class ChainLcrSignaturePolicy extends ChainSignaturePolicy
{
	public ChainLcrSignaturePolicy() throws ExcecaoPoliticaAssinatura
	{
		super(null);
	}
	
	@Override
	protected void parse(byte[] data) throws ExcecaoPoliticaAssinatura {
		// super.parse runs first, so CADEIA_LCR overrides CADEIA. The CRL OID, together with the
		// chain OID, lets TimestampAttributeBase store the timestamper's chain, CRLs and OCSP
		// response.
		super.parse(data);
		
		perfil = Perfil.CADEIA_LCR;
		
		//atributos não assinados obrigatórios
		atributosNaoAssinadosObrigatorios.add(SignatureOids.crlAttrOid.getId().intern());
		atributosNaoAssinadosObrigatoriosVerificador.add(SignatureOids.crlAttrOid.getId().intern());
	}
}

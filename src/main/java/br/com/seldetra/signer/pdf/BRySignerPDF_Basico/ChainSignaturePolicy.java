/*
 * Requires the chain attribute on top of the basic CMS lists, in both the signer and the verifier
 * unsigned mandatory lists.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

public class ChainSignaturePolicy extends BasicSignaturePolicy
{
	public ChainSignaturePolicy(byte[] data) throws ExcecaoPoliticaAssinatura
	{
		super(null);
	}
	
	@Override
	protected void parse(byte[] data) throws ExcecaoPoliticaAssinatura {
		// Parent lists are filled first, then perfil is replaced with CADEIA.
		super.parse(data);
		
		perfil = Perfil.CADEIA;
		
		//atributos não assinados obrigatórios
		atributosNaoAssinadosObrigatorios.add(SignatureOids.chainAttrOid.getId().intern());
		atributosNaoAssinadosObrigatoriosVerificador.add(SignatureOids.chainAttrOid.getId().intern());
	}
}

/*
 * Turns the T policy into profile ETSI_LT by adding the chain and CRL OIDs as required unsigned
 * attributes. They go into both the signer list and the verifier list.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

public class PoliticaCadesLT extends PoliticaCadesT
{
	public PoliticaCadesLT() throws ExcecaoPoliticaAssinatura
	{
		// No root data is passed on, so this policy's content depends only on the parse chain.
		super(null);
	}

	@Override
	protected void parse(byte[] raizes) throws ExcecaoPoliticaAssinatura
	{
		// The parent parse runs first, so the ETSI_LT assignment below replaces the ETSI_T profile
		// it sets.
		super.parse(raizes);
		perfil = Perfil.ETSI_LT;
		atributosNaoAssinadosObrigatorios.add((SignatureOids.chainAttrOid.getId().intern()));
		atributosNaoAssinadosObrigatorios.add((SignatureOids.crlAttrOid.getId().intern()));
		atributosNaoAssinadosObrigatoriosVerificador.add((SignatureOids.chainAttrOid.getId().intern()));
		atributosNaoAssinadosObrigatoriosVerificador.add((SignatureOids.crlAttrOid.getId().intern()));
	}
}

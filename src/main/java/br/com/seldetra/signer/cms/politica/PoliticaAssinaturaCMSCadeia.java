/*
 * Extends the basic CMS policy with the chain profile, adding the certificate-chain OID as a
 * required unsigned attribute for both signer and verifier.
 */
package br.com.seldetra.signer.cms.politica;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

/**
 * Política de assinatura CMS com perfil cadeia.
 */
public class PoliticaAssinaturaCMSCadeia extends PoliticaAssinaturaCMSBasica{

	public PoliticaAssinaturaCMSCadeia(byte[] politicaBytes) throws ExcecaoPoliticaAssinatura{
		// The constructor's bytes are not passed on; neither this parse nor its parent reads them.
		super(null);
	}
		
	@Override
	protected void parse(byte [] politicaBytes) throws ExcecaoPoliticaAssinatura{

		super.parse(politicaBytes);

		perfil = Perfil.CADEIA;

		atributosNaoAssinadosObrigatorios.add(CadesOids.certificateChainOid.getId().intern());
		atributosNaoAssinadosObrigatoriosVerificador.add(CadesOids.certificateChainOid.getId().intern());

	}
	
}

/*
 * Builds on the chain policy with the CADEIA_LCR profile, requiring the revocation-data OID as an
 * unsigned attribute for both signer and verifier.
 */
package br.com.seldetra.signer.cms.politica;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

/**
 * Política de assinatura CMS com perfil cadeia e LCR.
 */
public class PoliticaAssinaturaCMSCadeiaLCR extends PoliticaAssinaturaCMSCadeia{

	public PoliticaAssinaturaCMSCadeiaLCR() throws ExcecaoPoliticaAssinatura{
		super(null);
	}
	
	@Override
	protected void parse(byte [] politicaBytes) throws ExcecaoPoliticaAssinatura{
		// Parent setup runs first so the chain attributes are kept and the profile set below
		// replaces CADEIA.
		super.parse(politicaBytes);

		perfil = Perfil.CADEIA_LCR;

		atributosNaoAssinadosObrigatorios.add(CadesOids.revocationDataOid.getId().intern());
		atributosNaoAssinadosObrigatoriosVerificador.add(CadesOids.revocationDataOid.getId().intern());

	}

}

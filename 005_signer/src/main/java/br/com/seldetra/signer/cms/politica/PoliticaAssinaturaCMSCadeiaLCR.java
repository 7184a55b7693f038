/*
 * Chain-with-revocation profile: runs the chain profile's parse, then sets CADEIA_LCR and also
 * requires the revocation-data OID as an unsigned attribute for both signer and verifier.
 */
package br.com.seldetra.signer.cms.politica;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeOids;

public class PoliticaAssinaturaCMSCadeiaLCR extends PoliticaAssinaturaCMSCadeia {

	public PoliticaAssinaturaCMSCadeiaLCR() throws ExcecaoPoliticaAssinatura {
		super(null);
	}

	@Override
	protected void parse(byte[] politica) throws ExcecaoPoliticaAssinatura {
		// The profile is assigned after super.parse, because each parent level sets its own
		// profile first and this one must win.
		super.parse(politica);
		perfil = Perfil.CADEIA_LCR;

		atributosNaoAssinadosObrigatorios.add(AttributeOids.REVOCATION_DATA.getId().intern());

		atributosNaoAssinadosObrigatoriosVerificador.add(AttributeOids.REVOCATION_DATA.getId().intern());
	}
}

/*
 * Reuses the basic XML policy unchanged except for its profile, which becomes CADEIA_LCR.
 */
package br.com.seldetra.signer.xml.politica;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

public class PoliticaAssinaturaXMLCadeiaLCR extends PoliticaAssinaturaXMLBasica {
	public PoliticaAssinaturaXMLCadeiaLCR() throws ExcecaoPoliticaAssinatura {
	}

	@Override
	protected void parse(byte[] dados) throws ExcecaoPoliticaAssinatura {
		super.parse(dados);
		// Must follow super.parse, which sets BASICA first; reversing them would leave the basic
		// profile.
		this.perfil = Perfil.CADEIA_LCR;
	}
}

/*
 * Signature policy that parses its parameters as the basic XML policy does, then sets the profile
 * to COMPLETA, replacing whatever value the parse set.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

public final class PoliticaCompleta extends PoliticaAssinaturaXMLBasica {

	public PoliticaCompleta() throws ExcecaoPoliticaAssinatura {
		super();
	}
	
	@Override
	protected final void parse(byte[] parametros) throws ExcecaoPoliticaAssinatura {
		super.parse(parametros);
		perfil = Perfil.COMPLETA;
	}

}

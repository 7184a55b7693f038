/*
 * XAdES policy of profile ETSI_LT: it reuses the ETSI_T parse unchanged, so it requires the same
 * signature timestamp, and only replaces the profile.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

public class PoliticaAssinaturaXAdESLT extends PoliticaAssinaturaXAdEST {

	public PoliticaAssinaturaXAdESLT() throws ExcecaoPoliticaAssinatura {
		super(null);
	}
	
	@Override
	protected void parse(byte[] pArquivo)
			throws ExcecaoPoliticaAssinatura {
		
		super.parse(pArquivo);
		
		// Must follow super.parse, or the ETSI_T profile would overwrite it.
		this.perfil = Perfil.ETSI_LT;
	}

}

/*
 * XAdES policy of profile ETSI_T: parse runs the ETSI_B parse, then replaces the profile and
 * requires the signature timestamp as an unsigned attribute and as a general one.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

public class PoliticaAssinaturaXAdEST extends PoliticaAssinaturaXAdESETSIB {

	public PoliticaAssinaturaXAdEST(byte[] pArquivo)
			throws ExcecaoPoliticaAssinatura {
		// The given bytes are dropped; null is passed to the base instead.
		super(null);
	}

	@Override
	protected void parse(byte[] pArquivo)
			throws ExcecaoPoliticaAssinatura {
		
		super.parse(pArquivo);
		
		this.perfil = Perfil.ETSI_T;

	    this.atributosNaoAssinadosObrigatorios.add(SignatureQNames.SIGNATURE_TIME_STAMP.getLocalPart());
	    this.atributosObrigatorios.add(SignatureQNames.SIGNATURE_TIME_STAMP.getLocalPart());
	}

}

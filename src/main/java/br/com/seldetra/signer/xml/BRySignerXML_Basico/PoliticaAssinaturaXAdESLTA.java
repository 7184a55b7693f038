/*
 * XAdES policy of profile ETSI_LTA: parse runs the whole ancestor chain first, then replaces the
 * profile and requires the archive timestamp.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

public final class PoliticaAssinaturaXAdESLTA extends PoliticaAssinaturaXAdESLT {

	/**
	 * The implicit super() runs the LT constructor, which passes null up the chain.
	 */
	public PoliticaAssinaturaXAdESLTA() throws ExcecaoPoliticaAssinatura {	}

	@Override
	protected final void parse(byte[] pArquivo) throws ExcecaoPoliticaAssinatura {
		
		super.parse(pArquivo);
		
		this.perfil = Perfil.ETSI_LTA;
		
		this.atributosObrigatorios.add(SignatureQNames.ARCHIVE_TIME_STAMP.getLocalPart());
		this.atributosNaoAssinadosObrigatorios.add(SignatureQNames.ARCHIVE_TIME_STAMP.getLocalPart());
	}
}

/*
 * Extends the LT profile to LTA by keeping all of its requirements and adding the archive
 * timestamp v3 as a mandatory unsigned attribute.
 */
package br.com.seldetra.signer.cades.politica.etsi;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeOids;

/**
 * Classe que representa o perfil baseline LTA.
 * 
 */
public class PoliticaAssinaturaCAdESBLTA extends PoliticaAssinaturaCAdESBLT {
	
	/**
	 * The parent's no-argument constructor is called implicitly, and it passes null bytes upward.
	 */
	public PoliticaAssinaturaCAdESBLTA() throws ExcecaoPoliticaAssinatura {
	}

	@Override
	protected void parse(byte[] bytesPolitica) throws ExcecaoPoliticaAssinatura {
		super.parse(bytesPolitica);
		this.perfil = Perfil.ETSI_LTA;
		// The archive timestamp is added both to the unsigned list and to the overall required
		// list.
		this.atributosNaoAssinadosObrigatorios.add(AttributeOids.ARCHIVE_TIMESTAMP_V3.getId().intern());
		this.atributosObrigatorios.add(AttributeOids.ARCHIVE_TIMESTAMP_V3.getId().intern());
	}

}

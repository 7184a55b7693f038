/*
 * Builds the baseline LT profile on top of the T profile by reusing its parse, relabelling the
 * profile, and requiring certificate chain and revocation data as unsigned attributes, both for
 * the signer and in the verifier's list.
 */
package br.com.seldetra.signer.cades.politica.etsi;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeOids;

/**
 * Classe que representa o perfil baseline LT.
 * 
 */
public class PoliticaAssinaturaCAdESBLT extends PoliticaAssinaturaCAdESBT {
	
	public PoliticaAssinaturaCAdESBLT() throws ExcecaoPoliticaAssinatura {
		// No encoded policy exists for this profile, so null is passed upward.
		super(null);
	}

	@Override
	protected void parse(byte[] bytesPolitica) throws ExcecaoPoliticaAssinatura {
		// The parent runs first so that its attribute lists exist, and then the profile is
		// overwritten with LT.
		super.parse(bytesPolitica);
		this.perfil = Perfil.ETSI_LT;
		this.atributosNaoAssinadosObrigatorios.add(AttributeOids.CERTIFICATE_CHAIN.getId().intern());
		this.atributosNaoAssinadosObrigatorios.add(AttributeOids.REVOCATION_DATA.getId().intern());
		this.atributosNaoAssinadosObrigatoriosVerificador
				.add(AttributeOids.CERTIFICATE_CHAIN.getId().intern());
		this.atributosNaoAssinadosObrigatoriosVerificador.add(AttributeOids.REVOCATION_DATA.getId().intern());

	}

}

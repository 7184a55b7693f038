/*
 * Builds the CAdES B-LT policy on top of B-T. On top of what B-T requires, it makes the
 * certificate chain and the revocation data required unsigned attributes, both for creating
 * signatures and in the verifier set.
 */
package br.com.seldetra.signer.cades.politica.etsi;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

/**
 * CAdES-B-LT
 * <p>
 * CAdES-T + OCSP/CRL
 */
public class PoliticaAssinaturaCAdESBLT extends PoliticaAssinaturaCAdESBT {

	/**
	 * Default constructor
	 *
	 * @throws ExcecaoPoliticaAssinatura
	 */
	public PoliticaAssinaturaCAdESBLT() throws ExcecaoPoliticaAssinatura {
		// Passes null, and the B-T constructor passes null on to B-B in any case, so no originator
		// reference reaches the base policy from this level.
		super(null);
	}

	@Override
	protected void parse(final byte[] originatorRef) throws ExcecaoPoliticaAssinatura {
		// super.parse must run first: it fills the B-B and B-T sets and sets perfil to ETSI_T,
		// which the next assignment overwrites with ETSI_LT.
		super.parse(originatorRef);

		/** Define o perfil como B-LT. */
		perfil = Perfil.ETSI_LT;

		// INCLUIR CERTIFICADOS E LCR'S OBRIGAToRIOS.
		/** Certificados obrigatorios. */
		atributosNaoAssinadosObrigatorios.add(CadesOids.certificateChainOid.getId().intern());
		atributosNaoAssinadosObrigatorios.add(CadesOids.revocationDataOid.getId().intern());
		// Only the two unsigned-attribute sets receive these OIDs; atributosObrigatorios is not
		// extended at this level.
		atributosNaoAssinadosObrigatoriosVerificador.add(CadesOids.certificateChainOid.getId().intern());
		atributosNaoAssinadosObrigatoriosVerificador.add(CadesOids.revocationDataOid.getId().intern());
	}
}

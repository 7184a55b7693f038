package br.com.seldetra.signer.cades.politica.etsi;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

/**
 * CAdES-B-LTA
 * <p>
 * CAdES-T + OCSP/CRL + Archive Timestamp
 */
public class PoliticaAssinaturaCAdESBLTA extends PoliticaAssinaturaCAdESBLT {

	/**
	 * Default constructor
	 *
	 * @throws ExcecaoPoliticaAssinatura
	 */
	public PoliticaAssinaturaCAdESBLTA() throws ExcecaoPoliticaAssinatura {
		super();
	}

	@Override
	protected void parse(final byte[] originatorRef) throws ExcecaoPoliticaAssinatura {
		// Inherits the B-LT attributes, including the verifier list. Only the profile is replaced,
		// this time with ETSI_LTA.
		super.parse(originatorRef);

		/** Define o perfil como B-LTA. */
		perfil = Perfil.ETSI_LTA;

		/** Carimbo de tempo de arquivamento obrigatorio. */
		atributosNaoAssinadosObrigatorios.add(CadesOids.archiveTimeStampV3Oid.getId().intern());
		// The archive timestamp OID is also required in the general set, but it is not added to
		// the verifier list.
		atributosObrigatorios.add(CadesOids.archiveTimeStampV3Oid.getId().intern());
	}
}

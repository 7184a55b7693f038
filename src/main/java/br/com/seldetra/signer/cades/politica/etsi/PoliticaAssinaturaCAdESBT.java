package br.com.seldetra.signer.cades.politica.etsi;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * CAdES-B-T
 * <p>
 * CAdES-BES + Timestamp
 */
public class PoliticaAssinaturaCAdESBT extends PoliticaAssinaturaCAdESBB {

	/**
	 * Default constructor
	 *
	 * @param originatorRef is ignored for CAdES-BT
	 * @throws ExcecaoPoliticaAssinatura
	 */
	public PoliticaAssinaturaCAdESBT(final byte[] originatorRef) throws ExcecaoPoliticaAssinatura {
		// Always passes null, whatever the caller gives, so B-T and its subclasses never forward
		// an originatorRef.
		super(null);
	}

	@Override
	protected void parse(final byte[] originatorRef) throws ExcecaoPoliticaAssinatura {
		super.parse(originatorRef);

		/** Define o perfil como B-T. */
		perfil = Perfil.ETSI_T;

		// The timestamp OID goes into both the unsigned-mandatory set and the general mandatory
		// set, and B-LT and B-LTA inherit both entries.
		atributosNaoAssinadosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
	}
}

/*
 * Builds the CAdES baseline B signature policy. parse sets standard CADES, profile ETSI_B and
 * version 2.0, and fills the attribute OID sets. The B-T policy extends this class and the LT and
 * LTA policies extend B-T; each of them calls super.parse first and then adds its own OIDs and
 * replaces the profile.
 */
package br.com.seldetra.signer.cades.politica.etsi;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * CAdES-BB
 */
public class PoliticaAssinaturaCAdESBB extends PoliticaAssinatura {

	/**
	 * Default constructor
	 *
	 * @param originatorRef passed on to the base policy
	 * @throws ExcecaoPoliticaAssinatura
	 */
	public PoliticaAssinaturaCAdESBB(final byte[] originatorRef) throws ExcecaoPoliticaAssinatura {
		// The argument goes to the base policy; parse in this class does not read originatorRef.
		super(originatorRef);
	}

	@Override
	protected void parse(final byte[] originatorRef) throws ExcecaoPoliticaAssinatura {
		// Subclasses keep these three values except perfil, which each later level overwrites
		// after calling super.parse.
		padrao = Padrao.CADES;
		perfil = Perfil.ETSI_B;
		versao = 2.0f;

		// The same four OIDs (content type, message digest, signing time and ETSI signing
		// certificate) go into both the signed-required set and the general required set; intern()
		// makes equal OID strings share one instance.
		atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
		atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());
		atributosAssinadosObrigatorios.add(CadesOids.signingCertificateEtsiOid.getId().intern());

		// The general required set mirrors the signed-required set here, and the B-T and LTA
		// levels add their timestamp OIDs to it as well.
		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());
		atributosObrigatorios.add(CadesOids.signingCertificateEtsiOid.getId().intern());

		// These attributes are accepted but not required: content hint, commitment type and
		// signer attributes v2.
		atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_contentHint.getId().intern());
		atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId().intern());
		atributosOpcionais.add(CadesOids.signerAttributeV2Oid.getId().intern());
	}
}

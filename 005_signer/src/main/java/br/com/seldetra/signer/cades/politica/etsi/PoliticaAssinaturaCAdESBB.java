package br.com.seldetra.signer.cades.politica.etsi;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeOids;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Classe que representa o perfil baseline B.
 *
 */
public class PoliticaAssinaturaCAdESBB extends PoliticaAssinatura {

	public PoliticaAssinaturaCAdESBB(byte[] politica) throws ExcecaoPoliticaAssinatura {
		super(politica);
	}

	@Override
	protected void parse(byte[] bytesPolitica) throws ExcecaoPoliticaAssinatura {
		// The baseline B profile reads no policy document. The bytes are ignored and every field
		// is fixed here.
		this.padrao = Padrao.CADES;
		this.perfil = Perfil.ETSI_B;
		this.versao = 2.0f;

		// Each mandatory signed attribute is also added to atributosObrigatorios below, so the two
		// lists must be kept in step when one changes.
		this.atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());// 'Content type attribute; Reference: PKCS#9 and RFC 3852.'
		this.atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());// 'Message digest attribute; Reference: PKCS#9 and RFC 3852.'
		this.atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());// 'Signing time attribute; Reference: PKCS#9 and RFC 3852.'
		this.atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId().intern());

		this.atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());// 'Content type attribute; Reference: PKCS#9 and RFC 3852.'
		this.atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());// 'Message digest attribute; Reference: PKCS#9 and RFC 3852.'
		this.atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());// 'Signing time attribute; Reference: PKCS#9 and RFC 3852.'
		this.atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId().intern());

		// Atributos opcionais do padrão ETSI B
		this.atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_contentHint.getId().intern()); // 'Content hints attribute; Reference and object identifier: RFC 2634
		this.atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId().intern()); // 'Commitment Type Indication.'
		// Only three optional attributes are listed here. Signing time is already mandatory above.
		this.atributosOpcionais.add(AttributeOids.SIGNER_ATTR_V2.getId().intern());

	}

}

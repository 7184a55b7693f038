/*
 * Describes a fixed CAdES AD-RB signature policy in code rather than decoding one from bytes.
 * parse ignores its argument and fills the inherited fields with constants: four mandatory signed
 * attributes, a validity window, and four accepted signature suites.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.SuiteAssinatura;

import java.math.BigInteger;
import java.util.Calendar;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public final class PoliticaAssinaturaAdrbPadrao
        extends PoliticaAssinatura {

	public PoliticaAssinaturaAdrbPadrao() throws ExcecaoPoliticaAssinatura {
		// Null is passed because this class's parse never reads policy bytes.
		super(null);
	}

	@Override
	protected final void parse(final byte[] bytesPolitica)
	        throws ExcecaoPoliticaAssinatura {
		padrao = Padrao.CADES;
		perfil = Perfil.ADRB;
		versao = 0;
		atributosObrigatorios.add(
				PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest
		        .getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signingCertificateV2
                .getId().intern());

		atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId
		        .getId().intern());

		final Calendar calendar = Calendar.getInstance();

		// Calendar months are zero-based, so 0 means January. The time of day is whatever
		// getInstance captured.
		calendar.set(1900, 0, 1);
		dataEmissao = calendar.getTime();
		dataInicioValidade = calendar.getTime();

		// The same Calendar is reused, so the start dates must be read before this second set
		// call.
		calendar.set(2900, 0, 1);
		dataFimValidade = calendar.getTime();

		// Each suite pairs an algorithm with a key size, giving four combinations: SHA-256 or
		// SHA-512 with RSA, at 2048 or 4096 bits.
		algoritmosRestritos.add(new SuiteAssinatura(
		        AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION,
		        BigInteger.valueOf(2048)));

		algoritmosRestritos.add(new SuiteAssinatura(
		        AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION,
		        BigInteger.valueOf(4096)));

		algoritmosRestritos.add(new SuiteAssinatura(
		        AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION,
		        BigInteger.valueOf(2048)));

		algoritmosRestritos.add(new SuiteAssinatura(
		        AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION,
		        BigInteger.valueOf(4096)));
	}
}

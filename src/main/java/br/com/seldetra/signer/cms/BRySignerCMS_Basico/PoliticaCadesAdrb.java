/*
 * Supplies a CAdES ADR-B signature policy whose values come from constants in code: parse never
 * reads its byte argument and fills in the standard, profile, required signed attributes, validity
 * window and allowed algorithm and key-size suites.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.SuiteAssinatura;

import java.math.BigInteger;
import java.util.Calendar;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public final class PoliticaCadesAdrb
	extends PoliticaAssinatura
{

	/**
	 * 
	 * <p>Política padrão de assinatura CAdES ADR-B, definindo os
	 * atributos obrigatórios para o padrão.</p>
	 *
	 */
	public PoliticaCadesAdrb()
		throws ExcecaoPoliticaAssinatura
	{
		// No policy bytes are given, since parse takes all its values from constants.
		super(null);
	}
	
	@Override
	protected final void parse(final byte[] readAllBytes)
		throws ExcecaoPoliticaAssinatura
	{
		this.padrao = Padrao.CADES;
		this.perfil = Perfil.ADRB;
		this.versao = 0f;
		
		// Four attribute OIDs are stored as interned dotted strings: content type, message digest,
		// signing certificate v2 and signature policy identifier.
		this.atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		this.atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
		this.atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId().intern());
		this.atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId.getId().intern());

		final Calendar instance = Calendar.getInstance();
		// Calendar months are zero-based, so month 0 is January; only year, month and day are set,
		// so the current time of day carries into all three values.
		instance.set(1900, 0, 1);
		this.dataEmissao = instance.getTime();
		this.dataInicioValidade = instance.getTime();
		instance.set(2900, 0, 1);
		this.dataFimValidade = instance.getTime();
		
		// Four suites are allowed: SHA-256 and SHA-512 with RSA, each at key sizes of 2048 and
		// 4096 bits.
		this.algoritmosRestritos.add(new SuiteAssinatura(AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION, BigInteger.valueOf(2048L)));
		this.algoritmosRestritos.add(new SuiteAssinatura(AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION, BigInteger.valueOf(4096L)));
		this.algoritmosRestritos.add(new SuiteAssinatura(AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION, BigInteger.valueOf(2048L)));
		this.algoritmosRestritos.add(new SuiteAssinatura(AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION, BigInteger.valueOf(4096L)));
	}
	
}

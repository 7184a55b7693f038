/*
 * Defines a permissive default policy for verifying CAdES signatures. It requires only the content
 * type, message digest and signing time attributes, uses version 0 and profile ETSI_B, and sets
 * the validity window from 1900 to 2900, so signing times in that range pass the date check.
 */
package br.com.seldetra.signer.cades.politica.etsi;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import java.util.Calendar;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Default policy for CAdES signature verification
 */
public class PoliticaAssinaturaCAdESVerificacaoETSI extends PoliticaAssinatura {

	/**
	 * Default constructor
	 *
	 * @throws ExcecaoPoliticaAssinatura
	 */
	public PoliticaAssinaturaCAdESVerificacaoETSI() throws ExcecaoPoliticaAssinatura {
		// No originator reference is given, and parse never reads its argument.
		super(null);
	}

	@Override
	protected void parse(final byte[] originatorRef) throws ExcecaoPoliticaAssinatura {
		padrao = Padrao.CADES;
		perfil = Perfil.ETSI_B; // pode ser qualquer perfil
		// Version 0.0 separates this verification policy from the 2.0 creation policies.
		versao = 0.0f;

		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());

		// qualquer data anterior ao ano 2000
		final Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based, so 0 is January; the hour, minute and second stay at the
		// current time because only year, month and day are set.
		cal.set(1900, 0, 1);
		dataEmissao = cal.getTime();
		// Calendar.getTime returns a new Date on each call, so dataEmissao and dataInicioValidade
		// are separate objects with the same instant.
		dataInicioValidade = cal.getTime();
		// qualquer data posterior ao ano 2000
		cal.set(2900, 0, 1);
		// The same calendar is reused, so only the year changes to 2900 and the time of day is
		// kept.
		dataFimValidade = cal.getTime();
	}
}

/*
 * Defines a fixed legacy CAdES ETSI_B policy with version 0.0. It requires only content type,
 * message digest and signing time, and adds nothing to the signed-only or optional lists. Its
 * issue date, validity start and validity end come from one reused Calendar.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import java.util.Calendar;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public final class PoliticaCadesBLegada extends PoliticaAssinatura
{
	public PoliticaCadesBLegada() throws ExcecaoPoliticaAssinatura
	{
		super(null);
	}

	@Override
	protected final void parse(byte[] raizes) throws ExcecaoPoliticaAssinatura
	{
		padrao = Padrao.CADES;
		perfil = Perfil.ETSI_B;
		versao = 0.0f;

		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());

		// Calendar.set(year, month, day) uses a zero-based month, so 0 is January, and it keeps
		// the current time-of-day fields. Each getTime call returns a new Date, so reusing cal
		// below does not change the dates already assigned.
		Calendar cal = Calendar.getInstance();
		cal.set(1900, 0, 1);
		dataEmissao = cal.getTime();
		dataInicioValidade = cal.getTime();

		cal.set(2900, 0, 1);
		dataFimValidade = cal.getTime();
	}
}

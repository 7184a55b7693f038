/*
 * Fills a fixed CAdES policy with profile ETSI_B and version 2.0. The same four OIDs (content
 * type, message digest, signing time and signing certificate) go into both the signed-required
 * list and the general required list. The class also adds three optional attributes. The T, LT and
 * LTA policies call this parse first and then build on its lists.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class PoliticaCadesB extends PoliticaAssinatura
{
	public PoliticaCadesB(byte[] raizes) throws ExcecaoPoliticaAssinatura 
	{
		super(raizes);
	}

	/**
	 * The raizes argument is accepted but not read here, so every instance gets the same attribute
	 * sets.
	 */
	@Override
	protected void parse(byte[] raizes) throws ExcecaoPoliticaAssinatura 
	{
		padrao = Padrao.CADES;
		perfil = Perfil.ETSI_B;
		versao = 2.0f;

		// The four entries here match the four added to atributosObrigatorios below, so changing
		// one list means changing the other.
		atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
		atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());
		atributosAssinadosObrigatorios.add((SignatureOids.signingCertificateAttrOid.getId().intern()));
		
		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());
		atributosObrigatorios.add(SignatureOids.signingCertificateAttrOid.getId().intern());

		// Optional entries are added only to atributosOpcionais, with no counterpart in the
		// required lists.
		atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_contentHint.getId().intern());
		atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId().intern());
		atributosOpcionais.add(SignatureOids.signerAttrV2.getId().intern());
	}
}

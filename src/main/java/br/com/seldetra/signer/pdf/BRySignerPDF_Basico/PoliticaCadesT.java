/*
 * Extends the B policy into profile ETSI_T by adding the signature time-stamp token. It is added
 * both as a required unsigned attribute and as a general required attribute.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class PoliticaCadesT extends PoliticaCadesB
{
	public PoliticaCadesT(byte[] raizes) throws ExcecaoPoliticaAssinatura
	{
		// The raizes argument is dropped and null is passed up instead.
		super(null);
	}

	@Override
	protected void parse(byte[] raizes) throws ExcecaoPoliticaAssinatura
	{
		// The B setup runs first, so ETSI_T replaces ETSI_B while the B attribute lists are kept.
		super.parse(raizes);
		perfil = Perfil.ETSI_T;
		atributosNaoAssinadosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
	}
}

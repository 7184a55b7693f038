/*
 * Defines the timestamp profile: the basic CMS lists plus the signature timestamp token, which is
 * required as unsigned for both signer and verifier and listed as mandatory.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public final class TimestampSignaturePolicy extends BasicSignaturePolicy
{
	public TimestampSignaturePolicy() throws ExcecaoPoliticaAssinatura
	{
		super(null);
	}
	
	@Override
	protected final void parse(byte[] data) throws ExcecaoPoliticaAssinatura {
		// Extends BasicSignaturePolicy directly, so it adds no chain or CRL OID.
		// TimestampAttributeBase needs both of those before it stores the timestamper's chain,
		// CRLs and OCSP response.
		super.parse(data);
		
		perfil = Perfil.CARIMBO;
		
		//atributos não assinados obrigatórios
		atributosNaoAssinadosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
		atributosNaoAssinadosObrigatoriosVerificador.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
		
		//atributos
		atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
	}
}

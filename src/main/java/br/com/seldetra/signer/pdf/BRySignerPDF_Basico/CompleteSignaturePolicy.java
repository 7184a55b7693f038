/*
 * Defines the full profile: everything the chain-and-CRL profile requires, plus the signature
 * timestamp token as an unsigned and general mandatory attribute.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public final class CompleteSignaturePolicy extends ChainLcrSignaturePolicy
{
	/**
	 * The empty body implicitly calls the no-argument ChainLcrSignaturePolicy constructor.
	 */
	public CompleteSignaturePolicy() throws ExcecaoPoliticaAssinatura {}
	
	@Override
	protected final void parse(byte[] data) throws ExcecaoPoliticaAssinatura {
		// Runs the Basic, Chain and ChainLcr parse steps first, so COMPLETA is the last perfil
		// assigned.
		super.parse(data);
		
		perfil = Perfil.COMPLETA;
		
		//atributos não assinados obrigatórios
		atributosNaoAssinadosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
		atributosNaoAssinadosObrigatoriosVerificador.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
		
		//atributos
		atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
	}
}

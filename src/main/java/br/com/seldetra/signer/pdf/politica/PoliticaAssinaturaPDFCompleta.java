/*
 * Complete PDF profile that builds on the chain and revocation-data profile. Its parse runs the
 * basic, chain and CadeiaLCR steps in turn, then requires the signature timestamp token.
 */
package br.com.seldetra.signer.pdf.politica;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Classe responsável por representar a politica de assinatura PDF-COMPLETA.
 */
public class PoliticaAssinaturaPDFCompleta extends PoliticaAssinaturaPDFCadeiaLCR {

	/**
	 * Cria uma nova instancia da política.
	 * 
	 * @throws ExcecaoPoliticaAssinatura
	 */
	public PoliticaAssinaturaPDFCompleta() throws ExcecaoPoliticaAssinatura {
		// This calls CadeiaLCR's no-argument constructor, which passes null bytes up the chain.
		super();
	}
	
	@Override
	protected void parse(byte[] bytes) throws ExcecaoPoliticaAssinatura {
		super.parse(bytes);
		// This is set last, so it replaces the BASICA, CADEIA and CADEIA_LCR values assigned by
		// the ancestors.
		perfil = Perfil.COMPLETA;
		// This class does not inherit from the timestamp profile, so the timestamp requirement is
		// repeated here for unsigned, verifier and general sets.
		atributosNaoAssinadosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
		atributosNaoAssinadosObrigatoriosVerificador.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
	}


}

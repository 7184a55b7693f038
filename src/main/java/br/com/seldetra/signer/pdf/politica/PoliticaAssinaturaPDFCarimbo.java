/*
 * Timestamp profile of the basic PDF policy. It reuses all the basic rules through super.parse,
 * switches the profile to CARIMBO and requires the signature timestamp token attribute.
 */
package br.com.seldetra.signer.pdf.politica;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Classe responsável por representar a politica de assinatura PDF-CARIMBO.
 */
public class PoliticaAssinaturaPDFCarimbo extends PoliticaAssinaturaPDFBasica {

	/**
	 * Cria uma nova instancia da política.
	 * 
	 * @throws ExcecaoPoliticaAssinatura
	 */
	public PoliticaAssinaturaPDFCarimbo() throws ExcecaoPoliticaAssinatura {
		// Null is passed because the basic parse never reads the bytes.
		super(null);
	}
	
	@Override
	protected void parse(byte[] bytes) throws ExcecaoPoliticaAssinatura {
		super.parse(bytes);
		// This must run after super.parse, which sets BASICA.
		perfil = Perfil.CARIMBO;
		//atributos obrigatòrios.
		atributosNaoAssinadosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
		// The timestamp token OID is required among unsigned attributes for both the signer and
		// the verifier, and is also added to the general required set.
		atributosNaoAssinadosObrigatoriosVerificador.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
	}

}

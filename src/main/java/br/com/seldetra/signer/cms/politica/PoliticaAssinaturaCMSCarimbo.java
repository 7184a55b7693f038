/*
 * Timestamp variant of the basic CMS policy: it keeps the basic attributes, sets the CARIMBO
 * profile and requires the signature timestamp token OID.
 */
package br.com.seldetra.signer.cms.politica;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Política de assinatura CMS com perfil carimbo do tempo.
 */
public class PoliticaAssinaturaCMSCarimbo extends PoliticaAssinaturaCMSBasica{

	public PoliticaAssinaturaCMSCarimbo() throws ExcecaoPoliticaAssinatura{
		super(null);
	}
	
	@Override
	protected void parse(byte [] politicaBytes) throws ExcecaoPoliticaAssinatura{
		super.parse(politicaBytes);
		perfil=Perfil.CARIMBO;

		//RFC Carimbo do Tempo
		atributosNaoAssinadosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
		atributosNaoAssinadosObrigatoriosVerificador.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
		// Unlike the chain variants, the timestamp token is also added to the general
		// required-attribute set alongside content type and message digest.
		atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
		
	}
	
}

/*
 * Inherits from the chain-and-LCR policy, so it requires certificate chain, revocation data and
 * the signature timestamp token, under the COMPLETA profile.
 */
package br.com.seldetra.signer.cms.politica;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Política de assinatura CMS com perfil completo.
 */
public class PoliticaAssinaturaCMSCompleta extends PoliticaAssinaturaCMSCadeiaLCR{

	public PoliticaAssinaturaCMSCompleta() throws ExcecaoPoliticaAssinatura{
		super();
	}
	
	@Override
	protected void parse(byte [] politicaBytes) throws ExcecaoPoliticaAssinatura{
		super.parse(politicaBytes);

		// Set after super.parse, which leaves CADEIA_LCR, so this value wins; the timestamp
		// entries repeat those of the timestamp policy, a sibling branch.
		perfil = Perfil.COMPLETA;
		//RFC Carimbo do Tempo
		atributosNaoAssinadosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
		atributosNaoAssinadosObrigatoriosVerificador.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
		atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
	}
}

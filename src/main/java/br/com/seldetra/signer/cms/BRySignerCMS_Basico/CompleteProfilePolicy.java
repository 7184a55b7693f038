/*
 * Parses a policy through the CRL-chain parent, then marks the profile as complete and requires
 * the signature timestamp attribute for signing, for verification and among the required
 * attributes.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public final class CompleteProfilePolicy
        extends CmsPolicyChainCrl {

	public CompleteProfilePolicy() throws ExcecaoPoliticaAssinatura {
	}

	@Override
	protected final void parse(final byte[] conteudoPolitica) throws ExcecaoPoliticaAssinatura {
        // The parent must parse first so the attribute sets it fills exist before the timestamp
        // OID is added to them.
        super.parse(conteudoPolitica);
        this.perfil = Perfil.COMPLETA;

        atributosNaoAssinadosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken
        		.getId().intern());
        atributosNaoAssinadosObrigatoriosVerificador
                .add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
        atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId()
                .intern());
    }
}

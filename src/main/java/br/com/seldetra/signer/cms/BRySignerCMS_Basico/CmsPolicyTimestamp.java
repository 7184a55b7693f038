/*
 * Builds a CARIMBO CMS policy on top of CmsPolicyBasic that requires a signature timestamp token.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public final class CmsPolicyTimestamp extends CmsPolicyBasic {

    public CmsPolicyTimestamp() throws ExcecaoPoliticaAssinatura {
        super(null);
    }

    @Override
    protected final void parse(byte[] policy) throws ExcecaoPoliticaAssinatura {

        // The parent's attributes are kept and only perfil is replaced.
        super.parse(policy);
        this.perfil = Perfil.CARIMBO;

        // The timestamp-token OID is placed in all three sets: unsigned-mandatory, verifier
        // unsigned-mandatory and general mandatory.
        atributosNaoAssinadosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());

        atributosNaoAssinadosObrigatoriosVerificador.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());

        atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
    }
}

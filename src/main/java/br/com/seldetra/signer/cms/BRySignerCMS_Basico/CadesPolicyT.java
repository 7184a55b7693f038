/*
 * Extends the B policy to ETSI_T by requiring a signature timestamp token as an unsigned attribute
 * and listing it in the general mandatory set.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class CadesPolicyT extends CadesPolicyB {

    public CadesPolicyT(byte[] policy) throws ExcecaoPoliticaAssinatura {
        // The policy argument is discarded and null is passed up, so every T-based instance is
        // built the same way.
        super(null);
    }

    @Override
    protected void parse(byte[] policy) throws ExcecaoPoliticaAssinatura {
        // B's attributes are added first and its perfil is then overwritten with ETSI_T.
        super.parse(policy);
        this.perfil = Perfil.ETSI_T;

        this.atributosNaoAssinadosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());
        this.atributosObrigatorios.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId().intern());

        return;
    }
}

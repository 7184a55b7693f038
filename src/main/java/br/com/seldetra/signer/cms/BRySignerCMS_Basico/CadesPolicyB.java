/*
 * Builds a CAdES signature policy for the ETSI B profile, version 2, by filling the inherited
 * attribute sets in parse instead of reading the policy bytes. CadesPolicyT, CadesPolicyLT and
 * CadesPolicyLTA each call this parse first and then add their own attributes, so anything set
 * here applies to every profile in that chain.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class CadesPolicyB extends PoliticaAssinatura {

    /**
     * Passes the bytes unchanged to PoliticaAssinatura. The subclasses in this package pass null
     * here.
     */
    public CadesPolicyB(byte[] polici) throws ExcecaoPoliticaAssinatura {
        super(polici);
    }

    @Override
    protected void parse(byte[] policyBytes) throws ExcecaoPoliticaAssinatura {

        // policyBytes is never read, so a null argument from a subclass constructor still gives a
        // complete B policy.
        this.padrao = Padrao.CADES;
        this.perfil = Perfil.ETSI_B;
        this.versao = 2;

        // The same four OIDs go into both the signed-mandatory set and the general mandatory set.
        // The signing-certificate OID is the only entry not taken from the PKCS#9 constants.
        atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
        atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
        atributosAssinadosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());
        atributosAssinadosObrigatorios.add(CadesOids.signingCertificateEtsiOid.getId().intern());

        atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId().intern());
        atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId().intern());
        atributosObrigatorios.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId().intern());
        atributosObrigatorios.add(CadesOids.signingCertificateEtsiOid.getId().intern());

        // These three are only optional here, and none of the subclasses shown makes them
        // mandatory.
        atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_contentHint.getId().intern());
        atributosOpcionais.add(PKCSObjectIdentifiers.id_aa_ets_commitmentType.getId().intern());
        atributosOpcionais.add(CadesOids.signerAttributeV2Oid.getId().intern());

        return;
    }
}

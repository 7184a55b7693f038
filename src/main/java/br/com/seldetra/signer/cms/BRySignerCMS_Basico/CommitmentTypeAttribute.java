/*
 * Produces the commitment type indication attribute from the commitment type set on the CMS
 * context. The type's identifier is wrapped in a CommitmentTypeIndication with no qualifiers,
 * which becomes the attribute's only value.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.base.enums.TipoCompromisso;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.esf.CommitmentTypeIndication;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class CommitmentTypeAttribute extends GeracaoAtributo {

    private CommitmentTypeAttribute(ContextoAssinaturaCMS contextoCMS) {
        super(contextoCMS, null, null, null, 0);
    }

    @Override
    public Attribute gerarAtributo() throws ExcecaoCMS {
        TipoCompromisso tipoCompromisso = this.contextoCMS.getTipoCompromisso();
        // A null commitment type means no attribute is wanted, and null is returned in place of
        // one.
        if (tipoCompromisso == null) {
            return null;
        }
        CommitmentTypeIndication commitmentTypeIndication = new CommitmentTypeIndication(
                tipoCompromisso.getTipoCompromisso());

        DERSet smimeAttrValue = new DERSet(commitmentTypeIndication);

        return new Attribute(PKCSObjectIdentifiers.id_aa_ets_commitmentType, smimeAttrValue);
    }
}

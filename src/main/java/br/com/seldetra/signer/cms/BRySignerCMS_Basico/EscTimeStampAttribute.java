/*
 * Computes the content for the ES-C time-stamp of a signer as a single digest. The digest covers
 * the signature value, then the encoded signature time-stamp, certificate references and
 * revocation references attributes already attached as unsigned attributes. Generation happens
 * only when the CMS context requests a complete signature. This class overrides gerarConteudo to
 * supply the digest and otherwise relies on the GeracaoCarimbo base.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoCarimbo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import java.security.MessageDigest;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class EscTimeStampAttribute extends GeracaoCarimbo
{

    public EscTimeStampAttribute(
            ContextoAssinaturaCMS          contextoCMS,
            ContextoAssinador contextoAssinador,
            SignerInfoWrapper signerInfos)
    {
        super(contextoCMS, contextoAssinador, null, signerInfos, 0);

        this.oid = PKCSObjectIdentifiers.id_aa_ets_escTimeStamp;
    }

    @Override
    public Attribute gerarAtributo() throws ExcecaoCMS
    {
        if (!this.contextoCMS.isGerarAssinaturaCompleta())
        {
            return null;
        }

        return super.gerarAtributo();
    }

    @Override
    protected final byte[] gerarConteudo() throws ExcecaoCMS
    {
        try
        {
            // The digest uses the context's hash algorithm from the provider registered as "BC".
            // If that provider is not registered, getInstance fails and the failure surfaces as
            // ExcecaoCMS.
            MessageDigest md = MessageDigest.getInstance(this.contextoCMS.getAlgoritmoHashString(), "BC");

            // The hashing order is fixed: signature value, each signature time-stamp in table
            // order, certificate references, then revocation references. Changing this order
            // changes the digest.
            md.update(this.contextoCMS.getBlocoDeAssinatura(this.posicao));

            AttributeTable unsignedAttributeTable = new AttributeTable(this.assinatura.unsignedAttributes);

            //Busca timestamp(s) dos atributos sem assinatura
            ASN1EncodableVector timestampAttributes =
                    unsignedAttributeTable.getAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);

            for (int i = 0; i < timestampAttributes.size(); i++)
            {
                Attribute stampAttribute = (Attribute) timestampAttributes.get(i);

                // Each attribute contributes the DER of its type OID followed by the DER of its
                // value set, not the DER of the whole Attribute.
                md.update(stampAttribute.getAttrType().getEncoded());
                md.update(stampAttribute.getAttrValues().getEncoded());
            }

            Attribute certificateRefsAttribute =
                    unsignedAttributeTable.get(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);

            // A missing reference attribute is skipped. A signer without references is therefore
            // hashed over its signature value and time-stamps only.
            if (certificateRefsAttribute != null)
            {
                md.update(certificateRefsAttribute.getAttrType().getEncoded());
                md.update(certificateRefsAttribute.getAttrValues().getEncoded());
            }

            Attribute revocationRefsAttribute =
                    unsignedAttributeTable.get(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);

            if (revocationRefsAttribute != null)
            {
                md.update(revocationRefsAttribute.getAttrType().getEncoded());
                md.update(revocationRefsAttribute.getAttrValues().getEncoded());
            }

            return md.digest();
        }
        catch (Exception excecaoPadraoJava)
        {
            throw new ExcecaoCMS("excecao.signer.cades.finalizar.carimbo.escTimeStampToken", excecaoPadraoJava);
        }
    }
}

/*
 * Computes the digest that an ESC time-stamp covers for the signer at `posicao`, and yields the
 * attribute only when the context asks for a complete signature. The digest takes in, in order,
 * the signature block, every signature time-stamp attribute, then certificateRefs and
 * revocationRefs when present. Building the attribute itself is left to the inherited
 * `gerarAtributo`.
 */
package br.com.seldetra.signer.cades.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoCarimbo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import java.security.MessageDigest;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Gerador do atributo ESCTimeStampToken.
 */

public class GeracaoESCTimeStampToken extends GeracaoCarimbo {

    public GeracaoESCTimeStampToken(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
            CmsSignatureBuilder estrutura, SignerInfoWrapper assinatura, int posicao) {
        // The builder argument is not passed on. The superclass gets null for it, plus the
        // context, the signer info and the position.
        super(contextoCMS, contextoAssinador, null, assinatura, posicao);
        this.oid = PKCSObjectIdentifiers.id_aa_ets_escTimeStamp;
    }

    @Override
    public Attribute gerarAtributo() throws ExcecaoCMS {
        // Without a complete signature no ESC time-stamp is produced, and callers receive null.
        if (!contextoCMS.isGerarAssinaturaCompleta()) {
            return null;
        }

        return super.gerarAtributo();
    }

    @Override
    public byte[] gerarConteudo() throws ExcecaoCMS {
        MessageDigest md;
        try {
            // The algorithm name comes from the context and is resolved through the BouncyCastle
            // provider "BC". An unknown name or an unregistered provider throws, and that is
            // wrapped at the end.
            md = MessageDigest.getInstance(contextoCMS.getAlgoritmoHashString(), "BC");

            // The block is looked up by this generator's position, so it must belong to the same
            // signer as `assinatura`.
            byte[] bytesReferenciado = contextoCMS.getBlocoDeAssinatura(posicao);

            // Adicionando o bloco de assinatura
            md.update(bytesReferenciado);

            // Only the wrapper's unsigned attributes are read, because the signature time-stamps
            // and the reference attributes live there.
            AttributeTable atributosNaoAssinados = new AttributeTable(assinatura.unsignedAttributes);

            // adicionando assinaturas de carimbo do tempo
            ASN1EncodableVector atributos = atributosNaoAssinados.getAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);

            // Each attribute feeds its type OID encoding and then its value set encoding, in table
            // order. Reordering these updates changes the digest.
            for (int i = 0; i < atributos.size(); i++) {
                Attribute atributoAux = (Attribute) atributos.get(i);
                md.update(atributoAux.getAttrType().getEncoded());
                md.update(atributoAux.getAttrValues().getEncoded());
            }

            // adicionando certificateRefs
            Attribute atributoCertificateRefs = atributosNaoAssinados.get(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
            if (atributoCertificateRefs != null) {
                md.update(atributoCertificateRefs.getAttrType().getEncoded());
                md.update(atributoCertificateRefs.getAttrValues().getEncoded());
            }

            // adicionando revocationRefs
            Attribute atributoRevocationRefs = atributosNaoAssinados.get(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
            if (atributoRevocationRefs != null) {
                md.update(atributoRevocationRefs.getAttrType().getEncoded());
                md.update(atributoRevocationRefs.getAttrValues().getEncoded());
            }

            // Any failure above is rethrown as ExcecaoCMS with the ESC time-stamp message key.
            return md.digest();
        } catch (Exception e) {
            throw new ExcecaoCMS("excecao.signer.cades.finalizar.carimbo.escTimeStampToken", e);
        }
    }

}

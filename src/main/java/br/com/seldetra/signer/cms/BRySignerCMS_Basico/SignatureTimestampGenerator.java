/*
 * Produces a CAdES archive timestamp v3 unsigned attribute for one signer. gerarAtributo checks
 * that a complete signature is wanted and that neither the operation nor the signer is a
 * counter-signature. It then gets the bytes to stamp from gerarConteudo and asks the signer
 * context for a timestamp token. gerarConteudo digests the content hash, the signer's fields and
 * an ATS hash index of certificate, CRL and unsigned attribute hashes, and keeps that index in a
 * field. withTimestampAttribute later embeds that stored index in the token, so gerarConteudo must
 * run first.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoCarimbo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.util.X509Util;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collections;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

public class SignatureTimestampGenerator
        extends GeracaoCarimbo {

    /**
     * ATS hash index attribute built by gerarConteudo or encodeTimestampValue;
     * withTimestampAttribute reads it, and it stays null until one of them has run.
     */
    private Attribute timestampAttribute;

    public SignatureTimestampGenerator(final ContextoAssinaturaCMS contextoCMS,
                                       final ContextoAssinador contextoAssinador,
                                       final CmsSignatureBuilder estrutura,
                                       final SignerInfoWrapper assinatura) {
        super(contextoCMS, contextoAssinador, estrutura, assinatura, 0);

        // The inherited oid field is the type of the attribute that gerarAtributo returns.
        this.oid = CadesOids.archiveTimeStampV3Oid;
    }

    @Override
    public Attribute gerarAtributo() throws ExcecaoCMS {
        // If any one condition fails, timestamping is skipped and the method returns null, so
        // callers must handle a missing attribute.
        if (contextoCMS.isGerarAssinaturaCompleta() && contextoCMS.getTipoOperacao() != TipoOperacao.Contra_Assinatura
                && assinatura.counterSignature == false) {
            final byte[] bytesACarimbar = gerarConteudo();
            try {
                final CMSSignedData carimbo = contextoAssinador.gerarCarimbo(contextoCMS, bytesACarimbar);
                // The token's first signer gets the stored hash index as its unsigned attribute,
                // and the resulting ContentInfo becomes the single value of the returned
                // attribute.
                return new Attribute(oid, new DERSet(withTimestampAttribute(carimbo).getContentInfo()));
            } catch (final Exception e) {
                throw new ExcecaoCMS("excecao.signer.cades.carimbo", e);
            }
        }
        return null;
    }

    @Override
    protected final byte[] gerarConteudo() throws ExcecaoCMS {
        try {
            // The BouncyCastle provider must be registered under "BC"; otherwise the lookup fails
            // and the outer catch rewraps the error.
            final MessageDigest messageDigest =
                    MessageDigest.getInstance(contextoCMS.getAlgoritmoHashString(), "BC");
            messageDigest.update(CadesOids.data.getDEREncoded());

            // A hash the context already holds for this position is used as is; otherwise the
            // content is read and hashed here.
            if (contextoCMS.getHash(posicao) != null) {
                messageDigest.update(contextoCMS.getHash(posicao));
            } else {
                final InputStream streamAssinado;
                final byte[] conteudoPKCS1;

                if (estrutura.signedContent != null) {
                    streamAssinado = estrutura.signedContent.getInputStream();
                } else {
                    final FileHandlerOutputStream documentoOriginal =
                            contextoCMS.getDocumentoOriginal(posicao);

                    if (documentoOriginal != null) {
                        streamAssinado = documentoOriginal.getInputStream();
                    } else {
                        // This is thrown inside the outer try, so callers see it as the cause of
                        // the finalizar.carimbo ExcecaoCMS rather than on its own.
                        throw new ExcecaoCMS("excecao.signer.cades.finalizar.documento.ausente.adra");
                    }
                }

                try {
                    conteudoPKCS1 = X509Util.calcularHash(contextoCMS.getAlgoritmoHash(),
                            streamAssinado);
                    messageDigest.update(conteudoPKCS1);
                } finally {
                    streamAssinado.close();
                }
            }

            messageDigest.update(assinatura.version);
            messageDigest.update(assinatura.sid.getDEREncoded());
            messageDigest.update(assinatura.digestAlgorithm.getDEREncoded());

            // Signed attributes are re-encoded with an implicit [0] tag, the form they take inside
            // a SignerInfo.
            messageDigest
                    .update(new DERTaggedObject(false, 0, assinatura.authenticatedAttributes)
                            .getDEREncoded());
            messageDigest.update(assinatura.digestEncryptionAlgorithm.getEncoded());
            messageDigest.update(assinatura.encryptedDigest.getEncoded());

            // The index order is fixed: digest algorithm, then certificate hashes, CRL hashes and
            // unsigned attribute hashes.
            final ASN1EncodableVector v0 = new ASN1EncodableVector();
            v0.add(assinatura.digestAlgorithm);
            v0.add(certHashes());
            v0.add(crlHashes());
            v0.add(attributeHashes());
            final DERSequence ats = new DERSequence(v0);
            // The attribute is stored so that the index hashed here is the same one
            // withTimestampAttribute later embeds in the token.
            timestampAttribute = new Attribute(CadesOids.atsHashIndexV3Oid, new DERSet(ats));

            // Only the index value, the DER sequence, is hashed, not the attribute type.
            messageDigest.update(timestampAttribute.getAttrValues().getObjectAt(0).toASN1Primitive()
                    .getDEREncoded());

            return messageDigest.digest();

        } catch (final Exception e) {
            throw new ExcecaoCMS("excecao.signer.cades.finalizar.carimbo.adra", e);
        }

    }

    /**
     * Rebuilds the same index as gerarConteudo, replacing the stored attribute, and returns its
     * DER-encoded value without hashing it.
     */
    private byte[] encodeTimestampValue() throws Exception {
        final ASN1EncodableVector v0 = new ASN1EncodableVector();
        v0.add(assinatura.digestAlgorithm);
        v0.add(certHashes());
        v0.add(crlHashes());
        v0.add(attributeHashes());
        final DERSequence ats = new DERSequence(v0);
        timestampAttribute = new Attribute(CadesOids.atsHashIndexV3Oid, new DERSet(ats));

        return timestampAttribute.getAttrValues().getObjectAt(0).toASN1Primitive().getDEREncoded();
    }

    private ASN1Sequence certHashes() throws Exception {
        final ASN1EncodableVector hashes = new ASN1EncodableVector();
        // Each certificate is hashed on its own, in set order; an empty set gives an empty
        // sequence.
        final ASN1Set certsAnterior = estrutura.buildCertificateSet();
        for (int i = 0; i < certsAnterior.size(); i++) {
            ASN1Encodable cert = certsAnterior.getObjectAt(i);
            byte[] hash = X509Util.calcularHash(contextoCMS.getAlgoritmoHash(),
                    cert.toASN1Primitive().getDEREncoded());
            hashes.add(new DEROctetString(hash));
        }
        return new DERSequence(hashes);
    }

    private ASN1Sequence crlHashes() throws Exception {
        final ASN1EncodableVector hashes = new ASN1EncodableVector();
        // CRLs follow the same rule as certificates: one hash per DER-encoded entry, in set order.
        final ASN1Set crlsAnterior = estrutura.buildCrlSet(false);
        for (int i = 0; i < crlsAnterior.size(); i++) {
            final ASN1Encodable der = crlsAnterior.getObjectAt(i);
            final byte[] hash = X509Util.calcularHash(contextoCMS.getAlgoritmoHash(),
                    der.toASN1Primitive().getDEREncoded());
            hashes.add(new DEROctetString(hash));
        }
        return new DERSequence(hashes);
    }

    private ASN1Sequence attributeHashes() throws Exception {
        final MessageDigest digester =
                MessageDigest.getInstance(contextoCMS.getAlgoritmoHashString(), "BC");
        final ASN1EncodableVector hashes = new ASN1EncodableVector();
        final ASN1EncodableVector attrs = assinatura.unsignedAttributes;
        // digest() resets the digester, so each entry covers only its own type and first value;
        // for example, two unsigned attributes give two independent hashes.
        for (int i = 0; i < attrs.size(); ++i) {
            final Attribute attribute = (Attribute) attrs.get(i);
            digester.update(attribute.getAttrType().getDEREncoded());

            final ASN1Primitive value = attribute.getAttrValues().getObjectAt(0).toASN1Primitive();
            digester.update(value.getDEREncoded());

            final byte[] attrHash = digester.digest();
            hashes.add(new DEROctetString(attrHash));
        }
        return new DERSequence(hashes);
    }

    private CMSSignedData withTimestampAttribute(final CMSSignedData normalParsed) {
        // Only the first signer of the token is rewritten, and the store built below holds that
        // signer alone.
        final SignerInformation thisSigner = (SignerInformation) normalParsed
                .getSignerInfos()
                .getSigners()
                .iterator()
                .next();

        final ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(timestampAttribute);

        // The new table holds only the hash index, so it replaces any unsigned attributes the
        // token's signer already had.
        final AttributeTable unsignedAttributes = new AttributeTable(v);
        final SignerInformation updatedSigner =
                SignerInformation.replaceUnsignedAttributes(thisSigner, unsignedAttributes);
        return CMSSignedData.replaceSigners(normalParsed, new SignerInformationStore(Collections
                .singleton(updatedSigner)));
    }
}

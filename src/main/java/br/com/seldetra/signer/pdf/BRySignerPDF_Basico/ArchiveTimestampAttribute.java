package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.util.X509Util;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collections;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.asn1.ASN1Encoding;

/**
 * Esta classe gera o atributo de carimbo de tempo de arquivamento.
 */
public class ArchiveTimestampAttribute extends TimestampAttributeBase
{

    /**
     * Set by buildArchiveAttribute while computeDigest runs, and read later by
     * addTimestampToSigner. The digest must therefore be computed before the timestamp is
     * attached.
     */
    private Attribute archiveAttribute;

    public ArchiveTimestampAttribute(ContextoAssinaturaCades contexto, ContextoAssinador assinador, ContainerCMS provedor, AssinaturaCMS parametros, int tipoAtributo)
    {
        super(contexto, assinador, provedor, parametros, tipoAtributo);
        oidAtributo = SignatureOids.archiveTimestampV3;
    }

    /**
     * Returns null, and no attribute is added, unless three things hold: a complete signature is
     * being generated, the operation is not a countersignature, and this signer info is not
     * countersigned. Failures while requesting or repackaging the timestamp are wrapped in
     * ExcecaoCMS.
     */
    @Override
    public final Attribute gerarAtributo() throws ExcecaoCMS
    {
        if (!contexto.isGerarAssinaturaCompleta()
                || contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura
                || parametros.countersigned) 
        {
            return null;
        }

        // calcula o hash dos itens para gerar o carimbo
        byte[] digest = computeDigest();

        CMSSignedData carimbo;
        try {
            carimbo = assinador.gerarCarimbo(contexto, digest);
            // This overrides the base class and skips its chain/CRL handling. The token returned
            // here has archiveAttribute as its signer's unsigned attribute.
            return new Attribute(oidAtributo, new DERSet(addTimestampToSigner(carimbo).toASN1Structure()));
        } catch (Exception ex) {
            throw new ExcecaoCMS("excecao.signer.cades.carimbo", ex);
        }
    }

    /**
     * The digest covers the items below in exactly this order, so reordering any update changes
     * the timestamped hash. The first item is the DER encoding of the data content-type OID.
     */
    @Override
    protected final byte[] computeDigest() throws ExcecaoCMS
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance(contexto.getAlgoritmoHashString(), "BC");

            md.update(SignatureOids.data.getEncoded(ASN1Encoding.DER));
            
            // If the context holds bytes for this attribute type, they are fed in directly.
            // Otherwise the content is hashed on its own and only that hash enters the digest.
            if(contexto.getAssinatura(this.tipoAtributo) != null)
                md.update(contexto.getAssinatura(this.tipoAtributo));
            else
            {
                //Updates the digest using the specified byte array
                InputStream inputStream = null;
                // The container's content file takes precedence over the context's content. If
                // neither exists, the operation fails.
                if(provedor.contentFile != null)
                {
                    inputStream = provedor.contentFile.getInputStream();
                }
                else
                {
                    final FileHandlerOutputStream fileHandlerOutputStream =
                            contexto.getConteudo2(this.tipoAtributo);

                    if(fileHandlerOutputStream == null)
                        throw new ExcecaoCMS("excecao.signer.cades.finalizar.documento.ausente.adra");

                    inputStream = fileHandlerOutputStream.getInputStream();
                }

                final byte[] hash;
                hash = X509Util.calcularHash(contexto.getAlgoritmoHash(), inputStream);
                md.update(hash);
                inputStream.close();
            }
            // The signer info fields follow: version, signer identifier, digest algorithm, signed
            // attributes re-tagged as implicit [0], signature algorithm, then the signature value.
            md.update(parametros.versionBytes);
            md.update(parametros.signerIdentifier.getEncoded(ASN1Encoding.DER));
            md.update(parametros.digestAlgorithm.getEncoded(ASN1Encoding.DER));
            md.update(new DERTaggedObject(false, 0, parametros.authenticatedAttributes).getEncoded(ASN1Encoding.DER));
            md.update(parametros.digestEncryptionAlgorithm.getEncoded());
            md.update(parametros.encryptedDigest.getEncoded());
            // The last item is the encoded value of the archive attribute, and this call is what
            // sets archiveAttribute.
            md.update(buildArchiveAttribute());
            return md.digest();
        } catch (Exception e)
        {
            throw new ExcecaoCMS("excecao.signer.cades.finalizar.carimbo.adra", e);
        }
    }

    /**
     * Builds a sequence of the digest algorithm, certificate hashes, revocation hashes and
     * unsigned-attribute hashes. It wraps the sequence in an atsHashIndexV3 attribute and returns only
     * the DER of that single value.
     */
    private byte[] buildArchiveAttribute() throws Exception
    {
        ASN1EncodableVector evArchiveTimeStamp = new ASN1EncodableVector();

        // DigestAlgorithmIdentifier
        evArchiveTimeStamp.add(parametros.digestAlgorithm);
        evArchiveTimeStamp.add(buildCertificateHashes());
        evArchiveTimeStamp.add(buildRevocationHashes());
        evArchiveTimeStamp.add(buildAttributeHashes());
        DERSequence archiveTimeStamp = new DERSequence(evArchiveTimeStamp);

        // Atributo que será adicionado aos atributos não assinados do signer que carimbou
        archiveAttribute = new Attribute(
                SignatureOids.atsHashIndexV3,
                new DERSet(archiveTimeStamp));				// valor
        return archiveAttribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }

    /**
     * Produces one octet string per certificate in the container, in the set's order. An empty set
     * gives an empty sequence.
     */
    private ASN1Sequence buildCertificateHashes() throws Exception
    {

        ASN1EncodableVector evCertificatesHash = new ASN1EncodableVector();

        ASN1Set certificatesCAdES = provedor.buildCertificates();

        for (int i = 0; i < certificatesCAdES.size(); i++) {
            ASN1Encodable de = certificatesCAdES.getObjectAt(i);
            //MessageDigest
            byte[] certificateHash = X509Util.calcularHash(contexto.getAlgoritmoHash(), de.toASN1Primitive().getEncoded(ASN1Encoding.DER));
            evCertificatesHash.add(new DEROctetString(certificateHash));
        }

        return new DERSequence(evCertificatesHash);
    }

    private ASN1Sequence buildRevocationHashes() throws Exception
    {
        ASN1EncodableVector evRevocationHash = new ASN1EncodableVector();

        // Produces one octet string per entry returned by buildCrls(false), in the set's order.
        ASN1Set certificatesCRLs = provedor.buildCrls(false);

        for (int i = 0; i < certificatesCRLs.size(); i++) {
            ASN1Encodable de = certificatesCRLs.getObjectAt(i);
            //MessageDigest
            byte[] certificateHash;
            certificateHash = X509Util.calcularHash(contexto.getAlgoritmoHash(), de.toASN1Primitive().getEncoded(ASN1Encoding.DER));
            evRevocationHash.add(new DEROctetString(certificateHash));
        }

        return new DERSequence(evRevocationHash);
    }

    /**
     * Each unsigned attribute is hashed as its type OID followed by its first value only, so any
     * further values are not covered. digest() resets md, so each hash covers a single attribute.
     */
    private ASN1Sequence buildAttributeHashes() throws Exception
    {
        MessageDigest md;
        md = MessageDigest.getInstance(contexto.getAlgoritmoHashString(), "BC");

        ASN1EncodableVector evAttributeHash = new ASN1EncodableVector();

        ASN1EncodableVector unsignedAttributes = parametros.unsignedAttributes;

        for (int i = 0; i < unsignedAttributes.size(); i++) {
            Attribute attr = (Attribute) unsignedAttributes.get(i);
            md.update(attr.getAttrType().getEncoded(ASN1Encoding.DER));
            md.update(attr.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded(ASN1Encoding.DER));
            evAttributeHash.add(new DEROctetString(md.digest()));
        }

        return new DERSequence(evAttributeHash);
    }

    /**
     * Método que recebe a assinatura gerada e inclui o parâmetro de assinatura
     * que contém o timestamp em seu corpo, para ser posteriormente
     * acrescentada em seu respectivo signerInfo, que, por sua vez, será
     * acrescentada ao SignedData.
     *
     * @param carimbo SignedData assinado pelo carimbador
     * @return SignedData do signer único com o atributo do carimbo incluso
     */
    private CMSSignedData addTimestampToSigner(CMSSignedData carimbo)
    {

        // Only the first signer of the timestamp token is used.
        SignerInformation signerInfo = (SignerInformation) carimbo.getSignerInfos().getSigners().iterator().next();

        // The signer's existing unsigned attributes are replaced, not extended: the new table
        // holds only archiveAttribute.
        ASN1EncodableVector evSignerAttributes = new ASN1EncodableVector();
        evSignerAttributes.add(archiveAttribute);

        // Atributos não assinados que serão aplicados a este signer
        AttributeTable signedAttributes = new AttributeTable(evSignerAttributes);

        // Parâmetros do assinante
        signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo, signedAttributes);

        // Atributos não assinados do SignedData - como o carimbo é em um documento sem outros signers, signedData terá o parâmetro do carimbo contendo os atributos não assinados pertinentes a ele
        carimbo = CMSSignedData.replaceSigners(carimbo, new SignerInformationStore(Collections.singleton(signerInfo)));

        // The returned token's signer store holds only this one signer.
        return carimbo;
    }
}

/*
 * Supplies TimestampVerifier with the archive-timestamp-v3 tokens and with the digest each token
 * should cover. calcularHashConteudo feeds one digest, in a fixed order, with the data content
 * type OID, the content digest and six SignerInfo fields of the timestamped signature. It then
 * adds the value of an ATS hash index rebuilt from what the token lists. The three montarHashes
 * methods rebuild that index by hashing the container's certificates, its CRLs and the signature's
 * unsigned attributes, placing each hash in the slot its hex string holds in the index.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.asn1.ASN1Encoding;

/**
 * Verifies the timestamps stored under archiveTimestampV3. Each token's expected hash is rebuilt from the
 * signed content, the signature's SignerInfo fields and a reconstructed hash-index attribute.
 */
public final class TimestampAtsVerifier extends TimestampVerifier {
  public TimestampAtsVerifier(
      final StatusAssinaturaAbstract status,
      final ContainerCMS context,
      final AssinaturaCMS dados,
      final PoliticaAssinatura politica,
      final GerenciadorDeCadeiaELCR gerenciadorCadeia,
      final ContextoVerificacao contexto) {
    super(status, context, dados, politica, gerenciadorCadeia, contexto);
  }

  @Override
  protected final String getOidCarimbo() {
    // Called from the superclass constructor before this class's fields are set, so it returns
    // only a constant.
    return SignatureOids.archiveTimestampV3.getId();
  }

  @Override
  protected final List<Object> getCarimbos() {
    return dados.getTimeStampsByOid(SignatureOids.archiveTimestampV3);
  }

  @Override
  protected final byte[] calcularHashCarimbo(StatusCarimbo carimbo) {
    // A status without a token gets a null hash, and no digest is computed.
    return carimbo.getCarimbo() != null ? this.calcularHashConteudo(carimbo) : null;
  }

  /**
   * Any byte change or reordering among the updates below changes the digest, so the order must
   * match the one the token was built over.
   */
  private byte[] calcularHashConteudo(final StatusCarimbo carimbo) {
    try {
      byte[] atts = null;
      // The digest algorithm comes from the token's TSTInfo, and the BouncyCastle provider is
      // requested by name. The content digest itself uses the signature's own algorithm.
      final MessageDigest messageDigest =
          MessageDigest.getInstance(carimbo.getCarimbo().getTSTInfo().getAlgoritmoHash().toString(), "BC");
      messageDigest.update(SignatureOids.data.getEncoded(ASN1Encoding.DER));
      // A digest precomputed for the signature's algorithm replaces reading contentFile. Otherwise
      // the file is hashed, and its stream is closed by try-with-resources.
      if (context.externalDigests.get(status.getAlgoritmoHash()) != null) {
        messageDigest.update(context.externalDigests.get(status.getAlgoritmoHash()));
      } else {
        try (final InputStream inputStream = context.contentFile.getInputStream()) {
          messageDigest.update(X509Util.calcularHash(status.getAlgoritmoHash(), inputStream));
        }
      }
      // The hash index is read from the token's unsigned attributes, while the fields hashed below
      // come from the timestamped signature.
      SignerInformation authorSignerInfo = carimbo.getCarimbo().getSignerInformation();
      SignerInfo signerInfo = dados.signerInformation.toASN1Structure();
      messageDigest.update(signerInfo.getVersion().getEncoded(ASN1Encoding.DER));
      messageDigest.update(signerInfo.getSID().getEncoded(ASN1Encoding.DER));
      messageDigest.update(signerInfo.getDigestAlgorithm().getEncoded(ASN1Encoding.DER));
      // The signed attributes are re-encoded as an implicit [0] field, the form they take inside
      // SignerInfo.
      messageDigest.update(
          new DERTaggedObject(false, 0, signerInfo.getAuthenticatedAttributes()).getEncoded(ASN1Encoding.DER));
      messageDigest.update(signerInfo.getDigestEncryptionAlgorithm().getEncoded(ASN1Encoding.DER));
      messageDigest.update(signerInfo.getEncryptedDigest().getEncoded(ASN1Encoding.DER));
      // Lookup order is atsHashIndex, atsHashIndexV2, then atsHashIndexV3; only the last switches
      // unsigned-attribute hashing to the type-plus-first-value form.
      boolean usingFallback = false;
      Attribute attribute =
          authorSignerInfo.getUnsignedAttributes().get(SignatureOids.atsHashIndex);
      if (attribute == null)
        attribute = authorSignerInfo.getUnsignedAttributes().get(SignatureOids.atsHashIndexV2);
      if (attribute == null) {
        usingFallback = true;
        attribute = authorSignerInfo.getUnsignedAttributes().get(SignatureOids.atsHashIndexV3);
      }
      // Without an index, the error goes to the signature status and the digest is still returned,
      // covering everything except the index.
      if (attribute == null) {
        adicionarMensagem(
            "erro.carimbo.atributo.obrigatorio.ausente.atsHashIndex",
            this.status,
            null,
            StatusVerificacaoEnum.INVALIDO);
      } else {
        // Only the first value is parsed, and always as AtsHashIndexV3, whichever OID it was found
        // under. The rebuilt sequence holds the optional algorithm identifier, then the
        // certificate, CRL and unsigned-attribute hashes.
        AtsHashIndexV3 ats = AtsHashIndexV3.getInstance(attribute.getAttrValues().getObjectAt(0));
        ASN1EncodableVector vector = new ASN1EncodableVector();
        if (ats.algorithm != null) {
          vector.add(new AlgorithmIdentifier(ats.algorithm.getOid()));
        }
        vector.add(this.montarHashesCertificados(ats));
        vector.add(this.montarHashesCrls(ats));
        vector.add(
            TimestampAtsVerifier.montarHashesAtributosNaoAssinados(
                ats, usingFallback, signerInfo));
        DERSequence derSequence = new DERSequence(vector);
        Attribute derAttribute =
            new Attribute(SignatureOids.atsHashIndexV3, new DERSet(derSequence));
        // Only the DER value of the rebuilt sequence is hashed; the attribute OID wrapper does not
        // enter the digest.
        atts = derAttribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded(ASN1Encoding.DER);
      }
      if (atts != null) messageDigest.update(atts);
      return messageDigest.digest();
    } catch (Exception e) {
      // Failures are recorded on the token's status, not the signature's, and null is returned.
      adicionarMensagem(
          "erro.carimbo.calcular.hash.conteudo", carimbo, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
    }
    return null;
  }

  private byte[] calcularAtributoAts(
      final SignerInformation authorSignerInfo, final SignerInfo signerInfo) throws Exception {
    boolean usingFallback = false;
    Attribute attribute =
        authorSignerInfo.getUnsignedAttributes().get(SignatureOids.atsHashIndex);
    if (attribute == null)
      attribute = authorSignerInfo.getUnsignedAttributes().get(SignatureOids.atsHashIndexV2);
    if (attribute == null) {
      usingFallback = true;
      attribute = authorSignerInfo.getUnsignedAttributes().get(SignatureOids.atsHashIndexV3);
    }
    if (attribute == null) {
      adicionarMensagem(
          "erro.carimbo.atributo.obrigatorio.ausente.atsHashIndex",
          this.status,
          null,
          StatusVerificacaoEnum.INVALIDO);
      return null;
    }
    AtsHashIndexV3 ats = AtsHashIndexV3.getInstance(attribute.getAttrValues().getObjectAt(0));
    ASN1EncodableVector vector = new ASN1EncodableVector();
    if (ats.algorithm != null) {
      vector.add(new AlgorithmIdentifier(ats.algorithm.getOid()));
    }
    vector.add(this.montarHashesCertificados(ats));
    vector.add(this.montarHashesCrls(ats));
    vector.add(
        TimestampAtsVerifier.montarHashesAtributosNaoAssinados(ats, usingFallback, signerInfo));
    DERSequence derSequence = new DERSequence(vector);
    Attribute derAttribute =
        new Attribute(SignatureOids.atsHashIndexV3, new DERSet(derSequence));
    return derAttribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded(ASN1Encoding.DER);
  }

  /**
   * Hashes each certificate from context.buildCertificates with the index algorithm, SHA-256 when
   * none is given. It keeps only the hashes whose hex string appears in dataHashes, each at that
   * position. Example: dataHashes [h1, h2, h3] and certificates hashing to h3 and h1 give slots
   * [h1, null, h3]; certificates not listed are dropped.
   */
  private ASN1Encodable montarHashesCertificados(final AtsHashIndexV3 ats) throws Exception {
    final AlgoritmoHash algoritmoHashAts =
        ats.algorithm == null ? AlgoritmoHash.SHA256 : ats.algorithm;
    ASN1EncodableVector orderedHashes = new ASN1EncodableVector();
    ASN1Set certTempSet = context.buildCertificates();
    int i, j;
    List<byte[]> hashes = new ArrayList<>();
    byte[] tempHash;
    for (i = 0; i < ats.dataHashes.size(); i++) {
      hashes.add(null);
    }
    for (i = 0; i < certTempSet.size(); i++) {
      tempHash = X509Util.calcularHash(algoritmoHashAts, certTempSet.getObjectAt(i).toASN1Primitive().getEncoded(ASN1Encoding.DER));
      String s = X509Util.toHexString(tempHash);
      // indexOf finds the first occurrence, so a hash listed twice fills only its first slot.
      if (ats.dataHashes.contains(s)) {
        hashes.set(ats.dataHashes.indexOf(s), tempHash);
      }
    }
    for (j = 0; j < hashes.size(); j++) {
      orderedHashes.add(new DEROctetString(hashes.get(j)));
    }
    return new DERSequence(orderedHashes);
  }

  /**
   * Same slot placement as montarHashesCertificados, using the CRLs from buildCrls(false) matched
   * against signedHashes.
   */
  private ASN1Encodable montarHashesCrls(final AtsHashIndexV3 ats) throws Exception {
    final AlgoritmoHash algoritmoHashAts =
        ats.algorithm == null ? AlgoritmoHash.SHA256 : ats.algorithm;
    ASN1EncodableVector orderedHashes = new ASN1EncodableVector();
    ASN1Set crlTempSet = context.buildCrls(false);
    int i, j;
    List<byte[]> hashes = new ArrayList<>();
    byte[] tempHash;
    for (i = 0; i < ats.signedHashes.size(); i++) hashes.add(null);
    for (i = 0; i < crlTempSet.size(); i++) {
      tempHash = X509Util.calcularHash(algoritmoHashAts, crlTempSet.getObjectAt(i).toASN1Primitive().getEncoded(ASN1Encoding.DER));
      String s = X509Util.toHexString(tempHash);
      if (ats.signedHashes.contains(s)) {
        hashes.set(ats.signedHashes.indexOf(s), tempHash);
      }
    }
    for (j = 0; j < hashes.size(); j++) {
      orderedHashes.add(new DEROctetString(hashes.get(j)));
    }
    return new DERSequence(orderedHashes);
  }

  /**
   * Hashes each unsigned attribute of the timestamped signature for the otherHashes slots. The
   * fallback form hashes the attribute type followed by its first value only; the other form
   * hashes the whole DER attribute.
   */
  private static ASN1Encodable montarHashesAtributosNaoAssinados(
      final AtsHashIndexV3 ats,
      final boolean usingFallback,
      final SignerInfo signerInfo) throws Exception {
    final AlgoritmoHash algoritmoHashAts =
        ats.algorithm == null ? AlgoritmoHash.SHA256 : ats.algorithm;
    ASN1EncodableVector orderedHashes = new ASN1EncodableVector();
    ASN1Set unsignedAttributes = signerInfo.getUnauthenticatedAttributes();
    int i;
    byte[] tempHash;
    List<byte[]> hashes = new ArrayList<>();
    for (i = 0; i < ats.otherHashes.size(); i++) hashes.add(null);
    if (usingFallback) {
      MessageDigest messageDigest = MessageDigest.getInstance(algoritmoHashAts.toString(), "BC");
      for (i = 0; i < unsignedAttributes.size(); i++) {
        Attribute unsignedAttribute = Attribute.getInstance(unsignedAttributes.getObjectAt(i));
        messageDigest.update(unsignedAttribute.getAttrType().getEncoded(ASN1Encoding.DER));
        messageDigest.update(
            unsignedAttribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded(ASN1Encoding.DER));
        // digest() resets the MessageDigest, so each attribute is hashed on its own rather than
        // accumulating over earlier ones.
        tempHash = messageDigest.digest();
        String s = X509Util.toHexString(tempHash);
        if (ats.otherHashes.contains(s)) {
          hashes.set(ats.otherHashes.indexOf(s), tempHash);
        }
      }
    } else {
      for (i = 0; i < unsignedAttributes.size(); i++) {
        Attribute unsignedAttribute = Attribute.getInstance(unsignedAttributes.getObjectAt(i));
        tempHash =
            X509Util.calcularHash(algoritmoHashAts, unsignedAttribute.getEncoded(ASN1Encoding.DER));
        String s = X509Util.toHexString(tempHash);
        if (ats.otherHashes.contains(s)) {
          hashes.set(ats.otherHashes.indexOf(s), tempHash);
        }
      }
    }
    for (i = 0; i < hashes.size(); i++) {
      orderedHashes.add(new DEROctetString(hashes.get(i)));
    }
    return new DERSequence(orderedHashes);
  }
}

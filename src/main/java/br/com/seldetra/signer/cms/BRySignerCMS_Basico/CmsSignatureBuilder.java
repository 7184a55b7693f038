package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

/**
 * 
 * Classe utilizada para manipular o conteúdo de uma assinatura CMS.
 * 
 */
public class CmsSignatureBuilder {

  /**
   * Conteúdo do assinado.
   * 
   */
  private final ContentInfo contentInfo = new ContentInfo(new DERSequence(CMSObjectIdentifiers.data));

  /**
   * Assinatura CMS de entrada.
   * 
   */
  public FileHandlerOutputStream inputData;
  /**
   * Conjunto de algoritmos de hash utilizados para cálculo dos resumos.
   * 
   */
  public final Set<AlgoritmoHash> digestAlgorithms = new HashSet<AlgoritmoHash>();
  /**
   * Vetor de algoritmos de hash para construção da estrutura SignedData.
   * 
   */
  private final ASN1EncodableVector digestAlgorithmVector = new ASN1EncodableVector();
  /**
   * Conteúdo assinado.
   * 
   */
  public FileHandlerOutputStream signedContent;

  // Resumos do conteúdo.

  public final Map<AlgoritmoHash, byte[]> digestValues = new HashMap<AlgoritmoHash, byte[]>();

  // Certificados.

  private final Set<X509Certificado> certificateSet = new HashSet<X509Certificado>();
  private final ASN1EncodableVector certificateVector = new ASN1EncodableVector();

  // Respostas OCSP.

  public final List<RespostaOCSP> ocspResponses = new ArrayList<RespostaOCSP>();
  private final List<OCSPResponse> ocspResponseAsn1List = new ArrayList<OCSPResponse>();

  // Listas de certificado revogados.

  private final Set<X509LCR> crlSet = new HashSet<X509LCR>();
  private final ASN1EncodableVector crlVector = new ASN1EncodableVector();

  /**
   * Informações de assinatura.
   * 
   */
  public List<SignerInfoWrapper> signerInfos = new ArrayList<SignerInfoWrapper>();

  /**
   * Indica se a assinatura é attached ou detached
   * 
   */
  public boolean attached;

  /**
   * Construtor padrão.
   * 
   */
  public CmsSignatureBuilder() {}

  /**
   * Construtor.
   * 
   * @param contextoCMS Dados do CMS.
   * @throws ExcecaoCMS Em caso de falha.
   */
  public CmsSignatureBuilder(ContextoAssinaturaCMS contextoCMS) throws ExcecaoCMS {
    // The signer certificate seeds the certificate set.
    addCertificate(contextoCMS.getCertificado());
  }

  /**
   * Construtor.
   * 
   * @param cmsSignatureBuilder Dados da assinatura CMS.
   */
  public CmsSignatureBuilder(CmsSignatureBuilder cmsSignatureBuilder) {
    // Algoritmos de hash.
    digestAlgorithms.addAll(cmsSignatureBuilder.digestAlgorithms);
    // The vectors are copied entry by entry, so adding to this builder leaves the source
    // unchanged. The entries themselves are shared.
    for (int i = 0; i < cmsSignatureBuilder.digestAlgorithmVector.size(); i++) {
      digestAlgorithmVector.add(cmsSignatureBuilder.digestAlgorithmVector.get(i));
    }
    // Certificados.
    certificateSet.addAll(cmsSignatureBuilder.certificateSet);
    for (int i = 0; i < cmsSignatureBuilder.certificateVector.size(); i++) {
      certificateVector.add(cmsSignatureBuilder.certificateVector.get(i));
    }
    // Listas de certificados revogados.
    crlSet.addAll(cmsSignatureBuilder.crlSet);
    for (int i = 0; i < cmsSignatureBuilder.crlVector.size(); i++) {
      crlVector.add(cmsSignatureBuilder.crlVector.get(i));
    }
    // Respostas OCSP.
    ocspResponseAsn1List.addAll(cmsSignatureBuilder.ocspResponseAsn1List);
  }

  /**
   * Construtor a partir de uma assinatura CMS.
   * 
   * @param signature Assinatura CMS.
   * @param parseTree Indica se a estrutura deve ser completamente analisada.
   * @throws ExcecaoCMS Em caso de falha.
   */
  @SuppressWarnings("unchecked")
  public CmsSignatureBuilder(InputStream signature, boolean parseTree) throws ExcecaoCMS {
    try {
      CMSSignedDataParser signedDataParser = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), signature);
      // Para abordagem attached, a origem de dados extraída da assinatura é usada.
      if (signedDataParser.getSignedContent() != null) {
        // Encapsulated content means the signature is attached. The content is copied to a
        // "bry-cms-" temporary file so it can be read again later, and the parser's stream is
        // closed once it is copied.
        this.attached = true;
        this.signedContent = new FileHandlerOutputStream("bry-cms-");
        InputStream contentStream = signedDataParser.getSignedContent().getContentStream();
        IOUtils.copyLarge(contentStream, signedContent);
        contentStream.close();
      }
      if (parseTree) {
        // Certificados.
        for (Object certHolder : signedDataParser.getCertificates().getMatches(null)) {
          // The instanceof test runs first, so the cast is never reached for other types. The
          // vector gets an entry only when the set accepts the certificate as new, which keeps set
          // and vector free of duplicates. Building the X509Certificado may throw, which aborts
          // the parse.
          if (!(certHolder instanceof X509CertificateHolder) || !certificateSet.add(new X509Certificado(new ByteArrayInputStream(((X509CertificateHolder) certHolder).getEncoded()))))
            continue;
          certificateVector.add(((X509CertificateHolder) certHolder).toASN1Structure());
        }
        // Listas de certificados revogados.
        Field f = CMSSignedDataParser.class.getDeclaredField("_crlSet");
        f.setAccessible(true);
        ASN1Set crlSet = (ASN1Set) f.get(signedDataParser);
        if (crlSet != null) {
          for (int i = 0; i < crlSet.size(); i++) {
            ASN1Encodable encodable = crlSet.getObjectAt(i);
            // Lista de certificados revogados.
            if (encodable instanceof ASN1Sequence) {
              addCrl(new X509LCR(new ByteArrayInputStream(encodable.toASN1Primitive().getEncoded(ASN1Encoding.DER)), "SUN"));
            }
            // Resposta OCSP.
            else if (encodable instanceof ASN1TaggedObject) {
              // A tagged entry is expected to hold a sequence with an OID at index 0 and the value
              // at index 1. This is the same layout buildCrlSet writes through OidValuePair. Any
              // other inner type fails the cast and aborts the whole parse.
              ASN1Sequence seq = (ASN1Sequence) ((ASN1TaggedObject) encodable).getObject();
              ASN1ObjectIdentifier id = (ASN1ObjectIdentifier) seq.getObjectAt(0);
              // Only tagged entries whose OID equals CMSObjectIdentifiers.id_ri_ocsp_response are
              // taken as OCSP responses. Other tagged entries are skipped without error.
              if (id.equals(CMSObjectIdentifiers.id_ri_ocsp_response)) {
                addOcspResponse(new RespostaOCSP(new ByteArrayInputStream(seq.getObjectAt(1).toASN1Primitive().getEncoded(ASN1Encoding.DER))));
              }
            }
          }
        }
      }
      // Informações de assinatura.
      for (Object signerInformation : signedDataParser.getSignerInfos().getSigners()) {
        if (!(signerInformation instanceof SignerInformation))
          continue;
        SignerInfoWrapper cmsSignerInfo = new SignerInfoWrapper((SignerInformation) signerInformation, false, parseTree);
        // Assinante.
        cmsSignerInfo.certificate = cmsSignerInfo.findCertificate(certificateSet);
        // Contra assinaturas.
        for (SignerInfoWrapper counterSignerInfo : cmsSignerInfo.counterSigners) {
          counterSignerInfo.certificate = counterSignerInfo.findCertificate(certificateSet);
        }
        signerInfos.add(cmsSignerInfo);
        // Algoritmos de hash.
        if (digestAlgorithms.add(AlgoritmoHash.getAlgoritmo(((SignerInformation) signerInformation).getDigestAlgOID())))
          digestAlgorithmVector.add(new AlgorithmIdentifier(new DERObjectIdentifier(((SignerInformation) signerInformation).getDigestAlgOID())));
      }
    }
    catch (Exception e) {
      throw new ExcecaoCMS("excecao.signer.cms.parser.assinatura", e);
    }
  }

  /**
   * Construtor a partir de uma assinatura CMS e, opcionalmente, do conteúdo assinado em separado.
   * 
   * @param inputData Assinatura CMS.
   * @param signature Conteúdo assinado (detached), ou <code>null</code> se estiver na própria assinatura.
   * @throws ExcecaoCMS Em caso de falha.
   */
  @SuppressWarnings("unchecked")
  public CmsSignatureBuilder(FileHandlerOutputStream inputData, FileHandlerOutputStream signature) throws ExcecaoCMS {
    InputStream assinaturaStream = null;
    try {
      InputStream dadosEntradaStream = inputData.getInputStream();
      CMSSignedDataParser signedDataParser = null;
      if (signature == null) {
        signedDataParser = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), dadosEntradaStream);
      }
      else {
        assinaturaStream = signature.getInputStream();
        // In the detached case the separate content goes first as a CMSTypedStream, followed by
        // the signature stream.
        signedDataParser = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), new CMSTypedStream(assinaturaStream), dadosEntradaStream);
      }
      if (signedDataParser.getSignedContent() != null) {
        this.signedContent = new FileHandlerOutputStream("bry-cms-");
        IOUtils.copyLarge(signedDataParser.getSignedContent().getContentStream(), signedContent);
      }
      // Assinatura attached indica que origem de dados é a estrutura CMS
      if (signedContent != null && signature == null)
        attached = true;
      // Certificados.
      for (Object certHolder : signedDataParser.getCertificates().getMatches(null)) {
        if (!(certHolder instanceof X509CertificateHolder) || !certificateSet.add(new X509Certificado(new ByteArrayInputStream(((X509CertificateHolder) certHolder).getEncoded()))))
          continue;
        certificateVector.add(((X509CertificateHolder) certHolder).toASN1Structure());
      }
      // Listas de certificados revogados.
      Field f = CMSSignedDataParser.class.getDeclaredField("_crlSet");
      f.setAccessible(true);
      ASN1Set crlSet = (ASN1Set) f.get(signedDataParser);
      if (crlSet != null) {
        for (int i = 0; i < crlSet.size(); i++) {
          ASN1Encodable encodable = crlSet.getObjectAt(i);
          // Lista de certificados revogados.
          if (encodable instanceof ASN1Sequence) {
            addCrl(new X509LCR(new ByteArrayInputStream(encodable.toASN1Primitive().getEncoded(ASN1Encoding.DER)), "SUN"));
          }
          // Resposta OCSP.
          else if (encodable instanceof ASN1TaggedObject) {
            ASN1Sequence seq = (ASN1Sequence) ((ASN1TaggedObject) encodable).getObject();
            ASN1ObjectIdentifier id = (ASN1ObjectIdentifier) seq.getObjectAt(0);
            if (id.equals(CMSObjectIdentifiers.id_ri_ocsp_response)) {
              addOcspResponse(new RespostaOCSP(new ByteArrayInputStream(seq.getObjectAt(1).toASN1Primitive().getEncoded(ASN1Encoding.DER))));
            }
          }
        }
      }
      // Informações de assinatura.
      for (Object signerInformation : signedDataParser.getSignerInfos().getSigners()) {
        if (!(signerInformation instanceof SignerInformation))
          continue;
        SignerInfoWrapper cmsSignerInfo = new SignerInfoWrapper((SignerInformation) signerInformation, false, false);
        // Assinante.
        cmsSignerInfo.certificate = cmsSignerInfo.findCertificate(certificateSet);
        // Contra assinaturas.
        for (SignerInfoWrapper counterSignerInfo : cmsSignerInfo.counterSigners) {
          counterSignerInfo.certificate = counterSignerInfo.findCertificate(certificateSet);
        }
        signerInfos.add(cmsSignerInfo);
        // Algoritmos de hash.
        if (digestAlgorithms.add(AlgoritmoHash.getAlgoritmo(cmsSignerInfo.signerInformation.getDigestAlgOID())))
          digestAlgorithmVector.add(new AlgorithmIdentifier(new DERObjectIdentifier(cmsSignerInfo.signerInformation.getDigestAlgOID())));
      }
      dadosEntradaStream.close();
      if (signedDataParser.getSignedContent() != null) {
        signedDataParser.getSignedContent().drain();
        signedDataParser.getSignedContent().getContentStream().close();
      }
      this.inputData = inputData;
    }
    catch (Exception e) {
      throw new ExcecaoCMS("excecao.signer.cms.parser.assinatura", e);
    }
    finally {
      IOUtils.closeQuietly(assinaturaStream);
    }
  }

  /**
   * Construtor usado para contra assinaturas.
   * 
   * @param inputData Assinatura sobre a qual a contra assinatura será realizada.
   * @param signValues Resumos do conteúdo assinado.
   * @throws ExcecaoCMS Em caso de falha.
   */
  @SuppressWarnings("unchecked")
  public CmsSignatureBuilder(FileHandlerOutputStream inputData, List<byte[]> signValues) throws ExcecaoCMS {
    InputStream inputStream = null;
    try {
      inputStream = inputData.getInputStream();
      CMSSignedDataParser signedDataParser = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), inputStream);
      // Certificados.
      for (Object certHolder : signedDataParser.getCertificates().getMatches(null)) {
        if (!(certHolder instanceof X509CertificateHolder) || !certificateSet.add(new X509Certificado(new ByteArrayInputStream(((X509CertificateHolder) certHolder).getEncoded()))))
          continue;
        certificateVector.add(((X509CertificateHolder) certHolder).toASN1Structure());
      }
      // Listas de certificados revogados.
      Field f = CMSSignedDataParser.class.getDeclaredField("_crlSet");
      f.setAccessible(true);
      ASN1Set crlSet = (ASN1Set) f.get(signedDataParser);
      if (crlSet != null) {
        for (int i = 0; i < crlSet.size(); i++) {
          ASN1Encodable encodable = crlSet.getObjectAt(i);
          // Lista de certificados revogados.
          if (encodable instanceof ASN1Sequence) {
            addCrl(new X509LCR(new ByteArrayInputStream(encodable.toASN1Primitive().getEncoded(ASN1Encoding.DER)), "SUN"));
          }
          // Resposta OCSP.
          else if (encodable instanceof ASN1TaggedObject) {
            ASN1Sequence seq = (ASN1Sequence) ((ASN1TaggedObject) encodable).getObject();
            ASN1ObjectIdentifier id = (ASN1ObjectIdentifier) seq.getObjectAt(0);
            if (id.equals(CMSObjectIdentifiers.id_ri_ocsp_response)) {
              addOcspResponse(new RespostaOCSP(new ByteArrayInputStream(seq.getObjectAt(1).toASN1Primitive().getEncoded(ASN1Encoding.DER))));
            }
          }
        }
      }
      // Informações de assinatura do assinante e contra-assinaturas.
      for (Object signerInformation : signedDataParser.getSignerInfos().getSigners()) {
        if (!(signerInformation instanceof SignerInformation))
          continue;
        SignerInfoWrapper cmsSignerInfo = new SignerInfoWrapper((SignerInformation) signerInformation, false, false);
        // Assinante.
        cmsSignerInfo.certificate = cmsSignerInfo.findCertificate(certificateSet);
        // Contra assinaturas.
        for (SignerInfoWrapper counterSignerInfo : cmsSignerInfo.counterSigners) {
          counterSignerInfo.certificate = counterSignerInfo.findCertificate(certificateSet);
          // A countersignature covers the parent's signature value. Its hash is computed with the
          // countersigner's own hash algorithm and kept in extraData for signing.
          counterSignerInfo.extraData = X509Util.calcularHash(counterSignerInfo.getHashAlgorithm(), cmsSignerInfo.signerInformation.getSignature());
        }
        signerInfos.add(cmsSignerInfo);
        // Algoritmos de hash.
        if (digestAlgorithms.add(AlgoritmoHash.getAlgoritmo(cmsSignerInfo.signerInformation.getDigestAlgOID())))
          digestAlgorithmVector.add(new AlgorithmIdentifier(new DERObjectIdentifier(cmsSignerInfo.signerInformation.getDigestAlgOID())));
      }
      // Resumos.
      for (byte[] signValue : signValues) {
        // The hash algorithm is inferred only from the value's byte length. 20 bytes maps to SHA1,
        // 32 to SHA256 and 64 to SHA512. Any other length, such as 48, is dropped without error.
        // Two values of the same length leave only the later one in the map.
        if (signValue.length == 20)
          this.digestValues.put(AlgoritmoHash.SHA1, signValue);
        else if (signValue.length == 32)
          this.digestValues.put(AlgoritmoHash.SHA256, signValue);
        else if (signValue.length == 64)
          this.digestValues.put(AlgoritmoHash.SHA512, signValue);
      }
      inputStream.close();
      this.inputData = inputData;
    }
    catch (Exception e) {
      IOUtils.closeQuietly(inputStream);
      throw new ExcecaoCMS("excecao.signer.cms.parser.assinatura", e);
    }
  }

  /**
   * Adiciona um algoritmo de hash.
   * 
   * @param digestAlgorithm Algoritmo de hash.
   */
  public final void addDigestAlgorithm(AlgoritmoHash digestAlgorithm) {
    // A null algorithm is ignored, and a repeated one adds nothing to the vector.
    if (digestAlgorithm == null)
      return;
    if (digestAlgorithms.add(digestAlgorithm))
      digestAlgorithmVector.add(new AlgorithmIdentifier(new DERObjectIdentifier(digestAlgorithm.getOid())));
  }

  /**
   * Define o conteúdo a ser assinado.
   * 
   * @param contentStream Objeto FileHandlerOutputStream com o conteúdo.
   */
  private void setSignedContent(FileHandlerOutputStream contentStream) {
    this.signedContent = contentStream;
  }

  /**
   * Carrega o conteúdo a ser assinado.
   * 
   * @param inputStream Conteúdo a ser assinado.
   * @throws ExcecaoCMS Em caso de falha.
   */
  private void loadSignedContent(InputStream inputStream) throws ExcecaoCMS {
    try {
      this.signedContent = new FileHandlerOutputStream("bry-cms-");
      IOUtils.copyLarge(inputStream, signedContent);
    }
    catch (Exception e) {
      throw new ExcecaoCMS("excecao.signer.cms.estrutura.documento", e);
    }
  }

  /**
   * Adiciona um conjunto de certificados.
   * 
   * @param certificados Lista de certificados.
   * @throws ExcecaoCMS Em caso de falha.
   */
  public final void addCertificates(List<X509Certificado> certificados) throws ExcecaoCMS {
    for (X509Certificado cert : certificados) {
      addCertificate(cert);
    }
  }

  /**
   * Adiciona um certificado.
   * 
   * @param cert Certificado.
   * @throws ExcecaoCMS Em caso de falha.
   */
  private void addCertificate(X509Certificado cert) throws ExcecaoCMS {
    // A certificate already in the set is skipped, so certificateVector holds each one once.
    // Encoding failures are wrapped as ExcecaoCMS.
    if (certificateSet.add(cert)) {
      try {
        X509CertificateHolder certHolder = new X509CertificateHolder(cert.getEncoded());
        certificateVector.add(certHolder.toASN1Structure());
      }
      catch (Exception e) {
        throw new ExcecaoCMS("excecao.signer.cms.certificados", e);
      }
    }
  }

  /**
   * Adiciona um conjunto de listas de certificados revogados.
   * 
   * @param crlList Lista de listas de certificados revogados.
   * @throws ExcecaoCMS Em caso de falha.
   */
  public final void addCrls(List<X509LCR> crlList) throws ExcecaoCMS {
    for (X509LCR lcr : crlList) {
      addCrl(lcr);
    }
  }

  /**
   * Adiciona uma lista de certificados revogados.
   * 
   * @param crl Lista de certificados revogados.
   * @throws ExcecaoCMS Em caso de falha.
   */
  private void addCrl(X509LCR crl) throws ExcecaoCMS {
    // Same dedup rule as for certificates: only a CRL new to crlSet is encoded into crlVector.
    if (crlSet.add(crl)) {
      try {
        X509CRLHolder certHolder = new X509CRLHolder(crl.getX509crl().getEncoded());
        crlVector.add(certHolder.toASN1Structure());
      }
      catch (Exception e) {
        throw new ExcecaoCMS("excecao.signer.cms.lcrs", e);
      }
    }
  }

  /**
   * Adiciona uma resposta OCSP.
   * 
   * @param ocspResponse Resposta OCSP.
   * @throws ExcecaoCMS Em caso de falha.
   */
  public final void addOcspResponse(RespostaOCSP ocspResponse) throws ExcecaoCMS {
    if (ocspResponse == null)
      return;
    try {
      // The response is re-read into the ASN.1 form used when building. Both lists are appended
      // only after decoding succeeds, so they stay parallel. On failure neither list changes.
      ASN1InputStream aIn = new ASN1InputStream(ocspResponse.getOcspResp().getEncoded());
      OCSPResponse openSSLResponse = OCSPResponse.getInstance(aIn.readObject());
      aIn.close();
      ocspResponseAsn1List.add(openSSLResponse);
      ocspResponses.add(ocspResponse);
    }
    catch (Exception e) {
      throw new ExcecaoCMS("excecao.signer.cms.lcrs", e);
    }
  }

  /**
   * Adiciona uma assinatura.
   * 
   * @param signerInfo Informação de assinatura.
   */
  public final void addSignerInfo(SignerInfoWrapper signerInfo) {
    // signerInfos is public and may have been set to null from outside, so it is recreated before
    // adding.
    if (signerInfos == null)
      signerInfos = new ArrayList<SignerInfoWrapper>();
    signerInfos.add(signerInfo);
  }

  /**
   * Constrói um conjunto de certificados.
   * 
   * @return Conjunto de certificados.
   * @throws ExcecaoCMS Em caso de falha.
   */
  public final ASN1Set buildCertificateSet() throws ExcecaoCMS {
    try {
      ASN1Set certificateSet = null;
      if (certificateVector.size() != 0) {
        // Certificates are encoded as an implicit [0] set, as SignedData expects. Afterwards
        // certificateSet is emptied, so getCertificates returns an empty list. certificateVector
        // is kept, so later builds still include the certificates.
        certificateSet = ASN1Set.getInstance(new DERTaggedObject(false, 0, new DERSet(certificateVector)), false);
        this.certificateSet.clear();
      }
      return certificateSet;
    }
    catch (Exception e) {
      throw new ExcecaoCMS("excecao.signer.cms.certificados", e);
    }
  }

  /**
   * Constrói um conjunto de listas de certificados revogados.
   * 
   * @param includeOcspResponses Indica se as respostas OCSP serão incluídas.
   * @return Conjunto de listas de certificados revogados.
   * @throws ExcecaoCMS Em caso de falha.
   */
  public final ASN1Set buildCrlSet(boolean includeOcspResponses) throws ExcecaoCMS {
    try {
      ASN1Set crlSet = null;
      if (crlVector.size() != 0 || (includeOcspResponses && !ocspResponseAsn1List.isEmpty())) {
        if (includeOcspResponses) {
          for (OCSPResponse response : ocspResponseAsn1List) {
            // OCSP responses go into the CRL vector as implicit [1] entries, pairing the OID with
            // the response. With no CRLs and no responses to include, null is returned.
            crlVector.add(new DERTaggedObject(false, 1, new OidValuePair(CMSObjectIdentifiers.id_ri_ocsp_response, response)));
          }
        }
        // CRLs are encoded as an implicit [1] set. crlSet is then emptied, so getCrls returns an
        // empty list after a build.
        crlSet = ASN1Set.getInstance(new DERTaggedObject(false, 1, new DERSet(crlVector)), false);
        this.crlSet.clear();
      }
      return crlSet;
    }
    catch (Exception e) {
      throw new ExcecaoCMS("excecao.signer.cms.lcrs", e);
    }
  }

  /**
   * Indica se a assinatura é attached ou detached.
   * 
   * @return <code>true</code> caso a assinatura seja attached e <code>false</code> caso seja detached.
   */
  private boolean isAttached() {
    return attached;
  }

  /**
   * Retorna os dados assinados.
   * 
   * @return Objeto FileHandlerOutputStream.
   */
  private FileHandlerOutputStream getSignedContent() {
    return signedContent;
  }

  /**
   * Retorna os certificados.
   * 
   * @return Lista de certificados.
   */
  public final List<X509Certificado> getCertificates() {
    // A copy is returned, so changes to it do not reach the builder.
    return new ArrayList<X509Certificado>(certificateSet);
  }

  /**
   * Retorna as listas de certificados revogados.
   * 
   * @return Lista de listas de certificados revogados.
   */
  public final List<X509LCR> getCrls() {
    return new ArrayList<X509LCR>(crlSet);
  }

  /**
   * Obtém as respostas OCSP.
   * 
   * @return As respostas OCSP.
   */
  private List<RespostaOCSP> getOcspResponses() {
    return new ArrayList<RespostaOCSP>(ocspResponses);
  }

  /**
   * Retorna os algoritmos de hash.
   * 
   * @return Lista com os algoritmos de hash.
   */
  private List<AlgoritmoHash> getDigestAlgorithms() {
    return new ArrayList<AlgoritmoHash>(digestAlgorithms);
  }

  /**
   * Retorna os resumos.
   * 
   * @return Resumos obtidos para os conteúdos assinados.
   */
  private Map<AlgoritmoHash, byte[]> getDigestValues() {
    // The live map is returned, not a copy, so changes to it affect this builder.
    return digestValues;
  }

  /**
   * Retorna os dados de entrada.
   * 
   * @return Objeto FileHandlerOutputStream.
   */
  private FileHandlerOutputStream getInputData() {
    return inputData;
  }

  /**
   * Constrói uma assinatura attached.
   * 
   * @param deleteSourceFiles Indica se deve apagar os arquivos temporários.
   * @return Assinatura.
   * @throws ExcecaoCMS Em caso de erro na construção da assinatura CMS.
   */
  @SuppressWarnings("unchecked")
  public final InputStream generateAttachedSignature(boolean deleteSourceFiles) throws ExcecaoCMS {
    FileHandlerOutputStream output = null;
    CadesSignedDataGenerator sigGen = new CadesSignedDataGenerator();

    // Estrutura SignedData.
    ASN1Encodable encodable = buildSignedData(false);

    // Estrutura ContentInfo.
    ContentInfo crEnc = new ContentInfo(PKCSObjectIdentifiers.signedData, encodable);

    try {
      output = new FileHandlerOutputStream("bry-cms-");

      // The built DER is parsed again through CMSSignedData. This yields the signer infos,
      // certificates and CRLs in the store form that the generator accepts.
      CMSSignedData inputSignedData = new CMSSignedData(crEnc.getEncoded(ASN1Encoding.DER));
      sigGen.addSigners(inputSignedData.getSignerInfos());
      sigGen.addCertificates(inputSignedData.getCertificates());

      Store certStore = inputSignedData.getCRLs();
      // Certificados revogados.
      if (certStore != null) {
        Collection<Object> values = certStore.getMatches(null);
        Collection<Object> crlValuesX509 = new ArrayList<Object>();
        // Adiciona as listas de certificados revogados que estão em formato X509CRLHolder.
        for (Object crlValue : values) {
          // The CRL store may return either CertificateList or X509CRLHolder. Both are turned into
          // holders for JcaCRLStore, and any other entry type is dropped here.
          if (crlValue instanceof CertificateList) {
            crlValuesX509.add(new X509CRLHolder((CertificateList) crlValue));
          }
          else if (crlValue instanceof X509CRLHolder) {
            crlValuesX509.add((X509CRLHolder) crlValue);
          }
        }

        Store newStore = new JcaCRLStore(crlValuesX509);
        sigGen.addCRLs(newStore);
      }

      // Respostas OCSP.
      for (OCSPResponse response : ocspResponseAsn1List) {
        // OCSP responses are added only at this point. buildSignedData(false) kept them out of the
        // parsed structure, so they are not written twice.
        sigGen.addCrl(CMSObjectIdentifiers.id_ri_ocsp_response, response);
      }

      // Data content
      OutputStream sout = sigGen.open(output, true);
      InputStream in = signedContent.getInputStream();
      IOUtils.copyLarge(in, sout);
      in.close();
      // sout must be closed before output is flushed and read back, or the encoded structure is
      // incomplete.
      sout.close();
      output.flush();
      // Source files are deleted only after the content has been fully copied into the signature.
      if (deleteSourceFiles)
        signedContent.closeQuietly();
      // The returned stream is obtained before output is closed in the finally block.
      return output.getTempInputStream();
    }
    catch (Exception e) {
      throw new ExcecaoCMS("excecao.signer.cms.assinatura.attached", e);
    }
    finally {
      IOUtils.closeQuietly(output);
    }
  }

  /**
   * Constroi uma assinatura detached.
   * 
   * @return Assinatura.
   * @throws ExcecaoCMS Em caso de erro na construção da assinatura CMS.
   */
  public final InputStream generateDetachedSignature() throws ExcecaoCMS {
    FileHandlerOutputStream output = null;
    // Estrutura SignedData.
    ASN1Encodable encodable = buildSignedData(true);

    // Estrutura ContentInfo.
    ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.signedData, encodable);

    try {
      output = new FileHandlerOutputStream("bry-cms-");
      output.write(contentInfo.getEncoded(ASN1Encoding.DER));
      return output.getTempInputStream();
    }
    catch (Exception e) {
      throw new ExcecaoCMS("excecao.signer.cms.assinatura.detached", e);
    }
    finally {
      IOUtils.closeQuietly(output);
      if (output != null)
        output.closeQuietly();
    }
  }

  /**
   * Obtém as assinaturas
   * 
   * @return Lista de assinaturas.
   */
  private List<SignerInfoWrapper> getSignerInfos() {
    return signerInfos;
  }

  /**
   * Constrói a estrutura ASN.1 SignedData.
   * 
   * @param includeOcspResponses Indica se as respostas OCSPs deverão ser inseridas na estrutura SignedData.
   * @return Estrutura ASN.1 SignedData.
   */
  private ASN1Encodable buildSignedData(boolean includeOcspResponses) throws ExcecaoCMS {
    // Certificates and CRLs are built before the SignedData is assembled, and both builds empty
    // their sets. Returning null for an empty vector leaves that optional field out of SignedData.
    ASN1Set certificates = buildCertificateSet();
    ASN1Set crls = buildCrlSet(includeOcspResponses);
    // contentInfo carries only the data type and no content. In the attached path the content is
    // written afterwards by the generator.
    return new SignedData(new DERSet(digestAlgorithmVector), contentInfo, certificates, crls, buildSignerInfoSet());
  }

  /**
   * Constrói o conjunto de algoritmos de hash.
   * 
   * @return Conjunto de algoritmos.
   */
  private DERSet buildDigestAlgorithmSet() {
    return new DERSet(digestAlgorithmVector);
  }

  /**
   * Constrói o conjunto de informações de assinatura.
   * 
   * @return Conjunto de informações de assinatura.
   */
  private ASN1Set buildSignerInfoSet() {
    ASN1EncodableVector cmsSignerInfos = new ASN1EncodableVector();
    for (SignerInfoWrapper cmsSignerInfo : signerInfos) {
      cmsSignerInfos.add(cmsSignerInfo.toSignerInfo());
    }
    return new DERSet(cmsSignerInfos);
  }

  /**
   * Interpreta uma estrutura SignedData.
   * 
   * @param signature Estrutura SignedData.
   * @throws ExcecaoCMS Em caso de falha.
   */
  @SuppressWarnings("unchecked")
  public final void parseSignedData(InputStream signature) throws ExcecaoCMS {
    try {
      CMSSignedDataParser signedDataParser = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), signature);
      // Origem de dados.
      if (signedDataParser.getSignedContent() != null) {
        this.signedContent = new FileHandlerOutputStream("bry-cms-");
        InputStream contentStream = signedDataParser.getSignedContent().getContentStream();
        IOUtils.copyLarge(contentStream, signedContent);
        contentStream.close();
      }
      // Certificados.
      for (Object cert : signedDataParser.getCertificates().getMatches(null)) {
        // Same rule as in the constructors: a certificate is appended to the vector only when the
        // set accepts it as new.
        if (!(cert instanceof X509CertificateHolder) || !certificateSet.add(new X509Certificado(new ByteArrayInputStream(((X509CertificateHolder) cert).getEncoded()))))
          continue;
        certificateVector.add(((X509CertificateHolder) cert).toASN1Structure());
      }
      // Listas de certificados revogados.
      for (Object crl : signedDataParser.getCRLs().getMatches(null)) {
        // Here CRLs come from getCRLs, so only X509CRLHolder entries are read. Tagged OCSP entries
        // in the set are not picked up by this method.
        if (!(crl instanceof X509CRLHolder) || !crlSet.add(new X509LCR(new ByteArrayInputStream(((X509CRLHolder) crl).getEncoded()), "BC")))
          continue;
        crlVector.add(((X509CRLHolder) crl).toASN1Structure());
      }
      // Informações de assinatura.
      for (Object signerInformation : signedDataParser.getSignerInfos().getSigners()) {
        if (!(signerInformation instanceof SignerInformation))
          continue;
        // The signer info is built from its ASN.1 structure, and no certificate lookup is done for
        // it.
        SignerInfoWrapper cmsSignerInfo = new SignerInfoWrapper(((SignerInformation) signerInformation).toASN1Structure());
        signerInfos.add(cmsSignerInfo);
        // Algoritmos de hash.
        if (digestAlgorithms.add(AlgoritmoHash.getAlgoritmo(((SignerInformation) signerInformation).getDigestAlgOID())))
          digestAlgorithmVector.add(new AlgorithmIdentifier(new DERObjectIdentifier(((SignerInformation) signerInformation).getDigestAlgOID())));
      }
    }
    catch (Exception e) {
      throw new ExcecaoCMS("excecao.signer.cms.adicionar.assinatura", e);
    }
  }

  /**
   * Limpa os dados intermediários e arquivos temporários.
   * 
   */
  public final void clear() {
    // Only temporary files and the digest algorithm set are released here. Certificates, CRLs,
    // OCSP responses, signer infos and digestAlgorithmVector remain.
    if (inputData != null)
      inputData.closeQuietly();
    this.digestAlgorithms.clear();
    if (signedContent != null)
      signedContent.closeQuietly();
  }
}

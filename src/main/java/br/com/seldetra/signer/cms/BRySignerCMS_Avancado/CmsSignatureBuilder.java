/*
 * Assembles a CMS SignedData from digest algorithms, certificates, CRLs, OCSP responses, signer
 * infos and content, either by parsing an existing signature or through the add methods, and
 * encodes it as an attached or detached signature. Certificates, CRLs and digest algorithms are
 * each held twice: a Set of library objects that rejects duplicates, and an ASN.1 vector used for
 * encoding, which gets an entry only when the Set add reports a new element. The build methods
 * encode from the vectors and then clear the certificate and CRL Sets, so getters used after a
 * build return empty lists. Content is kept in temporary file-backed streams, which release
 * closes.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.OtherRevocationInfoFormat;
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
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

public class CmsSignatureBuilder {
    /**  Iniciado em construtor, não mais modificado **/
    private final ContentInfo contentInfo = ContentInfo.getInstance(new DERSequence(CMSObjectIdentifiers.data));
    /**
     * Set only by the two constructors that read a signature file, to that file, and closed by
     * release.
     */
    public FileHandlerOutputStream originalFile;

    public final Set<AlgoritmoHash> digestAlgorithms = new HashSet<>();
    /**
     * Kept in step with digestAlgorithms: an identifier is appended only when the Set add returns
     * true, so each algorithm appears once, in first-seen order.
     */
    private final ASN1EncodableVector digestAlgorithmIds = new ASN1EncodableVector();
    public FileHandlerOutputStream contentFile;
    /**
     * Filled only by the constructor that takes a list of digests, with the algorithm inferred
     * from each digest's length.
     */
    public final Map<AlgoritmoHash, byte[]> externalDigests = new HashMap<>();

    /** Atualizado internamente conforme necessario **/
    private final Set<X509Certificado> certificates = new HashSet<>();
    private final ASN1EncodableVector certificateStructs = new ASN1EncodableVector();
    /**
     * Not deduplicated: addOcspResponse appends to this list and to ocspResponseStructs together,
     * so both grow by one per accepted response.
     */
    private final List<RespostaOCSP> ocspResponses = new ArrayList<>();
    private final List<OCSPResponse> ocspResponseStructs = new ArrayList<>();
    private final Set<X509LCR> crls = new HashSet<>();
    private final ASN1EncodableVector crlStructs = new ASN1EncodableVector();
    /**
     * Public and replaceable, so addSigner recreates the list if it has been set to null.
     */
    public List<SignerInfoWrapper> signers = new ArrayList<>();
    /**
     * True only when the parsed signature carried its own content, not when the content was
     * supplied separately.
     */
    public boolean contentEmbedded;

    /***
     * Empty constructor
     **/
    public CmsSignatureBuilder(){}

    /** Construtor adiciona certificado interno do contexto de assinatura **/
    public CmsSignatureBuilder(ContextoAssinaturaCMS contextoAssinaturaCMS) throws ExcecaoCMS {
        // Goes through addCertificate, so the signing certificate is stored both as an object and
        // as an ASN.1 structure for later encoding.
        addCertificate(contextoAssinaturaCMS.getCertificado());
    }

    /**
     * Copies the Sets and vectors element by element, so the two builders get separate collections
     * that share the same element objects. Signers, content, external digests and the
     * ocspResponses list are not copied; only ocspResponseStructs is, so getOcspResponses on the
     * copy is empty.
     */
    public CmsSignatureBuilder(CmsSignatureBuilder cmsSignatureBuilder) {
        digestAlgorithms.addAll(cmsSignatureBuilder.digestAlgorithms);
        for (int i = 0, size = cmsSignatureBuilder.digestAlgorithmIds.size(); i < size; i++) {
            digestAlgorithmIds.add(cmsSignatureBuilder.digestAlgorithmIds.get(i));
        }

        certificates.addAll(cmsSignatureBuilder.certificates);
        for (int i = 0, size = cmsSignatureBuilder.certificateStructs.size(); i < size; i++) {
            certificateStructs.add(cmsSignatureBuilder.certificateStructs.get(i));
        }

        crls.addAll(cmsSignatureBuilder.crls);
        for (int i = 0, size = cmsSignatureBuilder.crlStructs.size(); i < size; i++) {
            crlStructs.add(cmsSignatureBuilder.crlStructs.get(i));
        }

        ocspResponseStructs.addAll(cmsSignatureBuilder.ocspResponseStructs);
    }

    /**
     *
     * @param signature assinatura proveniente de um steam
     * @param fullParse trazer também certificados, LCRs e respostas OCSP
     *
     * **/
    public CmsSignatureBuilder(InputStream signature, boolean fullParse) throws ExcecaoCMS {
        try {
            // The parser needs a digest calculator provider to compute digests over the content as
            // it streams past.
            DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();
            CMSSignedDataParser cmsSignedDataParser = new CMSSignedDataParser(digestCalculatorProvider, signature);

            // A non-null signed content means the signature encapsulates its data, which is then
            // kept in a temporary file.
            if (cmsSignedDataParser.getSignedContent() != null) {
                contentEmbedded = true;
                contentFile = new FileHandlerOutputStream("bry-cms-");
                InputStream inputStream = cmsSignedDataParser.getSignedContent().getContentStream();
                // CMSSignedDataParser reads the input once in order, so the content has to be
                // consumed here before the certificates, CRLs and signer infos after it can be
                // read.
                IOUtils.copyLarge(inputStream, contentFile);
                inputStream.close();
            }

            // Without fullParse the certificate Set stays empty, so the findCertificate calls
            // below search an empty set.
            if (fullParse) {
                // A null selector matches every entry in the store.
                for (Object obj : cmsSignedDataParser.getCertificates().getMatches(null)) {
                    if (obj instanceof X509CertificateHolder) {
                        // Both the object and its ASN.1 structure are added only when the Set did
                        // not already hold an equal certificate, so repeated certificates are
                        // encoded once.
                        if (certificates.add(new X509Certificado(new ByteArrayInputStream(((X509CertificateHolder) obj).getEncoded())))) {
                            certificateStructs.add(((X509CertificateHolder) obj).toASN1Structure());
                        }
                    }
                }

                for (Object obj : cmsSignedDataParser.getCRLs().getMatches(null)) {
                    if (obj instanceof X509CRLHolder) {
                        if (crls.add(new X509LCR(new ByteArrayInputStream(((X509CRLHolder) obj).getEncoded()), "BC"))) {
                            crlStructs.add(((X509CRLHolder) obj).toASN1Structure());
                        }
                    }
                }

                // OCSP responses are stored as other-revocation-info entries tagged with the
                // id-ri-ocsp-response OID; each one is re-parsed from its encoding and goes
                // through addOcspResponse.
                for (DERSequence object : (Collection<DERSequence>) cmsSignedDataParser.getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response).getMatches(null)) {
                    addOcspResponse(new RespostaOCSP(new ByteArrayInputStream(object.getEncoded())));
                }
            }

            for (Object obj2 : cmsSignedDataParser.getSignerInfos().getSigners()) {
                if (obj2 instanceof SignerInformation) {
                    SignerInformation signerInformation = (SignerInformation) obj2;

                    SignerInfoWrapper signer = new SignerInfoWrapper(signerInformation, false, fullParse);
                    // Each signer and each of its counter-signers is matched against the
                    // certificates collected above.
                    signer.certificate = signer.findCertificate(certificates);
                    for (SignerInfoWrapper counterSigner : signer.counterSigners) {
                        counterSigner.certificate = counterSigner.findCertificate(certificates);
                    }

                    signers.add(signer);

                    // Signers that share an algorithm add it once. Example: two SHA-256 signers
                    // leave one entry in digestAlgorithms and one identifier in
                    // digestAlgorithmIds.
                    if (digestAlgorithms.add(AlgoritmoHash.getAlgoritmo(signerInformation.getDigestAlgOID()))) {
                        digestAlgorithmIds.add(new AlgorithmIdentifier(new ASN1ObjectIdentifier(signerInformation.getDigestAlgOID())));
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or I/O failure is rethrown as ExcecaoCMS with the parser message key and
            // the cause attached.
            throw new ExcecaoCMS("excecao.signer.cms.parser.assinatura", e);
        }
    }

    /***
     *
     * Parsa uma assinatura a partir de um arquivo
     *
     * **/
    public CmsSignatureBuilder(FileHandlerOutputStream assinatura, FileHandlerOutputStream conteudo) throws ExcecaoCMS {
        InputStream signatureInputStream = null;
        InputStream contentInputStream = null;
        try {
            DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();
            signatureInputStream = assinatura.getInputStream();
            CMSSignedDataParser cmsSignedDataParser;
            // With no separate content file the signature is parsed alone. Otherwise the content
            // is fed to the parser as a typed stream, which is how detached content is supplied
            // for parsing.
            if (conteudo == null) {
                cmsSignedDataParser = new CMSSignedDataParser(digestCalculatorProvider, signatureInputStream);
            } else {
                contentInputStream = conteudo.getInputStream();
                cmsSignedDataParser = new CMSSignedDataParser(digestCalculatorProvider, new CMSTypedStream(contentInputStream), signatureInputStream);
            }

            // The signed content is present whether it was embedded or supplied, so in both cases
            // it is copied into a new temporary file.
            if (cmsSignedDataParser.getSignedContent() != null) {
                contentFile = new FileHandlerOutputStream("bry-cms-");
                IOUtils.copyLarge(cmsSignedDataParser.getSignedContent().getContentStream(), contentFile);
            }

            // Example: embedded content with conteudo null sets the flag; a detached signature
            // parsed with conteudo given leaves it false even though contentFile is filled.
            if (contentFile != null && conteudo == null) {
                contentEmbedded = true;
            }

            for (Object object : cmsSignedDataParser.getCertificates().getMatches(null)) {
                if (object instanceof X509CertificateHolder) {
                    if (certificates.add(new X509Certificado(new ByteArrayInputStream(((X509CertificateHolder) object).getEncoded())))) {
                        certificateStructs.add(((X509CertificateHolder) object).toASN1Structure());
                    }
                }
            }

            for (Object object : cmsSignedDataParser.getCRLs().getMatches(null)) {
                if (object instanceof X509CRLHolder) {
                    if (crls.add(new X509LCR(new ByteArrayInputStream(((X509CRLHolder) object).getEncoded()), "BC"))) {
                        crlStructs.add(((X509CRLHolder) object).toASN1Structure());
                    }
                }
            }

            for (DERSequence object : (Collection<DERSequence>) cmsSignedDataParser.getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response).getMatches(null)) {
                addOcspResponse(new RespostaOCSP(new ByteArrayInputStream(object.getEncoded())));
            }

            for (Object object : cmsSignedDataParser.getSignerInfos().getSigners()) {
                if (object instanceof SignerInformation) {
                    // Unlike the stream constructor, certificates are always collected here, so
                    // signers and counter-signers can be matched to them.
                    SignerInfoWrapper signer = new SignerInfoWrapper((SignerInformation) object, false, false);
                    signer.certificate = signer.findCertificate(certificates);
                    for (SignerInfoWrapper counterSigner : signer.counterSigners) {
                        counterSigner.certificate = counterSigner.findCertificate(certificates);
                    }

                    signers.add(signer);

                    if (digestAlgorithms.add(AlgoritmoHash.getAlgoritmo(signer.signerInformation.getDigestAlgOID()))) {
                        digestAlgorithmIds.add(new AlgorithmIdentifier(new ASN1ObjectIdentifier(signer.signerInformation.getDigestAlgOID())));
                    }
                }
            }
            signatureInputStream.close();
            // Drains whatever content the copy above left unread, then closes the content stream
            // before the signature file is recorded.
            if (cmsSignedDataParser.getSignedContent() != null) {
                cmsSignedDataParser.getSignedContent().drain();
                cmsSignedDataParser.getSignedContent().getContentStream().close();
            }
            // Recorded only after parsing succeeds, so a failed parse leaves originalFile null and
            // release will not close the caller's file.
            originalFile = assinatura;
        } catch (Exception e) {
            throw new ExcecaoCMS("excecao.signer.cms.parser.assinatura", e);
        } finally {
            // closeQuietly ignores null and already-closed streams, so this also runs after the
            // explicit close above and when opening failed early.
            IOUtils.closeQuietly(signatureInputStream);
            IOUtils.closeQuietly(contentInputStream);
        }
    }

    /***
     *
     * Parsa uma assinatura a partir de um arquivo e de uma lista de resumos externos
     *
     * **/
    public CmsSignatureBuilder(FileHandlerOutputStream assinatura, List<byte[]> listaDigest) throws ExcecaoCMS {
        InputStream signatureInputStream = null;
        try {
            DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();
            signatureInputStream = assinatura.getInputStream();
            CMSSignedDataParser cmsSignedDataParser;

            // Only the signature is parsed; its content is not copied, so contentFile stays null
            // and openAttachedSignature cannot be used on this builder.
            cmsSignedDataParser = new CMSSignedDataParser(digestCalculatorProvider, signatureInputStream);

            for (Object object : cmsSignedDataParser.getCertificates().getMatches(null)) {
                if (object instanceof X509CertificateHolder) {
                    if (certificates.add(new X509Certificado(new ByteArrayInputStream(((X509CertificateHolder) object).getEncoded())))) {
                        certificateStructs.add(((X509CertificateHolder) object).toASN1Structure());
                    }
                }
            }

            for (Object object : cmsSignedDataParser.getCRLs().getMatches(null)) {
                if (object instanceof X509CRLHolder) {
                    if (crls.add(new X509LCR(new ByteArrayInputStream(((X509CRLHolder) object).getEncoded()), "BC"))) {
                        crlStructs.add(((X509CRLHolder) object).toASN1Structure());
                    }
                }
            }

            for (DERSequence object : (Collection<DERSequence>) cmsSignedDataParser.getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response).getMatches(null)) {
                addOcspResponse(new RespostaOCSP(new ByteArrayInputStream(object.getEncoded())));
            }

            for (Object object : cmsSignedDataParser.getSignerInfos().getSigners()) {
                if (object instanceof SignerInformation) {
                    SignerInfoWrapper signer = new SignerInfoWrapper((SignerInformation) object, false, false);
                    signer.certificate = signer.findCertificate(certificates);
                    for (SignerInfoWrapper counterSigner : signer.counterSigners) {
                        counterSigner.certificate = counterSigner.findCertificate(certificates);
                        // A counter-signature covers the parent's signature value, so extraData
                        // holds that value hashed with the counter-signer's own algorithm, ready
                        // to compare with the counter-signer's signed digest.
                        counterSigner.extraData = X509Util.calcularHash(counterSigner.getHashAlgorithm(), signer.signerInformation.getSignature());
                    }

                    signers.add(signer);

                    if (digestAlgorithms.add(AlgoritmoHash.getAlgoritmo(signer.signerInformation.getDigestAlgOID()))) {
                        digestAlgorithmIds.add(new AlgorithmIdentifier(new ASN1ObjectIdentifier(signer.signerInformation.getDigestAlgOID())));
                    }
                }
            }

            byte[] digest;
            // The algorithm is inferred from the digest length: 20 bytes gives SHA-1, 32 gives
            // SHA-256 and 64 gives SHA-512. Any other length, such as 48, is ignored. A later
            // digest of the same length replaces an earlier one.
            for (byte[] listDigest : listaDigest) {
                digest = listDigest;
                if (digest.length == 20) {
                    externalDigests.put(AlgoritmoHash.SHA1, digest);
                } else if (digest.length == 32) {
                    externalDigests.put(AlgoritmoHash.SHA256, digest);
                } else if (digest.length == 64) {
                    externalDigests.put(AlgoritmoHash.SHA512, digest);
                }
            }

            signatureInputStream.close();

            originalFile = assinatura;
        } catch (Exception e) {
            // The stream is closed here only on failure; on success it was closed before
            // originalFile was set.
            IOUtils.closeQuietly(signatureInputStream);
            throw new ExcecaoCMS("excecao.signer.cms.parser.assinatura", e);
        }
    }

    /***
     * Add uma Algoritmo
     *
     * **/
    public final void addDigestAlgorithm(AlgoritmoHash algoritmoHash) {
        if (algoritmoHash == null) {
            return;
        }

        if (digestAlgorithms.add(algoritmoHash)) {
            digestAlgorithmIds.add(new AlgorithmIdentifier(new ASN1ObjectIdentifier(algoritmoHash.getOid())));
        }
    }

    private void setContentFile(FileHandlerOutputStream arquivoConteudo) {
        contentFile = arquivoConteudo;
    }

    private void loadContent(InputStream inputStream) throws ExcecaoCMS {
        try {
            contentFile = new FileHandlerOutputStream("bry-cms-");
            IOUtils.copyLarge(inputStream, contentFile);
        } catch (Exception e) {
            throw new ExcecaoCMS("excecao.signer.cms.estrutura.documento", e);
        }
    }

    /**
     * Add lista de certificados
     **/
    public final void addCertificates(List<X509Certificado> list) throws ExcecaoCMS {
        for (X509Certificado x509Certificado : list) {
            addCertificate(x509Certificado);
        }
    }

    /**
     * Duplicates by the Set's equality are skipped without re-encoding. Otherwise the certificate
     * is re-read from its encoding into a holder so its ASN.1 structure can go into
     * certificateStructs.
     */
    private void addCertificate(X509Certificado certificate) throws ExcecaoCMS {
        if (certificates.add(certificate)) {
            try {
                X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(certificate.getEncoded());
                certificateStructs.add(x509CertificateHolder.toASN1Structure());
            } catch (Exception e) {
                throw new ExcecaoCMS("excecao.signer.cms.certificados", e);
            }
        }
    }

    /***
     * Add uma list da Certificate Revogation List
     **/
    public final void addCrls(List<X509LCR> list) throws ExcecaoCMS {
        for (X509LCR x509LCR : list) {
            addCrl(x509LCR);
        }
    }

    /***
     * Add uma Certificate Revogation List
     *
     * **/
    private void addCrl(X509LCR x509LCR) throws ExcecaoCMS {
        // Same pattern as addCertificate: only a CRL new to the Set is encoded, from its X509CRL
        // bytes, into crlStructs.
        if (crls.add(x509LCR)) {
            try {
                X509CRLHolder x509CRLHolder = new X509CRLHolder(x509LCR.getX509crl().getEncoded());
                crlStructs.add(x509CRLHolder.toASN1Structure());
            } catch (Exception e) {
                throw new ExcecaoCMS("excecao.signer.cms.lcrs", e);
            }
        }
    }

    /***
     * Add uma Ocsp Response
     *
     * **/
    public final void addOcspResponse(RespostaOCSP respostaOCSP) throws ExcecaoCMS {
        // A null response is skipped. Otherwise the OCSPResp is re-read from its encoding as an
        // ASN.1 OCSPResponse, and both lists are appended only after that parse succeeds.
        if (respostaOCSP != null) {
            try {
                OCSPResponse ocspResponse;
                ASN1InputStream ocspInputStream = new ASN1InputStream(respostaOCSP.getOcspResp().getEncoded());
                ocspResponse = OCSPResponse.getInstance(ocspInputStream.readObject());
                ocspInputStream.close();
                ocspResponseStructs.add(ocspResponse);
                ocspResponses.add(respostaOCSP);
            } catch (Exception e) {
                throw new ExcecaoCMS("excecao.signer.cms.lcrs", e);
            }
        }
    }

    /***
     * Add um Signer Info ao Cms Builder
     *
     * **/
    public final void addSigner(SignerInfoWrapper signer) {
        // Needed because signers is public and may have been set to null from outside.
        if (signers == null) {
            signers = new ArrayList<>();
        }

        signers.add(signer);
    }

    /**
     * Returns null when there are no certificates, so the SignedData omits the field. The set
     * carries implicit tag [0], as CMS requires for certificates. The certificate Set is cleared
     * afterwards: getCertificates then returns an empty list, while certificateStructs keeps its
     * entries.
     */
    public final ASN1Set buildCertificatesSet() throws ExcecaoCMS {
        try {
            ASN1Set certSet = null;
            if(certificateStructs.size() != 0){
                certSet = ASN1Set.getInstance(new DERTaggedObject(false, 0, new DERSet(certificateStructs)), false);
                certificates.clear();
            }
            return certSet;
        } catch (Exception e) {
            throw new ExcecaoCMS("excecao.signer.cms.certificados", e);
        }
    }

    /**
     * Returns null when there are no CRLs and no OCSP responses to include. With
     * includeOcspResponses true, each OCSP response is appended to crlStructs as an
     * other-revocation-info entry under tag [1]. Because crlStructs itself is changed, each further
     * such call appends them again. The result carries implicit tag [1]. The CRL Set is cleared afterwards,
     * so getCrls returns an empty list.
     */
    public final ASN1Set buildCrlsSet(boolean includeOcspResponses) throws ExcecaoCMS {
        try {
            ASN1Set crlSet = null;
            // Example: with no CRLs, one OCSP response and includeOcspResponses true, the result
            // is a set holding that one tagged response; with the flag false the same state
            // returns null.
            if (crlStructs.size() != 0 || (includeOcspResponses && !ocspResponseStructs.isEmpty())) {
                if (includeOcspResponses) {
                    for (OCSPResponse ocspResponse : ocspResponseStructs) {
                        crlStructs.add(new DERTaggedObject(false, 1, new OtherRevocationInfoFormat(CMSObjectIdentifiers.id_ri_ocsp_response, ocspResponse)));
                    }
                }

                crlSet = ASN1Set.getInstance(new DERTaggedObject(false, 1, new DERSet(crlStructs)), false);
                crls.clear();
            }
            return crlSet;
        } catch (Exception e) {
            throw new ExcecaoCMS("excecao.signer.cms.lcrs", e);
        }
    }

    //MÉTODOS GETTERS PARA ACESSO AOS ATRIBUTOS
    private boolean isContentEmbedded() {
        return contentEmbedded;
    }

    private FileHandlerOutputStream getContentFile() {
        return contentFile;
    }

    /**
     * Returns a copy, so changes to the list do not reach the builder's Set.
     */
    public final List<X509Certificado> getCertificates() {
        return new ArrayList<>(certificates);
    }

    public final List<X509LCR> getCrls() {
        return new ArrayList<>(crls);
    }

    public final List<RespostaOCSP> getOcspResponses() {
        return new ArrayList<>(ocspResponses);
    }

    private List<AlgoritmoHash> getDigestAlgorithms() {
        return new ArrayList<>(digestAlgorithms);
    }

    private Map<AlgoritmoHash, byte[]> getExternalDigests() {
        return externalDigests;
    }

    private FileHandlerOutputStream getOriginalFile() {
        return originalFile;
    }

    /*** Cria uma assinatura CMS **/
    public final InputStream openAttachedSignature(boolean fecharArquivo) throws ExcecaoCMS {

        FileHandlerOutputStream attachedOutputStream = null;
        CMSSignedDataStreamGenerator cmsSignedDataStreamGenerator = new CMSSignedDataStreamGenerator();
        // Built before the try, so ExcecaoCMS from the build methods propagates as thrown. OCSP
        // responses are left out of this SignedData and handed to the generator separately below.
        // Building clears the certificate and CRL Sets.
        ContentInfo contentInformation = new ContentInfo(PKCSObjectIdentifiers.signedData, buildSignedData(false));


        try {
            attachedOutputStream = new FileHandlerOutputStream("bry-cms-");
            // The SignedData is encoded and parsed again so that its signer infos, certificates
            // and CRLs can be handed to the streaming generator in the object form it accepts.
            CMSSignedData cmsSignedData = new CMSSignedData(contentInformation.getEncoded("DER"));

            cmsSignedDataStreamGenerator.addSigners(cmsSignedData.getSignerInfos());

            cmsSignedDataStreamGenerator.addCertificates(cmsSignedData.getCertificates());

            // Revocation entries may come back as raw CertificateList structures or as holders;
            // both are turned into holders, because JcaCRLStore is built from holders.
            Store revocations = cmsSignedData.getCRLs();
            if (revocations != null) {
                Collection<?> crlObjects = revocations.getMatches(null);
                Collection<X509CRLHolder> newRevocations = new ArrayList<>();
                for (Object obj : crlObjects) {
                    if (obj instanceof CertificateList) {
                        newRevocations.add(new X509CRLHolder((CertificateList) obj));
                    } else if (obj instanceof X509CRLHolder) {
                        newRevocations.add((X509CRLHolder) obj);
                    }
                }
                cmsSignedDataStreamGenerator.addCRLs(new JcaCRLStore(newRevocations));
            }

            for (OCSPResponse ocspResponse : ocspResponseStructs) {
                cmsSignedDataStreamGenerator.addOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response, ocspResponse);
            }

            // The true flag makes the generator encapsulate the content, so the bytes copied into
            // cmsOutputStream end up inside the signature.
            OutputStream cmsOutputStream = cmsSignedDataStreamGenerator.open(attachedOutputStream, true);
            // contentFile has to hold the content; if it is null the call fails here and the
            // failure is reported as ExcecaoCMS.
            InputStream conteudoInput = contentFile.getInputStream();
            IOUtils.copyLarge(conteudoInput, cmsOutputStream);
            conteudoInput.close();

            // Closing the generator's stream writes the certificates, revocation data and signer
            // infos that follow the content, so this must happen before the temporary output is
            // read back.
            cmsOutputStream.close();
            attachedOutputStream.flush();
            // With fecharArquivo true the content file is closed, so a second attached build from
            // this builder cannot read the content again.
            if (fecharArquivo) {
                contentFile.closeQuietly();
            }

            return attachedOutputStream.getTempInputStream();
        } catch (Exception e) {
            throw new ExcecaoCMS("excecao.signer.cms.assinatura.attached", e);
        } finally {
            IOUtils.closeQuietly(attachedOutputStream);
        }
    }

    /***
     * Processo de cria uma assinatura detached
     *
     * **/
    public final InputStream openDetachedSignature() throws ExcecaoCMS {
        FileHandlerOutputStream detachedOutputStream = null;
        // OCSP responses go into the revocation set here, and encapContentInfo has no content, so
        // the result is a detached signature.
        ContentInfo contentInformation = new ContentInfo(PKCSObjectIdentifiers.signedData, buildSignedData(true));

        try {
            detachedOutputStream = new FileHandlerOutputStream("bry-cms-");
            // The whole structure is encoded as DER in one write to a temporary file-backed
            // stream, which is then read back as the result.
            detachedOutputStream.write(contentInformation.getEncoded("DER"));
            return detachedOutputStream.getTempInputStream();
        } catch (Exception e) {
            throw new ExcecaoCMS("excecao.signer.cms.assinatura.detached", e);
        } finally {
            IOUtils.closeQuietly(detachedOutputStream);
            if (detachedOutputStream != null) detachedOutputStream.closeQuietly();
        }
    }

    private List<SignerInfoWrapper> getSigners() {
        return signers;
    }

    /**
     * Certificates are built first, then revocation data, then signer infos. Each call re-encodes
     * from the vectors and clears the certificate and CRL Sets.
     */
    private ASN1Encodable buildSignedData(boolean includeOcspResponses) throws ExcecaoCMS {
        ASN1Set certSet = buildCertificatesSet();
        ASN1Set crlSet = buildCrlsSet(includeOcspResponses);
        return new SignedData(buildDigestAlgorithmSet(), contentInfo, certSet, crlSet, buildSignerInfoSet());
    }

    private DERSet buildDigestAlgorithmSet() {
        // DER encoding sorts set elements, so the encoded order may differ from the order in
        // digestAlgorithmIds.
        return new DERSet(digestAlgorithmIds);
    }

    private ASN1Set buildSignerInfoSet() {
        ASN1EncodableVector signerDataStructs = new ASN1EncodableVector();
        // Each wrapper produces its own SignerInfo, so a signer added through addSigner or a parse
        // is encoded exactly as that wrapper builds it.
        for (SignerInfoWrapper signerInfoWrapper : signers) {
            signerDataStructs.add(signerInfoWrapper.toSignerInfo());
        }

        return new DERSet(signerDataStructs);
    }


    /***
     * adiciona as assinaturas de um objeto SignedData existente
     * Além das assinaturas, são inseridos o conteúdo, os certificados e as LCRs presentes em SignedData.
     *
     * **/
    public final void addSignature(InputStream signature) throws ExcecaoCMS {
        try {
            DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();
            CMSSignedDataParser cmsSignedDataParser = new CMSSignedDataParser(digestCalculatorProvider, signature);
            // The content must be consumed before the certificates and signer infos that follow it
            // in the stream can be read.
            if (cmsSignedDataParser.getSignedContent() != null) {
                contentFile = new FileHandlerOutputStream("bry-cms-");
                InputStream inputStream = cmsSignedDataParser.getSignedContent().getContentStream();
                IOUtils.copyLarge(inputStream, contentFile);
                inputStream.close();
            }

            for (Object object : cmsSignedDataParser.getCertificates().getMatches(null)) {
                if (object instanceof X509CertificateHolder) {
                    if (certificates.add(new X509Certificado(new ByteArrayInputStream(((X509CertificateHolder) object).getEncoded())))) {
                        certificateStructs.add(((X509CertificateHolder) object).toASN1Structure());
                    }
                }
            }

            for (Object object : cmsSignedDataParser.getCRLs().getMatches(null)) {
                if (object instanceof X509CRLHolder) {
                    if (crls.add(new X509LCR(new ByteArrayInputStream(((X509CRLHolder) object).getEncoded()), "BC"))) {
                        crlStructs.add(((X509CRLHolder) object).toASN1Structure());
                    }
                }
            }

            for (Object obj : cmsSignedDataParser.getSignerInfos().getSigners()) {
                if (obj instanceof SignerInformation) {
                    SignerInformation signerInformation = (SignerInformation) obj;
                    SignerInfoWrapper signer = new SignerInfoWrapper(signerInformation.toASN1Structure());
                    signers.add(signer);

                    // Keeps digestAlgorithms in step with the merged signers, so the combined
                    // SignedData lists every algorithm once.
                    if (digestAlgorithms.add(AlgoritmoHash.getAlgoritmo(signerInformation.getDigestAlgOID()))) {
                        digestAlgorithmIds.add(new AlgorithmIdentifier(new ASN1ObjectIdentifier(signerInformation.getDigestAlgOID())));
                    }
                }
            }

        } catch (Exception e) {
            throw new ExcecaoCMS("excecao.signer.cms.adicionar.assinatura", e);
        }
    }

    /**
     * Libera todos os recursos de arquivos
     */
    public final void release() {
        // Closes the signature file recorded by the file constructors; builders made in other ways
        // have null here and skip it.
        if (this.originalFile != null){
            this.originalFile.closeQuietly();
        }
        
        digestAlgorithms.clear();
        
        // Closes the temporary or supplied content file; after this, openAttachedSignature can no
        // longer read the content.
        if (contentFile != null){
            contentFile.closeQuietly();
        }
    }
}

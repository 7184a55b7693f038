/*
 * Collects the parts of a CMS SignedData structure (digest algorithms, certificates, CRLs, OCSP
 * responses, signer infos and optional content) and encodes them back as an attached or detached
 * signature. The parts come either from parsing an existing CMS stream or from the add methods.
 * Most kinds of item are held twice: a Java collection used for deduplication and retrieval, and a
 * parallel ASN.1 vector that the build methods encode directly. For certificates, CRLs and digest
 * algorithms, the vector gets an entry only when the set accepts the item, so equal items appear
 * once. Parsed content and built output are spooled to temporary FileHandlerOutputStream files,
 * which closeFiles releases. buildCertificates, buildCrls and buildSignerInfos feed
 * buildSignedData, and both public build methods go through it.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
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
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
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
import org.bouncycastle.util.Store;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

public class ContainerCMS {

	/** Envelope sem conteudo. */
	private final ContentInfo emptyContent = new ContentInfo(new DERSequence(CMSObjectIdentifiers.data));
	
	/**
	 * The CMS file a FileHandlerOutputStream constructor parsed from; it is assigned only after
	 * parsing succeeded and is closed by closeFiles.
	 */
	public FileHandlerOutputStream sourceFile;

	/** Algoritmos de digest. */
	public final Set<AlgoritmoHash> digestAlgorithms = new HashSet<AlgoritmoHash>();

	/** Lista de identificadores de algoritmos de digest. */
	private final ASN1EncodableVector digestAlgorithmIds = new ASN1EncodableVector();

	/** Arquivo com o conteudo, se assinatura attached. */
	public FileHandlerOutputStream contentFile;

	/** Docest pro conteudo externo (quando a operacao eh apenas de adicionar assinatura). */
	public final Map<AlgoritmoHash, byte[]> externalDigests = new HashMap<AlgoritmoHash, byte[]>();

	/** Certificados. */
	private final Set<X509Certificado> certificates = new HashSet<X509Certificado>();

	/** Certificados ASN.1. */
	private final ASN1EncodableVector certificateStructures = new ASN1EncodableVector();

	/** Respostas OCSPs. */
	private final List<RespostaOCSP> ocspResponses = new ArrayList<RespostaOCSP>();

	/** Respostas OCSPs ASN.1. */
	private final List<OCSPResponse> ocspResponseStructures = new ArrayList<OCSPResponse>();

	/** Listas de certificados revogados. */
	private final Set<X509LCR> crls = new HashSet<X509LCR>();

	/** LCRs ASN.1. */
	private final ASN1EncodableVector crlStructures = new ASN1EncodableVector();

	/** Lista de assinaturas do pacote. */
	public List<AssinaturaCMS> signers = new ArrayList<AssinaturaCMS>();
	
	/** Indica se o conteudo eh embutido no arquivo CMS (attached). */
	public boolean hasSignedContent;

	/**
	 * Creates an empty container; items must be added through the add methods before a build
	 * method can produce anything useful.
	 */
	public ContainerCMS() {
	}

	/**
	 * Seeds the container with the signing certificate from the context; addCertificate wraps an
	 * encoding failure in ExcecaoCMS.
	 */
	public ContainerCMS(ContextoAssinaturaCades contexto) throws ExcecaoCMS {
		addCertificate(contexto.getCertificado());
	}

	/**
	 * Copies digest algorithms, certificates, CRLs and OCSP structures into this container's own
	 * collections, so later additions to either container do not affect the other; the element
	 * objects themselves are shared.
	 */
	public ContainerCMS(ContainerCMS outro) {
		this.digestAlgorithms.addAll(outro.digestAlgorithms);
		// ASN1EncodableVector is not a Collection, so its entries are copied index by index.
		final int digestAlgorithmCount = outro.digestAlgorithmIds.size();
		for (int i = 0; i < digestAlgorithmCount; i++) {
			this.digestAlgorithmIds.add(outro.digestAlgorithmIds.get(i));
		}
		this.certificates.addAll(outro.certificates);
		final int certificateCount = outro.certificateStructures.size();
		for (int i = 0; i < certificateCount; i++) {
			this.certificateStructures.add(outro.certificateStructures.get(i));
		}
		this.crls.addAll(outro.crls);
		final int crlCount = outro.crlStructures.size();
		for (int i = 0; i < crlCount; i++) {
			this.crlStructures.add(outro.crlStructures.get(i));
		}
		this.ocspResponseStructures.addAll(outro.ocspResponseStructures);
	}
	
	public ContainerCMS(final InputStream input, final boolean isVerifyCertificate) throws ExcecaoCMS {
		
		try {
				
			// The parser reads the stream once, in order, so the content is copied out first, then
			// certificates and revocation data are read, then signer infos.
			final CMSSignedDataParser signedData = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), input);
			
			// Se for attached, recupera conteudo.
			if (signedData.getSignedContent() != null) {
				// Content inside the CMS marks an attached signature; it is spooled to a temporary
				// file with the "bry-cms-" prefix.
				this.hasSignedContent = true;
				this.contentFile = new FileHandlerOutputStream("bry-cms-");
				InputStream contentIS = signedData.getSignedContent().getContentStream();
				IOUtils.copyLarge(contentIS, this.contentFile);
				contentIS.close();
			}
	
			// When false, certificates, CRLs and OCSP responses are skipped, so findCertificate
			// below receives an empty set and the signers are built with verification turned off.
			if (isVerifyCertificate) {
				// Recupera as certificados, revocation info, OCSPs.	
				for (final Object block : signedData.getCertificates().getMatches(null)) {
					if (block instanceof X509CertificateHolder	 ) {
						if (this.certificates.add(new X509Certificado(new ByteArrayInputStream(((X509CertificateHolder) block).getEncoded())))) {
							this.certificateStructures.add(((X509CertificateHolder) block).toASN1Structure());
						}
					}
				}
				
				// The raw RevocationInfoChoices set is read from the parser's private "_crlSet"
				// field by reflection, so plain CRLs and tagged OCSP entries can be told apart; if
				// the library renames that field, getDeclaredField throws and the whole parse
				// fails as ExcecaoCMS.
				final Field _crlSet = CMSSignedDataParser.class.getDeclaredField("_crlSet");
				_crlSet.setAccessible(true);
				
				/**
				 * RevocationInfoChoices OPTIONAL
				 * RevocationInfoChoice ::= CHOICE {
				 * 		crl CertificateList,
				 * 		other [1] IMPLICIT OtherRevocationInfoFormat }
				 *
				 * OtherRevocationInfoFormat ::= SEQUENCE {
				 * 		otherRevInfoFormat OBJECT IDENTIFIER,
				 * 		otherRevInfo ANY DEFINED BY otherRevInfoFormat }
		         */
				final ASN1Set revocationInfo = (ASN1Set) _crlSet.get(signedData);
	
				// A CMS without revocation info leaves the field null, and no CRLs or OCSP
				// responses are added.
				if (revocationInfo != null) {
					for (int n = 0; n < revocationInfo.size(); n++) {
						final ASN1Encodable block = revocationInfo.getObjectAt(n);
						// An untagged SEQUENCE is a CertificateList, re-encoded as DER for X509LCR
						// with the "SUN" provider; a tagged object is an OtherRevocationInfoFormat
						// whose first element is the format OID.
						if (block instanceof ASN1Sequence) {
							this.addCrl(new X509LCR(new ByteArrayInputStream(block.toASN1Primitive().getEncoded(ASN1Encoding.DER)),"SUN"));
						} else if (block instanceof ASN1TaggedObject) {
							final ASN1Sequence otherBlock = (ASN1Sequence) ((ASN1TaggedObject) block).getObject();
							// Only entries whose format OID is the OCSP response OID are kept, and
							// other formats are ignored; element 1 holds the encoded OCSP
							// response.
							if (((ASN1ObjectIdentifier) otherBlock.getObjectAt(0)).equals(SignatureOids.ocspResponseOid)) {
								this.addOcspResponse(new RespostaOCSP(new ByteArrayInputStream(otherBlock.getObjectAt(1).toASN1Primitive().getEncoded(ASN1Encoding.DER))));
							}
						}
					}
				}
			}
			
			// Recupera as assinaturas.
			for (final Object block : signedData.getSignerInfos().getSigners()) {
				if (block instanceof SignerInformation) {
					final SignerInformation signer = (SignerInformation) block;				
					AssinaturaCMS cmsSignature = new AssinaturaCMS(signer, false, isVerifyCertificate);
					// Each signer and each of its counter-signatures is matched against the
					// certificates gathered above, which is why certificates are collected before
					// signers.
					cmsSignature.certificate = cmsSignature.findCertificate(this.certificates);
					for (final AssinaturaCMS counterSignature : cmsSignature.counterSignatures) {
						counterSignature.certificate = counterSignature.findCertificate(this.certificates);
					}
					this.signers.add(cmsSignature);
					// Digest OIDs are gathered from the signers so that a rebuilt SignedData lists
					// each algorithm once in its digestAlgorithms set.
					if (this.digestAlgorithms.add(AlgoritmoHash.getAlgoritmo(signer.getDigestAlgOID()))) {
						this.digestAlgorithmIds.add(new AlgorithmIdentifier(new DERObjectIdentifier(signer.getDigestAlgOID())));
					}
				}
			}
		} catch (Exception e) {
			// Parsing, I/O, reflection and decoding failures all surface as this one ExcecaoCMS
			// with the parser message key.
			throw new ExcecaoCMS("excecao.signer.cms.parser.assinatura", e);
		}
	}

	public ContainerCMS(final FileHandlerOutputStream cmsInput, final FileHandlerOutputStream isPdfInput) throws ExcecaoCMS {
		
		InputStream input = null;
		InputStream contentis = null;
		try {
			input =  cmsInput.getInputStream();
			CMSSignedDataParser signedData;
			// A non-null isPdfInput makes this a detached parse: that file supplies the signed
			// content as a CMSTypedStream. Certificates and revocation data are always read here,
			// and signers are built without verification.
			if (isPdfInput == null) {
				signedData = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), input);
			} else {
				contentis = isPdfInput.getInputStream();
				CMSTypedStream cms = new CMSTypedStream(contentis);
				signedData = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), cms,input);
			}
			// With detached input the parser also returns the external content, so contentFile can
			// be filled in either case.
			if(signedData.getSignedContent() != null) {
				this.contentFile = new FileHandlerOutputStream("bry-cms-");
				IOUtils.copyLarge(signedData.getSignedContent().getContentStream(), contentFile);
			}
			// hasSignedContent is set only when the content came from inside the CMS, that is,
			// when isPdfInput is null and content existed.
			if (this.contentFile != null && isPdfInput == null) {
				this.hasSignedContent = true;
			}
			for (final Object block : signedData.getCertificates().getMatches(null)) {
				if (block instanceof X509CertificateHolder	 ) {
					if (this.certificates.add(new X509Certificado(new ByteArrayInputStream(((X509CertificateHolder) block).getEncoded())))) {
						this.certificateStructures.add(((X509CertificateHolder) block).toASN1Structure());
					}
				}
			}
			final Field _crlSet = CMSSignedDataParser.class.getDeclaredField("_crlSet");
			_crlSet.setAccessible(true);
			/**
			 * RevocationInfoChoices OPTIONAL
			 * RevocationInfoChoice ::= CHOICE {
			 * 		crl CertificateList,
			 * 		other [1] IMPLICIT OtherRevocationInfoFormat }
			 *
			 * OtherRevocationInfoFormat ::= SEQUENCE {
			 * 		otherRevInfoFormat OBJECT IDENTIFIER,
			 * 		otherRevInfo ANY DEFINED BY otherRevInfoFormat }
	         */
			final ASN1Set revocationInfo = (ASN1Set) _crlSet.get(signedData);

			if (revocationInfo != null) {
				for (int n = 0; n < revocationInfo.size(); n++) {
					final ASN1Encodable block = revocationInfo.getObjectAt(n);
					if (block instanceof ASN1Sequence) {
						this.addCrl(new X509LCR(new ByteArrayInputStream(block.toASN1Primitive().getEncoded(ASN1Encoding.DER)),"SUN"));
					} else if (block instanceof ASN1TaggedObject) {
						final ASN1Sequence otherBlock = (ASN1Sequence) ((ASN1TaggedObject) block).getObject();
						if (((ASN1ObjectIdentifier) otherBlock.getObjectAt(0)).equals(SignatureOids.ocspResponseOid)) {
							this.addOcspResponse(new RespostaOCSP(new ByteArrayInputStream(otherBlock.getObjectAt(1).toASN1Primitive().getEncoded(ASN1Encoding.DER))));
						}
					}
				}
			}
			// Signers are read after certificates so that findCertificate has the full certificate
			// set to search.
			for (final Object block : signedData.getSignerInfos().getSigners()) {
				if (block instanceof SignerInformation) {
					AssinaturaCMS cmsSignature = new AssinaturaCMS((SignerInformation) block, false, false);
					cmsSignature.certificate = cmsSignature.findCertificate(this.certificates);
					for (final AssinaturaCMS counterSignature : cmsSignature.counterSignatures) {
						counterSignature.certificate = counterSignature.findCertificate(this.certificates);
					}
					signers.add(cmsSignature);
					if (this.digestAlgorithms.add(AlgoritmoHash.getAlgoritmo(cmsSignature.signerInformation.getDigestAlgOID()))) {
						this.digestAlgorithmIds.add(new AlgorithmIdentifier(new DERObjectIdentifier(cmsSignature.signerInformation.getDigestAlgOID())));
					}
				}
			}
			// After the signers are read, the content stream is drained and closed; the finally
			// block closes both inputs again quietly, which covers the paths that exit early.
			input.close();
			if(signedData.getSignedContent() != null) {
				signedData.getSignedContent().drain();
				signedData.getSignedContent().getContentStream().close();
			}
			
			// Assigned last, so a failed parse leaves sourceFile null and closeFiles will not
			// close cmsInput.
			this.sourceFile = cmsInput;
			
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cms.parser.assinatura", e);
		} finally {
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(contentis);
		}
	}

	public ContainerCMS(final FileHandlerOutputStream input, final List<byte[]> digests) throws ExcecaoCMS {
		
		try {
			
			final InputStream originFH =  input.getInputStream();
			
			// Parses a stored CMS for the add-signature flow: content is not copied, and digests
			// holds precomputed digests of the external content.
			CMSSignedDataParser signedData  = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), originFH);
			
			for (final Object block : signedData.getCertificates().getMatches(null)) {
				if (block instanceof X509CertificateHolder	 ) {
					if (this.certificates.add(new X509Certificado(new ByteArrayInputStream(((X509CertificateHolder) block).getEncoded())))) {
						this.certificateStructures.add(((X509CertificateHolder) block).toASN1Structure());
					}
				}
			}
			final Field _crlSet = CMSSignedDataParser.class.getDeclaredField("_crlSet");
			_crlSet.setAccessible(true);
			/**
			 * RevocationInfoChoices OPTIONAL
			 * RevocationInfoChoice ::= CHOICE {
			 * 		crl CertificateList,
			 * 		other [1] IMPLICIT OtherRevocationInfoFormat }
			 *
			 * OtherRevocationInfoFormat ::= SEQUENCE {
			 * 		otherRevInfoFormat OBJECT IDENTIFIER,
			 * 		otherRevInfo ANY DEFINED BY otherRevInfoFormat }
	         */
			final ASN1Set revocationInfo = (ASN1Set) _crlSet.get(signedData);

			if (revocationInfo != null) {
				for (int n = 0; n < revocationInfo.size(); n++) {
					final ASN1Encodable block = revocationInfo.getObjectAt(n);
					if (block instanceof ASN1Sequence) {
						this.addCrl(new X509LCR(new ByteArrayInputStream(block.toASN1Primitive().getEncoded(ASN1Encoding.DER)),"SUN"));
					} else if (block instanceof ASN1TaggedObject) {
						final ASN1Sequence otherBlock = (ASN1Sequence) ((ASN1TaggedObject) block).getObject();
						if (((ASN1ObjectIdentifier) otherBlock.getObjectAt(0)).equals(SignatureOids.ocspResponseOid)) {
							this.addOcspResponse(new RespostaOCSP(new ByteArrayInputStream(otherBlock.getObjectAt(1).toASN1Primitive().getEncoded(ASN1Encoding.DER))));
						}
					}
				}
			}
			for (final Object block : signedData.getSignerInfos().getSigners()) {
				if (block instanceof SignerInformation) {
					AssinaturaCMS cmsSignature = new AssinaturaCMS((SignerInformation) block, false, false);
					cmsSignature.certificate = cmsSignature.findCertificate(this.certificates);
					for (final AssinaturaCMS counterSignature : cmsSignature.counterSignatures) {
						counterSignature.certificate = counterSignature.findCertificate(this.certificates);
						// A counter-signature signs its parent's signature value, so its
						// documentDigest is the hash of that value computed with the
						// counter-signature's own algorithm.
						counterSignature.documentDigest = X509Util.calcularHash(counterSignature.getHashAlgorithm(), cmsSignature.signerInformation.getSignature());
					}
					signers.add(cmsSignature);
					if (this.digestAlgorithms.add(AlgoritmoHash.getAlgoritmo(cmsSignature.signerInformation.getDigestAlgOID()))) {
						this.digestAlgorithmIds.add(new AlgorithmIdentifier(new DERObjectIdentifier(cmsSignature.signerInformation.getDigestAlgOID())));
					}
				}
			}
			
			// The algorithm is inferred from the length alone: 20 bytes maps to SHA1, 32 to SHA256
			// and 64 to SHA512. Any other length, such as 48, is skipped, and a later digest of
			// the same length replaces an earlier one. A null list throws and is wrapped as
			// ExcecaoCMS.
			for (byte[] digest : digests) {			
				if (digest.length == 20) {
					this.externalDigests.put(AlgoritmoHash.SHA1, digest);
				} else if (digest.length == 32) {
					this.externalDigests.put(AlgoritmoHash.SHA256, digest);
				} else if (digest.length == 64) {
					this.externalDigests.put(AlgoritmoHash.SHA512, digest);
				}
			}
			
			originFH.close();

			this.sourceFile = input;
			
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cms.parser.assinatura", e);
		}
	}

	/**
	 * @param digestAlgorithm
	 *                Algoritmo de digest a ser adicionado.
	 */
	public final void addDigestAlgorithm(final AlgoritmoHash digestAlgorithm) {
	    // A null algorithm is ignored, and one already present adds no second AlgorithmIdentifier.
	    if (digestAlgorithm == null) return;
		if (this.digestAlgorithms.add(digestAlgorithm)) {
			this.digestAlgorithmIds.add(new AlgorithmIdentifier(new DERObjectIdentifier(digestAlgorithm.getOid())));
		}
	}

	private void setContentFile(final FileHandlerOutputStream contentFile) {
		this.contentFile = contentFile;
	}

	private void storeContent(final InputStream isPdfInput) throws ExcecaoCMS {
		try {
			// Replaces contentFile with a new temporary file and copies the whole stream into it;
			// a copy failure is wrapped with the document-structure message key.
			this.contentFile = new FileHandlerOutputStream("bry-cms-");
			IOUtils.copyLarge(isPdfInput, this.contentFile);
		} catch (final Exception e) {
			throw new ExcecaoCMS("excecao.signer.cms.estrutura.documento", e);
		}
	}

	/** @param certificates */
	public final void addCertificates(List<X509Certificado> certificates) throws ExcecaoCMS {
		// Delegates to addCertificate one by one; an exception stops the loop, and the
		// certificates added before it remain in the container.
		for(X509Certificado certificado : certificates) this.addCertificate(certificado);
	}

	/** @param certificate */
	public final void addCertificate(X509Certificado certificate) throws ExcecaoCMS {
		// Deduplication relies on X509Certificado equality in the HashSet; only a newly accepted
		// certificate is re-encoded through X509CertificateHolder into the ASN.1 vector.
		if (this.certificates.add(certificate)) {
			try {
				X509CertificateHolder certificateHolder = new X509CertificateHolder(certificate.getEncoded());
				this.certificateStructures.add(certificateHolder.toASN1Structure());
			} catch (Exception ex) {
				throw new ExcecaoCMS("excecao.signer.cms.certificados", ex);
			}
		}
	}

	/** @param crls */
	public final void addCrls(List<X509LCR> crls) throws ExcecaoCMS {
		for(X509LCR crl : crls) this.addCrl(crl);
	}

	/** @param crl */
	private void addCrl(X509LCR crl) throws ExcecaoCMS {
		// Same deduplication for CRLs through X509LCR equality; reached from addCrls and from the
		// parsing constructors.
		if (this.crls.add(crl)) {
			try {
				X509CRLHolder ch = new X509CRLHolder(crl.getX509crl().getEncoded());
				this.crlStructures.add(ch.toASN1Structure());
			} catch (Exception ex) {
				throw new ExcecaoCMS("excecao.signer.cms.lcrs", ex);
			}
		}
	}

	/** @param ocspResponse */
	public final void addOcspResponse(final RespostaOCSP ocspResponse) throws ExcecaoCMS {
		// A null response is ignored; responses are not deduplicated. The response is decoded into
		// an OCSPResponse structure first, and both lists are appended only after decoding
		// succeeds, so they keep the same length.
		if (ocspResponse == null) return;
		try {
			ASN1InputStream ais = new ASN1InputStream(ocspResponse.getOcspResp().getEncoded());
			OCSPResponse ocspResp = OCSPResponse.getInstance(ais.readObject());
			ais.close();
			this.ocspResponseStructures.add(ocspResp); 
			this.ocspResponses.add(ocspResponse);
		} catch (Exception ex) {
			throw new ExcecaoCMS("excecao.signer.cms.lcrs", ex);
		}
	}

	/** @param assinatura */
	public final void addSigner(final AssinaturaCMS assinatura) {
		// signers is public and not final, so it may have been set to null from outside; it is
		// recreated before the add.
		if (this.signers == null) {
			this.signers = new ArrayList<AssinaturaCMS>();
		}
		this.signers.add(assinatura);
	}

	/** Constroi o conjunto de certificados. */
	public final ASN1Set buildCertificates() throws ExcecaoCMS {
		try {
			ASN1Set certificates = null;
			// An empty vector returns null, so SignedData omits its optional certificates field;
			// the implicit tag 0 wrapper read back with getInstance(..., false) yields the set
			// itself.
			if (this.certificateStructures.size() != 0) {
				certificates = ASN1Set.getInstance(new DERTaggedObject(false, 0, new DERSet(this.certificateStructures)), false);
			}
			return certificates;
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cms.certificados", e);
		}
	}

	/** @param addOCSPinCRL boolean if OCSP responses should be added to the CRL vector */
	public final ASN1Set buildCrls(final boolean addOCSPinCRL) throws ExcecaoCMS {
		try {
			ASN1Set crls = null;
			// Example: two CRLs and one OCSP response with addOCSPinCRL true give a three-entry
			// set, the CRLs first and then the OCSP response as [1] IMPLICIT (OID, response); with
			// no CRLs and addOCSPinCRL false, null is returned even if OCSP responses exist.
			if (this.crlStructures.size() != 0 || (addOCSPinCRL && this.ocspResponseStructures.size() != 0)) {
				// OCSP responses are written after a copy of crlStructures, which may be empty.
				final ASN1EncodableVector revocationStructures = new ASN1EncodableVector();
				for (int i = 0; i < this.crlStructures.size(); i++) {
					revocationStructures.add(this.crlStructures.get(i));
				}
				if (addOCSPinCRL) {
					for (OCSPResponse ocspResp : this.ocspResponseStructures) {
						revocationStructures.add(new DERTaggedObject(false, 1, new OidValuePair(SignatureOids.ocspResponseOid, ocspResp)));
					}
				}
				crls = ASN1Set.getInstance(new DERTaggedObject(false, 1, new DERSet(revocationStructures)), false);
			}
			return crls;
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cms.lcrs", e);
		}
	}

	private boolean isContentEmbedded() {
		return this.hasSignedContent;
	}

	private FileHandlerOutputStream getContentFile() {
		return this.contentFile;
	}

	/**
	 * Returns a copy in HashSet iteration order, so callers cannot change the container through
	 * it.
	 */
	public final List<X509Certificado> getCertificates() {
		return new ArrayList<X509Certificado>(this.certificates);
	}

	public final List<X509LCR> getCrls() {
		return new ArrayList<X509LCR>(this.crls);
	}

	public final List<RespostaOCSP> getOcspResponses() {
		return new ArrayList<RespostaOCSP>(this.ocspResponses);
	}

	private List<AlgoritmoHash> getDigestAlgorithms() {
		return new ArrayList<AlgoritmoHash>(this.digestAlgorithms);
	}

	/**
	 * Returns the live map rather than a copy.
	 */
	private Map<AlgoritmoHash, byte[]> getExternalDigests() {
		return this.externalDigests;
	}

	private FileHandlerOutputStream getSourceFile () {
		return sourceFile;
	}

	/**
	 * Returns the live list, unlike the certificate and CRL getters, which return copies.
	 */
	private List<AssinaturaCMS> getSigners() {
		return this.signers;
	}

	/** @param addOCSPinCRL boolean if OCSP responses should be added to the CRL vector */
	private ASN1Encodable buildSignedData(final boolean addOCSPinCRL) throws ExcecaoCMS {
		ASN1Set certificates = this.buildCertificates();
		ASN1Set crls = this.buildCrls(addOCSPinCRL);
		// The encapsulated content is emptyContent, the data OID with no content, so the
		// SignedData never carries the document itself; buildAttachedSignature adds the document
		// through the generator.
		return new SignedData(new DERSet(this.digestAlgorithmIds), this.emptyContent, certificates, crls, this.buildSignerInfos());
	}

	private DERSet buildDigestAlgorithmSet() {
		return new DERSet(this.digestAlgorithmIds);
	}

	/** Constroi o conjunto de assinantes. */
	private ASN1Set buildSignerInfos() {
		// Each AssinaturaCMS is converted with toSignerInfo; an empty signer list yields an empty
		// set.
		final ASN1EncodableVector signerInfos = new ASN1EncodableVector();
		for (final AssinaturaCMS signerInfo : this.signers) {
			signerInfos.add(signerInfo.toSignerInfo());
		}
		return new DERSet(signerInfos);
	}

	/**
	 * Constroi uma assinatura em conjunto com o seu conteudo.
	 * @param removeContentFile boolean if the content file should be closed after use
	 * @throws ExcecaoCMS
	 */
	public final InputStream buildAttachedSignature(final boolean removeContentFile) throws ExcecaoCMS {
		FileHandlerOutputStream result = null;
		CadesSignedDataGenerator cadesSignedDataGenerator = new CadesSignedDataGenerator();
		// Built outside the try, so an ExcecaoCMS from buildSignedData propagates unchanged; false
		// keeps OCSP responses out of the crls field.
		ContentInfo info = new ContentInfo(PKCSObjectIdentifiers.signedData,this.buildSignedData(false));
		try {
			result = new FileHandlerOutputStream("bry-cms-");
			// The SignedData is encoded and parsed back so the generator can take its signers,
			// certificates and CRLs in the library's holder forms; OCSP responses reach the
			// generator only through addOtherRevocationInfo below.
			CMSSignedData cmsSignedData = new CMSSignedData(info.getEncoded(ASN1Encoding.DER));
			cadesSignedDataGenerator.addSigners(cmsSignedData.getSignerInfos());
			cadesSignedDataGenerator.addCertificates(cmsSignedData.getCertificates());
			Store crls = cmsSignedData.getCRLs();
			if (crls != null) {
				@SuppressWarnings("unchecked")
				Collection<Object> cc = crls.getMatches(null);
				ArrayList<X509CRLHolder> crlholder = new ArrayList<X509CRLHolder>();
				// The CRL store may hold raw CertificateList objects or X509CRLHolder objects;
				// both are turned into holders, and any other type is dropped.
				for (Object cltt : cc) {
					if (cltt instanceof CertificateList) {
						crlholder.add(new X509CRLHolder((CertificateList) cltt));
					} else if (cltt instanceof X509CRLHolder) {
						crlholder.add((X509CRLHolder) cltt);
					}
				}
				cadesSignedDataGenerator.addCRLs(new JcaCRLStore(crlholder));
			}
			for (OCSPResponse ocspResp : this.ocspResponseStructures) {
				cadesSignedDataGenerator.addOtherRevocationInfo(SignatureOids.ocspResponseOid, ocspResp);
			}
			// The true flag asks the generator to encapsulate the content. contentFile must be
			// non-null here; if it is null, the resulting exception is wrapped as an
			// attached-signature ExcecaoCMS.
			final OutputStream pOut = cadesSignedDataGenerator.open(result, true);
			InputStream isPdfInput = contentFile.getInputStream();
			IOUtils.copyLarge(isPdfInput, pOut);
			isPdfInput.close();
			// pOut is closed before result is flushed and read back, so the generated structure is
			// complete when it is returned.
			pOut.close();
			result.flush();
			// When removeContentFile is true, the content file is released once it has been copied
			// into the signature.
			if (removeContentFile) {
				contentFile.closeQuietly();
			}
			// The encoded signature is returned as an input stream over the temporary file, and
			// result itself is closed quietly in the finally block.
			return result.getTempInputStream();
		} catch (Exception ex) {
			throw new ExcecaoCMS("excecao.signer.cms.assinatura.attached", ex);
		} finally {
			IOUtils.closeQuietly(result);
		}
	}

	/**
	 * Constroi uma assinatura independente.
	 * @throws ExcecaoCMS
	 */
	public final InputStream buildDetachedSignature() throws ExcecaoCMS {
		FileHandlerOutputStream result = null;
		// true places OCSP responses in the crls field as [1]-tagged other-revocation entries;
		// because emptyContent carries no document, the output is a detached signature.
		ContentInfo info = new ContentInfo(PKCSObjectIdentifiers.signedData, this.buildSignedData(true));
		try {
			result = new FileHandlerOutputStream("bry-cms-");
			result.write(info.getEncoded(ASN1Encoding.DER));
			return result.getTempInputStream();
		} catch (Exception ex) {
			throw new ExcecaoCMS("excecao.signer.cms.assinatura.detached", ex);
		} finally {
			IOUtils.closeQuietly(result);
			if (result != null) {
				result.closeQuietly();
			}
		}
	}

	/** @param isPdfInput */
	public final void addSignature(final InputStream isPdfInput) throws ExcecaoCMS {
		// Merges another CMS's certificates, CRLs and signers into this container. If that CMS
		// carries content, contentFile is replaced by a fresh temporary file holding it.
		try {
			final CMSSignedDataParser signedData = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), isPdfInput);
			// Recupera conteudo se for attached.
			if (signedData.getSignedContent() != null) {
				this.contentFile = new FileHandlerOutputStream("bry-cms-");
				InputStream contentIS = signedData.getSignedContent().getContentStream();
				IOUtils.copyLarge(contentIS, this.contentFile);
				contentIS.close();
			}
			// Recupera certificados.
			for (final Object block : signedData.getCertificates().getMatches(null)) {
				if (block instanceof X509CertificateHolder	 ) {
					if (this.certificates.add(new X509Certificado(new ByteArrayInputStream(((X509CertificateHolder) block).getEncoded())))) {
						this.certificateStructures.add(((X509CertificateHolder) block).toASN1Structure());
					}
				}
			}			
			// Recupera listas de certificados revogados.
			final Store crlStore = signedData.getCRLs();
			for (final Object crl : crlStore.getMatches(null)) {
				if (crl instanceof X509CRLHolder	 ) {
					if (this.crls.add(new X509LCR(new ByteArrayInputStream(((X509CRLHolder) crl).getEncoded()), "BC"))) {
						this.crlStructures.add(((X509CRLHolder) crl).toASN1Structure());
					}
				}
			}
			// Recupera assinantes.
			for (final Object block : signedData.getSignerInfos().getSigners()) {
				if (block instanceof SignerInformation) {
					final SignerInformation signerInfo = (SignerInformation) block;
					// Signers here are built from the raw SignerInfo structure, with no
					// certificate lookup.
					AssinaturaCMS cmsSignature = new AssinaturaCMS(signerInfo.toASN1Structure());

					this.signers.add(cmsSignature);
					if (this.digestAlgorithms.add(AlgoritmoHash.getAlgoritmo(signerInfo.getDigestAlgOID()))) {
						this.digestAlgorithmIds.add(new AlgorithmIdentifier(new DERObjectIdentifier(signerInfo.getDigestAlgOID())));
					}
				}
			}
		} catch (final Exception ex) {
			throw new ExcecaoCMS("excecao.signer.cms.adicionar.assinatura", ex);
		}
	}
	
	/**
	 * Fecha os arquivos temporários
	 */
	public final void closeFiles() {
		// Releases the source and content temporary files if present; digestAlgorithms is also
		// emptied.
		if (this.sourceFile != null) {
			this.sourceFile.closeQuietly();
		}
		this.digestAlgorithms.clear();
		if (this.contentFile != null) {
			this.contentFile.closeQuietly();
		}
	}

}

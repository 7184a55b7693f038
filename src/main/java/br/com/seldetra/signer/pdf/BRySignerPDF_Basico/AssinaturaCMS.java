/*
 * Holds one CMS signer's data, either set up for a new signature or read from an existing
 * BouncyCastle SignerInformation, and rebuilds a SignerInfo from it. The constructors fill the raw
 * SignerInfo fields. toSignerInfo emits those fields and nests each countersignature, built
 * recursively, as an unsigned attribute. The read accessors decode signed attributes (content
 * type, time, digest, policy, signing certificate) and unsigned CAdES attributes (references,
 * values, time-stamps) from signerInformation, returning null or an empty list when parsing fails.
 * Reference and value lists are parsed on the first call and cached, and getRevocationRefs and
 * getCrlValues also fill ocspResponsesId and basicOcspResponse as a side effect.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.TipoCompromisso;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.CommitmentTypeIndication;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.ASN1TaggedObject;

public class AssinaturaCMS {

	public final byte[] versionBytes = { 0x02, 0x01, 0x01 };
	public SignerIdentifier signerIdentifier = null;
	public AlgorithmIdentifier digestAlgorithm;
	public ASN1Set authenticatedAttributes;
	public AlgorithmIdentifier digestEncryptionAlgorithm;
	public ASN1OctetString encryptedDigest;
	/**
	 * Starts empty. Constructors and addUnsignedAttribute append to it, and toSignerInfo also
	 * appends a counterSignature attribute to it for each countersigner.
	 */
	public ASN1EncodableVector unsignedAttributes = new ASN1EncodableVector();
	/**
	 * Only the SignerInformation constructor sets this. Every attribute reader below goes through
	 * it, so those readers need an instance built from a SignerInformation.
	 */
	public SignerInformation signerInformation;
	public X509Certificado certificate;
	public boolean countersigned;
	/**
	 * Null means not parsed yet. The first getCertificates call replaces it with a list, and later
	 * calls return that same list.
	 */
	private List<X509Certificado> certificates = null;
	public final List<AssinaturaCMS> counterSignatures = new ArrayList<AssinaturaCMS>();
	/**
	 * Lazy cache for getCertificateRefs, filled on first call. It stays an empty list when the
	 * attribute is absent.
	 */
	private List<CertificateReference> certificateRefs = null;
	/**
	 * Lazy cache for getCrlValues, filled the same way as the other list caches.
	 */
	private List<X509LCR> crlValues = null;
	/**
	 * Lazy cache for getRevocationRefs, filled the same way as the other list caches.
	 */
	private List<CrlReference> revocationRefs = null;
	/**
	 * Set only as a side effect of the first getRevocationRefs call, so it stays null until that
	 * call is made.
	 */
	public OcspResponsesID ocspResponsesId = null;
	/**
	 * Set only by getCrlValues or parseRevocationValues, from the first OCSP value in the
	 * revocation values attribute.
	 */
	public RespostaOCSPBasica basicOcspResponse = null;
	public byte[] documentDigest = null;
	
	/**
	 * Starts a new signature. It sets only the signer identifier, made from the issuer and serial
	 * number of the context certificate's DER encoding. Algorithms, signed attributes and the
	 * encrypted digest must be supplied afterwards through configureAlgorithms,
	 * parseAuthenticatedAttributes and the digest field before toSignerInfo gives a complete
	 * structure. Any failure while reading the certificate is wrapped in ExcecaoCMS.
	 */
	public AssinaturaCMS(ContextoAssinaturaCades contexto) throws ExcecaoCMS {
		try {
			X509CertificateHolder xCertHolder = new X509CertificateHolder(contexto.getCertificado().getEncoded());
			this.signerIdentifier = new SignerIdentifier(new IssuerAndSerialNumber(xCertHolder.getIssuer(), xCertHolder.getSerialNumber()));
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cms.certificado", e);
		}
	}
	
	/**
	 * Wraps a signature being read. Countersigners are wrapped recursively whatever the value of
	 * full. Only with full set are the SignerInfo fields copied so that toSignerInfo rebuilds the
	 * structure instead of returning the original.
	 */
	public AssinaturaCMS(SignerInformation si, boolean countersigned, boolean full) {
		this.signerInformation = si;
		this.countersigned = countersigned;

		/* Adiciona contra assinaturas */
		SignerInfo signerInfo = si.toASN1Structure();
		// Countersigner wrappers are created only when a counterSignature attribute is present
		// among the unsigned attributes.
		if (signerInfo.getUnauthenticatedAttributes() != null) {
			for (int i = 0; i < signerInfo.getUnauthenticatedAttributes().size(); i++) {
				Attribute a = Attribute.getInstance(signerInfo.getUnauthenticatedAttributes().getObjectAt(i));
				if (PKCSObjectIdentifiers.pkcs_9_at_counterSignature.equals(a.getAttrType())) {
					// getCounterSignatures gathers the signers of every counterSignature attribute
					// at once. The break after the first match keeps them from being added once
					// per attribute.
					for (Object o : si.getCounterSignatures().getSigners()) {
						this.counterSignatures.add(new AssinaturaCMS((SignerInformation) o, true, full));
					}
					break;
				}
			}
		}

		// With full false, signerIdentifier stays null, so toSignerInfo returns
		// signerInformation.toASN1Structure() unchanged.
		if (full == false) {
			return;
		}

		this.signerIdentifier = signerInfo.getSID();
		this.digestAlgorithm = signerInfo.getDigestAlgorithm();
		this.authenticatedAttributes = signerInfo.getAuthenticatedAttributes();
		this.digestEncryptionAlgorithm = signerInfo.getDigestEncryptionAlgorithm();
		this.encryptedDigest = signerInfo.getEncryptedDigest();

		// Only signature time-stamp attributes are kept. Countersignature attributes are left out
		// because toSignerInfo recreates them from counterSignatures, and other unsigned
		// attributes are dropped.
		if (signerInfo.getUnauthenticatedAttributes() != null) {
			for (int i = 0; i < signerInfo.getUnauthenticatedAttributes().size(); i++) {
				Attribute a = Attribute.getInstance(signerInfo.getUnauthenticatedAttributes().getObjectAt(i));
				if (PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.equals(a.getAttrType())) {
					this.unsignedAttributes.add(a);
				}

			}
		}
	}

	/**
	 * Copies every field and every unsigned attribute verbatim, counterSignature attributes
	 * included. signerInformation stays null, so the attribute readers cannot be used on this
	 * instance.
	 */
	public AssinaturaCMS(SignerInfo si) {
		this.signerIdentifier = si.getSID();
		this.digestAlgorithm = si.getDigestAlgorithm();
		this.authenticatedAttributes = si.getAuthenticatedAttributes();
		this.digestEncryptionAlgorithm = si.getDigestEncryptionAlgorithm();
		this.encryptedDigest = si.getEncryptedDigest();

		if (si.getUnauthenticatedAttributes() != null) {
			for (int i = 0; i < si.getUnauthenticatedAttributes().size(); i++) {
				this.unsignedAttributes.add(si.getUnauthenticatedAttributes().getObjectAt(i));
			}
		}
	}

	/**
	 * Copies only the identifier, both algorithms and the unsigned attribute elements, into a
	 * fresh vector. Signed attributes, the encrypted digest and countersignatures start empty or
	 * null and must be set again before toSignerInfo.
	 */
	public AssinaturaCMS(AssinaturaCMS copia) {
		this.signerIdentifier = copia.signerIdentifier;
		this.digestAlgorithm = copia.digestAlgorithm;
		this.digestEncryptionAlgorithm = copia.digestEncryptionAlgorithm;

		for (int i = 0; i < copia.unsignedAttributes.size(); i++) {
			this.unsignedAttributes.add(copia.unsignedAttributes.get(i));
		}
	}
	
	/**
	 * Decodes DER bytes that must form a SET of attributes. Malformed bytes, or a value that is
	 * not a set, raise ExcecaoCMS.
	 */
	public final void parseAuthenticatedAttributes(byte[] authenticatedAttributesBytes) throws ExcecaoCMS {
		try {
			ASN1Object aobj = ASN1Primitive.fromByteArray(authenticatedAttributesBytes);
			this.authenticatedAttributes = ASN1Set.getInstance(aobj);
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cms.atributos.assinados", e);
		}
	}

	/**
	 * Both algorithm identifiers come from the OIDs of the context's hash and signature
	 * algorithms, with no parameters field.
	 */
	public final void configureAlgorithms(ContextoAssinaturaCades param) {
		this.digestAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier(param.getAlgoritmoHash().getOid()));
		this.digestEncryptionAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier(param.getAlgoritmoAssinatura().getOid()));
	}
	
	private void setEncryptedDigest(ASN1OctetString encryptedDigest) {
		this.encryptedDigest = encryptedDigest;
	}
	
	private void setUnsignedAttributes(ASN1EncodableVector unsignedAttributes) {
		this.unsignedAttributes = unsignedAttributes;
	}

	/**
	 * Appends without checking for duplicates, so adding the same attribute twice encodes it
	 * twice.
	 */
	public final void addUnsignedAttribute(ASN1Encodable attribute) {
		this.unsignedAttributes.add(attribute);
	}
	
	private ASN1EncodableVector getUnsignedAttributes() {
		return unsignedAttributes;
	}
	
	private AttributeTable getUnsignedAttributeTable() {
		return this.signerInformation.getUnsignedAttributes();
	}
	
	private void addCounterSignature(AssinaturaCMS counterSignature) {
		this.counterSignatures.add(counterSignature);
	}
	
	private byte[] getVersion() {
		return versionBytes;
	}
	
	private SignerIdentifier getSignerIdentifier() {
		return signerIdentifier;
	}
	
	private AlgorithmIdentifier getDigestAlgorithm() {
		return digestAlgorithm;
	}
	
	private ASN1Set getAuthenticatedAttributes() {
		return authenticatedAttributes;
	}
	
	private AlgorithmIdentifier getDigestEncryptionAlgorithm() {
		return digestEncryptionAlgorithm;
	}
	
	private ASN1OctetString getEncryptedDigest() {
		return encryptedDigest;
	}

	/**
	 * Converte o objeto para o SignerInfo do BouncyCastle.
	 */
	public final SignerInfo toSignerInfo() {
		// A null identifier means the object was built with full false, so the original parsed
		// structure is returned as-is.
		if (this.signerIdentifier != null) {

			if (!this.counterSignatures.isEmpty()) {
				for (AssinaturaCMS aCs : this.counterSignatures) {
					// Each countersigner becomes its own counterSignature attribute, holding a
					// one-element set with that countersigner's SignerInfo, built recursively.
					this.unsignedAttributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_counterSignature, new DERSet(aCs.toSignerInfo())));
				}
			}

			// With no unsigned attributes, null is passed so the optional field is left out of the
			// encoding rather than encoded as an empty set.
			if (this.unsignedAttributes.size() == 0) {
				return new SignerInfo(this.signerIdentifier, this.digestAlgorithm, this.authenticatedAttributes, this.digestEncryptionAlgorithm, this.encryptedDigest, null);
			} else {
				return new SignerInfo(this.signerIdentifier, this.digestAlgorithm, this.authenticatedAttributes, this.digestEncryptionAlgorithm, this.encryptedDigest, new DERSet(this.unsignedAttributes));
			}
		} else {
			return this.signerInformation.toASN1Structure();
		}
	}
	
	private SignerInformation getSignerInformation() {
		return signerInformation;
	}

	/**
	 * The match rule depends on the SignerInformation version. Version 1 compares issuer name and
	 * serial number, and version 3 compares the hex subject key identifier with
	 * getChaveDeEntidade, ignoring case. Any other version never matches. The first matching
	 * certificate is returned, and null is returned when none matches or any step throws.
	 */
	public final X509Certificado findCertificate(Set<X509Certificado> certificados) {
		try {
			SignerId id = this.signerInformation.getSID();
			String subjectKeyIdentifier = this.getSubjectKeyIdentifierHex();
			for (X509Certificado cert : certificados) {
				// The certificate issuer is re-parsed from its encoding into an X500Name, so the
				// comparison is between X500Name objects rather than strings.
				if (this.signerInformation.getVersion() == 1 && X500Name.getInstance(cert.getX509Certificate().getIssuerX500Principal().getEncoded()).equals(id.getIssuer()) && cert.getNumeroSerial().equals(id.getSerialNumber())) {
					return cert;
				} else if (this.signerInformation.getVersion() == 3 && subjectKeyIdentifier != null && subjectKeyIdentifier.equalsIgnoreCase(cert.getChaveDeEntidade())) {
					return cert;
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	private String getSubjectKeyIdentifierHex() {
		try {
			SignerId id = this.signerInformation.getSID();
			// With an issuer-and-serial identifier there is no key identifier. If building it
			// throws, null comes back and findCertificate cannot match on key identifier.
			SubjectKeyIdentifier identifier = new SubjectKeyIdentifier(id.getSubjectKeyIdentifier());
			// The raw key identifier, in upper-case hex as getChaveDeEntidade gives it.
			return new String(Hex.encode(identifier.getKeyIdentifier())).toUpperCase();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return the hashAlgorithm present in the object id.
	 */
	public final AlgoritmoHash getHashAlgorithm() {
		return AlgoritmoHash.getAlgoritmo(this.signerInformation.getDigestAlgOID());
	}

	public final DERObjectIdentifier getContentType() {
		try {
			// Each signed-attribute reader below uses the first value of the attribute. An absent
			// attribute or a value of the wrong type ends in the catch and yields null.
			return DERObjectIdentifier.getInstance(this.getAttributeValue(PKCSObjectIdentifiers.pkcs_9_at_contentType, true));
		} catch (Exception e) {
			return null;
		}
	}

	public final Date getSigningTime() {
		try {
			// Time accepts either UTCTime or GeneralizedTime and converts it to a Date.
			return Time.getInstance(this.getAttributeValue(PKCSObjectIdentifiers.pkcs_9_at_signingTime, true)).getDate();
		} catch (Exception e) {
			return null;
		}
	}

	public final byte[] getMessageDigest() {
		try {
			return ASN1OctetString.getInstance(this.getAttributeValue(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, true)).getOctets();
		} catch (Exception e) {
			return null;
		}
	}
	
	public final String getSignerName() {
		try {
			// An absent attribute leaves a null to cast, so getOctets throws and the method
			// returns null.
			byte[] signerName = ((DEROctetString) this.getAttributeValue(SignatureOids.nomeArquivoOid, true)).getOctets();
			// A zero second byte is taken as UTF-16LE text. For example, "A" encoded as 0x41 0x00
			// decodes as UTF-16LE, while 0x41 0x42 decodes as UTF-8. A single-byte value always
			// decodes as UTF-8.
			if (signerName.length > 1 && signerName[1] == 0x0) {
				return new String(signerName, "UTF-16LE");
			} else {
				return new String(signerName, "UTF-8");
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	public final String getSignerAttributeText() {
		try {
			DEROctetString strOct = (DEROctetString) this.getAttributeValue(SignatureOids.comentarioOid, true);
			// An absent attribute returns null here directly instead of going through the catch.
			if (strOct == null) {
				return null;
			}
			byte[] strBytes = strOct.getOctets();
			if (strBytes.length > 1 && strBytes[1] == 0x0) {
				return new String(strBytes, "UTF-16LE");
			} else {
				return new String(strBytes, "UTF-8");
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	public final String getSignerAttributeRole() {
		try {
			// The path expected is: value sequence, then its first element tagged, then the
			// sequence inside the tag, then that sequence's first element. That element must be a
			// pair whose second item is a set starting with a UTF8String. Any other shape fails a
			// cast and returns null.
			ASN1Sequence s2 = (ASN1Sequence) this.getAttributeValue(SignatureOids.id_aa_ets_signerAttr, true);
			ASN1TaggedObject s3 = (ASN1TaggedObject) s2.getObjectAt(0);
			ASN1Sequence s4 = ((ASN1Sequence) s3.getObject());
			ASN1Sequence s5 = (ASN1Sequence) s4.getObjectAt(0);

			if (s5.size() != 2) {
				return null;
			}
			DERUTF8String userRole = (DERUTF8String) ((ASN1Set) s5.getObjectAt(1)).getObjectAt(0);
			return userRole.getString();
		} catch (Exception e) {
			return null;
		}
	}
	
	public final String getClaimedSignerRole() {
		try {
			// Same pair layout as getSignerAttributeRole, read from the signed attribute keyed by
			// SignatureOids.archiveTimestampV3.
			ASN1Sequence s6 = (ASN1Sequence) this.getAttributeValue(SignatureOids.archiveTimestampV3, true);
			ASN1TaggedObject s7 = (ASN1TaggedObject) s6.getObjectAt(0);
			ASN1Sequence s8 = ((ASN1Sequence) s7.getObject());
			ASN1Sequence s9 = (ASN1Sequence) s8.getObjectAt(0); // (Aqui começam as informações do key/value)
			ASN1Set s10 = (ASN1Set) s9.getObjectAt(1);
			DERUTF8String signerRole = (DERUTF8String) s10.getObjectAt(0);
			// A pair shorter than two elements has already failed at getObjectAt(1) and returned
			// null through the catch, so this check only turns away longer sequences.
			if (s9.size() != 2) {
				return null;
			}
			return signerRole.getString();
		} catch (Exception e) {
			return null;
		}
	}
	
	public final TipoCompromisso getCommitmentType() {
		try {
			// Only the commitment type OID is used; any qualifiers are ignored.
			CommitmentTypeIndication commitmentTypeIndication = CommitmentTypeIndication.getInstance(this.getAttributeValue(PKCSObjectIdentifiers.id_aa_ets_commitmentType, true));
			return TipoCompromisso.getTipoCompromissoOID(commitmentTypeIndication.getCommitmentTypeId().getId());
		} catch (Exception e) {
			return null;
		}
	}

	public final MimeAttachmentPart getContentHints() {
		try {
			// The content description is read as MIME header lines separated by CRLF. The first
			// object is used only for its header names and extractParameter, and the result is a
			// new part. If a header appears on more than one line, the last one wins. An empty
			// description throws and is caught, giving null.
			ContentHints contentHints = ContentHints.getInstance(this.getAttributeValue(PKCSObjectIdentifiers.id_aa_contentHint, true));
			MimeAttachmentPart response = new MimeAttachmentPart();
			String contentDescription = contentHints.getContentDescription().getString();
			if (contentDescription == null || contentDescription.isEmpty()) {
				throw new ExcecaoCMS("excecao.signer.cades.estruturaMime.estruturaNula");
			}
			String contentType = null;
			String filename = null;
			for (String str : contentDescription.split("\r\n")) {
				if (str.contains(response.contentTypeHeader)) {
					contentType = response.extractParameter(str, ": ");
				} else if (str.contains(response.contentDispositionHeader)) {
					filename = response.extractParameter(str, "filename");
				}
			}
			return new MimeAttachmentPart(filename, contentType);
		} catch (Exception e) {
			return null;
		}
	}
	
	public final SignaturePolicyInfo getSignaturePolicy() {
		try {
			// A missing or malformed policy attribute gives null, and hasNoSigningReferences
			// relies on that.
			SignaturePolicyId sigPolicyId = SignaturePolicyId.getInstance(this.getAttributeValue(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId, true));
			return new SignaturePolicyInfo(sigPolicyId);
		} catch (Exception e) {
			return null;
		}
	}
	
	public final CertificateReference getSigningCertificate() {
		try {
			// Only the first certificate identifier is used. An empty list throws on index 0 and
			// yields null.
			SigningCertificate sc = SigningCertificate.getInstance(this.getAttributeValue(PKCSObjectIdentifiers.id_aa_signingCertificate, true));
			return CertificateReference.fromObject(sc.getCerts()[0]);
		} catch (Exception e) {
			return null;
		}
	}
	
	public final CertificateReference getSigningCertificateV2() {
		try {
			// Same as getSigningCertificate, but the version 2 attribute is parsed through
			// SigningCertificateV2Wrapper.
			SigningCertificateV2Wrapper sc = SigningCertificateV2Wrapper.fromObject(this.getAttributeValue(PKCSObjectIdentifiers.id_aa_signingCertificateV2, true));
			return CertificateReference.fromObject(sc.getCerts()[0]);
		} catch (Exception e) {
			return null;
		}
	}
	
	public final AlgoritmoAssinatura getSignatureAlgorithm() {
		try {
			// Maps the signer's signature algorithm OID. An unmapped OID or a missing
			// signerInformation ends in the catch and gives null.
			return AlgoritmoAssinatura.getAlgoritmo(this.signerInformation.getEncryptionAlgOID());
		} catch (Exception e) {
			return null;
		}
	}

	private byte[] getSignatureBytes() {
		return this.signerInformation.getSignature();
	}
	
	private List<Object> getSignatureTimeStamps()  {
		return getTimeStampsByOid(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
	}
	
	/**
	 * Reads the unsigned certificate references. Elements that fail to parse are skipped without
	 * notice, so the list can be shorter than the attribute. Because the cache is set before
	 * reading, the outcome of the first call is kept for good.
	 */
	public final List<CertificateReference> getCertificateRefs() {
		if (this.certificateRefs == null) {
			this.certificateRefs = new ArrayList<CertificateReference>();
			ASN1Encodable value = this.getAttributeValue(PKCSObjectIdentifiers.id_aa_ets_certificateRefs, false);
			if (value == null) {
				return this.certificateRefs;
			}
			ASN1Sequence obs = ASN1Sequence.getInstance(value);
			for (int i = 0; i < obs.size(); i++) {
				try {
					this.certificateRefs.add(CertificateReference.fromObject(OtherCertID.getInstance(obs.getObjectAt(i))));
				} catch (Exception e) {
				}
			}
		}
		return this.certificateRefs;
	}
	
	public final List<CrlReference> getRevocationRefs() {
		if (this.revocationRefs == null) {
			this.revocationRefs = new ArrayList<CrlReference>();
			ASN1Encodable encodable = this.getAttributeValue(PKCSObjectIdentifiers.id_aa_ets_revocationRefs, false);
			if (encodable == null) {
				return this.revocationRefs;
			}
			ASN1Sequence obs = ASN1Sequence.getInstance(encodable);
			for (int i = 0; i < obs.size(); i++) {
				try {
					// Each element is read as a CrlOcspRef and kept as a CrlReference. An element
					// of any other type throws and is skipped by the empty catch.
					Object tmp = CrlOcspRef.getInstance(obs.getObjectAt(i));
					if (tmp instanceof CrlReference) {
						this.revocationRefs.add((CrlReference) tmp);
					} else if(tmp instanceof CrlOcspRef) {
						this.revocationRefs.add(new CrlReference(((CrlOcspRef)tmp)));
					} else {
						throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instacia.desconhecida", tmp.getClass().toString()));
					}
				} catch (Exception ee) {
				}
			}

			try {
				// Only the first OCSP response identifier of the first reference is kept. If any
				// part is missing, ocspResponsesId stays null. An absent attribute returns earlier
				// and skips this step entirely.
				this.ocspResponsesId = CrlOcspRef.getInstance(obs.getObjectAt(0)).getOcspids().getOcspResponses()[0];
			} catch (Exception ee) {
			}
		}
		return this.revocationRefs;
	}
	
	private OcspResponsesID getOcspResponsesId() {
		return ocspResponsesId;
	}
	
	private List<Object> getEscTimeStamps()  {
		return this.getTimeStampsByOid(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp);
	}
	
	public final List<X509Certificado> getCertificates() {
		if (this.certificates == null) {
			this.certificates = new ArrayList<X509Certificado>();
			// Each certificate in the unsigned values attribute is re-encoded and parsed on its
			// own, so one bad entry does not drop the rest.
			ASN1Encodable value = this.getAttributeValue(PKCSObjectIdentifiers.id_aa_ets_certValues, false);
			if (value == null) {
				return this.certificates;
			}
			ASN1Sequence obs = ASN1Sequence.getInstance(value);

			for (int i = 0; i < obs.size(); i++) {
				try {
					this.certificates.add(new X509Certificado(new ByteArrayInputStream(obs.getObjectAt(i).toASN1Primitive().getEncoded())));
				} catch (Exception e) {
				}
			}
		}
		return this.certificates;
	}
	
	public final List<X509LCR> getCrlValues() {
		if (this.crlValues == null) {
			this.crlValues = new ArrayList<X509LCR>();
			ASN1Encodable encodable = this.getAttributeValue(PKCSObjectIdentifiers.id_aa_ets_revocationValues, false);
			if (encodable == null) {
				return this.crlValues;
			}
			RevocationValues values = RevocationValues.getInstance(encodable);

			for (CertificateList crl : values.getCrlVals()) {
				try {
					// Each CRL is parsed with the "BC" provider name. Entries that fail are
					// skipped.
					this.crlValues.add(new X509LCR(new ByteArrayInputStream(crl.getEncoded()), "BC"));
				} catch (Exception e) {
				}
			}

			try {
				// Only the first OCSP value is parsed. An empty or missing array leaves
				// basicOcspResponse unchanged.
				BasicOCSPResp bocsp = new BasicOCSPResp(values.getOcspVals()[0]);
				this.basicOcspResponse = new RespostaOCSPBasica(new ByteArrayInputStream(bocsp.getEncoded()));
			} catch (Exception e) {
			}
		}
		return this.crlValues;
	}
	
	private void parseRevocationValues(RevocationValues values) {
		try {
			// Does the same OCSP extraction as getCrlValues, but for values the caller has already
			// decoded.
			BasicOCSPResp bocsp = new BasicOCSPResp(values.getOcspVals()[0]);
			this.basicOcspResponse = new RespostaOCSPBasica(new ByteArrayInputStream(bocsp.getEncoded()));
		} catch (Exception e) {
		}
	}
	
	private RespostaOCSPBasica getBasicOcspResponse() {
		return basicOcspResponse;
	}
	
	private List<Object> getArchiveTimeStampsV2() {
		return this.getTimeStampsByOid(SignatureOids.archiveTimestampV2);
	}
	
	private List<Object> getArchiveTimeStampsV3() {
		return this.getTimeStampsByOid(SignatureOids.archiveTimestampV3);
	}
	
	private X509Certificado getCertificate() {
		return certificate;
	}
	
	private void setCertificate(X509Certificado certificate) {
		this.certificate = certificate;
	}
	
	private boolean isCountersigned() {
		return countersigned;
	}
	
	private List<AssinaturaCMS> getCounterSignatures() {
		return counterSignatures;
	}

	public final boolean hasNoSigningReferences() {
		// True only when all three signed references are absent or unreadable. Each call parses
		// the attributes again.
		return ((this.getSigningCertificate() == null) && (this.getSigningCertificateV2() == null) && (this.getSignaturePolicy() == null));
	}

	/**
	 * Each matching unsigned attribute yields one Carimbo built from its first value. A failure
	 * appends the exception object itself and stops the loop, so the list can mix Carimbo and
	 * Exception entries and callers must check each type. With no unsigned attributes the list is
	 * empty.
	 */
	public final List<Object> getTimeStampsByOid(ASN1ObjectIdentifier oid) {
		List<Object> retorno = new ArrayList<Object>();
		try {
			AttributeTable at = this.signerInformation.getUnsignedAttributes();
			if (at == null) {
				return retorno;
			}
			ASN1EncodableVector vector = at.getAll(oid);
			for (int i = 0; i < vector.size(); i++) {
				Attribute a = (Attribute) vector.get(i);
				byte[] token = a.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded();
				retorno.add(new Carimbo(new ByteArrayInputStream(token)));
			}
		} catch (Exception ex) {
			retorno.add(ex);
		}

		return retorno;
	}
	
	private ASN1Encodable getAttributeValue(DERObjectIdentifier oid, boolean signature) {
		AttributeTable aTable = null;
		// The flag picks the signed table when true and the unsigned table when false. A missing
		// table or attribute gives null, and only the attribute's first value is returned.
		if (signature) {
			aTable = this.signerInformation.getSignedAttributes();
		} else {
			aTable = this.signerInformation.getUnsignedAttributes();
		}

		if (aTable == null) {
			return null;
		}

		Attribute a = aTable.get(oid);
		if (a == null) {
			return null;
		}

		return a.getAttrValues().getObjectAt(0);
	}

	private void setDocumentDigest(byte[] documentDigest) {
		this.documentDigest = documentDigest;
	}
	
	private byte[] getDocumentDigest() {
		return documentDigest;
	}
}

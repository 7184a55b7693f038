package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.signer.base.enums.TipoCompromisso;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.signer.cms.util.interno.EstruturaMIME;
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
import org.bouncycastle.asn1.ASN1Primitive;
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
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.util.encoders.Hex;

/**
 * Holds one CMS signer, either built up for signing (identifier, algorithms, attributes set one by
 * one) or read back from a parsed SignerInformation, with readers for the signed and unsigned
 * attributes. The reader methods all go through signerInformation, so they only work on instances
 * built from a SignerInformation.
 */
public class SignerInfoWrapper {

	public final byte[] version = { 0x02, 0x01, 0x01 };

	public SignerIdentifier sid = null;

	public AlgorithmIdentifier digestAlgorithm;

	public ASN1Set authenticatedAttributes;

	public AlgorithmIdentifier digestEncryptionAlgorithm;

	public ASN1OctetString encryptedDigest;

	/**
	 * Unsigned attributes written out by toSignerInfo. When this vector is empty, the encoded
	 * SignerInfo has no unsigned attribute set at all.
	 */
	public ASN1EncodableVector unsignedAttributes = new ASN1EncodableVector();

	public SignerInformation signerInformation;

	public X509Certificado certificate;

	public boolean counterSignature;

	private List<X509Certificado> certificates = null;

	/**
	 * Each counter-signer is encoded recursively by toSignerInfo into its own counterSignature
	 * attribute.
	 */
	public final List<SignerInfoWrapper> counterSigners = new ArrayList<SignerInfoWrapper>();

	private List<CertificateReference> certificateRefs = null;

	private List<X509LCR> crls = null;

	private List<CrlReference> revocationRefs = null;

	public OcspResponsesID ocspResponsesId = null;

	public RespostaOCSPBasica ocspResponse = null;

	public byte[] extraData = null;

	/**
	 * Cria um novo Signer preenchendo apenas sua identificação através do
	 * certificado do contexto de assinatura
	 * 
	 * @param parametrosAssinatura
	 *            contexto de assinatura com o certificado do signatário
	 * @throws ExcecaoCMS
	 */
	public SignerInfoWrapper(ContextoAssinaturaCMS parametrosAssinatura) throws ExcecaoCMS {
		// Only the identifier is set here, as issuer and serial number. Algorithms, attributes and
		// signature are filled in later. signerInformation stays null, so the attribute readers
		// cannot be used on this instance.
		try {
			final X509CertificateHolder certHolder = new X509CertificateHolder(parametrosAssinatura.getCertificado()
					.getEncoded());
			sid = new SignerIdentifier(new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(certHolder.getIssuer(), certHolder.getSerialNumber()));
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cms.certificado", e);
		}
	}

	/**
	 * Cria um novo SignerInfoWrapper preenchendo as propriedades do signerInformer
	 * passado
	 * 
	 * @param signerInformation
	 *            propriedade da assinatura digital
	 * @param counterSignature
	 *            valor booleano que seta a propriedade de contrassignature
	 * @param fullParse
	 *            se verdadeiro, copia os campos do SignerInfo e os carimbos de
	 *            tempo da assinatura
	 */
	public SignerInfoWrapper(SignerInformation signerInformation, boolean counterSignature, boolean fullParse) {
		this.signerInformation = signerInformation;
		this.counterSignature = counterSignature;
		final SignerInfo info = signerInformation.toASN1Structure();

		// Carrega as contra-assinaturas presentes nos atributos não assinados
		if (info.getUnauthenticatedAttributes() != null) {
			// Counter-signers are loaded recursively with the same fullParse flag and are marked
			// as counter-signatures.
			for (int i = 0; i < info.getUnauthenticatedAttributes().size(); i++) {
				final Attribute attr = Attribute.getInstance(info.getUnauthenticatedAttributes().getObjectAt(i));
				if (PKCSObjectIdentifiers.pkcs_9_at_counterSignature.equals(attr.getAttrType())) {
					// The counter-signature store holds the values of every counterSignature
					// attribute, so it is read only at the first one found.
					final SignerInformationStore counterSignatures = signerInformation.getCounterSignatures();
					for (Object object : counterSignatures.getSigners()) {
						counterSigners.add(new SignerInfoWrapper((SignerInformation) object, true, fullParse));
					}
					break;
				}

			}
		}

		// Without fullParse only signerInformation, the flag and the counter-signers are kept.
		// Because sid then stays null, toSignerInfo re-encodes signerInformation as it is.
		if (fullParse) {
			this.sid = info.getSID();
			this.digestAlgorithm = info.getDigestAlgorithm();
			this.authenticatedAttributes = info.getAuthenticatedAttributes();
			this.digestEncryptionAlgorithm = info.getDigestEncryptionAlgorithm();
			this.encryptedDigest = info.getEncryptedDigest();
			if (info.getUnauthenticatedAttributes() != null) {
				for (int i = 0; i < info.getUnauthenticatedAttributes().size(); i++) {
					final Attribute attr = Attribute.getInstance(info.getUnauthenticatedAttributes().getObjectAt(i));
					// Only signature time-stamp tokens are carried over. Other unsigned
					// attributes, including counter-signatures, are not copied into
					// unsignedAttributes here.
					if (PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.equals(attr.getAttrType())) {
						unsignedAttributes.add(attr);
					}
				}
			}
		}
	}

	/**
	 * Cria um novo SignerInfoWrapper preenchendo as propriedades através do
	 * signerInformer passado
	 * 
	 * @param oSignerInfo
	 *            propriedade da assinatura digital
	 */
	public SignerInfoWrapper(SignerInfo oSignerInfo) {
		this.sid = oSignerInfo.getSID();
		this.digestAlgorithm = oSignerInfo.getDigestAlgorithm();
		this.authenticatedAttributes = oSignerInfo.getAuthenticatedAttributes();
		this.digestEncryptionAlgorithm = oSignerInfo.getDigestEncryptionAlgorithm();
		this.encryptedDigest = oSignerInfo.getEncryptedDigest();
		if (oSignerInfo.getUnauthenticatedAttributes() != null) {
			for (int i = 0; i < oSignerInfo.getUnauthenticatedAttributes().size(); i++) {
				unsignedAttributes.add(oSignerInfo.getUnauthenticatedAttributes().getObjectAt(i));
			}
		}
	}

	/**
	 * Cria um novo SignerInfoWrapper preenchendo as propriedades do signer passado
	 * 
	 * @param signer
	 *            propriedade da assinatura digital
	 */
	public SignerInfoWrapper(SignerInfoWrapper signer) {
		// Copies only the identifier, the two algorithms and the unsigned attributes.
		// Authenticated attributes, encrypted digest, counter-signers, signerInformation and
		// certificate are left at their defaults. The vector is new, but its elements are shared
		// with the source.
		this.sid = signer.sid;
		this.digestAlgorithm = signer.digestAlgorithm;
		this.digestEncryptionAlgorithm = signer.digestEncryptionAlgorithm;
		for (int i = 0; i < signer.unsignedAttributes.size(); i++) {
			unsignedAttributes.add(signer.unsignedAttributes.get(i));
		}
	}

	/**
	 * Defini os attributos autenticados para uma assinatura digital, a partir
	 * de um vetor de bytes em ASN1Set
	 * 
	 * @param encoded
	 *            vetor de bytes com os attributos autenticados
	 * @throws ExcecaoCMS
	 */
	public final void setAuthenticatedAttributes(final byte[] encoded) throws ExcecaoCMS {
		try {
			// The bytes must be the encoding of an ASN.1 SET. Any parse or cast failure is wrapped
			// in ExcecaoCMS.
			this.authenticatedAttributes = ASN1Set.getInstance(ASN1Primitive.fromByteArray(encoded));
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cms.atributos.assinados", e);
		}
	}

	/**
	 * Defini os algoritmos utilizados na assinatura digital
	 * 
	 * @param parametrosAssinatura
	 *            algoritmos a serem utilizados
	 */
	public final void initAlgorithms(ContextoAssinaturaCMS parametrosAssinatura) {
		this.digestAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier(parametrosAssinatura
				.getAlgoritmoHash().getOid()));
		this.digestEncryptionAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier(parametrosAssinatura
				.getAlgoritmoAssinatura().getOid()));
	}

	private void setEncryptedDigest(ASN1OctetString encryptedDigest) {
		this.encryptedDigest = encryptedDigest;
	}

	private void setUnsignedAttributes(ASN1EncodableVector unsignedAttributes) {
		this.unsignedAttributes = unsignedAttributes;
	}

	/**
	 * Adicina um attributo
	 * 
	 * @param derEncodable
	 */
	public final void addAttribute(ASN1Encodable derEncodable) {
		this.unsignedAttributes.add(derEncodable);
	}

	private ASN1EncodableVector getUnsignedAttributes() {
		return unsignedAttributes;
	}

	private AttributeTable getUnsignedAttributeTable() {
		return this.signerInformation.getUnsignedAttributes();
	}

	private void addCounterSigner(SignerInfoWrapper counterSigner) {
		counterSigners.add(counterSigner);

	}

	private byte[] getVersion() {
		return version;
	}

	private SignerIdentifier getSid() {
		return sid;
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
	 * Converte SignerInfo para o tipo especificado
	 * 
	 * @return
	 */
	public final SignerInfo toSignerInfo() {
		// When sid is set, the structure is built from the fields. When it is not,
		// signerInformation must be non-null, since it is re-encoded unchanged.
		if (sid != null) {
			final ASN1EncodableVector attributes = new ASN1EncodableVector();
			for (int i = 0; i < this.unsignedAttributes.size(); i++) {
				attributes.add(this.unsignedAttributes.get(i));
			}
			if (!counterSigners.isEmpty()) {
				for (SignerInfoWrapper signer : counterSigners) {
					// Each counter-signer becomes its own attribute whose value set holds exactly
					// one SignerInfo. The attributes are added to a copy of this instance's
					// unsignedAttributes vector.
					Attribute counterSigner = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_counterSignature, new DERSet(
							signer.toSignerInfo()));
					attributes.add(counterSigner);
				}
			}
			// An empty vector is passed as null so that no empty unsigned attribute set is
			// encoded.
			if (attributes.size() == 0) {
				return new SignerInfo(sid, digestAlgorithm, authenticatedAttributes, digestEncryptionAlgorithm,
						encryptedDigest, null);
			} else {
				return new SignerInfo(sid, digestAlgorithm, authenticatedAttributes, digestEncryptionAlgorithm,
						encryptedDigest, new DERSet(attributes));
			}

		} else {
			// Basic
			return signerInformation.toASN1Structure();
		}
	}

	private SignerInformation getSignerInformation() {
		return signerInformation;
	}

	/**
	 * Procurar um certificado em uma lista de certificados através de um id do
	 * signatário
	 * 
	 * @param candidates
	 *            lista de certificados
	 * @return certificado encontrado
	 */
	public final X509Certificado findCertificate(final Set<X509Certificado> candidates) {
		try {
			// This is the parsed SignerInformation's identifier, not the sid field.
			SignerId sid = signerInformation.getSID();

			String subjectKeyIdHex = getSubjectKeyIdHex();

			for (final X509Certificado mCadidate : candidates) {
				// Version 1 matches by issuer and serial number, and version 3 matches by subject
				// key identifier. Candidates of any other version never match. Any exception,
				// including a null signerInformation, gives null.
				if (signerInformation.getVersion() == 1) {
					if (org.bouncycastle.asn1.x500.X500Name.getInstance(mCadidate.getX509Certificate().getIssuerX500Principal().getEncoded()).equals(sid.getIssuer())
							&& mCadidate.getNumeroSerial().equals(sid.getSerialNumber())) {
						return mCadidate;
					}
				} else if (signerInformation.getVersion() == 3) {
					// The comparison ignores case because getSubjectKeyIdHex returns upper case.
					if (subjectKeyIdHex != null && subjectKeyIdHex.equalsIgnoreCase(mCadidate.getChaveDeEntidade())) {
						return mCadidate;
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Retorna a chave da entidade em formato Hexadecimal
	 * 
	 * @return chave da entidade
	 */
	private String getSubjectKeyIdHex() {
		try {
			SignerId sid = signerInformation.getSID();
			SubjectKeyIdentifier subKeyId = new SubjectKeyIdentifier(sid.getSubjectKeyIdentifier());
			// The raw key identifier, in upper-case hex as getChaveDeEntidade gives it. Any failure
			// gives null.
			return new String(Hex.encode(subKeyId.getKeyIdentifier())).toUpperCase();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Retorna o algoritmo de hash utilizado por esse SignerInfoWrapper
	 * 
	 * @return algoritmo de hash
	 */
	public final AlgoritmoHash getHashAlgorithm() {
		String digestAlgOID = this.signerInformation.getDigestAlgOID();
		return AlgoritmoHash.getAlgoritmo(digestAlgOID);
	}

	/**
	 * Retorna o content type
	 * 
	 * @return content type
	 */
	public final DERObjectIdentifier getContentType() {
		try {
			// All single-value readers below take only the first value of the signed attribute.
			// Any missing attribute, wrong type or null signerInformation makes them return null.
			return DERObjectIdentifier.getInstance(getAttributeValue(PKCSObjectIdentifiers.pkcs_9_at_contentType, true));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Retorna a data de assinatura
	 * 
	 * @return data de assinatura
	 */
	public final Date getSigningTime() {
		try {
			return Time.getInstance(getAttributeValue(PKCSObjectIdentifiers.pkcs_9_at_signingTime, true)).getDate();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Retorna o message digest
	 * 
	 * @return
	 */
	public final byte[] getMessageDigest() {
		try {
			return ASN1OctetString.getInstance(getAttributeValue(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, true))
					.getOctets();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reorna o nome do signatário
	 * 
	 * @return nome do signatário
	 */
	public final String getSignerName() {
		try {
			DEROctetString nameOct = (DEROctetString) getAttributeValue(CadesOids.nomeArquivoOid, true);
			byte[] name = nameOct.getOctets();

			// A zero second byte is treated as UTF-16LE, since an ASCII character in that encoding
			// is followed by 0x00 (for example "A" is 41 00). Everything else is decoded as UTF-8.
			if (name.length > 1 && name[1] == 0) {
				return new String(name, "UTF-16LE");
			} else {
				return new String(name, "UTF-8");
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Recupera uma String de atributo (Wrapped em DER Octet String)
	 * 
	 * @return String de atributo
	 */
	public final String getStringAttribute() {
		try {
			DEROctetString strOct = (DEROctetString) getAttributeValue(CadesOids.comentarioOid, true);
			if (strOct == null) {
				return null;
			}
			byte[] strBytes = strOct.getOctets();

			if (strBytes.length > 1 && strBytes[1] == 0) {
				return new String(strBytes, "UTF-16LE");
			} else {
				return new String(strBytes, "UTF-8");
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Recuperar o atributo signerAttr
	 * 
	 * @return signerAttr
	 */
	public final String getSignerAttribute() {
		try {
			ASN1Sequence sdSeq;
			// Expected shape: a sequence whose first element is tagged and wraps a sequence. Its
			// first element must be a two-element sequence, and the second element of that is a
			// set whose first item is a UTF8String. Any other shape returns null.
			ASN1Sequence seq = (ASN1Sequence) getAttributeValue(CadesOids.id_aa_ets_signerAttr, true);

			org.bouncycastle.asn1.ASN1TaggedObject taggedObj = (org.bouncycastle.asn1.ASN1TaggedObject) seq.getObjectAt(0);
			seq = (ASN1Sequence) taggedObj.getObject();
			sdSeq = (ASN1Sequence) seq.getObjectAt(0);

			if (sdSeq.size() != 2) {
				return null;
			}

			ASN1Set set = (ASN1Set) sdSeq.getObjectAt(1);
			DERUTF8String stringObj = (DERUTF8String) set.getObjectAt(0);
			return stringObj.getString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Retorna o Signer role(pode ser nulo)
	 * 
	 * @return Signer role
	 */
	public final String getSignerRole() {
		try {
			ASN1Sequence sdSeq;
			ASN1Sequence seq = (ASN1Sequence) getAttributeValue(CadesOids.signerAttributeV2Oid, true);

			org.bouncycastle.asn1.ASN1TaggedObject taggedObj = (org.bouncycastle.asn1.ASN1TaggedObject) seq.getObjectAt(0);
			seq = (ASN1Sequence) taggedObj.getObject();
			sdSeq = (ASN1Sequence) seq.getObjectAt(0);

			if (sdSeq.size() != 2) {
				return null;
			}

			ASN1Set set = (ASN1Set) sdSeq.getObjectAt(1);
			DERUTF8String stringObj = (DERUTF8String) set.getObjectAt(0);
			return stringObj.getString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Leitura do attributo commitment type (pode ser nulo)
	 * 
	 * @return Commitment type
	 */
	public final TipoCompromisso getCommitmentType() {
		try {
			// Ler o commitment type
			CommitmentTypeIndication commitmentInd = CommitmentTypeIndication
					.getInstance(getAttributeValue(PKCSObjectIdentifiers.id_aa_ets_commitmentType, true));

			return TipoCompromisso.getTipoCompromissoOID(commitmentInd.getCommitmentTypeId().getId());

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * leitura do atributo contentHints (pode ser nulo na assinatura)
	 * 
	 * @return conteHints
	 */
	public final EstruturaMIME getContentHints() {
		try {
			final ContentHints cHints = ContentHints.getInstance(getAttributeValue(
					PKCSObjectIdentifiers.id_aa_contentHint, true));
			final EstruturaMIME mimeStructure = new EstruturaMIME();
			String contentDescription = cHints.getContentDescription().getString();

			// An empty description throws, but the catch below turns that into null. The same
			// happens when the description is absent.
			if (contentDescription == null || contentDescription.isEmpty()) {
				throw new ExcecaoCMS("excecao.signer.cades.estruturaMime.estruturaNula");
			} else {
				String contentType = null;
				String filename = null;
				final String[] split = contentDescription.split("\r\n");
				// If several sections match the same header, the last one wins.
				for (String substring : split) {
					if (substring.contains(mimeStructure.contentTypeHeader)) {
						contentType = EstruturaMIME.extractParamValue(substring, ": ");
					} else if (substring.contains(mimeStructure.contentDispositionHeader)) {
						filename = EstruturaMIME
								.extractParamValue(substring, "filename");
					}
				}
				return new EstruturaMIME(filename, contentType);
			}

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * leitura do sigPolicyId (pode ser nulo na assinatura)
	 * 
	 * @return signaturePolicy
	 */
	public final SignaturePolicy getSignaturePolicy() {
		try {
			SignaturePolicyId sigPolicyId = SignaturePolicyId.getInstance(getAttributeValue(
					PKCSObjectIdentifiers.id_aa_ets_sigPolicyId, true));

			return new SignaturePolicy(sigPolicyId);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Leitura de certificado de assinatura de encodedSigningCertificate (pode
	 * ser nulo na assinatura)
	 * 
	 * @return signingCertificateReference
	 */
	public final CertificateReference getSigningCertificate() {
		try {
			SigningCertificate certs = SigningCertificate.getInstance(getAttributeValue(
					PKCSObjectIdentifiers.id_aa_signingCertificate, true));
			// Only the first certificate reference is used. An empty list throws and gives null.
			return CertificateReference.fromObject(certs.getCerts()[0]);

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Recuperar certificado de assinatura de signingCertifificateV2(pode ser
	 * nulo na assinatura)
	 * 
	 * @return signingCertificateV2
	 */
	public final CertificateReference getSigningCertificateV2() {
		try {
			CertificateSetV2 certs;
			certs = CertificateSetV2.fromObject(getAttributeValue(
					PKCSObjectIdentifiers.id_aa_signingCertificateV2, true));
			return CertificateReference.fromObject(certs.getCerts()[0]);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Recuperar algoritmo de encriptaão
	 * 
	 * @return algoritm
	 */
	public final AlgoritmoAssinatura getSignatureAlgorithm() {
		try {
			String encryptionAlgOID = this.signerInformation.getEncryptionAlgOID();
			return AlgoritmoAssinatura.getAlgoritmo(encryptionAlgOID);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Recuperar byte array de assinatura
	 * 
	 * @return signature byte array
	 */
	private byte[] getSignatureBytes() {
		return this.signerInformation.getSignature();
	}

	/**
	 * Recuperar a lista de signatures holding time stamp
	 * 
	 * @return signature holding time stamp token
	 */
	private List<Object> getSignatureTimeStampTokens() {

		return getTimeStamps(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
	}

	/**
	 * Recuperar a lista de referencias de certificados
	 * 
	 * @return certificate references
	 */
	public final List<CertificateReference> getCertificateRefs() {

		if (this.certificateRefs == null) {
			this.certificateRefs = new ArrayList<CertificateReference>();
			// The lists below are parsed on first call and then cached, an empty list included.
			// Entries that fail to parse are skipped silently. Unlike the signed readers, these
			// need a non-null signerInformation, or they throw.
			ASN1Encodable certRefs = getAttributeValue(PKCSObjectIdentifiers.id_aa_ets_certificateRefs, false);
			if (certRefs == null) {
				return this.certificateRefs;
			}

			ASN1Sequence seq = ASN1Sequence.getInstance(certRefs);
			CertificateReference ref;
			for (int i = 0; i < seq.size(); ++i) {
				try {
					ref = CertificateReference.fromObject(OtherCertID.getInstance(seq.getObjectAt(i)));
					certificateRefs.add(ref);

				} catch (Exception ret) {
				}
			}
		}
		return certificateRefs;
	}

	/**
	 * Recuperar a lista de referencias de revocaÁao
	 * 
	 * @return Revocation references
	 */
	public final List<CrlReference> getRevocationRefs() {

		if (this.revocationRefs == null) {
			this.revocationRefs = new ArrayList<CrlReference>();
			ASN1Encodable docRefs = getAttributeValue(PKCSObjectIdentifiers.id_aa_ets_revocationRefs, false);
			if (docRefs == null) {
				return revocationRefs;
			}
			ASN1Sequence seq = ASN1Sequence.getInstance(docRefs);
			CrlReference aref;
			for (int i = 0; i < seq.size(); ++i) {
				try {

					Object ocspOrCrl = CrlOcspRef.getInstance(seq.getObjectAt(i));
					if (ocspOrCrl instanceof CrlReference) {
						aref = (CrlReference) ocspOrCrl;
					} else if (ocspOrCrl instanceof CrlOcspRef) {
						aref = new CrlReference((CrlOcspRef) ocspOrCrl);
					} else {
						throw new IllegalArgumentException(CmsMessages.createMessages().getString(
								"excecao.signer.cades.instacia.desconhecida", ocspOrCrl.getClass().toString()));
					}

					revocationRefs.add(aref);
				} catch (Exception e) {
				}
			}

			try {
				// As a side effect, ocspResponsesId is taken from the first OCSP id of the first
				// reference. Failures leave it unchanged.
				ocspResponsesId = CrlOcspRef.getInstance(seq.getObjectAt(0)).getOcspids().getOcspResponses()[0];
			} catch (Exception e) {
			}

		}
		return revocationRefs;
	}

	/**
	 * Recuperar objecto de OcspResponsesID
	 * 
	 * @return ocspResponsesID
	 */
	private OcspResponsesID getOcspResponsesId() {
		return ocspResponsesId;
	}

	/**
	 * Recuperar a lista de escTimeStamp(Carimbo de tempo)
	 * 
	 * @return getEscTimeStamp lista
	 */
	private List<Object> getEscTimeStamps() {
		return getTimeStamps(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp);
	}

	/**
	 * Leitura de certificados ID_AA_ETS_CERTVALUERS(podem ser nulos)
	 * 
	 * @return Lista de certificados
	 */
	public final List<X509Certificado> getCertificates() {
		if (this.certificates == null) {
			this.certificates = new ArrayList<X509Certificado>();
			ASN1Encodable enc = getAttributeValue(PKCSObjectIdentifiers.id_aa_ets_certValues, false);
			if (enc == null) {
				return this.certificates;
			}
			X509Certificado cert;
			ASN1Sequence s = ASN1Sequence.getInstance(enc);
			for (int i = 0; i < s.size(); i++) {
				try {
					cert = new X509Certificado(new ByteArrayInputStream(s.getObjectAt(i).toASN1Primitive().getEncoded()));
					certificates.add(cert);
				} catch (Exception ret) {
				}
			}
		}
		return certificates;
	}

	/**
	 * Recuperar a lista de CRLs
	 * 
	 * @return lista de lrcs
	 */
	public final List<X509LCR> getCrls() {
		if (this.crls == null) {
			this.crls = new ArrayList<X509LCR>();
			ASN1Encodable val = getAttributeValue(PKCSObjectIdentifiers.id_aa_ets_revocationValues, false);
			if (val == null)
				return crls;

			RevocationValues revValues = RevocationValues.getInstance(val);
			for (CertificateList crl : revValues.getCrlVals()) {
				try {
					X509LCR lcr = new X509LCR(new ByteArrayInputStream(crl.getEncoded()), "BC");
					crls.add(lcr);
				} catch (Exception ret) {
				}

			}
			// As a side effect, ocspResponse is loaded here, so it is only set after getCrls has
			// been called.
			loadOcspResponse(revValues);
		}
		return crls;
	}

	/**
	 * Recuperar o objecto de OcspResponse
	 * 
	 * @param revValues
	 */
	private void loadOcspResponse(RevocationValues revValues) {
		try {
			// Only the first OCSP value is used. When there is none, ocspResponse keeps its
			// previous value.
			BasicOCSPResp ocsp = new BasicOCSPResp(revValues.getOcspVals()[0]);
			ocspResponse = new RespostaOCSPBasica(new ByteArrayInputStream(ocsp.getEncoded()));
			return;
		} catch (Exception e) {
		}
	}

	/**
	 * Recuperar o OcspResponse objecto
	 * 
	 * @return OcspResponse
	 */
	private RespostaOCSPBasica getOcspResponse() {
		return ocspResponse;
	}

	/**
	 * Recuperar lista de CommitmentTimeStamp
	 * 
	 * @return lista de time stamps
	 */
	private List<Object> getCommitmentTimeStamps() {
		return getTimeStamps(CadesOids.archiveTimeStampV2Oid);
	}

	/**
	 * Recuperar a archive lista time stamps
	 * 
	 * @return time stamps
	 */
	private List<Object> getArchiveTimeStamps() {
		return getTimeStamps(CadesOids.archiveTimeStampV3Oid);
	}

	/**
	 * Recuperar certificado
	 * 
	 * @return certificado
	 */
	private X509Certificado getCertificate() {
		return certificate;
	}

	/**
	 * Defini o certificado objecto
	 * 
	 * @param certificate
	 *            para ser usado
	 */
	private void setCertificate(X509Certificado certificate) {
		this.certificate = certificate;
	}

	/**
	 * Recuperar valor da propriedade de contra assinatura
	 * 
	 * @return true se um counter sinature
	 */
	private boolean isCounterSignature() {
		return this.counterSignature;
	}

	/**
	 * Recuperar lista de contra assinaturas
	 * 
	 * @return lista de assinaturas
	 */
	private List<SignerInfoWrapper> getCounterSigners() {
		return this.counterSigners;
	}

	/**
	 * Recuperar indicador se o signatario È BASIC Signature
	 * 
	 * @return true se a signaure referencia for for empty
	 */
	public final boolean isBasicSignature() {
		// True only when none of signingCertificate, signingCertificateV2 or sigPolicyId can be
		// read.
		if ((this.getSigningCertificate() == null && this.getSigningCertificateV2() == null)
				&& this.getSignaturePolicy() == null) {
			return true;
		}
		return false;
	}

	/**
	 * Recuperar a lista TimeStamp
	 * 
	 * @param oid
	 *            do ID do time stamp
	 * @return lista de time stamps
	 */
	public final List<Object> getTimeStamps(final ASN1ObjectIdentifier oid) {
		// A new list is built on every call. Only the first value of each attribute is parsed.
		List<Object> tstk = new ArrayList<Object>();
		try {
			final AttributeTable table = signerInformation.getUnsignedAttributes();
			if (table == null)
				return tstk;
			ASN1EncodableVector v = table.getAll(oid);
			ASN1Encodable oAttribute;
			for (int i = 0; i < v.size(); i++) {
				oAttribute = ((Attribute) v.get(i)).getAttrValues().getObjectAt(0);
				byte[] encoded = oAttribute.toASN1Primitive().getEncoded();
				tstk.add(new Carimbo(new ByteArrayInputStream(encoded)));
			}
		} catch (Exception e) {
			// A parse failure stops the loop, and the exception itself is added to the list after
			// the tokens already read. Callers must check each element's type.
			tstk.add(e);
		}
		return tstk;

	}

	/**
	 * Recuperar o valor do Attributo
	 * 
	 * @param derObjectIdentifier
	 *            ID
	 * @param signedAttrsFirst
	 *            true para ler dos atributos assinados, false para os não
	 *            assinados
	 * @return valor de attributes
	 */
	private ASN1Encodable getAttributeValue(ASN1ObjectIdentifier derObjectIdentifier, boolean signedAttrsFirst) {
		AttributeTable table;
		// The flag picks one table. There is no fallback to the other table when the attribute is
		// missing.
		if (signedAttrsFirst) {
			table = this.signerInformation.getSignedAttributes();
		} else {
			table = this.signerInformation.getUnsignedAttributes();
		}
		if (table == null) {
			return null;
		}

		Attribute attribute = table.get(derObjectIdentifier);
		if (attribute == null) {
			return null;
		}

		// Only the first value of the attribute is returned.
		return attribute.getAttrValues().getObjectAt(0);
	}

	/**
	 * Defini extra data referente esse singer
	 * 
	 * @param extraData
	 */
	private void setExtraData(byte[] extraData) {
		this.extraData = extraData;
	}

	/**
	 * Recuperar extra data
	 * 
	 * @return extra data
	 */
	private byte[] getExtraData() {
		return extraData;
	}
}

/*
 * Wraps one XML signature DOM element for reading. The constructor unmarshals the element through
 * JaxbHelper into a SignatureType, puts the original DOM children back into Object contents that
 * JAXB did not map, and locates the Object holding QualifyingProperties. The getters then read
 * SignedInfo, KeyInfo and the signed and unsigned qualifying properties. Unsigned properties are
 * matched by declared JAXB type plus an optional element name, and countersignatures are found by
 * walking the original DOM, each one becoming a new instance flagged as a countersignature. Many
 * getters turn a missing element or a decoding failure into null or an empty list, and revocation
 * data is parsed lazily into fields that are shared with their OCSP counterparts.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.enums.TipoCompromisso;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.CRLRefType;
import br.com.seldetra.signer.xml.schema.CertIDType;
import br.com.seldetra.signer.xml.schema.CertIDTypeV2;
import br.com.seldetra.signer.xml.schema.CertificateValuesType;
import br.com.seldetra.signer.xml.schema.CompleteCertificateRefsType;
import br.com.seldetra.signer.xml.schema.CompleteRevocationRefsType;
import br.com.seldetra.signer.xml.schema.DataObjectFormatType;
import br.com.seldetra.signer.xml.schema.EncapsulatedPKIDataType;
import br.com.seldetra.signer.xml.schema.KeyInfoType;
import br.com.seldetra.signer.xml.schema.OCSPRefType;
import br.com.seldetra.signer.xml.schema.ObjectType;
import br.com.seldetra.signer.xml.schema.QualifyingPropertiesType;
import br.com.seldetra.signer.xml.schema.ReferenceType;
import br.com.seldetra.signer.xml.schema.RevocationValuesType;
import br.com.seldetra.signer.xml.schema.SignaturePolicyIdentifierType;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.signer.xml.schema.UnsignedPropertiesType;
import br.com.seldetra.signer.xml.schema.X509DataType;
import br.com.seldetra.signer.xml.schema.X509IssuerSerialType;
import br.com.seldetra.signer.xml.schema.XAdESTimeStampType;
import br.com.seldetra.signer.xml.util.TipoCanonicalizador;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Esta classe tem a
 * finalidade de encapsular uma assinatura XML desde a sua assinatura DOM , fornecida na
 * construção do objeto, até as propriedades internas da assinatura. Possui
 * métodos get em vários níveis da hierarquia da assinatura.
 * 
 */
public final class XAdESSignature {

	/**
	 * Representação da Assinatura DOM parseada em objetos Java. Esta
	 * representação é utilizada na recuperação da estrutura XML da assinatura
	 * DOM.
	 */
	public SignatureType signature;

	/**
	 * Propriedades adicionais da assinatura. Estrutura que encapsula o trecho
	 * {@code <QualifyingProperties>} na estrutura da assinatura.
	 */
	public QualifyingPropertiesType qualifyingProperties;

	/**
	 * Parâmetro que indica se a assinatura é uma contra-assinatura.
	 */
	public final boolean countersignature;

	/**
	 * LCRs contidas nos valores de revogação da assinatura.
	 */
	private ArrayList<X509LCR> crls = null;

	/**
	 * Referências para as LCRs utilizadas na assinatura.
	 */
	public List<CRLRefType> crlRefs = null;

	/**
	 * Respostas OCSP contidas nos valores de revogação da assinatura.
	 */
	public List<RespostaOCSP> ocspResponses = null;

	/**
	 * Referências as respostas obtidas do processo de validação OCSP.
	 */
	public List<OCSPRefType> ocspRefs = null;

	/**
	 * Construtor que seta as propriedades da instância com os valores do nó
	 * informado na entrada.
	 * 
	 * @param signatureNode
	 *            nó que contem a assinatura XML DOM a ser analisada.
	 * @param countersignature
	 *            indica se o nó é uma contra-assinatura.
	 */
	public XAdESSignature(Node signatureNode, boolean countersignature)
			throws ExcecaoXML {
		// parse runs first and may throw ExcecaoXML, in which case no instance is created;
		// countersignature is assigned only afterwards, so parse must not read it.
		this.parse(signatureNode);
		this.countersignature = countersignature;
	}

	private SignatureType getSignature() {
		return this.signature;
	}

	private boolean isCountersignature() {
		return this.countersignature;
	}

	private List<ObjectType> getObjects() {
		return this.signature.getObject();
	}

	public final CertIDType getSigningCertificate() {
		CertIDType certId;
		try {
			// Only the first Cert of SigningCertificate is returned. A null qualifyingProperties,
			// a missing SigningCertificate or an empty Cert list all throw inside this chain, and
			// the catch turns that into null.
			certId = this.qualifyingProperties.getSignedProperties()
					.getSignedSignatureProperties().getSigningCertificate()
					.getCert().get(0);
		} catch (Exception e) {
			certId = null;
		}
		return certId;
	}

	/**
	 * Same as getSigningCertificate but for SigningCertificateV2; null when absent or empty.
	 */
	public final CertIDTypeV2 getSigningCertificateV2() {
		{
			CertIDTypeV2 certId;
			try {
				certId = this.qualifyingProperties.getSignedProperties()
						.getSignedSignatureProperties()
						.getSigningCertificateV2().getCert().get(0);
			} catch (Exception e) {
				certId = null;
			}
			return certId;
		}
	}

	public final byte[] getSignatureValue() {
		{
			// Decodes the Base64 text of SignatureValue into the raw signature bytes; unlike the
			// qualifying-property getters, nothing here is caught.
			return DatatypeConverter.parseBase64Binary(this.signature
					.getSignatureValue().getValue());
		}
	}

	/**
	 * Taken from the reference chosen by getContentReference, not from SignedInfo's signature method.
	 */
	public final AlgoritmoHash getDigestAlgorithm() {
		{
			return br.com.seldetra.x509.util.AlgoritmoHash
					.getAlgoritmoDoURI(this.getContentReference().getDigestMethod()
							.getAlgorithm());
		}
	}

	private AlgoritmoAssinatura getSignatureAlgorithm() {
		{
			return AlgoritmoAssinatura.getAlgoritmoDoURI(this.signature
					.getSignedInfo().getSignatureMethod().getAlgorithm());
		}
	}

	public final TipoCanonicalizador getCanonicalizer() {
		{
			// Reads the canonicalization URI declared in SignedInfo, not any reference transform,
			// and maps it through TipoCanonicalizador.fromUriAlgoritmo.
			return TipoCanonicalizador
					.fromUriAlgoritmo(this.signature.getSignedInfo()
							.getCanonicalizationMethod().getAlgorithm());
		}
	}

	public final byte[] getDigestValue() {
		{
			try {
				// Decodes the DigestValue of the reference chosen by getContentReference; null
				// comes back both when no reference qualifies and when decoding fails.
				return Base64.decode(this.getContentReference().getDigestValue());
			} catch (Exception e) {
				return null;
			}
		}
	}

	public final X509Certificado getSignerCertificate() {
		{
			try {
				// Walks the mixed content of KeyInfo and inspects only JAXBElements named
				// X509Data; text and other KeyInfo children are skipped.
				Iterator<Object> iterator = this.signature.getKeyInfo()
						.getContent().iterator();
				Object o;
				while (iterator.hasNext()) {
					{
						o = iterator.next();
						if (!(o instanceof JAXBElement))
							continue;
					}
					if (!((JAXBElement<?>) o).getName().equals(
							SignatureQNames.X509_DATA))
						continue;
					Iterator<?> x509DataIterator = ((X509DataType) ((JAXBElement<?>) o)
							.getValue())
							.getX509IssuerSerialOrX509SKIOrX509SubjectName()
							.iterator();
					JAXBElement<?> jaxbElement;
					while (x509DataIterator.hasNext()) {
						{
							// Every X509Data entry is cast to JAXBElement, and a non-element entry
							// throws here; the outer catch then turns the whole call into null.
							jaxbElement = (JAXBElement<?>) x509DataIterator.next();
							if (jaxbElement.getName().equals(
									SignatureQNames.X509_CERTIFICATE)) {
								try {
									// Returns the first certificate that both parses and is an end
									// entity. CA certificates and undecodable entries are skipped,
									// so a KeyInfo that holds only the chain yields null.
									X509Certificado certificado = new X509Certificado(new ByteArrayInputStream(
											Base64.decode((String) jaxbElement
													.getValue())));
									if (certificado.isEntidadeFinal())
										return certificado;
								} catch (Exception e) {
									continue;
								}
							}
						}
					}
				}
				return null;
			} catch (Exception e) {
				return null;
			}
		}
	}

	public final Calendar getSigningTime() {
		{
			Calendar signingTime;
			try {
				// Parses the xsd:dateTime text of SigningTime into a Calendar; a missing property
				// or unparsable text gives null.
				signingTime = DatatypeConverter.parseDateTime(this
						.qualifyingProperties.getSignedProperties()
						.getSignedSignatureProperties().getSigningTime());
			} catch (Exception e) {
				signingTime = null;
			}
			return signingTime;
		}
	}

	public final DataObjectFormatType getDataObjectFormat() {
		{
			DataObjectFormatType dataObjectFormat;
			try {
				// Only the first DataObjectFormat is returned, even when several data objects are
				// described.
				dataObjectFormat = this.qualifyingProperties.getSignedProperties()
						.getSignedDataObjectProperties().getDataObjectFormat()
						.get(0);
			} catch (Exception e) {
				dataObjectFormat = null;
			}
			return dataObjectFormat;
		}
	}

	public final TipoCompromisso getCommitmentType() {
		{
			try {
				// Only the first CommitmentTypeIndication is read, and its identifier value is
				// passed to TipoCompromisso.getTipoCompromissoURI; any missing link in the chain
				// returns null.
				return TipoCompromisso
						.getTipoCompromissoURI(
								this.qualifyingProperties
										.getSignedProperties()
										.getSignedDataObjectProperties()
										.getCommitmentTypeIndication().get(0)
										.getCommitmentTypeId().getIdentifier()
										.getValue());
			} catch (Exception e) {
				return null;
			}
		}
	}

	public final String getSignerRole() {
		{
			String role;
			try {
				// Takes the first content item of the first ClaimedRole and casts it to String, so
				// <ClaimedRole>Diretor</ClaimedRole> gives "Diretor". If that item is an element
				// rather than text, the cast fails and the result is null.
				role = (String) this.qualifyingProperties
						.getSignedProperties().getSignedSignatureProperties()
						.getSignerRole().getClaimedRoles().getClaimedRole()
						.get(0).getContent().get(0);
			} catch (Exception e) {
				role = null;
			}
			return role;
		}
	}

	public final String getSignerRoleV2() {
		{
			String role;
			try {
				// Same path as getSignerRole but through SignerRoleV2.
				role = (String) this.qualifyingProperties
						.getSignedProperties().getSignedSignatureProperties()
						.getSignerRoleV2().getClaimedRoles().getClaimedRole()
						.get(0).getContent().get(0);
			} catch (Exception e) {
				role = null;
			}
			return role;
		}
	}

	public final ReferenceType getContentReference() {
		{
			// Picks the first reference whose Type is absent or equals the CountersignedSignature
			// URI. For references [SignedProperties, untyped] the second is returned, and for
			// [SignedProperties] alone the result is null; getDigestAlgorithm and getDigestValue
			// depend on this choice.
			Iterator<ReferenceType> iterator = this.signature.getSignedInfo().getReference()
					.iterator();
			ReferenceType reference;
			while (iterator.hasNext()) {
				{
					reference = iterator.next();
					if (reference.getType() != null
							&& !"http://uri.etsi.org/01903#CountersignedSignature"
									.equals(reference.getType()))
						continue;
					else
						return reference;
				}

			}
			return null;
		}
	}

	public final List<XAdESSignature> getCounterSignatures() {
		List<XAdESSignature> arrayList = new ArrayList<XAdESSignature>();
		Node qualifyingPropertiesNode = null;
		// Scans the direct children of the original DOM Signature node and stops at the first
		// Object, matched ignoring case, that has a QualifyingProperties child.
		for (Node objectNode = this.signature.getNodoOriginal().getFirstChild(); objectNode != null
				&& qualifyingPropertiesNode == null; objectNode = objectNode.getNextSibling()) {
			if ("Object".equalsIgnoreCase(objectNode.getLocalName())) {
				qualifyingPropertiesNode = XAdESSignature.findChild(objectNode,
						"QualifyingProperties");
			}
		}
		if (qualifyingPropertiesNode == null) {
			return arrayList;
		}
		Node unsignedPropertiesNode;
		// Each missing level returns the empty list, never null.
		if ((unsignedPropertiesNode = XAdESSignature.findChild(
				qualifyingPropertiesNode, "UnsignedProperties")) == null) {
			return arrayList;
		}
		Node unsignedSignaturePropertiesNode = XAdESSignature.findChild(
				unsignedPropertiesNode, "UnsignedSignatureProperties");
		if (unsignedSignaturePropertiesNode == null) {
			return arrayList;
		}
		NodeList nodeList = unsignedSignaturePropertiesNode.getChildNodes();
		// Unlike Object, the CounterSignature and Signature names are compared case-sensitively.
		// Every Signature under every CounterSignature becomes a nested instance flagged true, and
		// one that fails to parse is skipped without affecting the others.
		for (int j = 0; j < nodeList.getLength(); j++) {
			{
				Node node;
				if (!"CounterSignature".equals((node = nodeList.item(j))
						.getLocalName())) {
					continue;
				}
				NodeList counterSignatureChildren = node.getChildNodes();
				Node signatureNode;
				for (int i = 0; i < counterSignatureChildren.getLength(); i++) {
					{
						if (!"Signature".equals((signatureNode = counterSignatureChildren.item(i))
								.getLocalName())) {
							continue;
						}
						try {
							arrayList.add(new XAdESSignature(signatureNode, true));
						} catch (Exception exception) {
							continue;
						}
					}
				}
			}
		}
		return arrayList;
	}

	/**
	 * Encontra o próximo nó no nó especificado que tem o nome especificado.
	 * 
	 * @param node
	 *            nó onde realizar a pesquisa.
	 * @param localName
	 *            nome do nó desejado.
	 * @return o próximo nó na lista de nós do nó especificado com o nome
	 *         especificado ou null se o nó desejado não é encontrado.
	 */
	private static Node findChild(Node node, String localName) {
		// Returns the first child, in document order, whose local name matches ignoring case, or
		// null when the node has no children.
		Node firstChild = node.getFirstChild();
		// For a childless node the answer is null straight away.
		if (firstChild == null) {
			return null;
		}
		Node nextSibling = firstChild.getNextSibling();
		do {
			// Text and comment nodes have a null local name, and equalsIgnoreCase(null) is false,
			// so whitespace between elements is passed over.
			if (localName.equalsIgnoreCase(firstChild.getLocalName())) {
				return firstChild;
			}
			// The next sibling is read one step ahead, so the last child is still tested before
			// the loop breaks.
			if (nextSibling == null) {
				break;
			}
			firstChild = nextSibling;
			nextSibling = nextSibling.getNextSibling();
		} while (true);
		return null;
	}

	/**
	 * Recupera a referência para as propriedades assinadas.
	 * 
	 * @return referência para as propriedades assinadas.
	 */
	private ReferenceType getSignedPropertiesReference() {
		{
			// Returns the first reference whose Type equals the SignedProperties URI exactly; an
			// untyped reference never matches here, unlike in getContentReference.
			Iterator<ReferenceType> iterator = this.signature.getSignedInfo().getReference()
					.iterator();
			ReferenceType reference;
			while (iterator.hasNext()) {
				{
					reference = iterator.next();
					if (!"http://uri.etsi.org/01903#SignedProperties"
							.equals(reference.getType()))
						continue;
				}
				return reference;
			}
			return null;
		}
	}

	private ReferenceType getCountersignedSignatureReference() {
		{
			// Same search as above but for the CountersignedSignature type; null when no such
			// reference exists.
			Iterator<ReferenceType> iterator = this.signature.getSignedInfo().getReference()
					.iterator();
			ReferenceType reference;
			while (iterator.hasNext()) {
				{
					reference = iterator.next();
					if (!"http://uri.etsi.org/01903#CountersignedSignature"
							.equals(reference.getType()))
						continue;
				}
				return reference;
			}
			return null;
		}
	}

	public final SignaturePolicyIdentifierType getSignaturePolicyIdentifier() {
		{
			SignaturePolicyIdentifierType policyIdentifier;
			try {
				policyIdentifier = this.qualifyingProperties.getSignedProperties()
						.getSignedSignatureProperties()
						.getSignaturePolicyIdentifier();
			} catch (Exception e) {
				policyIdentifier = null;
			}
			return policyIdentifier;
		}
	}

	public final List<X509Certificado> getCertificateValues() {
		List<X509Certificado> certificates;
		certificates = new ArrayList<X509Certificado>();
		CertificateValuesType certificateValuesType;
		// Finds CertificateValues among the unsigned signature properties by declared type and
		// QName. Only EncapsulatedPKIDataType entries are decoded, and entries that fail with
		// ExcecaoX509 are dropped; an absent property gives an empty list.
		if ((certificateValuesType = this.findUnsignedProperty(
				SignatureQNames.CERTIFICATE_VALUES,
				CertificateValuesType.class)) != null) {
			Iterator<AbstractXmlType> iterator = certificateValuesType
					.getEncapsulatedX509CertificateOrOtherCertificate()
					.iterator();
			AbstractXmlType abstractXmlType;
			while (iterator.hasNext()) {
				abstractXmlType = iterator.next();
				if (!(abstractXmlType instanceof EncapsulatedPKIDataType))
					continue;
				try {
					certificates.add(new X509Certificado(new ByteArrayInputStream(
							DatatypeConverter
									.parseBase64Binary(((EncapsulatedPKIDataType) abstractXmlType)
											.getValue()))));
				} catch (ExcecaoX509 e) {
					continue;
				}
			}
		}
		return certificates;
	}

	public final List<X509Certificado> getIntermediateCertificates() {
		ArrayList<X509Certificado> arrayList = new ArrayList<X509Certificado>();
		// When KeyInfo is absent, keyInfoType is null and the resulting exception inside the try
		// is swallowed, giving an empty list.
		KeyInfoType keyInfoType = this.signature.getKeyInfo();
		try {
			Iterator<Object> iterator = keyInfoType.getContent().iterator();

			Object element;
			Iterator<?> x509DataIterator;
			while (iterator.hasNext()) {
				element = iterator.next();
				// X509Data is recognised here by its declared JAXB type, not by element name as in
				// getSignerCertificate.
				if (!(element instanceof JAXBElement)
						|| !((JAXBElement<?>) element).getDeclaredType()
								.equals(X509DataType.class))
					continue;
				x509DataIterator = ((X509DataType) ((JAXBElement<?>) element)
						.getValue())
						.getX509IssuerSerialOrX509SKIOrX509SubjectName()
						.iterator();

				Object obj = null;
				while (x509DataIterator.hasNext()) {
					obj = x509DataIterator.next();
					if (obj instanceof JAXBElement
							&& ((JAXBElement<?>) obj).getName().equals(
									SignatureQNames.X509_CERTIFICATE)) {
						try {
							X509Certificado x509Certificate = new X509Certificado(
									new ByteArrayInputStream(
											DatatypeConverter
													.parseBase64Binary((String) ((JAXBElement<?>) obj)
															.getValue())));
							// Keeps only certificates that are not end entities, the complement of
							// getSignerCertificate. The outer catch keeps whatever was collected
							// before a failure.
							if (!x509Certificate.isEntidadeFinal()) {
								arrayList.add(x509Certificate);
							}
						} catch (Exception e) {
							continue;
						}
					}
				}
			}
		} catch (Exception exception) {
		}
		return arrayList;
	}

	private List<CertIDType> getCompleteCertificateRefs() {
		List<CertIDType> arrayList = new ArrayList<CertIDType>();
		CompleteCertificateRefsType completeCertificateRefsType;
		// Copies the Cert entries of CompleteCertificateRefs into a new list, which stays empty
		// when the property, its CertRefs or its entries are missing.
		if ((completeCertificateRefsType = this
				.findUnsignedProperty(
						SignatureQNames.COMPLETE_CERTIFICATE_REFS,
						CompleteCertificateRefsType.class)) != null
				&& completeCertificateRefsType.getCertRefs() != null
				&& !completeCertificateRefsType.getCertRefs().getCert()
						.isEmpty()) {
			arrayList.addAll(completeCertificateRefsType.getCertRefs().getCert());
		}
		return arrayList;
	}

	public final List<X509LCR> getRevocationLists() {
		// The null check on crls guards both caches. ocspResponses stays null until this method
		// has run once, and later calls return the cached lists without reading the properties
		// again.
		if (this.crls == null) {
			this.crls = new ArrayList<X509LCR>();
			this.ocspResponses = new ArrayList<RespostaOCSP>();
			RevocationValuesType revocationValuesType;
			if ((revocationValuesType = this.findUnsignedProperty(
					SignatureQNames.REVOCATION_VALUES,
					RevocationValuesType.class)) != null) {
				Iterator<EncapsulatedPKIDataType> iterator;
				EncapsulatedPKIDataType encapsulatedValue;
				if (revocationValuesType.getCRLValues() != null) {
					iterator = revocationValuesType
							.getCRLValues().getEncapsulatedCRLValue().iterator();
					while (iterator.hasNext()) {
						encapsulatedValue = iterator.next();
						try {
							// Each EncapsulatedCRLValue is Base64-decoded and built with the "SUN"
							// provider name; values that fail to parse are dropped silently.
							this.crls.add(new X509LCR(new ByteArrayInputStream(
									DatatypeConverter.parseBase64Binary(encapsulatedValue.getValue())), "SUN"));
						} catch (Exception exception) {
							continue;
						}
					}
				}
				if (revocationValuesType.getOCSPValues() != null) {
					iterator = revocationValuesType.getOCSPValues()
							.getEncapsulatedOCSPValue().iterator();

					while (iterator.hasNext()) {
						encapsulatedValue = iterator.next();
						try {
							// OCSP values are parsed in the same pass and cached in ocspResponses,
							// but only the CRL list is returned.
							this.ocspResponses
									.add(new RespostaOCSP(
											new ByteArrayInputStream(
													DatatypeConverter
															.parseBase64Binary(encapsulatedValue.getValue()))));
						} catch (Exception exception) {
							continue;
						}
					}
				}
			}
		}
		return this.crls;
	}

	private List<CRLRefType> getCrlRefs() {
		// Same lazy pattern as getRevocationLists: ocspRefs is initialised together with crlRefs
		// and is filled only through this method. When either reference list is missing or empty,
		// the fresh empty list remains.
		if (this.crlRefs == null) {
			this.crlRefs = new ArrayList<CRLRefType>();
			this.ocspRefs = new ArrayList<OCSPRefType>();
			CompleteRevocationRefsType completeRevocationRefsType;
			if ((completeRevocationRefsType = this.findUnsignedProperty(
					SignatureQNames.COMPLETE_REVOCATION_REFS,
					CompleteRevocationRefsType.class)) != null
					&& completeRevocationRefsType.getCRLRefs() != null
					&& !completeRevocationRefsType.getCRLRefs().getCRLRef()
							.isEmpty()) {
				this.crlRefs = completeRevocationRefsType.getCRLRefs()
						.getCRLRef();
			}
			if (completeRevocationRefsType != null
					&& completeRevocationRefsType.getOCSPRefs() != null
					&& !completeRevocationRefsType.getOCSPRefs().getOCSPRef()
							.isEmpty()) {
				this.ocspRefs = completeRevocationRefsType.getOCSPRefs()
						.getOCSPRef();
			}
		}
		return this.crlRefs;
	}

	public final List<X509LCR> getKeyInfoCrls() {
		List<X509LCR> arrayList = new ArrayList<X509LCR>();
		KeyInfoType keyInfoType = this.signature.getKeyInfo();
		try {
			Iterator<Object> iterator = keyInfoType.getContent().iterator();

			Object jaxbElement;
			Iterator<?> x509DataIterator;
			while (iterator.hasNext()) {
				jaxbElement = iterator.next();
				// Collects the X509CRL entries of every X509Data in KeyInfo, decoded with the
				// "SUN" provider name. Entries that fail are skipped, and a structural failure
				// returns the partial list.
				if (jaxbElement instanceof JAXBElement
						&& ((JAXBElement<?>) jaxbElement).getDeclaredType()
								.equals(X509DataType.class)) {
					x509DataIterator = ((X509DataType) ((JAXBElement<?>) jaxbElement)
							.getValue()).getX509IssuerSerialOrX509SKIOrX509SubjectName()
							.iterator();

					Object obj = null;
					while (x509DataIterator.hasNext()) {
						obj = x509DataIterator.next();
						if (obj instanceof JAXBElement
								&& ((JAXBElement<?>) obj).getName().equals(
										SignatureQNames.X509_CRL)) {
							try {
								arrayList.add(new X509LCR(
										new ByteArrayInputStream(
												DatatypeConverter
														.parseBase64Binary((String) ((JAXBElement<?>) obj)
																.getValue())), "SUN"));
							} catch (Exception e) {
								continue;
							}
						}
					}
				}
			}
		} catch (Exception exception) {
		}
		return arrayList;
	}

	public final List<Object> getSignatureTimeStamps() {
		{
			// Delegates to findTimeStamps, so the list may end with a caught Exception instead of
			// a Carimbo.
			return this.findTimeStamps(SignatureQNames.SIGNATURE_TIME_STAMP,
					XAdESTimeStampType.class);
		}
	}

	private List<Object> getRefsTimeStamps() {
		{
			// SigAndRefsTimeStamp entries, with the same Exception caveat as
			// getSignatureTimeStamps.
			return this.findTimeStamps(SignatureQNames.SIG_AND_REFS_TIME_STAMP,
					XAdESTimeStampType.class);
		}
	}

	public final List<Object> getArchiveTimeStamps() {
		{
			// ArchiveTimeStamp entries, with the same Exception caveat as getSignatureTimeStamps.
			return this.findTimeStamps(SignatureQNames.ARCHIVE_TIME_STAMP,
					XAdESTimeStampType.class);
		}
	}

	/**
	 * Recupera a lista de carimbo de tempo do tipo informado na entrada.
	 * 
	 * @param prop
	 *            nome da propriedade desejada ou null para qualquer nome.
	 * @param timestampPropertyClass
	 *            tipo declarado da propriedade de carimbo de tempo.
	 * @return a lista de carimbos de tempo do tipo especificado.
	 */
	public final List<Object> findTimeStamps(QName prop,
			Class<XAdESTimeStampType> timestampPropertyClass) {
		List<Object> arraylist = new ArrayList<Object>();
		try {
			// With no unsigned signature properties, or an empty list of them, the empty list is
			// returned.
			if (this.qualifyingProperties.getUnsignedProperties() == null
					|| this.qualifyingProperties.getUnsignedProperties()
							.getUnsignedSignatureProperties() == null
					|| this.qualifyingProperties.getUnsignedProperties()
							.getUnsignedSignatureProperties()
							.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs()
							.isEmpty()) {
				return arraylist;
			}
			for (Iterator<Object> iterator = this.qualifyingProperties
					.getUnsignedProperties().getUnsignedSignatureProperties()
					.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs()
					.iterator(); iterator.hasNext();) {
				Object obj = iterator.next();
				if (obj instanceof JAXBElement) {
					JAXBElement<?> jaxbElement;
					// Matches the declared type and, when prop is given, the element name too;
					// with prop null, signature, SigAndRefs and archive time stamps would all be
					// collected.
					if (((JAXBElement<?>) obj).getDeclaredType().equals(
							timestampPropertyClass)
							&& (prop == null || ((JAXBElement<?>) obj)
									.getName().equals(prop))) {
						jaxbElement = (JAXBElement<?>) obj;
						// Only the first entry of EncapsulatedTimeStampOrXMLTimeStamp is read. It
						// is cast to EncapsulatedPKIDataType, and its Base64 content becomes a
						// Carimbo.
						String s = ((EncapsulatedPKIDataType) ((XAdESTimeStampType) jaxbElement
								.getValue()).getEncapsulatedTimeStampOrXMLTimeStamp().get(
								0)).getValue();
						byte[] decodificado = DatatypeConverter
								.parseBase64Binary(s);
						arraylist
								.add(new Carimbo(
										new ByteArrayInputStream(
												decodificado)));
					}
				}
			}
		} catch (Exception exception) {
			// The try encloses the whole loop, so the first failure ends the scan, for example an
			// XMLTimeStamp failing the cast or an unreadable token. Earlier Carimbo objects stay
			// and the exception itself is appended last, so callers must check element types.
			arraylist.add(exception);
		}
		return arraylist;
	}

	public final boolean hasNoSigningCertificate() {
		// True only when neither SigningCertificate nor SigningCertificateV2 yields a first Cert;
		// an element with an empty Cert list counts as absent.
		if (this.getSigningCertificate() != null
				|| this.getSigningCertificateV2() != null) {
			return false;
		} else {
			return true;
		}
	}

	private QualifyingPropertiesType getQualifyingProperties() {
		return this.qualifyingProperties;
	}

	private UnsignedPropertiesType getUnsignedProperties() {
		return this.qualifyingProperties.getUnsignedProperties();
	}

	/**
	 * Recupera a propriedade modificada da assinatura para o tipo e nome (se
	 * pertinente) especificados.
	 * 
	 * @param prop
	 *            nome da propriedade desejada ou null para qualquer nome.
	 * @param clazz
	 *            tipo declarado da propriedade desejada.
	 * @return a propriedade modificada da assinatura para o tipo e nome (se
	 *         pertinente) especificados ou null se a propriedade informada não
	 *         foi encontrada.
	 */
	public final <T extends AbstractXmlType> T findUnsignedProperty(
			QName prop, Class<T> clazz) {
		{
			try {
				// Returns the first unsigned signature property whose declared type equals clazz
				// and whose name matches prop when prop is given. Missing qualifying or unsigned
				// properties throw inside the chain and give null, and the comparison with clazz
				// guards the unchecked cast to T.
				for (Iterator<Object> iterator = this.qualifyingProperties
						.getUnsignedProperties()
						.getUnsignedSignatureProperties()
						.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs()
						.iterator(); iterator.hasNext();) {
					Object obj = iterator.next();
					if (obj instanceof JAXBElement) {
						JAXBElement<?> element;
						if ((element = (JAXBElement<?>) obj).getDeclaredType()
								.equals(clazz)
								&& (prop == null || element.getName()
										.equals(prop))) {
							return (T) element.getValue();
						}
					}
				}

				return null;
			} catch (Exception exception) {

				return null;
			}
		}
	}

	/**
	 * Analisa os dados do nó informado com a finalidade de encapsular em um
	 * objeto Java as suas partes XML.
	 * 
	 * @param node
	 *            nó cuja as informações devem ser encapsuladas em um objeto
	 *            Java.
	 */
	private void parse(Node node) throws ExcecaoXML {
		// getInstance is called before the static unmarshalNode, and its result is not kept.
		JaxbHelper.getInstance();
		this.signature = JaxbHelper.unmarshalNode(
				node, SignatureType.class);
		List<Node> arrayList = new ArrayList<Node>();
		// Walks backwards from the last child while the node is an element named Object, so a
		// trailing whitespace text node ends the walk at once. An Object whose first child is
		// QualifyingProperties is left out.
		for (Node lastChild = node.getLastChild(); lastChild.getLocalName() != null
				&& "Object".equals(lastChild.getLocalName()); lastChild = lastChild
				.getPreviousSibling()) {
			Node firstChild;
			if ((firstChild = lastChild.getFirstChild()) == null
					|| firstChild.getLocalName() == null
					|| !"QualifyingProperties"
							.equals(firstChild.getLocalName())) {
				arrayList.add(lastChild);
			}
		}
		// Restores document order so that index k counts the DOM nodes from the end, matching the
		// JAXB objects.
		Collections.reverse(arrayList);
		// Substitui o conteúdo não mapeado pelo JAXB dos objetos pelos nós DOM originais.
		// Os objetos são pareados a partir do final, ignorando os que contêm QualifyingProperties.
		List<ObjectType> objects = this.signature.getObject();
		int k = arrayList.size() - 1;
		// Pairs from the end. With JAXB objects [A, QP, B] and DOM list [A, B], B pairs with k=1,
		// QP is skipped, and A pairs with k=0.
		for (int o = objects.size() - 1; o >= 0 && k >= 0; o--) {
			ObjectType objecttype = objects.get(o);
			Object first = objecttype.getContent().isEmpty() ? null : objecttype.getContent().get(0);
			if (first instanceof QualifyingPropertiesType
					|| (first instanceof JAXBElement && QualifyingPropertiesType.class
							.equals(((JAXBElement<?>) first).getDeclaredType()))) {
				continue;
			}
			Node objectNode = arrayList.get(k--);
			// Content that JAXB mapped to a JAXBElement keeps its form. Other first content is
			// replaced by the paired node's DOM first child, and an empty Object is left
			// untouched.
			if (first != null && !(first instanceof JAXBElement)) {
				objecttype.getContent().set(0, objectNode.getFirstChild());
			}
		}
		// Keeps the DOM node for getCounterSignatures, which walks the DOM rather than the JAXB
		// tree.
		this.signature.setNodoOriginal(node);
		if (this.signature != null && !this.signature.getObject().isEmpty()) {
			int i = 0;
			// Stops at the first Object whose first content is a QualifyingPropertiesType, either
			// bare or inside a JAXBElement. If none exists the field stays null, and getters
			// reading it fall into their catch or fail.
			while (i < this.signature.getObject().size()
					&& this.qualifyingProperties == null) {
				ObjectType objecttype = this.signature.getObject().get(i++);
				if (!objecttype.getContent().isEmpty()) {
					Object content;
					if ((content = objecttype.getContent().get(0)) instanceof QualifyingPropertiesType) {
						this.qualifyingProperties = (QualifyingPropertiesType) content;
						continue;
					}
					if ((content instanceof JAXBElement)
							&& ((JAXBElement<?>) content).getDeclaredType()
									.equals(QualifyingPropertiesType.class)) {
						this.qualifyingProperties = (QualifyingPropertiesType) ((JAXBElement<?>) content)
								.getValue();
					}
				}
			}
		}
	}

	/**
	 * Applies the same selection as the first loop of parse and returns the Object nodes in
	 * document order, excluding those that start with QualifyingProperties.
	 */
	private static List<Node> findObjectNodes(Node signatureNode) {
		List<Node> nodes;
		Node node;
		Node firstChild;
		for (nodes = new ArrayList<Node>(), node = signatureNode
				.getLastChild(); node.getLocalName() != null
				&& "Object".equals(node.getLocalName()); node = node
				.getPreviousSibling()) {
			if ((firstChild = node.getFirstChild()) == null
					|| firstChild.getLocalName() == null
					|| !"QualifyingProperties".equals(firstChild
							.getLocalName())) {
				nodes.add(node);
			}
		}
		Collections.reverse(nodes);
		return nodes;
	}

	public final X509Certificado findMatchingCertificate(
			List<X509Certificado> certificates) {
		// Matches on the issuer name and serial of the first SigningCertificate Cert only; V2 is
		// not consulted. X500Principal.equals compares canonical forms, so issuer "CN=AC Teste"
		// with serial 1234 picks the first listed certificate with both values. Null entries are
		// skipped, and a missing SigningCertificate is caught as NullPointerException and returns
		// null.
		if (certificates != null && !certificates.isEmpty()) {
			try {
				X509IssuerSerialType x509IssuerSerialType;
				X500Principal x500Principal = new X500Principal(
						(x509IssuerSerialType = this.getSigningCertificate()
								.getIssuerSerial()).getX509IssuerName());
				BigInteger bigInteger = x509IssuerSerialType
						.getX509SerialNumber();
				for (Iterator<X509Certificado> iterator = certificates.iterator(); iterator
						.hasNext();) {
					X509Certificado x509Certificate = iterator.next();
					if (x509Certificate == null
							|| (!x500Principal.equals(x509Certificate
									.getX509Certificate()
									.getIssuerX500Principal()) || !x509Certificate
									.getNumeroSerial().equals(bigInteger))) {
						continue;
					}
					return x509Certificate;
				}

			} catch (NullPointerException exception) {
				return null;
			}
		}
		return null;
	}

	private List<OCSPRefType> getOcspRefs() {
		{
			// Stays null until getCrlRefs has run.
			return this.ocspRefs;
		}
	}

	private List<RespostaOCSP> getOcspResponses() {
		{
			// Stays null until getRevocationLists has run.
			return this.ocspResponses;
		}
	}
}

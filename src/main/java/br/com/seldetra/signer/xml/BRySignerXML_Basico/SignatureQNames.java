/*
 * Fixed qualified names for XMLDSIG and XAdES elements. Each one is built from the namespace URI
 * and prefix of an XmlNamespace constant plus a local name, so other code can match or create
 * these elements without repeating namespace strings.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import javax.xml.namespace.QName;

/**
 * Nomes qualificados das tags XMLDSIG e XAdES.
 */
public final class SignatureQNames
{
	/**
	 * intern() on a literal returns the same canonical string that the literal already refers to,
	 * so local parts can be compared by reference as well as with equals.
	 */
	private static final QName CANONICALIZATION_METHOD = new QName(XmlNamespace.XMLDSIG.namespaceUri, "CanonicalizationMethod".intern(), XmlNamespace.XMLDSIG.prefix);
	/**
	 * QName.equals compares only the namespace URI and the local part. A parsed element therefore
	 * matches these constants even when its document uses a prefix other than the one given here.
	 */
	public static final QName SIGNATURE = new QName(XmlNamespace.XMLDSIG.namespaceUri, "Signature".intern(), XmlNamespace.XMLDSIG.prefix);
	public static final QName SIGNATURE_VALUE = new QName(XmlNamespace.XMLDSIG.namespaceUri, "SignatureValue".intern(), XmlNamespace.XMLDSIG.prefix);
	public static final QName X509_CERTIFICATE = new QName(XmlNamespace.XMLDSIG.namespaceUri, "X509Certificate".intern(), XmlNamespace.XMLDSIG.prefix);
	public static final QName X509_CRL = new QName(XmlNamespace.XMLDSIG.namespaceUri, "X509CRL".intern(), XmlNamespace.XMLDSIG.prefix);
	private static final QName REFERENCE = new QName(XmlNamespace.XMLDSIG.namespaceUri, "Reference.intern()", XmlNamespace.XMLDSIG.prefix);
	public static final QName X509_DATA = new QName(XmlNamespace.XMLDSIG.namespaceUri, "X509Data".intern(), XmlNamespace.XMLDSIG.prefix);
	public static final QName X509_SUBJECT_NAME = new QName(XmlNamespace.XMLDSIG.namespaceUri, "X509SubjectName".intern(), XmlNamespace.XMLDSIG.prefix);
	private static final QName X509_SKI = new QName(XmlNamespace.XMLDSIG.namespaceUri, "X509SKI".intern(), XmlNamespace.XMLDSIG.prefix);
	public static final QName KEY_INFO = new QName(XmlNamespace.XMLDSIG.namespaceUri, "KeyInfo".intern(), XmlNamespace.XMLDSIG.prefix);
	public static final QName XPATH = new QName(XmlNamespace.XMLDSIG.namespaceUri, "XPath".intern(), XmlNamespace.XMLDSIG.prefix);
	private static final QName OBJECT = new QName(XmlNamespace.XMLDSIG.namespaceUri, "Object".intern(), XmlNamespace.XMLDSIG.prefix);
	public static final QName SIGNED_INFO = new QName(XmlNamespace.XMLDSIG.namespaceUri, "SignedInfo".intern(), XmlNamespace.XMLDSIG.prefix);
	private static final QName KEY_VALUE = new QName(XmlNamespace.XMLDSIG.namespaceUri, "KeyValue".intern(), XmlNamespace.XMLDSIG.prefix);
	private static final QName RSA_KEY_VALUE = new QName(XmlNamespace.XMLDSIG.namespaceUri, "RSAKeyValue".intern(), XmlNamespace.XMLDSIG.prefix);
	private static final QName MODULUS = new QName(XmlNamespace.XMLDSIG.namespaceUri, "Modulus".intern(), XmlNamespace.XMLDSIG.prefix);
	private static final QName EXPONENT = new QName(XmlNamespace.XMLDSIG.namespaceUri, "Exponent".intern(), XmlNamespace.XMLDSIG.prefix);
	/**
	 * From here on the names take the XADES namespace and prefix instead of XMLDSIG, so an element
	 * with the same local part in the other namespace does not match.
	 */
	public static final QName QUALIFYING_PROPERTIES = new QName(XmlNamespace.XADES.namespaceUri, "QualifyingProperties".intern(), XmlNamespace.XADES.prefix);
	public static final QName SIGNATURE_POLICY_IDENTIFIER = new QName(XmlNamespace.XADES.namespaceUri, "SignaturePolicyIdentifier".intern(), XmlNamespace.XADES.prefix);
	public static final QName SIGNING_TIME = new QName(XmlNamespace.XADES.namespaceUri, "SigningTime".intern(), XmlNamespace.XADES.prefix);
	public static final QName SIGNING_CERTIFICATE = new QName(XmlNamespace.XADES.namespaceUri, "SigningCertificate".intern(), XmlNamespace.XADES.prefix);
	/**
	 * The V2 variants share the namespace of their first versions and differ only in the local
	 * part, so only the local part tells them apart.
	 */
	public static final QName SIGNING_CERTIFICATE_V2 = new QName(XmlNamespace.XADES.namespaceUri, "SigningCertificateV2".intern(), XmlNamespace.XADES.prefix);
	public static final QName REVOCATION_VALUES = new QName(XmlNamespace.XADES.namespaceUri, "RevocationValues".intern(), XmlNamespace.XADES.prefix);
	public static final QName CERTIFICATE_VALUES = new QName(XmlNamespace.XADES.namespaceUri, "CertificateValues".intern(), XmlNamespace.XADES.prefix);
	public static final QName COMPLETE_REVOCATION_REFS = new QName(XmlNamespace.XADES.namespaceUri, "CompleteRevocationRefs".intern(), XmlNamespace.XADES.prefix);
	public static final QName COMPLETE_CERTIFICATE_REFS = new QName(XmlNamespace.XADES.namespaceUri, "CompleteCertificateRefs".intern(), XmlNamespace.XADES.prefix);
	/**
	 * The local part is the singular CounterSignature, whatever the field name suggests.
	 */
	private static final QName COUNTER_SIGNATURES = new QName(XmlNamespace.XADES.namespaceUri, "CounterSignature".intern(), XmlNamespace.XADES.prefix);
	public static final QName DATA_OBJECT_FORMAT = new QName(XmlNamespace.XADES.namespaceUri, "DataObjectFormat".intern(), XmlNamespace.XADES.prefix);
	public static final QName COMMITMENT_TYPE_INDICATION = new QName(XmlNamespace.XADES.namespaceUri, "CommitmentTypeIndication".intern(), XmlNamespace.XADES.prefix);
	public static final QName SIGNER_ROLE = new QName(XmlNamespace.XADES.namespaceUri, "SignerRole".intern(), XmlNamespace.XADES.prefix);
	public static final QName SIGNER_ROLE_V2 = new QName(XmlNamespace.XADES.namespaceUri, "SignerRoleV2".intern(), XmlNamespace.XADES.prefix);
	public static final QName SIGNATURE_TIME_STAMP = new QName(XmlNamespace.XADES.namespaceUri, "SignatureTimeStamp".intern(), XmlNamespace.XADES.prefix);
	public static final QName SIG_AND_REFS_TIME_STAMP = new QName(XmlNamespace.XADES.namespaceUri, "SigAndRefsTimeStamp".intern(), XmlNamespace.XADES.prefix);
	/**
	 * Only this name uses XADES141. It matches ArchiveTimeStamp elements in that namespace and not
	 * an element of that name in the XADES namespace used above.
	 */
	public static final QName ARCHIVE_TIME_STAMP = new QName(XmlNamespace.XADES141.namespaceUri, "ArchiveTimeStamp".intern(), XmlNamespace.XADES141.prefix);

}

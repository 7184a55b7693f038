package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * OIDs dos atributos CMS usados nas assinaturas PDF/PAdES.
 */
public final class AttributeOids {

	// Artefato de politica (PBAD)
	public static final ASN1ObjectIdentifier POLICY_ARTIFACT = new ASN1ObjectIdentifier("1.3.6.1.4.1.14975.1.49");

	// Artefato de LPA (PBAD)
	public static final ASN1ObjectIdentifier LPA_ARTIFACT = new ASN1ObjectIdentifier("1.3.6.1.4.1.14975.1.50");

	// Assinatura da LPA (PBAD)
	public static final ASN1ObjectIdentifier LPA_SIGNATURE = new ASN1ObjectIdentifier("1.3.6.1.4.1.14975.1.51");

	// Cadeia de certificados (perfil CADEIA e B-LT), que o PdfSigner leva ao DSS
	public static final ASN1ObjectIdentifier CERTIFICATE_CHAIN = new ASN1ObjectIdentifier("1.3.6.1.4.1.14975.1.52");

	// LCRs e respostas OCSP (perfil CADEIA_LCR e B-LT), que o PdfSigner leva ao DSS
	public static final ASN1ObjectIdentifier REVOCATION_DATA = new ASN1ObjectIdentifier("1.3.6.1.4.1.14975.1.53");

	// Certificado do signatario, signingCertificate V1 para SHA-1 e V2 para os demais
	public static final ASN1ObjectIdentifier SIGNING_CERTIFICATE_ETSI = new ASN1ObjectIdentifier("1.3.6.1.4.1.14975.1.54");

	// Atributos do signatario, versao 2
	public static final ASN1ObjectIdentifier SIGNER_ATTR_V2 = new ASN1ObjectIdentifier("0.4.0.19122.1.1");

	// Comentario (informacao) do documento, em UTF-16LE
	public static final ASN1ObjectIdentifier COMMENT = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.88.2.2");

	// Nome do arquivo do documento, em UTF-16LE
	public static final ASN1ObjectIdentifier FILE_NAME = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.88.2.1");

	// Carimbo de arquivamento v2 (id-aa 48)
	public static final ASN1ObjectIdentifier ARCHIVE_TIMESTAMP_V2 = PKCSObjectIdentifiers.id_aa.branch("48");

	// Carimbo de arquivamento v3
	public static final ASN1ObjectIdentifier ARCHIVE_TIMESTAMP_V3 = new ASN1ObjectIdentifier("0.4.0.1733.2.4");

	public static final ASN1ObjectIdentifier ATS_HASH_INDEX = new ASN1ObjectIdentifier("0.4.0.1733.2.5");

	// Extensao BrExtDss da politica PAdES
	public static final ASN1ObjectIdentifier dssOid = new ASN1ObjectIdentifier("2.16.76.1.8.2");

	// Extensao BrExtMandatedDocTSEntries da politica PAdES
	public static final ASN1ObjectIdentifier docTsOid = new ASN1ObjectIdentifier("2.16.76.1.8.3");

	private AttributeOids() {
	}

}

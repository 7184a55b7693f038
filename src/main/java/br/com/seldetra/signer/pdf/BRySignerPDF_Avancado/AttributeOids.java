package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * OIDs dos atributos CMS usados nas assinaturas PDF/PAdES, sob os varios nomes com que os arquivos os leem.
 */
public final class AttributeOids {

	// Artefato de politica (PBAD)
	public static final ASN1ObjectIdentifier POLICY_ARTIFACT = new ASN1ObjectIdentifier("1.3.6.1.4.1.14975.1.49");
	public static final ASN1ObjectIdentifier OID_COMPLETE_REVOCATION_REFS = POLICY_ARTIFACT;
	public static final ASN1ObjectIdentifier COMPLETE_REVOCATION_REFS = POLICY_ARTIFACT;
	public static final ASN1ObjectIdentifier ATRIBUTO_ADRC = POLICY_ARTIFACT;

	// Artefato de LPA (PBAD)
	public static final ASN1ObjectIdentifier LPA = new ASN1ObjectIdentifier("1.3.6.1.4.1.14975.1.50");
	public static final ASN1ObjectIdentifier OID_COUNTER_SIGNATURE = LPA;
	public static final ASN1ObjectIdentifier COUNTER_SIGNATURE = LPA;
	public static final ASN1ObjectIdentifier ATRIBUTO_ADRA = LPA;

	// Assinatura da LPA (PBAD)
	public static final ASN1ObjectIdentifier LPA_SIGNATURE = new ASN1ObjectIdentifier("1.3.6.1.4.1.14975.1.51");
	public static final ASN1ObjectIdentifier OID_COMPLETE_CERTIFICATE_REFS = LPA_SIGNATURE;
	public static final ASN1ObjectIdentifier COMPLETE_CERTIFICATE_REFS = LPA_SIGNATURE;
	public static final ASN1ObjectIdentifier ATRIBUTO_ADRB = LPA_SIGNATURE;

	// Cadeia de certificados do perfil CADEIA
	public static final ASN1ObjectIdentifier OID_CADEIA_CERTIFICADOS = new ASN1ObjectIdentifier("1.3.6.1.4.1.14975.1.52");
	public static final ASN1ObjectIdentifier CERTIFICATE_CHAIN = OID_CADEIA_CERTIFICADOS;
	public static final ASN1ObjectIdentifier atributoCadeia = OID_CADEIA_CERTIFICADOS;

	// LCRs do perfil CADEIA_LCR
	public static final ASN1ObjectIdentifier OID_DADOS_REVOGACAO = new ASN1ObjectIdentifier("1.3.6.1.4.1.14975.1.53");
	public static final ASN1ObjectIdentifier CRL_VALUES = OID_DADOS_REVOGACAO;
	public static final ASN1ObjectIdentifier atributoCadeiaLCR = OID_DADOS_REVOGACAO;

	public static final ASN1ObjectIdentifier OID_COMPROMISSO_CERTIFICADO = new ASN1ObjectIdentifier("1.3.6.1.4.1.14975.1.54");

	public static final ASN1ObjectIdentifier OID_POLITICA_OPCIONAL = new ASN1ObjectIdentifier("0.4.0.19122.1.1");
	public static final ASN1ObjectIdentifier ATRIBUTO_ADICIONAL = OID_POLITICA_OPCIONAL;
	public static final ASN1ObjectIdentifier p = OID_POLITICA_OPCIONAL;

	public static final ASN1ObjectIdentifier OID_CONTENT_IDENTIFIER = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.88.2.2");
	public static final ASN1ObjectIdentifier contentIdentifier = OID_CONTENT_IDENTIFIER;
	public static final ASN1ObjectIdentifier atributoOpcionalComplementar = OID_CONTENT_IDENTIFIER;

	public static final ASN1ObjectIdentifier OID_CONTENT_REFERENCE = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.88.2.1");
	public static final ASN1ObjectIdentifier contentReference = OID_CONTENT_REFERENCE;
	public static final ASN1ObjectIdentifier atributoOpcionalBasico = OID_CONTENT_REFERENCE;

	// Carimbo de arquivamento v2 (id-aa 48)
	public static final ASN1ObjectIdentifier OID_DATA_OBJECT_FORMAT = PKCSObjectIdentifiers.id_aa.branch("48");
	public static final ASN1ObjectIdentifier e = OID_DATA_OBJECT_FORMAT;
	public static final ASN1ObjectIdentifier commitmentType = OID_DATA_OBJECT_FORMAT;
	public static final ASN1ObjectIdentifier ATRIBUTO_TIMESTAMP_ASSINATURA = OID_DATA_OBJECT_FORMAT;
	public static final ASN1ObjectIdentifier ARCHIVE_TIMESTAMP = OID_DATA_OBJECT_FORMAT;

	// Carimbo de arquivamento v3
	public static final ASN1ObjectIdentifier OID_ARCHIVE_TIMESTAMP = new ASN1ObjectIdentifier("0.4.0.1733.2.4");
	public static final ASN1ObjectIdentifier archiveTimeStamp = OID_ARCHIVE_TIMESTAMP;
	public static final ASN1ObjectIdentifier ATRIBUTO_ARQUIVO_TIMESTAMP = OID_ARCHIVE_TIMESTAMP;
	public static final ASN1ObjectIdentifier ATRIBUTO_ARCHIVE_TIMESTAMP = OID_ARCHIVE_TIMESTAMP;
	public static final ASN1ObjectIdentifier COMMITMENT_TYPE = OID_ARCHIVE_TIMESTAMP;

	public static final ASN1ObjectIdentifier atsHashIndex = new ASN1ObjectIdentifier("0.4.0.1733.2.5");

	public static final ASN1ObjectIdentifier data = PKCSObjectIdentifiers.data;

	// Resposta OCSP em RevocationInfoChoice
	public static final ASN1ObjectIdentifier u = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.16.2");

	public static final ASN1ObjectIdentifier k = PKCSObjectIdentifiers.id_aa_signingCertificateV2;
	public static final ASN1ObjectIdentifier ATRIBUTO_CERTIFICADO_ASSINATURA = k;

	// B-LT: cadeia e LCRs/OCSP no CMS, que o PdfSigner leva ao DSS (os mesmos 52/53 de SignatureOids e CadesOids)
	public static final ASN1ObjectIdentifier i = OID_CADEIA_CERTIFICADOS;
	public static final ASN1ObjectIdentifier ATRIBUTO_VALORES_CERTIFICADO = i;

	public static final ASN1ObjectIdentifier j = OID_DADOS_REVOGACAO;
	public static final ASN1ObjectIdentifier ATRIBUTO_VALORES_REVOGACAO = j;

	// Extensao BrExtDss da politica PAdES
	public static final ASN1ObjectIdentifier dssOid = new ASN1ObjectIdentifier("2.16.76.1.8.2");

	// Extensao BrExtMandatedDocTSEntries da politica PAdES
	public static final ASN1ObjectIdentifier docTsOid = new ASN1ObjectIdentifier("2.16.76.1.8.3");

	private AttributeOids() {
	}

}

package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

/**
 * Nomes dos dicionarios e entradas PDF (DSS/VRI, filtros) usados pelas assinaturas PAdES.
 * Cada valor aparece sob os varios nomes com que os arquivos o leem.
 */
public final class AttributeIds {

	public static final String c = "DSS";
	public static final String DSS_TYPE = "DSS";
	public static final String TIPO_DSS = "DSS";

	public static final String d = "VRI";
	public static final String VRI_TYPE = "VRI";
	public static final String TIPO_VRI = "VRI";

	public static final String e = "Certs";
	public static final String DSS_MAIN_KEY = "Certs";
	public static final String DSS_CERTS = "Certs";
	public static final String CERTS_DSS = "Certs";
	public static final String CERTS = "Certs";
	public static final String CERTS_ENTRY = "Certs";
	public static final String ATRIBUTO_CERT_VALUES = "Certs";

	public static final String f = "CRLs";
	public static final String DSS_SECONDARY_KEY = "CRLs";
	public static final String CRLS = "CRLs";
	public static final String CRLS_DSS = "CRLs";
	public static final String CRL = "CRLs";
	public static final String CRL_VALIDATION_ADRA = "CRLs";

	public static final String CRLS_VRI = "CRL";
	public static final String CRL_VALIDATION_DEFAULT = "CRL";

	public static final String h = "Cert";
	public static final String VRI_MAIN_KEY = "Cert";
	public static final String VRI_CERT = "Cert";
	public static final String CERTS_VRI = "Cert";
	public static final String VRI_CERTS_ENTRY = "Cert";

	public static final String DSS_OCSPS = "OCSPs";
	public static final String OCSP_VALIDATION_ADRA = "OCSPs";

	public static final String VRI_OCSP = "OCSP";
	public static final String OCSP_VALIDATION_DEFAULT = "OCSP";

	public static final String m = "ValidationValues";
	public static final String REVOCATION_KEY = "ValidationValues";
	public static final String REVOCATION_ENTRY = "ValidationValues";
	public static final String REVOCACAO = "ValidationValues";
	public static final String REVOCATION_CHECK_ID = "ValidationValues";
	public static final String ATRIBUTO_REVOCATION_VALUES = "ValidationValues";

	public static final String k = "ETSI.RFC3161";

	public static final String l = "ETSI.CAdES.detached";

	public static final String FILTRO_ASSINATURA = "PBAD_PAdES";

	public static final String SUB_FILTRO_ASSINATURA = "PBAD.PAdES";

	public static final String DSS_LPA = "PBAD_LpaArtifacts";
	public static final String LPA_DSS = "PBAD_LpaArtifacts";
	public static final String LPA_ENTRY = "PBAD_LpaArtifacts";
	public static final String LPA_ARTIFACT = "PBAD_LpaArtifacts";
	public static final String ATRIBUTO_ADRA = "PBAD_LpaArtifacts";

	public static final String VRI_LPA = "PBAD_LpaArtifact";
	public static final String LPA_VRI = "PBAD_LpaArtifact";
	public static final String VRI_LPA_ENTRY = "PBAD_LpaArtifact";

	public static final String DSS_LPA_SIGNATURE = "PBAD_LpaSignatures";
	public static final String ASSINATURA_LPA_DSS = "PBAD_LpaSignatures";
	public static final String ASSINATURAS_LPA_ENTRY = "PBAD_LpaSignatures";
	public static final String LPA_SIGNATURE = "PBAD_LpaSignatures";
	public static final String ATRIBUTO_ADRB = "PBAD_LpaSignatures";

	public static final String VRI_LPA_SIGNATURE = "PBAD_LpaSignature";
	public static final String ASSINATURA_LPA_VRI = "PBAD_LpaSignature";
	public static final String VRI_ASSINATURA_LPA_ENTRY = "PBAD_LpaSignature";

	public static final String DSS_POLICY_ARTIFACT = "PBAD_PolicyArtifacts";
	public static final String PA_DSS = "PBAD_PolicyArtifacts";
	public static final String PA_ENTRY = "PBAD_PolicyArtifacts";
	public static final String POLICY_ARTIFACT = "PBAD_PolicyArtifacts";
	public static final String ATRIBUTO_ADRC = "PBAD_PolicyArtifacts";

	public static final String VRI_POLICY_ARTIFACT = "PBAD_PolicyArtifact";
	public static final String PA_VRI = "PBAD_PolicyArtifact";
	public static final String VRI_PA_ENTRY = "PBAD_PolicyArtifact";

	private AttributeIds() {
	}

}

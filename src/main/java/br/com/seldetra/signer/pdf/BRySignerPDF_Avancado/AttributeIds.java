/*
 * Holds the PDF name strings used as keys in the DSS and VRI dictionaries and as the signature
 * filter values. The class has only constants and a private constructor, so it cannot be
 * instantiated from outside.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

/**
 * Nomes dos dicionarios e entradas PDF (DSS/VRI, filtros) usados pelas assinaturas PAdES.
 */
public final class AttributeIds {

	public static final String DSS_TYPE = "DSS";

	public static final String VRI_TYPE = "VRI";

	public static final String DSS_CERTS = "Certs";

	public static final String DSS_CRLS = "CRLs";

	public static final String VRI_CRL = "CRL";

	public static final String VRI_CERT = "Cert";

	public static final String DSS_OCSPS = "OCSPs";

	public static final String VRI_OCSP = "OCSP";

	public static final String VALIDATION_VALUES = "ValidationValues";

	public static final String ETSI_RFC3161 = "ETSI.RFC3161";

	public static final String ETSI_CADES_DETACHED = "ETSI.CAdES.detached";

	/**
	 * This differs from the subfilter below only by an underscore in place of the dot, so the two
	 * are easy to swap by mistake.
	 */
	public static final String FILTRO_ASSINATURA = "PBAD_PAdES";

	public static final String SUB_FILTRO_ASSINATURA = "PBAD.PAdES";

	/**
	 * Each artifact kind has a plural DSS key and a singular VRI key. For example,
	 * PBAD_LpaArtifacts and PBAD_LpaArtifact differ only in the final s.
	 */
	public static final String DSS_LPA = "PBAD_LpaArtifacts";

	public static final String VRI_LPA = "PBAD_LpaArtifact";

	public static final String DSS_LPA_SIGNATURE = "PBAD_LpaSignatures";

	public static final String VRI_LPA_SIGNATURE = "PBAD_LpaSignature";

	public static final String DSS_POLICY_ARTIFACT = "PBAD_PolicyArtifacts";

	public static final String VRI_POLICY_ARTIFACT = "PBAD_PolicyArtifact";

	private AttributeIds() {
	}

}

/*
 * String constants for the PDF dictionary keys and values used with PAdES long-term validation
 * data: the DSS and VRI dictionaries, their Certs, CRLs and OCSPs entries, and the ETSI SubFilter
 * names.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

/**
 * Identificadores de Atributos CMS para Padro PDF
 */
public final class IdentificadoresAtributosPdf {

    // Atributos para Valida de PAdES-LTV para PDF
    public static final String PBAD_PADES = "PBAD_PAdES".intern();
    /**
     * Same name as PBAD_PADES, spelled with a dot instead of an underscore.
     */
    public static final String PBAD_PADES_PONTO = "PBAD.PAdES".intern();
    /**
     * String literals are already interned, so intern() returns the literal itself and these
     * constants are == to literals of the same text.
     */
    public static final String DSS = "DSS".intern();
    public static final String VRI = "VRI".intern();
    public static final String CERTS = "Certs".intern();
    public static final String CRLS = "CRLs".intern();
    public static final String OCSPS = "OCSPs".intern();
    public static final String CERT = "Cert".intern();
    public static final String CRL = "CRL".intern();
    public static final String OCSP = "OCSP".intern();
    /**
     * These are the standard SubFilter values for document timestamps and detached CAdES
     * signatures.
     */
    public static final String ETSI_RFC3161 = "ETSI.RFC3161".intern();
    public static final String ETSI_CADES_DETACHED = "ETSI.CAdES.detached".intern();
    public static final String VALIDATION_VALUES = "ValidationValues".intern();
    public static final String PBAD_LPA_ARTIFACTS = "PBAD_LpaArtifacts".intern();
    public static final String PBAD_LPA_SIGNATURES = "PBAD_LpaSignatures".intern();
    public static final String PBAD_POLICY_ARTIFACTS = "PBAD_PolicyArtifacts".intern();
    public static final String PBAD_LPA_ARTIFACT = "PBAD_LpaArtifact".intern();
    public static final String PBAD_LPA_SIGNATURE = "PBAD_LpaSignature".intern();
    public static final String PBAD_POLICY_ARTIFACT = "PBAD_PolicyArtifact".intern();
}

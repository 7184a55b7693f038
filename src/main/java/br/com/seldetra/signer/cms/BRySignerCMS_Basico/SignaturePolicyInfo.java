package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.x509.util.AlgoritmoHash;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SigPolicyQualifierInfo;
import org.bouncycastle.asn1.esf.SigPolicyQualifiers;
import org.bouncycastle.asn1.esf.SignaturePolicyId;

/**
 * Mant&eacute;m informa&ccedil;&otilde;es sobre a pol&iacute;tica de
 * assinaturas em uma estrutura CMS.
 *
 * @see SignaturePolicyId
 */
public final class SignaturePolicyInfo {

    /**
     * Identificador da pol&iacute;tica.
     */
    public final String policyId;

    /**
     * Hash Algorithm.
     */
    public final AlgoritmoHash hashAlgorithm;

    /**
     * Hash da pol&iacute;tica.
     */
    public final byte[] hashValue;

    /**
     * Nome do arquivo DER da pol&iacute;tica, obtido dos qualificadores
     * que terminam em ".der".
     */
    public String derFileName;

    /**
     * Construtor.
     *
     * @param p_signaturePolicyId - identificador da pol&iacute;tica de assinatura.
     */
    public SignaturePolicyInfo(SignaturePolicyId p_signaturePolicyId) {
        // policyId holds the policy OID in dotted form.
        policyId = p_signaturePolicyId.getSigPolicyId().getId();

        OtherHashAlgAndValue sigPolicyHash = p_signaturePolicyId.getSigPolicyHash();
        // The hash algorithm is found from the OID string of the policy hash.
        hashAlgorithm = AlgoritmoHash.getAlgoritmo(sigPolicyHash.getHashAlgorithm().getAlgorithm().getId());
        // hashValue and hashAlgorithm come from the same OtherHashAlgAndValue and must stay
        // paired.
        hashValue = sigPolicyHash.getHashValue().getOctets();

        SigPolicyQualifiers p_sigPolicyQualifiers = p_signaturePolicyId.getSigPolicyQualifiers();
        // Qualifiers are optional; without them derFileName stays null.
        if (p_sigPolicyQualifiers != null) {
            // percorre os qualificadores da politica buscando o nome do arquivo DER
            for (int i = 0; i < p_sigPolicyQualifiers.size(); i++) {
                SigPolicyQualifierInfo qualifier = p_sigPolicyQualifiers.getInfoAt(i);
                ASN1Encodable obj = qualifier.getSigQualifier();
                // Only IA5String qualifiers are examined; other qualifier types are skipped.
                if (obj instanceof DERIA5String) {
                    String derFileName_Ext = ((DERIA5String) obj).getString();
                    if (derFileName_Ext.endsWith(".der")) {
                        // The suffix test is case-sensitive; if several qualifiers end in ".der",
                        // the last one wins.
                        this.derFileName = derFileName_Ext;
                    }
                }
            }
        }
    }

    /**
     * Retorna o algoritmo utilizado para calcular o hash da pol&iacute;tica.
     *
     * @return o algoritmo utilizado para calcular o hash da pol&iacute;tica.
     */
    @SuppressWarnings("unused")
    private AlgoritmoHash getHashAlgorithm() {
        return hashAlgorithm;
    }

    /**
     * Retorna o valor do hash.
     *
     * @return o valor do hash.
     */
    @SuppressWarnings("unused")
    private byte[] getHashValue() {
        return hashValue;
    }

    /**
     * Retorna o identificador da pol&iacute;tica.
     *
     * @return o identificador da pol&iacute;tica.
     */
    @SuppressWarnings("unused")
    private String getPolicyId() {
        return policyId;
    }

    /**
     * Retorna o nome do arquivo.der.
     *
     * @return o nome do arquivo.der.
     */
    @SuppressWarnings("unused")
    private String getDerFileName() {
        return derFileName;
    }

}

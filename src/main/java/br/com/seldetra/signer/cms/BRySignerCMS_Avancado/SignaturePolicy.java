/*
 * Extracts the fields of an ASN.1 signature policy identifier into plain values: the policy OID as
 * a string, the hash algorithm and hash value of the policy document, and an optional policy file
 * name. Everything is read once in the constructor.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.x509.util.AlgoritmoHash;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SigPolicyQualifiers;
import org.bouncycastle.asn1.esf.SignaturePolicyId;

public final class SignaturePolicy {
    public final AlgoritmoHash hashAlgorithm;
    public final byte[] hashValue;
    public final String sigPolicyId;
    public String policyFileName;

    public SignaturePolicy(SignaturePolicyId signaturePolicyId) {
        sigPolicyId = signaturePolicyId.getSigPolicyId().getId();
        OtherHashAlgAndValue otherHashAlgAndValue = signaturePolicyId.getSigPolicyHash();
        // The algorithm is looked up from the dotted OID string of the policy hash.
        hashAlgorithm = AlgoritmoHash.getAlgoritmo(otherHashAlgAndValue.getHashAlgorithm().getAlgorithm().getId());
        hashValue = otherHashAlgAndValue.getHashValue().getOctets();
        SigPolicyQualifiers sigPolicyQualifiers;
        // Qualifiers are optional, so policyFileName stays null when none are present.
        if ((sigPolicyQualifiers = signaturePolicyId.getSigPolicyQualifiers()) != null) {
            for (int i = 0; i < sigPolicyQualifiers.size(); i++) {
                ASN1Encodable sigQualifier;
                // Only IA5String qualifiers are checked, the type used for URI qualifiers;
                // qualifiers of any other type are skipped.
                if ((sigQualifier = sigPolicyQualifiers.getInfoAt(i).getSigQualifier()) instanceof DERIA5String) {
                    String der = ((DERIA5String) sigQualifier).getString();
                    // The match is case-sensitive, and a later matching qualifier overwrites an
                    // earlier one. Example: ".../pa.der" is kept, while ".../pa.xml" or
                    // ".../PA.DER" is not.
                    if (der.endsWith(".der")) {
                        policyFileName = der;
                    }
                }
            }
        }

    }

    private AlgoritmoHash getHashAlgorithm() {
        return hashAlgorithm;
    }

    private byte[] getHashValue() {
        return hashValue;
    }

    private String getSigPolicyId() {
        return sigPolicyId;
    }

    private String getPolicyFileName() {
        return policyFileName;
    }
}

/*
 * Extracts from a Bouncy Castle SignaturePolicyId the policy OID as a dotted string, the hash
 * algorithm and raw hash bytes of the policy, and the policy document name found among its
 * qualifiers.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.x509.util.AlgoritmoHash;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SigPolicyQualifierInfo;
import org.bouncycastle.asn1.esf.SigPolicyQualifiers;
import org.bouncycastle.asn1.esf.SignaturePolicyId;

/**
 * Representa uma estrutura de dados SignaturePolicyInfo.
 */
public final class SignaturePolicyInfo {
	public final String          sigPolicyIdentifier;
	public final AlgoritmoHash   hashAlgorithm;
	public final byte[]          hashValue;
	/**
	 * Valor IA5 de um qualificador da política terminado em ".der".
	 */
	public String                policyDocumentName;
	
	
	public SignaturePolicyInfo(SignaturePolicyId signaturePolicyId) {
		this.sigPolicyIdentifier = signaturePolicyId.getSigPolicyId().getId();
		final OtherHashAlgAndValue hashAlgAndValue = signaturePolicyId.getSigPolicyHash();
		// The algorithm is resolved from the dotted OID string of the hash's algorithm identifier.
		this.hashAlgorithm = AlgoritmoHash.getAlgoritmo(hashAlgAndValue.getHashAlgorithm().getAlgorithm().getId());
		this.hashValue = hashAlgAndValue.getHashValue().getOctets();
		final SigPolicyQualifiers spqs = signaturePolicyId.getSigPolicyQualifiers();
		// Qualifiers are optional; when they are absent or none qualifies, policyDocumentName
		// stays null.
		if(spqs != null){
			for(int i=0 ; i < spqs.size() ; i++){
				final SigPolicyQualifierInfo spqi = spqs.getInfoAt(i);
				final ASN1Encodable qualifier = spqi.getSigQualifier();
				// Qualifiers that are not IA5 strings are skipped, and when several values end in
				// ".der" the last one checked wins, because each overwrites the field.
				if(qualifier instanceof DERIA5String){
					final String value = ((DERIA5String) qualifier).getString();
					if(value.endsWith(".der")){
						this.policyDocumentName = value;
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

	private String getSigPolicyIdentifier() {
		return sigPolicyIdentifier;
	}

	private String getPolicyDocumentName() {
		return policyDocumentName;
	}
}

/*
 * Reads a signature policy's identifier, hash algorithm and hash value from its ASN.1
 * SignaturePolicyId, and picks out a qualifier naming a .der file when one is present.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.x509.util.AlgoritmoHash;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SigPolicyQualifiers;
import org.bouncycastle.asn1.esf.SignaturePolicyId;

public final class PolicyIdentifier
{
    public final String       policyId;
    public final AlgoritmoHash hashAlgorithm;
    public final byte[]       hashValue;
    public       String       qualifierFile;

    public PolicyIdentifier( SignaturePolicyId spi )
    {
        policyId = spi.getSigPolicyId().getId();

        final OtherHashAlgAndValue policyHash = spi.getSigPolicyHash();
        hashAlgorithm = AlgoritmoHash.getAlgoritmo( policyHash.getHashAlgorithm().getAlgorithm().getId() );
        hashValue = policyHash.getHashValue().getOctets();

        final SigPolicyQualifiers spqs = spi.getSigPolicyQualifiers();
        // Only IA5 string qualifiers ending in .der count. The last match wins, and qualifierFile
        // stays null when nothing matches or there are no qualifiers.
        if ( spqs != null )
            for ( int j = 0; j < spqs.size(); j++ )
            {
                final ASN1Encodable obj = spqs.getInfoAt( j ).getSigQualifier();
                if ( obj instanceof DERIA5String )
                {
                    final String file = ( (DERIA5String) obj ).getString();
                    if ( file.endsWith( ".der" ) )
                    {
                        qualifierFile = file;
                    }
                }
            }
    }

    private AlgoritmoHash getHashAlgorithm()
    {
        return hashAlgorithm;
    }

    private byte[] getHashValue()
    {
        return hashValue;
    }

    private String getPolicyId()
    {
        return policyId;
    }

    private String getQualifierFile()
    {
        return qualifierFile;
    }

}

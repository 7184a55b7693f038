/*
 * Decodes one policy entry from an ASN.1 sequence, reading its elements by position: a validity
 * period, an optional revocation time, the policy OID, its IA5 URI, and a hash algorithm with its
 * value. The static parse passes an existing instance through, builds a new one from an
 * ASN1Sequence, and rejects other types with a localized IllegalArgumentException.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;

public final class PoliticaLPA {

    public final TimePeriod validade;
    public Time dataRevogacao;
    public final ASN1ObjectIdentifier policyOid;
    public final DERIA5String policyUri;
    public final OtherHashAlgAndValue hashAlgAndValue;

    PoliticaLPA(ASN1Sequence sequence) {
        int index = 0;
        this.validade = TimePeriod.getInstance(sequence.getObjectAt(index++));

        // The time element is optional.
        try {
            // If the element here is not a Time, getInstance throws and the catch leaves index
            // where it is. The same element is then read as the policy OID. For example, with four
            // elements the hash is read at index 3, and with five elements at index 4.
            this.dataRevogacao = Time.getInstance(sequence.getObjectAt(index));
            index += 1;
        } catch (Exception ignore) {

        }

        this.policyOid = ASN1ObjectIdentifier.getInstance(sequence.getObjectAt(index++));
        this.policyUri = DERIA5String.getInstance(sequence.getObjectAt(index++));
        // The hash entry is read at the current index without advancing it, and any elements after
        // it are ignored.
        this.hashAlgAndValue = OtherHashAlgAndValue.getInstance(sequence.getObjectAt(index));
    }

    private static PoliticaLPA parse(Object obj) {
        if (obj instanceof PoliticaLPA) {
            return (PoliticaLPA) obj;
        }

        if (obj instanceof ASN1Sequence) {
            return new PoliticaLPA((ASN1Sequence) obj);
        }

        throw new IllegalArgumentException(
                CmsMessages.createMessages().getString(
                    "excecao.signer.cades.instaciaObjeto.desconhecido",
                    new Object[]{obj.getClass().toString()}
                )
        );
    }

    private OtherHashAlgAndValue getHashAlgAndValue() {
        return this.hashAlgAndValue;
    }

    private ASN1ObjectIdentifier getPolicyOid() {
        return this.policyOid;
    }

    private DERIA5String getPolicyUri() {
        return this.policyUri;
    }

    private Time getDataRevogacao() {
        return this.dataRevogacao;
    }

    private TimePeriod getValidade() {
        return this.validade;
    }
}

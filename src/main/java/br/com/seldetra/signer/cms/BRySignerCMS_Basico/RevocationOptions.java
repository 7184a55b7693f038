/*
 * Parses an ASN.1 sequence with an optional leading boolean, two required OID lists and optional
 * [0] and [1] tagged enumerations. A moving index tracks which optional parts were present. After
 * construction status and mode are never null, because absent values fall back to 1 and 0.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEREnumerated;

public final class RevocationOptions {

    /**
     * Null when the sequence does not start with a boolean.
     */
    public DERBoolean flag;

    public final OidList certificateId;

    public final OidList responderId;

    public DEREnumerated status;

    public DEREnumerated mode;

    RevocationOptions(ASN1Sequence as) {

        // Cursor into the sequence. It advances only past elements that were actually consumed.
        int index = 0;

        ASN1Encodable obj;

        // Example: for [BOOLEAN, list, list, [0] ENUM], flag is set and index becomes 1. The lists
        // are then read at 1 and 2, status at 3, and mode falls back to 0.
        if ((obj = as.getObjectAt(index)) instanceof DERBoolean) {

            this.flag = (DERBoolean) obj;
            index++;
        }

        // The two lists are required. They come straight after the flag, or at 0 and 1 when there
        // is no flag.
        this.certificateId = OidList.getInstance(as.getObjectAt(index++));
        this.responderId = OidList.getInstance(as.getObjectAt(index++));

        if (as.size() > index) {

            ASN1TaggedObject tag;

            // ASN1TaggedObject.getInstance rejects an untagged element here with an exception. A
            // tag other than 0 leaves index unchanged, so the same element is checked again for
            // tag 1.
            if ((tag = ASN1TaggedObject.getInstance(as.getObjectAt(index))).getTagNo() == 0) {

                this.status = DEREnumerated.getInstance(tag.getObject());
                index++;
            }

            // With the input [list, list, [1] ENUM], the tag-0 check fails, index stays at 2, and
            // mode is read from that same element. Tags other than 0 and 1 are left unread.
            if (as.size() > index && (tag = ASN1TaggedObject.getInstance(as.getObjectAt(index))).getTagNo() == 1)
                this.mode = DEREnumerated.getInstance(tag.getObject());
        }

        // Defaults apply only when the matching tagged element was absent.
        if (this.status == null)
            this.status = new DEREnumerated(1);

        if (this.mode == null)
            this.mode = new DEREnumerated(0);
    }

    private static RevocationOptions fromObject(Object obj) {

        if (obj instanceof RevocationOptions)
            return (RevocationOptions) obj;
        else if (obj instanceof ASN1Sequence)
            return new RevocationOptions((ASN1Sequence) obj);

        throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
    }

    private DERBoolean getFlag() {
        return this.flag;
    }

    private OidList getCertificateId() {
        return this.certificateId;
    }

    private OidList getResponderId() {
        return this.responderId;
    }

    private DEREnumerated getStatus() {
        return this.status;
    }

    private DEREnumerated getMode() {
        return this.mode;
    }
}

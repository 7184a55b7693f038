package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * ASN.1 class holding a mandatory entidadeFinal entry and an optional tagged autoridade entry.
 */
public final class RequisitoRevogacao  {

    public final Status entidadeFinal;
    /**
     * Stays null when the sequence has only one element.
     */
    public Status autoridade;

    private RequisitoRevogacao(final ASN1Sequence sequence) {
        this.entidadeFinal = Status.getInstance(sequence.getObjectAt(0));

        if (sequence.size() > 1) {
            // The autoridade element must be tagged. Its tag number is not checked; only the content
            // is parsed.
            this.autoridade = Status.getInstance(ASN1TaggedObject.getInstance(sequence.getObjectAt(1)).getObject());
        }
    }

    /**
     * Returns an existing instance unchanged and wraps a sequence; any other type throws.
     */
    public static RequisitoRevogacao parse(Object obj) {
        if (obj instanceof RequisitoRevogacao) {
            return (RequisitoRevogacao) obj;
        } else if (obj instanceof ASN1Sequence) {
            return new RequisitoRevogacao((ASN1Sequence) obj);
        }

        throw new IllegalArgumentException(
            CmsMessages.createMessages().getString(
                "excecao.signer.cades.instaciaObjeto.desconhecido",
                new Object[]{obj.getClass().toString()}
            )
        );
    }

    private Status getEntidadeFinal() {
        return this.entidadeFinal;
    }

    private Status getAutoridade() {
        return this.autoridade;
    }

}

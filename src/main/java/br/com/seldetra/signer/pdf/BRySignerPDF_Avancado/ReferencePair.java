package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * <b>ReferencePair</b> define um par de objetos de identificação.
 * Não é uma estrutura comum do padrão, é apenas um auxiliar para a organização e validação dos dados.
 * 
 */
public final class ReferencePair {
    
    public final PurposeCode first;
    /**
     * Left null when the sequence has only one element.
     */
    public PurposeCode second;

    private ReferencePair(ASN1Sequence seq) {
        // The first element is required and untagged. The optional second one is wrapped in a tag,
        // which is removed before it is parsed.
        first = PurposeCode.getInstance(seq.getObjectAt(0));
        if(seq.size() > 1) {
            second = PurposeCode.getInstance(ASN1TaggedObject.getInstance(seq.getObjectAt(1)).getObject());
        }
    }
    
    /**
     * Instancia um objeto <b>ReferencePair</b> a partir de uma outra estrutura.
     * 
     * @param obj objeto a ser convertido para <b>ReferencePair</b>
     * @return <b>ReferencePair</b> instanciado
     */
    public static ReferencePair getInstance(Object obj) {
        if (obj instanceof ReferencePair) {
            return (ReferencePair) obj;
        } else if (obj instanceof ASN1Sequence) {
            return new ReferencePair((ASN1Sequence) obj);
        }

        // A null obj fails with NullPointerException on getClass instead of this message.
        throw new IllegalArgumentException( MensagensCadesBundle.getMensagensCades().getString(
                "excecao.signer.cades.instaciaObjeto.desconhecido", new Object[] { obj.getClass().toString() }));

    }

    private PurposeCode getFirst() {
        return first;
    }

    private PurposeCode getSecond() {
        return second;
    }
}

package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * <b>RequisitoRevogacaoAsn1</b> define o requisito de revogação da política: o da entidade final e, opcional, o das autoridades certificadoras.
 * Não é uma estrutura comum do padrão, é apenas um auxiliar para a organização e validação dos dados.
 * 
 */
public final class RequisitoRevogacaoAsn1 {
    
    public final EstadoRevogacaoAsn1 entidadeFinal;
    /**
     * Left null when the sequence has only one element.
     */
    public EstadoRevogacaoAsn1 autoridadeCertificado;

    private RequisitoRevogacaoAsn1(ASN1Sequence seq) {
        // The first element is required and untagged. The optional second one is wrapped in a tag,
        // which is removed before it is parsed.
        entidadeFinal = EstadoRevogacaoAsn1.getInstance(seq.getObjectAt(0));
        if(seq.size() > 1) {
            autoridadeCertificado = EstadoRevogacaoAsn1.getInstance(ASN1TaggedObject.getInstance(seq.getObjectAt(1)).getObject());
        }
    }
    
    /**
     * Instancia um objeto <b>RequisitoRevogacaoAsn1</b> a partir de uma outra estrutura.
     * 
     * @param obj objeto a ser convertido para <b>RequisitoRevogacaoAsn1</b>
     * @return <b>RequisitoRevogacaoAsn1</b> instanciado
     */
    public static RequisitoRevogacaoAsn1 getInstance(Object obj) {
        if (obj instanceof RequisitoRevogacaoAsn1) {
            return (RequisitoRevogacaoAsn1) obj;
        } else if (obj instanceof ASN1Sequence) {
            return new RequisitoRevogacaoAsn1((ASN1Sequence) obj);
        }

        // A null obj fails with NullPointerException on getClass instead of this message.
        throw new IllegalArgumentException( MensagensCadesBundle.getMensagensCades().getString(
                "excecao.signer.cades.instaciaObjeto.desconhecido", new Object[] { obj.getClass().toString() }));

    }

    private EstadoRevogacaoAsn1 getEntidadeFinal() {
        return entidadeFinal;
    }

    private EstadoRevogacaoAsn1 getAutoridadeCertificado() {
        return autoridadeCertificado;
    }
}

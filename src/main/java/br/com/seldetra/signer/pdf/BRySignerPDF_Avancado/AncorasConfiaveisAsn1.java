package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * <b>AncorasConfiaveisAsn1</b> define a lista de âncoras confiáveis da política, cada uma com seu certificado e as políticas de certificado aceitas.
 * Não é uma estrutura comum do padrão, é apenas um auxiliar para a organização e validação dos dados.
 * 
 */
public final class AncorasConfiaveisAsn1{
    
    public final List<AncoraRaizAsn1> ancoras;

    /**
     * Entries keep the order of the sequence. An empty sequence gives an empty list, not null.
     */
    private AncorasConfiaveisAsn1(ASN1Sequence seq) {
        this.ancoras = new ArrayList<>();
        
        Enumeration<?> elementos = seq.getObjects();
            
        while (elementos.hasMoreElements()) {
            AncoraRaizAsn1 element;
            Object obj = elementos.nextElement();
            
            // Accepts already-parsed entries as well as raw sequences. Any other element aborts
            // the whole list.
            if (obj instanceof AncoraRaizAsn1) {
                element = (AncoraRaizAsn1) obj;
            }else if (obj instanceof ASN1Sequence) {
                element = new AncoraRaizAsn1((ASN1Sequence) obj);
            }else{
                throw new IllegalArgumentException( MensagensCadesBundle.getMensagensCades().getString(
                "excecao.signer.cades.instaciaObjeto.desconhecido", new Object[] { obj.getClass().toString() }));
            }

            this.ancoras.add(element);
        }

    }
    
    /**
     * Intanciar uma estrutura <b>AncorasConfiaveisAsn1</b> a partir de um outro objeto qualquer.
     * 
     * @param obj objeto a ser convertido em um <b>AncorasConfiaveisAsn1</b>
     * @return objeto <b>AncorasConfiaveisAsn1</b> instanciado
     */
    public static AncorasConfiaveisAsn1 getInstance(Object obj) {
        if (obj instanceof AncorasConfiaveisAsn1) {
            return (AncorasConfiaveisAsn1) obj;
        } else if (obj instanceof ASN1Sequence) {
            return new AncorasConfiaveisAsn1((ASN1Sequence) obj);
        }

        // A null obj fails with NullPointerException on getClass instead of this message.
        throw new IllegalArgumentException( MensagensCadesBundle.getMensagensCades().getString(
                "excecao.signer.cades.instaciaObjeto.desconhecido", new Object[] { obj.getClass().toString() }));
    }
    
    private List<AncoraRaizAsn1> getAncoras() {
        return ancoras;
    }

}

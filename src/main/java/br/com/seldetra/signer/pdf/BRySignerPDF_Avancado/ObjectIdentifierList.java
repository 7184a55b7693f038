package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 *
 * <b>ObjectIdentifierList</b> define uma lista sequencial de objetos de identificação.
 * Não é uma estrutura comum do padrão, é apenas um auxiliar para a organização e validação dos dados.
 * 
 */
public final class ObjectIdentifierList {
    
    /**
     * Lista de objetos de identificação, cada entrada é um identificador
     */
    public List<ASN1ObjectIdentifier> objectIdentifiers;

    /**
     * An empty sequence leaves objectIdentifiers null, not an empty list, so callers must check
     * for null.
     */
    private ObjectIdentifierList(ASN1Sequence seq) {
        if(seq.size() > 0) {
            objectIdentifiers = new ArrayList<>();
            Enumeration<?> elementos = seq.getObjects();
            
            while (elementos.hasMoreElements()) {
                // Throws if any element is not an object identifier, and the whole list is lost.
                ASN1ObjectIdentifier objectIdentifier = ASN1ObjectIdentifier.getInstance(elementos.nextElement());
                objectIdentifiers.add(objectIdentifier);
            }
        }
    }
    

    /**
     * Intanciar uma estrutura <b>ObjectIdentifierList</b> a partir de um outro objeto qualquer.
     * 
     * @param obj objeto a ser convertido em um <b>ObjectIdentifierList</b>
     * @return objeto <b>ObjectIdentifierList</b> instanciado
     */
    public static ObjectIdentifierList getInstance(Object obj) {
        if (obj instanceof ObjectIdentifierList) {
            return (ObjectIdentifierList) obj;
        } else if (obj instanceof ASN1Sequence) {
            return new ObjectIdentifierList((ASN1Sequence) obj);
        }

        // Any other type is rejected here. A null obj fails with NullPointerException on getClass
        // instead of this message.
        throw new IllegalArgumentException( MensagensCadesBundle.getMensagensCades().getString(
                "excecao.signer.cades.instaciaObjeto.desconhecido", new Object[] { obj.getClass().toString() }));
    }
    
    private List<ASN1ObjectIdentifier> getObjectIdentifiers() {
        return objectIdentifiers;
    }
}

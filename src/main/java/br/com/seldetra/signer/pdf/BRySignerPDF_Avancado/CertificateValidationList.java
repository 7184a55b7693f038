package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * <b>CertificateValidationList</b> define uma lista de entradas contendo certificados assinantes e suas respostas de revocação.
 * Não é uma estrutura comum do padrão, é apenas um auxiliar para a organização e validação dos dados.
 * 
 */
public final class CertificateValidationList{
    
    public final List<CertificateValidationEntry> certificateEntries;

    /**
     * Entries keep the order of the sequence. An empty sequence gives an empty list, not null.
     */
    private CertificateValidationList(ASN1Sequence seq) {
        this.certificateEntries = new ArrayList<>();
        
        Enumeration<?> elementos = seq.getObjects();
            
        while (elementos.hasMoreElements()) {
            CertificateValidationEntry element;
            Object obj = elementos.nextElement();
            
            // Accepts already-parsed entries as well as raw sequences. Any other element aborts
            // the whole list.
            if (obj instanceof CertificateValidationEntry) {
                element = (CertificateValidationEntry) obj;
            }else if (obj instanceof ASN1Sequence) {
                element = new CertificateValidationEntry((ASN1Sequence) obj);
            }else{
                throw new IllegalArgumentException( MensagensCadesBundle.getMensagensCades().getString(
                "excecao.signer.cades.instaciaObjeto.desconhecido", new Object[] { obj.getClass().toString() }));
            }

            this.certificateEntries.add(element);
        }

    }
    
    /**
     * Intanciar uma estrutura <b>CertificateValidationList</b> a partir de um outro objeto qualquer.
     * 
     * @param obj objeto a ser convertido em um <b>CertificateValidationList</b>
     * @return objeto <b>CertificateValidationList</b> instanciado
     */
    public static CertificateValidationList getInstance(Object obj) {
        if (obj instanceof CertificateValidationList) {
            return (CertificateValidationList) obj;
        } else if (obj instanceof ASN1Sequence) {
            return new CertificateValidationList((ASN1Sequence) obj);
        }

        // A null obj fails with NullPointerException on getClass instead of this message.
        throw new IllegalArgumentException( MensagensCadesBundle.getMensagensCades().getString(
                "excecao.signer.cades.instaciaObjeto.desconhecido", new Object[] { obj.getClass().toString() }));
    }
    
    private List<CertificateValidationEntry> getCertificateEntries() {
        return certificateEntries;
    }

}

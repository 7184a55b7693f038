package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * <b>AncoraRaizAsn1</b> é uma âncora confiável da política, sendo composta de um certificado e das políticas de certificado aceitas.
 *
 */
public final class AncoraRaizAsn1 {
    
    public Certificate certificado;
    private ASN1Integer version;
    public PoliticasAceitasAsn1 politicas;
    
    /**
     * Expected layout: certificate, then an optional [0] version, then an optional [1] accepted
     * policies. item holds the index of the next element to read.
     */
    AncoraRaizAsn1(ASN1Sequence seq) {
        int item = 0;
        
        try {
            org.bouncycastle.asn1.x509.Certificate estrutura = org.bouncycastle.asn1.x509.Certificate.getInstance(seq.getObjectAt(item++));
            CertificateFactory fc = CertificateFactory.getInstance("X.509"); 
            InputStream in = new ByteArrayInputStream(estrutura.getEncoded());
            // Converted to a JCA certificate through the X.509 factory. Any failure becomes
            // IllegalArgumentException.
            this.certificado = fc.generateCertificate(in);
        }catch(Exception erro) {
            throw new IllegalArgumentException(MensagensCadesBundle.getMensagensCades().getString("cades.erro.instaciaObjeto.invalida.certificado"), erro);
        }

        
        if (seq.size() > 1) {
            // A second element that is not tagged makes getInstance throw.
            ASN1TaggedObject tag = ASN1TaggedObject.getInstance(seq.getObjectAt(1));
            // The version is taken only under tag 0. Otherwise item stays at 1, so the same
            // element is tried next as tag 1.
            if (tag.getTagNo() == 0) {
                this.version = ASN1Integer.getInstance(tag.getObject());
                item++;
            }
        }
        // A tag other than 1 is ignored and politicas stays null. Any content under tag 1
        // that is not a sequence is rejected.
        if (seq.size() > item) {
            ASN1TaggedObject tag = ASN1TaggedObject.getInstance(seq.getObjectAt(item));
            if (tag.getTagNo() == 1) {
                ASN1Primitive obj = tag.getObject();
                if(obj instanceof ASN1Sequence) {
                    this.politicas = new PoliticasAceitasAsn1((ASN1Sequence) obj);
                } else{
                    throw new IllegalArgumentException( MensagensCadesBundle.getMensagensCades().getString(
                            "excecao.signer.cades.instaciaObjeto.desconhecido", new Object[] { obj.getClass().toString() }));
                }
            }
        }
    }
    
    private static AncoraRaizAsn1 getInstance(Object obj) {
        if (obj instanceof AncoraRaizAsn1) {
            return (AncoraRaizAsn1) obj;
        }else if (obj instanceof ASN1Sequence) {
            return new AncoraRaizAsn1((ASN1Sequence) obj);
        }

        throw new IllegalArgumentException( MensagensCadesBundle.getMensagensCades().getString(
                "excecao.signer.cades.instaciaObjeto.desconhecido", new Object[] { obj.getClass().toString() }));

    }
    
    private Certificate getCertificado() {
        return certificado;
    }

    private ASN1Integer getVersion() {
        return version;
    }

    private PoliticasAceitasAsn1 getPoliticas() {
        return politicas;
    }


}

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
 * <b>CertificateValidationEntry</b> é uma entrada do CertValidation, sendo composta de um certificado e uma resposta de revocação.
 *
 */
public final class CertificateValidationEntry {
    
    public Certificate certificate;
    private ASN1Integer version;
    public RevocationResponses revocationInfo;
    
    /**
     * Expected layout: certificate, then an optional [0] version, then an optional [1] revocation
     * info. item holds the index of the next element to read.
     */
    CertificateValidationEntry(ASN1Sequence seq) {
        int item = 0;
        
        try {
            org.bouncycastle.asn1.x509.Certificate estrutura = org.bouncycastle.asn1.x509.Certificate.getInstance(seq.getObjectAt(item++));
            CertificateFactory fc = CertificateFactory.getInstance("X.509"); 
            InputStream in = new ByteArrayInputStream(estrutura.getEncoded());
            // Converted to a JCA certificate through the X.509 factory. Any failure becomes
            // IllegalArgumentException.
            this.certificate = fc.generateCertificate(in);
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
        // A tag other than 1 is ignored and revocationInfo stays null. Any content under tag 1
        // that is not a sequence is rejected.
        if (seq.size() > item) {
            ASN1TaggedObject tag = ASN1TaggedObject.getInstance(seq.getObjectAt(item));
            if (tag.getTagNo() == 1) {
                ASN1Primitive obj = tag.getObject();
                if(obj instanceof ASN1Sequence) {
                    this.revocationInfo = new RevocationResponses((ASN1Sequence) obj);
                } else{
                    throw new IllegalArgumentException( MensagensCadesBundle.getMensagensCades().getString(
                            "excecao.signer.cades.instaciaObjeto.desconhecido", new Object[] { obj.getClass().toString() }));
                }
            }
        }
    }
    
    private static CertificateValidationEntry getInstance(Object obj) {
        if (obj instanceof CertificateValidationEntry) {
            return (CertificateValidationEntry) obj;
        }else if (obj instanceof ASN1Sequence) {
            return new CertificateValidationEntry((ASN1Sequence) obj);
        }

        throw new IllegalArgumentException( MensagensCadesBundle.getMensagensCades().getString(
                "excecao.signer.cades.instaciaObjeto.desconhecido", new Object[] { obj.getClass().toString() }));

    }
    
    private Certificate getCertificate() {
        return certificate;
    }

    private ASN1Integer getVersion() {
        return version;
    }

    private RevocationResponses getRevocationInfo() {
        return revocationInfo;
    }


}

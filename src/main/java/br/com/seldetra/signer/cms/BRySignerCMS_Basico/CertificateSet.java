/*
 * Turns an ASN.1 sequence into a list of CertificateEntry objects, one per element, in the
 * sequence's order. The constructor is private, so getInstance is the entry point: it returns an
 * existing set unchanged and parses sequences.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;

public final class CertificateSet
{
    /**
     * Filled once in the constructor; final fixes only the reference, and the list itself stays
     * mutable.
     */
    public final List<CertificateEntry> certificates;

    private CertificateSet(ASN1Sequence sequence)
    {
        certificates = new ArrayList<CertificateEntry>();
        // Each element is either used as an existing CertificateEntry or parsed from an
        // ASN1Sequence; any other type aborts the whole set with IllegalArgumentException. An
        // empty sequence gives an empty list.
        for(Enumeration<?> objects = sequence.getObjects(); objects.hasMoreElements();){
        	Object obj = objects.nextElement();
        	CertificateEntry certificateEntry = null;
        	if (obj instanceof CertificateEntry) {
        		certificateEntry = (CertificateEntry)obj;
        	}
        	else if (obj instanceof ASN1Sequence) {
        		certificateEntry = new CertificateEntry((ASN1Sequence)obj);
        	} else {
        		throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
        	}
        	
            certificates.add(certificateEntry);
        }
    }

    public static CertificateSet getInstance(Object obj) {
		if (obj instanceof CertificateSet) {
			return (CertificateSet)obj;
		} 
		else if (obj instanceof ASN1Sequence) { 
			return new CertificateSet((ASN1Sequence)obj);
		}
		
		throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
	}

	private List<CertificateEntry> getCertificates() {
		return certificates;
	}

}

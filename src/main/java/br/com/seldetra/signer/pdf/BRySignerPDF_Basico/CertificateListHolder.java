/*
 * Turns a sequence into a list of CertificateEntry objects, one per element and in the same order.
 * getInstance returns an existing holder as is, builds one from a sequence, and throws
 * IllegalArgumentException for anything else.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;

public final class CertificateListHolder {
	/**
	 * Empty for an empty sequence. An element that is neither an entry nor a sequence aborts the
	 * whole build, so no partially filled holder is returned.
	 */
	public final List<CertificateEntry>	certificates	= new ArrayList<CertificateEntry>();

	private CertificateListHolder(ASN1Sequence wrappedObj) {
        Enumeration enumeration = wrappedObj.getObjects();
        while (enumeration.hasMoreElements()) {
        	Object obj = enumeration.nextElement();
        	CertificateEntry cenc;
			if (obj instanceof CertificateEntry)
				cenc = (CertificateEntry)obj;
			else if (obj instanceof ASN1Sequence)
				cenc = new CertificateEntry((ASN1Sequence)obj);
			else
				throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
			
			certificates.add(cenc);
        }
	}	

	public static CertificateListHolder getInstance(Object wrappedObj) {

        if (wrappedObj instanceof CertificateListHolder) {
            return (CertificateListHolder) wrappedObj;
        }
        if (wrappedObj instanceof ASN1Sequence) {
        	return new CertificateListHolder((ASN1Sequence) wrappedObj);
        }

        throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", wrappedObj.getClass().toString()));
    }
	
	private List<CertificateEntry> getCertificates() {
		return certificates;
	}
}

/*
 * Parses one sequence by position. Element 0 is an X.509 certificate structure, which is
 * re-encoded and turned into a Certificate. An optional [0] version and an optional [1] identifier
 * list may follow. The index ix advances only when an optional field is present, so the [1] check
 * reads whichever element comes after the certificate and any version.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

public final class CertificateEntry {
	public Certificate			certificate;
	private ASN1Integer			version		= null;
	/**
	 * Stays null when no element tagged [1] follows the certificate and version.
	 */
	public ListaIdentificadores extraInfo	= null;
	
	CertificateEntry(ASN1Sequence wrappedObj) {
		int								ix				= 0;
		
		try {
			// The ix++ moves past the certificate so that the optional-field checks start at
			// element 1.
			byte[]						certBytes		= X509CertificateStructure.getInstance(wrappedObj.getObjectAt(ix++)).getEncoded();
			CertificateFactory			certFactory		= CertificateFactory.getInstance("X.509");
			ByteArrayInputStream		certBytesStream	= new ByteArrayInputStream(certBytes);
	
			certificate									= certFactory.generateCertificate(certBytesStream);
		}
		catch (Exception ex) {
			throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("cades.erro.instaciaObjeto.invalida.certificado"), ex);
		}
		// Example: for a sequence [cert, [1] list], element 1 has tag 1, so version stays null, ix
		// stays 1, and the next block reads element 1 as extraInfo.
		if (wrappedObj.size() > 1){
			ASN1TaggedObject tagObjects = ASN1TaggedObject.getInstance(wrappedObj.getObjectAt(ix));
			if (tagObjects.getTagNo() == 0 ){
				version = ASN1Integer.getInstance(tagObjects.getObject());
				ix++;
			}
		}
		// Example: for [cert, [0] version, [1] list], ix is 2 at this point and size 3 passes, so
		// element 2 is read.
		if (wrappedObj.size() > ix) {
			ASN1TaggedObject tagObj = ASN1TaggedObject.getInstance(wrappedObj.getObjectAt(ix));
			if (tagObj.getTagNo() == 1 ){
				ASN1Primitive obj = tagObj.getObject();
				if ((Object) obj instanceof ListaIdentificadores)
					extraInfo = (ListaIdentificadores) (Object) obj;
				else if (obj instanceof ASN1Sequence)
					extraInfo = new ListaIdentificadores((ASN1Sequence)obj);
				else
					throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
			}
		}
	}

	private static CertificateEntry getInstance(Object wrappedObj) {

        if (wrappedObj instanceof CertificateEntry) {
            return (CertificateEntry) wrappedObj;
        }
        if (wrappedObj instanceof ASN1Sequence) {
        	return new CertificateEntry((ASN1Sequence) wrappedObj);
        }

        throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", wrappedObj.getClass().toString()));
    }
	
	private Certificate getCertificate() {
		return certificate;
	}

	private ASN1Integer getVersion() {
		return version;
	}
	
	private ListaIdentificadores getExtraInfo() {
		return extraInfo;
	}
}

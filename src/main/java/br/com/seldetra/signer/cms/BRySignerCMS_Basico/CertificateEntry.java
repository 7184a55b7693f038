/*
 * Parses an ASN.1 sequence into a certificate entry. Element 0 is an X.509 certificate structure,
 * which is re-encoded and turned into a java.security Certificate. It can be followed by an
 * optional [0]-tagged integer version and an optional [1]-tagged block of OIDs. A position counter
 * tracks which element comes next, so the two optional parts are only recognised in that order.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

public final class CertificateEntry
{
	public Certificate certificate;
	private DERInteger certificateVersion;
	public OidSequence extras;

	CertificateEntry(ASN1Sequence sequence) {
		
		// position is 1 once the certificate is read, and becomes 2 only if a [0] version is
		// found.
		int position = 0;
		// Any exception while reading element 0 or generating the certificate, including a missing
		// element, is rethrown as IllegalArgumentException with the localized invalid-certificate
		// message and the original cause.
		try{
			X509CertificateStructure certificateStructure = X509CertificateStructure.getInstance(sequence.getObjectAt(position++)); 
			certificate = CertificateFactory.getInstance ("X.509").generateCertificate(new ByteArrayInputStream(certificateStructure.getEncoded()));					
		}
		catch(Exception e){
			throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("cades.erro.instaciaObjeto.invalida.certificado"), e);
		}
		// When element 1 exists it must be a tagged object. Only tag 0 is kept as the version and
		// advances position; otherwise the same element is checked again below as the [1] block.
		// Example: for two elements with [1] at index 1, position stays 1 and extras is read from
		// index 1.
		if(sequence.size() > 1)
		{
			ASN1TaggedObject taggedVersion = ASN1TaggedObject.getInstance(sequence.getObjectAt(1));
			if(taggedVersion.getTagNo() == 0)
			{
				certificateVersion = DERInteger.getInstance(taggedVersion.getObject());
				position++;
			}
		}
		if
		(sequence.size() > position) {
			ASN1TaggedObject taggedOid = ASN1TaggedObject.getInstance(sequence.getObjectAt(position));
			// Tags other than 1 are ignored and extras stays null.
			if (taggedOid.getTagNo() == 1) {
				ASN1Primitive object = taggedOid.getObject(); 
				// The cast through Object keeps this instanceof legal whatever OidSequence's
				// relation to ASN1Primitive.
				if ((Object) object instanceof OidSequence) {
					extras = (OidSequence)(Object)object;
				} else if (object instanceof ASN1Sequence) {
					extras = new OidSequence((ASN1Sequence)object);
				} else {
					throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", object.getClass().toString()));
				}
			}
		}
	}

	/**
	 * Returns an existing entry unchanged, parses an ASN1Sequence, and rejects any other type; a
	 * null argument reaches obj.getClass() and throws NullPointerException.
	 */
	private static CertificateEntry getInstance(Object obj) {
		if (obj instanceof CertificateEntry) {
			return (CertificateEntry)obj;
		} 
		else if (obj instanceof ASN1Sequence) { 
			return new CertificateEntry((ASN1Sequence)obj);
		}

		throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
	}

	private Certificate getCertificate() {
		return certificate;
	}

	private DERInteger getCertificateVersion() {
		return certificateVersion;
	}

	private OidSequence getExtras() {
		return extras;
	}
}

/*
 * Turns an ASN.1 sequence into a certificate entry: element 0 is decoded by Bouncy Castle,
 * re-encoded and rebuilt through the JCA X.509 factory, and optional tagged elements after it
 * supply a path length constraint and a policy set. The constructor keeps a running index, so the
 * policy set is looked for right after the constraint when one is present and right after the
 * certificate otherwise. getInstance returns an existing entry unchanged, parses a sequence, and
 * rejects anything else with a localized message.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * Parsed view of a sequence holding a certificate, then an optional [0] path length constraint
 * and an optional [1] acceptable policy set, in that order.
 */
public final class CertificateInfo {
	public Certificate certificate;
	private ASN1Integer pathLenConstraint;
	public AttributeOidList acceptablePolicySet;

	/**
	 * Index trace: with elements cert,[0],[1] the index ends at 2 after the constraint, so the
	 * policy set is read from element 2. With cert,[1] the index stays at 1, and element 1 is
	 * tested again, this time for tag 1.
	 */
	CertificateInfo(ASN1Sequence certificateInfoSequence) {
		int index = 0;
		ASN1TaggedObject taggedObject;

		try {
			org.bouncycastle.asn1.x509.Certificate bcCertificate =
					org.bouncycastle.asn1.x509.Certificate.getInstance(certificateInfoSequence.getObjectAt(index++));
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			this.certificate = certificateFactory.generateCertificate(
					new ByteArrayInputStream(bcCertificate.getEncoded()));
		} catch (Exception e)
		{
			// Any failure while decoding or rebuilding the certificate, including a missing
			// element 0 in an empty sequence, is rethrown as IllegalArgumentException with the
			// original cause kept.
			CmsMessages mensagens = CmsMessages.createMessages();
			throw new IllegalArgumentException(mensagens.getString("cades.erro.instaciaObjeto.invalida.certificado"), e);
		}

		if ((certificateInfoSequence.size() > 1) == true)
		{
			// A second element that is not tagged makes ASN1TaggedObject.getInstance throw, so
			// everything after the certificate must be tagged.
			taggedObject = ASN1TaggedObject.getInstance((certificateInfoSequence.getObjectAt(1)));
			if (taggedObject.getTagNo() == 0)
			{
				this.pathLenConstraint = ASN1Integer.getInstance(taggedObject.getObject());
				index++;
			}
		}

		if (certificateInfoSequence.size() > index)
		{
			taggedObject = ASN1TaggedObject.getInstance(certificateInfoSequence.getObjectAt(index));
			// Another tag number is ignored, leaving acceptablePolicySet null.
			if (taggedObject.getTagNo() == 1)
			{
				ASN1Primitive primitive = taggedObject.getObject();
				if (primitive instanceof ASN1Sequence)
					this.acceptablePolicySet = new AttributeOidList((ASN1Sequence)primitive);
				else
				{
					CmsMessages mensagens = CmsMessages.createMessages();
					throw new IllegalArgumentException(mensagens.getString(
						"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{primitive.getClass().toString()}));
				}
			}
		}
	}

	private static CertificateInfo getInstance(Object reference) {
		if (reference instanceof CertificateInfo)
			return (CertificateInfo)reference;

		if (reference instanceof ASN1Sequence)
			return new CertificateInfo((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
			"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private Certificate getCertificate()
	{
		return this.certificate;
	}

	private ASN1Integer getPathLenConstraint()
	{
		return this.pathLenConstraint;
	}

	private AttributeOidList getAcceptablePolicySet()
	{
		return this.acceptablePolicySet;
	}
}

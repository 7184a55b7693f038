/*
 * Parses a policy data sequence into its identifier, generalized time, issuer name and section,
 * reading each by fixed position rather than by tag. The issuer comes from the first element of
 * the sequence at position 2, and that element's tagged content decides between a text name and an
 * X.500 name. The section is handed to SecaoPolitica. getInstance wraps the constructor, and
 * parseIssuerName repeats the issuer logic for a sequence passed on its own.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.x509.certificado.X509DistinguishedName;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * Read by fixed position: 0 oid, 1 generalized time, 2 a sequence holding the tagged name,
 * 4 secao. Element 3 is never read.
 */
public final class DadosPolitica {
	public final ASN1ObjectIdentifier oid;
	public final ASN1GeneralizedTime data;
	public final X509DistinguishedName emissor;
	public final SecaoPolitica secao;

	/**
	 * The sequence must have at least five elements, because position 4 is read unconditionally;
	 * fewer make getObjectAt throw.
	 */
	DadosPolitica(ASN1Sequence sequencia) {
		this.oid = ASN1ObjectIdentifier.getInstance(sequencia.getObjectAt(0));
		this.data = DERGeneralizedTime.getInstance(sequencia.getObjectAt(1));
		ASN1Primitive primitive;
		// Both casts are direct, so position 2 must be a sequence whose first element is a
		// DERTaggedObject; any other type fails with ClassCastException.
		DERTaggedObject derTaggedObject = (DERTaggedObject) (((ASN1Sequence) sequencia.getObjectAt(2)).getObjectAt(0));
		// The octet-string form is turned into text with the platform default charset. The
		// sequence form is read with implicit tagging, so the tag's contents are taken as the
		// name. Any other form leaves emissor null.
		primitive = derTaggedObject.getObject();

		// The name is either a plain octet string or an X.500 name sequence
		if (primitive instanceof DEROctetString)
			this.emissor = new X509DistinguishedName(new String(((DEROctetString)primitive).getOctets()));
		else if ((primitive instanceof DLSequence) || (primitive instanceof DERSequence))
			this.emissor = new  X509DistinguishedName(X500Name.getInstance(derTaggedObject, false).toString());
		else
			this.emissor = null;

		// Position 4 may already be a SecaoPolitica or a sequence to parse; anything else throws,
		// with its class name in the message.
		Object rawItem = sequencia.getObjectAt(4);
		if (rawItem instanceof SecaoPolitica)
			this.secao = (SecaoPolitica)rawItem;
		else if (rawItem instanceof ASN1Sequence)
			this.secao = new SecaoPolitica((ASN1Sequence)rawItem);
		else
		{
			CmsMessages mensagens = CmsMessages.createMessages();
			throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{rawItem.getClass().toString()}));
		}
	}  

	private static DadosPolitica getInstance(Object reference) {
		if (reference instanceof DadosPolitica)
			return (DadosPolitica)reference;

		if (reference instanceof ASN1Sequence)
			return new DadosPolitica((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
			"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private ASN1GeneralizedTime getData()
	{
		return this.data;
	}

	private X509DistinguishedName getEmissor()
	{
		return this.emissor;
	}

	private SecaoPolitica getSecao()
	{
		return this.secao;
	}

	private ASN1ObjectIdentifier getOid()
	{
		return this.oid;
	}

	/**
	 * Takes the tagged object at position 0 of the given sequence and returns a name built from
	 * octet text or from an implicitly tagged X.500 sequence, or null for any other content.
	 */
	private static X509DistinguishedName parseIssuerName(ASN1Sequence issuerNameSequence) {
		ASN1Primitive primitive;
		DERTaggedObject derTaggedObject = (DERTaggedObject)issuerNameSequence.getObjectAt(0);
		primitive = derTaggedObject.getObject();

		if (primitive instanceof DEROctetString)
			return new X509DistinguishedName(new String(((DEROctetString)primitive).getOctets()));
		else if ((primitive instanceof DLSequence) || (primitive instanceof DERSequence))
			return new  X509DistinguishedName(X500Name.getInstance(derTaggedObject, false).toString());
		else
			return null;
	}
}

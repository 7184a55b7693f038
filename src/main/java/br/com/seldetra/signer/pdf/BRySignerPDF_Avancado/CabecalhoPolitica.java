/*
 * Parses a policy header from an ASN.1 sequence into public final fields: the policy OID, its
 * issue time, its issuer name and its rule content. The constructor reads fixed positions and
 * hands the rule content to ConteudoPolitica. That content may arrive as an already parsed object
 * or as a raw sequence; any other type raises an IllegalArgumentException with a localized
 * message.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import br.com.seldetra.x509.certificado.X509DistinguishedName;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;

public final class CabecalhoPolitica 
{
	public final ASN1ObjectIdentifier oid;
	public final ASN1GeneralizedTime dataEmissao;
	public final X509DistinguishedName emissor;
	public final ConteudoPolitica regras;

	CabecalhoPolitica(ASN1Sequence as)
	{
		oid = ASN1ObjectIdentifier.getInstance(as.getObjectAt(0));
		
		dataEmissao = DERGeneralizedTime.getInstance(as.getObjectAt(1));

		emissor = extrairNomeDistinto((ASN1Sequence) as.getObjectAt(2));
		
		// Position 3 is not read; the rules come from position 4, so the sequence needs at least
		// five elements.
		Object encodable =  as.getObjectAt(4);

		if(encodable instanceof ConteudoPolitica)
		{
			regras  = ((ConteudoPolitica) encodable);
		}
		else if(encodable instanceof ASN1Sequence)
		{
			regras  = new ConteudoPolitica((ASN1Sequence)encodable);
		}
		else
		{
			throw new IllegalArgumentException(
					MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", encodable.getClass().toString()));
		}
	}

	@SuppressWarnings("unused")
	private static CabecalhoPolitica obterInstancia(Object obj)
	{
		if (obj instanceof CabecalhoPolitica)
		{
			return (CabecalhoPolitica) obj;
		}
		else if (obj instanceof ASN1Sequence)
		{
			return new CabecalhoPolitica((ASN1Sequence) obj);
		}
		else
		{
			throw new IllegalArgumentException(
					MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", obj.getClass().toString()));
		}
	}
	
	private static X509DistinguishedName extrairNomeDistinto(ASN1Sequence sequencia)
	{
		// The first element of the issuer sequence must be a DERTaggedObject. With explicit set to
		// false, its contents are read as an implicitly tagged X500Name, whose string form is then
		// given to X509DistinguishedName.
		DERTaggedObject tag = (DERTaggedObject) sequencia.getObjectAt(0);

		X500Name name = X500Name.getInstance(tag, false);
		
		return new X509DistinguishedName(name.toString());
	}

	private ASN1GeneralizedTime getDataEmissao() 
	{
		return dataEmissao;
	}

	private X509DistinguishedName getEmissor() 
	{
		return emissor;
	}

	private ConteudoPolitica getRegras() 
	{
		return regras;
	}

	private ASN1ObjectIdentifier getOid() 
	{
		return oid;
	}
}

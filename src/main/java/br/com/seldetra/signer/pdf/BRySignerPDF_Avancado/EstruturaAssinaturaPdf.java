package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

public final class EstruturaAssinaturaPdf
{
	public final SignerSettings algoritmo;
	public final BrExtensionPair dadosAssinados;
	public OptionalSettings atributos;
	public final ExtraInfo certificados;
	
	EstruturaAssinaturaPdf(ASN1Sequence seq)
	{
		@SuppressWarnings("all")
		int indice = 0;
		
		indice++;
		
		ASN1Primitive obj = ASN1TaggedObject.getInstance(seq.getObjectAt(0)).getObject();
		
		if(obj instanceof ASN1Sequence)
		{
			dadosAssinados = new BrExtensionPair((ASN1Sequence)obj);
		}
		else 
		{
			throw new IllegalArgumentException(MensagensPdf.getInstancia()
					.getString("excecao.signer.pdf.instaciaObjeto.desconhecido", obj.getClass().toString()));
		}
		
		indice++;

		algoritmo = SignerSettings.getInstance(ASN1TaggedObject.getInstance(seq.getObjectAt(1)).getObject());

		ASN1TaggedObject tag = ASN1TaggedObject.getInstance(seq.getObjectAt(2));

		if (tag.getTagNo() == 2)
		{
			atributos = OptionalSettings.getInstance(tag.getObject());	
			
			indice++;
		}

		if (ASN1TaggedObject.getInstance(seq.getObjectAt(indice)).getTagNo() == 3)
		{
			indice++;
		}
		
		certificados  = ExtraInfo.getInstance(ASN1TaggedObject.getInstance(seq.getObjectAt(indice)).getObject());
	}

	@SuppressWarnings("unused")
	private static EstruturaAssinaturaPdf obterInstancia(Object obj)
	{
		if (obj instanceof EstruturaAssinaturaPdf)
		{
			return (EstruturaAssinaturaPdf) obj;
		}
		else if (obj instanceof ASN1Sequence)
		{
			return new EstruturaAssinaturaPdf((ASN1Sequence) obj);
		}
		else
		{
			throw new IllegalArgumentException(
					MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", obj.getClass().toString()));
		}
	}

	private BrExtensionPair getDadosAssinados() 
	{
		return dadosAssinados;
	}

	private SignerSettings getAlgoritmo() 
	{
		return algoritmo;
	}

	private OptionalSettings getAtributos() 
	{
		return atributos;
	}

	private ExtraInfo getCertificados() 
	{
		return certificados;
	}
}

/*
 * Parses a sequence of tagged signature rules in a fixed order: attribute configuration from
 * element 0, policy certificates from element 1, optional timestamp requirements under tag 2, an
 * optional tag-3 element that is skipped unread, then the algorithm restrictions. The counter
 * indice tracks the position, so the last element is found whether or not the optional elements
 * are present.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

public final class RegrasAssinatura
{
	public final CertificadosPolitica certificados;
	public final ConfiguracaoAtributos configuracaoAtributos;
	public RequisitosCarimbo carimbo;
	public final RestricoesAlgoritmos restricoesAlgoritmos;
	
	RegrasAssinatura(ASN1Sequence seq)
	{
		@SuppressWarnings("all")
		int indice = 0;
		
		indice++;
		
		// Element 0 must be a tagged object whose content is a sequence. Any other content throws
		// IllegalArgumentException.
		ASN1Primitive obj = ASN1TaggedObject.getInstance(seq.getObjectAt(0)).getObject();
		
		if(obj instanceof ASN1Sequence)
		{
			configuracaoAtributos = new ConfiguracaoAtributos((ASN1Sequence)obj);
		}
		else 
		{
			throw new IllegalArgumentException(MensagensPdf.getInstancia()
					.getString("excecao.signer.pdf.instaciaObjeto.desconhecido", obj.getClass().toString()));
		}
		
		indice++;

		certificados = CertificadosPolitica.getInstance(ASN1TaggedObject.getInstance(seq.getObjectAt(1)).getObject());

		ASN1TaggedObject tag = ASN1TaggedObject.getInstance(seq.getObjectAt(2));

		if (tag.getTagNo() == 2)
		{
			carimbo = RequisitosCarimbo.getInstance(tag.getObject());	
			
			indice++;
		}

		// Example: with elements tagged 0, 1, 2, 3 and 4, indice is 3 here, element 3 carries tag
		// 3, and the restrictions come from element 4. With elements tagged 0, 1 and 4, indice
		// stays 2 and element 2 is read.
		if (ASN1TaggedObject.getInstance(seq.getObjectAt(indice)).getTagNo() == 3)
		{
			indice++;
		}
		
		restricoesAlgoritmos  = RestricoesAlgoritmos.getInstance(ASN1TaggedObject.getInstance(seq.getObjectAt(indice)).getObject());
	}

	@SuppressWarnings("unused")
	private static RegrasAssinatura obterInstancia(Object obj)
	{
		if (obj instanceof RegrasAssinatura)
		{
			return (RegrasAssinatura) obj;
		}
		else if (obj instanceof ASN1Sequence)
		{
			return new RegrasAssinatura((ASN1Sequence) obj);
		}
		else
		{
			throw new IllegalArgumentException(
					MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", obj.getClass().toString()));
		}
	}

	private ConfiguracaoAtributos getConfiguracaoAtributos() 
	{
		return configuracaoAtributos;
	}

	private CertificadosPolitica getCertificados() 
	{
		return certificados;
	}

	private RequisitosCarimbo getCarimbo() 
	{
		return carimbo;
	}

	private RestricoesAlgoritmos getRestricoesAlgoritmos() 
	{
		return restricoesAlgoritmos;
	}
}

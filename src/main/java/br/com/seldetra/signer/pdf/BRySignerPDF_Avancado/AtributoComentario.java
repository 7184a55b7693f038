/*
 * Builds a comment attribute from the context's information text for this index, as a single
 * UTF-16LE OCTET STRING; it returns null when the text is null or empty.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;

public class AtributoComentario extends AtributoCMSAbstract {

	public AtributoComentario(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		// Only the context and index are kept; the signer, holder and helper arguments are
		// dropped.
		super(context, null, null, null, index);
		this.attributeId = AttributeOids.COMMENT;
	}

	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {

		String id;
		// The second assignment turns an empty string into null, so null and "" leave through the
		// same return null.
		if (  (id = context.getInformacao(index))     == null
			  ||
			  (id = id.isEmpty() ? null : id)   == null
		) return null;

		// An encoding failure returns null instead of throwing, so the attribute is simply left
		// out.
		try 	{
			
			// Valor codificado em UTF-16LE
			byte[]  pktIDBuf = id.getBytes("UTF-16LE"); 
			
			DERSet ASN1PktID = 
					new DERSet(
							new DEROctetString(pktIDBuf));
						
			return new Attribute(this.attributeId, ASN1PktID);
			
			}
		
		catch ( Exception e ) { return null; }
		
		}

}

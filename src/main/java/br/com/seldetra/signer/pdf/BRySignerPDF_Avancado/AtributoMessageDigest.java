/*
 * Wraps the precomputed content hash for this index in a message-digest attribute with one OCTET
 * STRING value; no hashing happens here.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class AtributoMessageDigest extends AtributoCMSAbstract {
	
	public AtributoMessageDigest(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		// Only the context and index reach the superclass; the hash must already be in the context
		// before createAttribute is called.
		super(context, null, null, null, index);
		this.attributeId = PKCSObjectIdentifiers.pkcs_9_at_messageDigest;
		}
	
	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {

		Attribute atributo = new Attribute( this.attributeId, 
										new DERSet( 
									new DEROctetString(context.getHash(index))));

		return atributo;
	}

}

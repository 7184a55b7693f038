/*
 * Builds the content-type attribute with the id-data OID for every operation except
 * counter-signature, where it returns null.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class AtributoContentType extends AtributoCMSAbstract {
	
	public AtributoContentType(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		// The index is always 0 and the signer, holder and helper are dropped, since the value
		// does not depend on the document.
		super(context, null, null, null, 0);
		this.attributeId = PKCSObjectIdentifiers.pkcs_9_at_contentType;
	}

	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {
		
		// Counter-signatures get no content-type attribute; every other operation type gets
		// id-data.
		if ( context.getTipoOperacao() != TipoOperacao.Contra_Assinatura ) {
						
			DERSet asn1Value =  new DERSet(PKCSObjectIdentifiers.data);

			return new Attribute(this.attributeId, asn1Value);

			}
		
		return null;

		}
	
}

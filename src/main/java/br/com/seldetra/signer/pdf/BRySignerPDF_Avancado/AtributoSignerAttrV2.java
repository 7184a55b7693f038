package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;

/**
 * Representa o atributo do cargo do signatário sob o OID signer-attributes-v2 (0.4.0.19122.1.1); o valor é gerado por
 * {@link AtributoSignerAttr}.
 */
public class AtributoSignerAttrV2 extends AtributoSignerAttr {

	/**
	 * Construtor da classe AtributoSignerAttrV2.
	 */
	public AtributoSignerAttrV2(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		super(context, signer, holder, helper, index);
		attributeId = AttributeOids.SIGNER_ATTR_V2;
	}
}

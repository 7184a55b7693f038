package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;

/**
 * Representa o atributo do cargo do signatário sob o OID da política opcional; o valor é gerado por
 * {@link AtributoSignerAttr}.
 */
public class AtributoPoliticaOpcional extends AtributoSignerAttr {

	/**
	 * Construtor da classe AtributoPoliticaOpcional.
	 */
	public AtributoPoliticaOpcional(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaLPA helper, int index) {
		super(context, signer, holder, helper, index);
		attributeId = AttributeOids.SIGNER_ATTR_V2;
	}
}

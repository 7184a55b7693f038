/*
 * Builds the policy's attribute configuration from the signer's and the verifier's attribute sets.
 * Each element is handed to AtributosAssinatura or AtributosVerificacao, and anything else is
 * rejected with the localized unknown-type message.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import org.bouncycastle.asn1.ASN1Sequence;

public final class ConfiguracaoAtributos {
	
	public final AtributosAssinatura atributosAssinatura;
	public final AtributosVerificacao atributosVerificacao;

	/**
	 * Both elements are required and their order matters: the signer's attributes first, then the verifier's.
	 * Each may be already parsed or a raw sequence.
	 */
	ConfiguracaoAtributos(ASN1Sequence sequence) {
		
		// Only indices 0 and 1 are read, so any extra elements are ignored.
		Object objetct = sequence.getObjectAt(0);
		if (objetct instanceof AtributosAssinatura) {
			this.atributosAssinatura=(AtributosAssinatura) objetct;
		}else if (objetct instanceof ASN1Sequence) {
			this.atributosAssinatura=new AtributosAssinatura((ASN1Sequence) objetct);
		}else {
			throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{objetct.getClass().toString()}));
		}
		// The variable is reused for the second element, so the message at the throw below names
		// the class of that element.
		objetct = sequence.getObjectAt(1);
		if (objetct instanceof AtributosVerificacao) {
			this.atributosVerificacao=(AtributosVerificacao) objetct;
		}else if (objetct instanceof ASN1Sequence) {
			this.atributosVerificacao=new AtributosVerificacao((ASN1Sequence) objetct);
		}else {
			throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{objetct.getClass().toString()}));
		}
	}
	
	/**
	 * Unlike the sibling factories, this one does not pass through an already built
	 * ConfiguracaoAtributos but rejects it as an unknown type. A null argument throws
	 * NullPointerException at getClass.
	 */
	private static ConfiguracaoAtributos getInstance(Object object) {
		if (object instanceof ASN1Sequence) {
			return new ConfiguracaoAtributos((ASN1Sequence) object);
		} else {
			throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{object.getClass().toString()}));
		}
	}
	

	private AtributosAssinatura getAtributosAssinatura() {
		return atributosAssinatura;
	}

	private AtributosVerificacao getAtributosVerificacao() {
		return atributosVerificacao;
	}

}

package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import org.bouncycastle.asn1.ASN1Sequence;

public final class BrExtensionPair {
	
	public final ExtensionPolicy extension;
	public final ExtensionAttributes attributes;

	/**
	 * Both elements are required and their order matters: the policy first, then the attributes.
	 * Each may be already parsed or a raw sequence.
	 */
	BrExtensionPair(ASN1Sequence sequence) {
		
		Object objetct = sequence.getObjectAt(0);
		if (objetct instanceof ExtensionPolicy) {
			this.extension=(ExtensionPolicy) objetct;
		}else if (objetct instanceof ASN1Sequence) {
			this.extension=new ExtensionPolicy((ASN1Sequence) objetct);
		}else {
			throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{objetct.getClass().toString()}));
		}
		// The variable is reused for the second element, so the error message names whichever
		// element failed.
		objetct = sequence.getObjectAt(1);
		if (objetct instanceof ExtensionAttributes) {
			this.attributes=(ExtensionAttributes) objetct;
		}else if (objetct instanceof ASN1Sequence) {
			this.attributes=new ExtensionAttributes((ASN1Sequence) objetct);
		}else {
			throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{objetct.getClass().toString()}));
		}
	}
	
	/**
	 * Accepts only raw sequences, so passing an existing pair throws.
	 */
	private static BrExtensionPair getInstance(Object object) {
		if (object instanceof ASN1Sequence) {
			return new BrExtensionPair((ASN1Sequence) object);
		} else {
			throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{object.getClass().toString()}));
		}
	}
	

	private ExtensionPolicy getExtension() {
		return extension;
	}

	private ExtensionAttributes getAttributes() {
		return attributes;
	}

}

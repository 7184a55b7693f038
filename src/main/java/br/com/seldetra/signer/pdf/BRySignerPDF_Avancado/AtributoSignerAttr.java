/*
 * Builds the signer-attributes signed attribute carrying one claimed role. The role text is read
 * from the context information entry chosen by index and encoded as a UTF8String X.509 name
 * attribute. That attribute goes inside a SignerAttribute in a one-element set, under an
 * attributeId that subclasses may replace.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.esf.SignerAttribute;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

/**
 * Representa o atributo do cargo do signatário.
 * 
 * 
 */
public class AtributoSignerAttr extends AtributoCMSAbstract {

	/**
	 * Construtor da classe AtributoSignerAttr.
	 */
	public AtributoSignerAttr(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		super(context, signer, holder, helper, index);
		// This is set after super returns, so a subclass constructor can overwrite it afterwards
		// and still reuse createAttribute.
		attributeId = PKCSObjectIdentifiers.id_aa_ets_signerAttr;
	}

	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {

		final String cargoSignatario = context.getInformacao(index);
		// A missing or empty role yields no attribute at all, so callers must accept null.
		if (cargoSignatario == null || cargoSignatario.isEmpty()) {
			return null;
		}

		final DERUTF8String cargoObject = new DERUTF8String(cargoSignatario);
		final org.bouncycastle.asn1.x509.Attribute cargo = new org.bouncycastle.asn1.x509.Attribute(X509ObjectIdentifiers.id_at_name, new DERSet(cargoObject));
		final ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(cargo);

		final SignerAttribute signerAttributes = new SignerAttribute(new org.bouncycastle.asn1.x509.Attribute[] { cargo });

		final DERSet atributos = new DERSet(signerAttributes);
		return new Attribute(attributeId, atributos);
	}
}

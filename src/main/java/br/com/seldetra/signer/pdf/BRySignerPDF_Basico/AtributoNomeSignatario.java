/*
 * Builds an optional CMS signed attribute that carries the signer's name as a string read from the
 * context by tipoAtributo. The value is encoded as a UTF-8 id_at_name attribute inside a
 * SignerAttribute, then placed in a one-element set under id_aa_ets_signerAttr. When the context
 * has no value, it returns null and the attribute is omitted.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.esf.SignerAttribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

/**
 * Representa o atributo do nome do signatário.
 * 
 * 
 */
public class AtributoNomeSignatario extends GeradorAtributoAssinado {

	/**
	 * Construtor padrão da classe do tipo AtributoNomeSignatario.
	 */
	public AtributoNomeSignatario(final ContextoAssinaturaCades contexto, final ContextoAssinador assinador, final ContainerCMS provedor, final AssinaturaCMS parametros, final int tipoAtributo) {
		super(contexto, assinador, provedor, parametros, tipoAtributo);
		// Set after super so this OID replaces any base-class value; it becomes the outer
		// attribute type.
		oidAtributo = PKCSObjectIdentifiers.id_aa_ets_signerAttr;
	}

	@Override
	public final Attribute gerarAtributo() throws ExcecaoCMS {
		// A null or empty string returned for this tipoAtributo means there is nothing to sign,
		// and the method returns null.
		final String nomeSignatario = contexto.getOidOpcional(tipoAtributo);
		if (nomeSignatario == null || nomeSignatario.isEmpty()) {
			return null;
		}

		final DERUTF8String nomeObject = new DERUTF8String(nomeSignatario);
		// The inner attribute holds a one-element set, so "Maria" becomes {UTF8String "Maria"}
		// typed id_at_name.
		final org.bouncycastle.asn1.x509.Attribute nome = new org.bouncycastle.asn1.x509.Attribute(X509ObjectIdentifiers.id_at_name, new DERSet(nomeObject));
		final ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(nome);

		// Uses the claimed-attributes form with a single X.509 attribute.
		final SignerAttribute signerAttributes = new SignerAttribute(new org.bouncycastle.asn1.x509.Attribute[] { nome });

		// The outer attribute value is a SET containing exactly one SignerAttribute.
		final DERSet atributos = new DERSet(signerAttributes);
		return new Attribute(oidAtributo, atributos);
	}
}

/*
 * Builds the certValues attribute: a one-element set holding a DER sequence of the signer chain's
 * certificates that are not end-entity. The attribute is produced only when the context asks for a
 * complete signature.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.ASN1Primitive;

public class CertValuesAttribute extends GeradorAtributoAssinado {

	public CertValuesAttribute(final ContextoAssinaturaCades ctx, final ContextoAssinador ctxAssinador,
			final ContainerCMS container, final AssinaturaCMS signerInfo, final int index) {
		// The container, signer info and index arguments are not passed on; the superclass
		// receives nulls and 0.
		super(ctx, ctxAssinador, null, null, 0);
		super.oidAtributo = PKCSObjectIdentifiers.id_aa_ets_certValues;
	}

	@Override
	public final Attribute gerarAtributo() throws ExcecaoCMS {
		// A null result means no attribute is added.
		if (!super.contexto.isGerarAssinaturaCompleta())
			return null;

		final List<X509Certificado> cadeia = super.assinador.getCadeia();
		final ASN1EncodableVector vector = new ASN1EncodableVector();

		// An empty or end-entity-only chain still gives an attribute with an empty sequence; any
		// encoding failure becomes ExcecaoCMS.
		for (final X509Certificado cert : cadeia)
			if (!cert.isEntidadeFinal())
				try {
					vector.add(ASN1Primitive.fromByteArray(cert.getX509Certificate().getEncoded()));
				} catch (final Exception e) {
					throw new ExcecaoCMS("excecao.signer.certValues", e);
				}
		final DERSequence sigTST = new DERSequence(vector);

		return new Attribute(super.oidAtributo,
				new DERSet(sigTST));
	}
}

/*
 * Builds the certValues attribute for complete signatures: a DER set holding one sequence of the
 * DER-encoded certificates from the signer's chain, leaving out end-entity ones.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class AtributoCertValues extends AtributoCMSAbstract {

	public AtributoCertValues(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		// Only context and signer are kept; the base gets null holder and helper and index 0, so
		// createAttribute uses just those two.
		super(context, signer, null, null, 0);
		super.attributeId = PKCSObjectIdentifiers.id_aa_ets_certValues;
	}

	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {
		// Returns null when a complete signature is not requested, meaning the attribute does not
		// apply.
		if (!super.context.isGerarAssinaturaCompleta())
			return null;

		final List<X509Certificado> cadeia = super.signer.getCadeia();
		final ASN1EncodableVector vector = new ASN1EncodableVector();

		for (final X509Certificado cert : cadeia)
			if (!cert.isEntidadeFinal())
				try {
					// Each certificate is re-parsed from its encoding; any failure aborts the
					// whole attribute with ExcecaoCMS rather than skipping that certificate.
					vector.add(ASN1Primitive.fromByteArray(cert.getX509Certificate().getEncoded()));
				} catch (final Exception e) {
					throw new ExcecaoCMS("excecao.signer.certValues", e);
				}
		final DERSequence sigTST = new DERSequence(vector);

		return new Attribute(super.attributeId,
				new DERSet(sigTST));
	}
}

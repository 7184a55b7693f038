/*
 * Builds a CMS attribute that holds a timestamp token. A subclass supplies the bytes to stamp, the
 * signer obtains the token, and the token is stored as a one-element DERSet under attributeId.
 * When the policy requires both certificate chain and revocation data, the stamping authority's
 * chain, CRLs and OCSP response are also added to the holder.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import java.util.List;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Base dos atributos que contem um carimbo do tempo: pede o carimbo sobre {@link #computeDigestBytes()} as
 * carimbadoras do assinador.
 */
public abstract class TimestampAttributeGenerator extends AtributoCMSAbstract {

	public TimestampAttributeGenerator(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		super(context, signer, holder, helper, index);
	}

	@Override
	public Attribute createAttribute() throws ExcecaoCMS {
		// This is computed before the try block, so an ExcecaoCMS from the subclass propagates
		// unwrapped. Any failure below is rethrown under the timestamp error key.
		final byte[] digest = computeDigestBytes();
		try {
			final CMSSignedData carimbo = signer.gerarCarimbo(context, digest);
			// Politica que exige cadeia e LCRs: inclui os dados do carimbador.
			final List<String> obrigatorios = context.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios();
			if (holder != null && obrigatorios.contains(AttributeOids.CERTIFICATE_CHAIN.getId())
					&& obrigatorios.contains(AttributeOids.REVOCATION_DATA.getId())) {
				holder.addCertificates(signer.getCadeia());
				holder.addCrls(signer.getLCRs());
				holder.addOcspResponse(signer.getRespostaOCSP());
			}
			return new Attribute(attributeId, new DERSet(carimbo.toASN1Structure()));
		} catch (Exception ex) {
			throw new ExcecaoCMS("excecao.signer.cades.carimbo", ex);
		}
	}

	protected abstract byte[] computeDigestBytes() throws ExcecaoCMS;
}

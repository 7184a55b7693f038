/*
 * Builds the content-type attribute, whose value is the id-data OID.
 */
package br.com.seldetra.signer.cms.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class GeracaoContentType extends GeracaoAtributo {

	public GeracaoContentType(final ContextoAssinaturaCMS contextoCMS, final ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, SignerInfoWrapper assinatura, final int posicao) {
		// The position argument is not used, and posicao is set to 0.
		super(contextoCMS, null, null, null, 0);
		this.oid = PKCSObjectIdentifiers.pkcs_9_at_contentType;
	}

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {
		// A counter-signature gets no content-type attribute, since CMS does not allow one in a
		// countersignature's signed attributes; returning null tells the caller to leave it out.
		// Every other operation gets id-data.
		if (contextoCMS.getTipoOperacao() != TipoOperacao.Contra_Assinatura) {
			final DERSet set = new DERSet(PKCSObjectIdentifiers.data);
			return new Attribute(oid, set);
		}
		return null;
	}
}

/*
 * Supplies the PKCS#9 content-type attribute with the value id-data, returning null for
 * counter-signatures.
 */
package br.com.seldetra.signer.cms.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsSignerInfo;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class GeracaoContentType extends GeracaoAtributo {

	public GeracaoContentType(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, CmsSignerInfo assinatura, int posicao) {

		// The position is fixed at 0 since the value is the same for every file; the other
		// references are unused.
		super(contextoCMS, null, null, null, 0);
		this.oid = PKCSObjectIdentifiers.pkcs_9_at_contentType;
	}

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {

		// Every operation type except Contra_Assinatura, including a null one, gets the attribute.
		if (this.contextoCMS.getTipoOperacao() != TipoOperacao.Contra_Assinatura) {

			// A one-element set whose only value is the id-data OID.
			DERSet value = new DERSet(PKCSObjectIdentifiers.data);
			return new Attribute(this.oid, value);
		}

		return null;
	}

}

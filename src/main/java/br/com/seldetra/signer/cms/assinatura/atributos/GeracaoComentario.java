/*
 * Builds the comment attribute under comentarioOid from the context's comment at the generator's
 * position, or returns null when there is none.
 */
package br.com.seldetra.signer.cms.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;

public class GeracaoComentario extends GeracaoAtributo {

	public GeracaoComentario(final ContextoAssinaturaCMS contextoCMS, final ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, SignerInfoWrapper assinatura, final int posicao) {
		super(contextoCMS, null, null, null, posicao);
		this.oid = CadesOids.comentarioOid;
	}

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {
		final String informacao = contextoCMS.getInformacao(posicao);
		// A null, empty or out-of-range comment yields null. Otherwise the text is encoded as
		// UTF-16LE and placed in an OCTET STRING inside a one-element set. Example: "ab" becomes
		// the four bytes 61 00 62 00.
		if (informacao != null && !informacao.isEmpty()) {
			try {
				final byte[] informacaoEmByte = informacao.getBytes("UTF-16LE");
				final DERSet set = new DERSet(new DEROctetString(informacaoEmByte));
				return new Attribute(oid, set);
			} catch (Exception e) {
			}
		}
		return null;
	}
}

/*
 * Builds an attribute carrying the comment stored in the CMS context for the file at this
 * position, under CmsOids.msOid2, or returns null when no comment is set.
 */
package br.com.seldetra.signer.cms.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsOids;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsSignerInfo;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;

/**
 * Em caso de ser definido um comentario para o arquivo e necessario gerar um
 * atributo
 */
public class GeracaoComentario extends GeracaoAtributo {

	public GeracaoComentario(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, CmsSignerInfo assinatura, int posicao) {

		// Only the CMS context and position are kept; the other references stay null because
		// gerarAtributo reads nothing else.
		super(contextoCMS, null, null, null, posicao);
		this.oid = CmsOids.msOid2;
	}

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {

		String comentario = this.contextoCMS.getInformacao(posicao);

		if (comentario != null && !comentario.isEmpty()) {

			try {
				// UTF-16LE gives two bytes per character and no byte-order mark, so "ok" becomes
				// 6F 00 6B 00.
				DERSet value = new DERSet(new DEROctetString(comentario.getBytes("UTF-16LE")));
				return new Attribute(this.oid, value);
			} catch (Exception e) {
			}
		}

		return null;
	}

}

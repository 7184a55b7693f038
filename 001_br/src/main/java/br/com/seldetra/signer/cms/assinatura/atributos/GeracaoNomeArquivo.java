/*
 * Builds an attribute carrying the file name stored in the CMS context for this position, under
 * CmsOids.msOid1, or returns null when no name is set.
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
 * Em caso de ser definido um nome de arquivo e necessario gerar um atributo
 */
public class GeracaoNomeArquivo extends GeracaoAtributo {

	public GeracaoNomeArquivo(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, CmsSignerInfo assinatura, int posicao) {

		// Only the CMS context and position are kept.
		super(contextoCMS, null, null, null, posicao);
		this.oid = CmsOids.msOid1;
	}

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {

		String nome = this.contextoCMS.getNomeDoArquivo(this.posicao);

		// A null or empty name skips encoding and falls to the final null return.
		if (nome != null && !nome.isEmpty()) {
			try {
				// UTF-16LE takes two bytes per character without a byte-order mark, so "a.txt"
				// becomes 10 bytes.
				DERSet value = new DERSet(new DEROctetString(nome.getBytes("UTF-16LE")));
				return new Attribute(this.oid, value);
			} catch (Exception e) {
			}
		}

		return null;
	}

}

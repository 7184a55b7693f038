/*
 * Builds the file-name attribute under nomeArquivoOid from the name stored at the generator's
 * position.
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

public class GeracaoNomeArquivo extends GeracaoAtributo {

	public GeracaoNomeArquivo(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, SignerInfoWrapper assinatura, int posicao) {
		super(contextoCMS, null, null, null, posicao);
		this.oid = CadesOids.nomeArquivoOid;
	}

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {
		final String nomeDoArquivo = contextoCMS.getNomeDoArquivo(posicao);
		// A null, empty or missing name yields null and no attribute. Otherwise the name is
		// encoded as UTF-16LE inside an OCTET STRING in a one-element set, the same as
		// GeracaoComentario, so "a.txt" becomes ten bytes.
		if (nomeDoArquivo != null && !nomeDoArquivo.isEmpty()) {
			try {
				final byte[] comentario = nomeDoArquivo.getBytes("UTF-16LE");
				final DERSet set = new DERSet(new DEROctetString(comentario));
				return new Attribute(oid, set);
			} catch (Exception e) {
			}
		}
		return null;
	}
}

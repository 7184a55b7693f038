/*
 * Builds the message-digest attribute from the hash the context holds for the generator's
 * position.
 */
package br.com.seldetra.signer.cms.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class GeracaoMessageDigest extends GeracaoAtributo {

	public GeracaoMessageDigest(final ContextoAssinaturaCMS contextoCMS, final ContextoAssinador contextoAssinador,
			final CmsSignatureBuilder estrutura, final SignerInfoWrapper assinatura, final int posicao) {
		super(contextoCMS, null, null, null, posicao);
		this.oid = PKCSObjectIdentifiers.pkcs_9_at_messageDigest;
	}

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {
		// The stored hash is used as it is and nothing is hashed here, so the context is expected
		// to hold a hash at posicao before this runs. Unlike the other generators, this one never
		// returns null.
		final DERSet set = new DERSet(new DEROctetString(contextoCMS.getHash(posicao)));
		return new Attribute(oid, set);
	}
}

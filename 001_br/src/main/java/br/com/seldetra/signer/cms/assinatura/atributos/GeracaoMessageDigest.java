/*
 * Builds the PKCS#9 message-digest attribute from the hash the CMS context holds for the file at
 * this position, wrapped as an octet string in a one-element set.
 */
package br.com.seldetra.signer.cms.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsSignerInfo;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Para cada assinatura e necessário informar a posição no byte o HASH do
 * arquivo é inserido neste atributo
 */
public class GeracaoMessageDigest extends GeracaoAtributo {

	public GeracaoMessageDigest(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, CmsSignerInfo assinatura, int posicao) {

		// The position selects which file's hash is read; the other references are unused.
		super(contextoCMS, null, null, null, posicao);
		this.oid = PKCSObjectIdentifiers.pkcs_9_at_messageDigest;
	}

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {

		// Nothing is hashed here; the digest bytes go in as stored, e.g. 32 bytes for SHA-256.
		DERSet value = new DERSet(new DEROctetString(this.contextoCMS.getHash(posicao)));
		return new Attribute(this.oid, value);
	}

}

/*
 * Base for the generators of single CMS attributes. Each subclass stores the attribute OID in oid
 * at construction, and gerarAtributo builds the attribute for the document at posicao, or returns
 * null when the attribute is to be left out.
 */
package br.com.seldetra.signer.cms.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;

public abstract class GeracaoAtributo {

	protected ContextoAssinaturaCMS contextoCMS;
	/**
	 * Several subclasses pass null for these three fields, so only a subclass that sets them can
	 * use them.
	 */
	protected final ContextoAssinador contextoAssinador;
	protected final CmsSignatureBuilder estrutura;
	protected final SignerInfoWrapper assinatura;
	protected int posicao;
	protected ASN1ObjectIdentifier oid;

	public GeracaoAtributo(final ContextoAssinaturaCMS contextoCMS, final ContextoAssinador contextoAssinador,
			final CmsSignatureBuilder estrutura, final SignerInfoWrapper assinatura, final int posicao) {
		this.contextoCMS = contextoCMS;
		this.contextoAssinador = contextoAssinador;
		this.estrutura = estrutura;
		this.assinatura = assinatura;
		this.posicao = posicao;
	}
	
	public abstract Attribute gerarAtributo() throws ExcecaoCMS;
}

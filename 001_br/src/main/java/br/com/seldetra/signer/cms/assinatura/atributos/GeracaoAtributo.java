package br.com.seldetra.signer.cms.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsSignerInfo;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;

/**
 * Generico para gerar uma atributo
 */
public abstract class GeracaoAtributo {

	/**
	 * Every subclass sets contextoCMS and posicao. The simple generators pass null for
	 * contextoAssinador, estrutura and assinatura, so code here must not assume those three are
	 * present.
	 */
	public ContextoAssinaturaCMS contextoCMS;
	public final ContextoAssinador contextoAssinador;
	public final CmsSignatureBuilder estrutura;
	public final CmsSignerInfo assinatura;
	public int posicao;
	/**
	 * Left null here. Each concrete subclass assigns it in its constructor before gerarAtributo
	 * uses it as the attribute type.
	 */
	public ASN1ObjectIdentifier oid;

	/**
	 * Construtor
	 * 
	 * @param contextoCMS
	 * @param contextoAssinador
	 * @param estrutura evelope CMS caso necessário
	 * @param assinatura assinatura criada anteriormente
	 * @param posicao do arquivo sendo assinado
	 */
	public GeracaoAtributo(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, CmsSignerInfo assinatura, int posicao) {
		this.contextoCMS = contextoCMS;
		this.contextoAssinador = contextoAssinador;
		this.estrutura = estrutura;
		this.assinatura = assinatura;
		this.posicao = posicao;
	}

	/**
	 * Gera o attributo de acordo com a implemetação
	 * 
	 * @return Atributo - pode ser nulo
	 * @throws ExcecaoCMS
	 */
	public abstract Attribute gerarAtributo() throws ExcecaoCMS;

}

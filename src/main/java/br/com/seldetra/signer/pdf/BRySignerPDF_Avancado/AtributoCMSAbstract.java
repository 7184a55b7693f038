package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;

/**
 * Base dos geradores de atributos CMS de uma assinatura PDF. Cada gerador e criado por reflexao com o construtor
 * (ContextoAssinaturaCMS, ContextoAssinador, DadosCMS, AssinaturaCMS, int).
 */
public abstract class AtributoCMSAbstract {

	/** Contexto da assinatura. */
	protected ContextoAssinaturaCMS context;
	/** Contexto do assinador (carimbadoras, cadeia, LCRs). */
	protected final ContextoAssinador signer;
	/** Dados do CMS em construcao. */
	protected final DadosCMS holder;
	/** Assinatura a que o atributo pertence. */
	protected final AssinaturaCMS helper;
	/** Indice do conteudo/hash no contexto. */
	protected int index;
	/** OID do atributo gerado. */
	protected ASN1ObjectIdentifier attributeId;

	public AtributoCMSAbstract(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		this.context = context;
		this.signer = signer;
		this.holder = holder;
		this.helper = helper;
		this.index = index;
	}

	/**
	 * Gera o atributo; nulo quando o atributo nao se aplica.
	 */
	public final Attribute gerar() throws ExcecaoCMS {
		return createAttribute();
	}

	public abstract Attribute createAttribute() throws ExcecaoCMS;
}

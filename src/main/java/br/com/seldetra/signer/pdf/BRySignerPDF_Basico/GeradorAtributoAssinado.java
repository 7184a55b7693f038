package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;

/**
 * Base for generators of a single signed attribute. contexto, tipoAtributo and oidAtributo can be
 * reassigned, while the other three fields are fixed at construction.
 */
public abstract class GeradorAtributoAssinado
{
	public ContextoAssinaturaCades contexto;
	public final ContextoAssinador assinador;
	public final ContainerCMS provedor;
	public final AssinaturaCMS parametros;
	public int tipoAtributo;
	public ASN1ObjectIdentifier oidAtributo;

	/**
	 * Contrutor da classe GeradorAtributoAssinado
	 * @param contexto Contexto da assinatura CADES
	 * @param assinador Contexto do assinador
	 * @param provedor Contexto do provedor
	 * @param parametros Parametros da assinatura
	 * @param tipoAtributo Tipo do atributo a ser gerado
	 */
	public GeradorAtributoAssinado(ContextoAssinaturaCades contexto, ContextoAssinador assinador, ContainerCMS provedor, AssinaturaCMS parametros, int tipoAtributo)
	{
		// oidAtributo is not set here and stays null until a subclass or caller assigns it.
		this.contexto = contexto;
		this.assinador = assinador;
		this.provedor = provedor;
		this.parametros = parametros;
		this.tipoAtributo = tipoAtributo;
	}

	/**
	 * Gera o atributo
	 * @return O atributo gerado
	 * @throws ExcecaoCMS Lancado caso ocorra um problema na geracao do atributo
	 */
	public abstract Attribute gerarAtributo() throws ExcecaoCMS;
}

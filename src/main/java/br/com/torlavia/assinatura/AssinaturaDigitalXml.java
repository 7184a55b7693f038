package br.com.torlavia.assinatura;

import br.com.seldetra.signer.base.assinatura.AssinadorAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.xml.assinatura.Assinador;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.util.FormatoAssinatura;
import br.com.seldetra.signer.xml.util.TipoCanonicalizador;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalAlgoritmoHashEnum;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalTipoCanonicalizadorEnum;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalXmlParametrosEnum;

import org.json.JSONObject;

/**
 * Classe de implementacao para assinatura de arquivos XML.
 */
public class AssinaturaDigitalXml extends AssinaturaDigitalBase {

	private TipoCanonicalizador tipoCanonicalizador;

	private boolean geraXMLDSigSimplificado;

	private boolean geraXPathEnveloped;

	public AssinaturaDigitalXml() {
		super();
		setAlgoritmoHash(AssinaturaDigitalAlgoritmoHashEnum.SHA1);
	}

	/**
	 * Configura o uso de Canonicalizador Inclusivo. Parametro {@code comentarios}
	 * define se o canonicalizador gera ou nao comentarios.
	 * 
	 * @param comentarios
	 */
	public void setTipoCanonicalizacadorInclusivo(boolean comentarios) {
		this.tipoCanonicalizador = TipoCanonicalizador.INCLUSIVO;
		if (comentarios)
			this.tipoCanonicalizador = TipoCanonicalizador.INCLUSIVO_COMENTARIOS;
	}

	/**
	 * Configura o uso de Canonicalizador Exclusivo. Parametro {@code comentarios}
	 * define se o canonicalizador gera ou nao comentarios.
	 * 
	 * @param comentarios
	 */
	public void setTipoCanonicalizacadorExclusivo(boolean comentarios) {
		this.tipoCanonicalizador = TipoCanonicalizador.EXCLUSIVO;
		if (comentarios)
			this.tipoCanonicalizador = TipoCanonicalizador.EXCLUSIVO_COMENTARIOS;
	}

	/**
	 * Configura o canonicalizador utilizado na assinatura a partir de um codigo.
	 * 
	 * @param tipoCanonicalizador
	 */
	public void setTipoCanonicalizador(int tipoCanonicalizador) {
		switch (AssinaturaDigitalTipoCanonicalizadorEnum.valueOf(tipoCanonicalizador)) {
		case INCLUSIVO:
			setTipoCanonicalizacadorInclusivo(false);
			break;
		case INCLUSIVO_COMENTARIO:
			setTipoCanonicalizacadorInclusivo(true);
			break;
		case EXCLUSIVO:
			setTipoCanonicalizacadorExclusivo(false);
			break;
		case EXCLUSIVO_COMENTARIO:
			setTipoCanonicalizacadorExclusivo(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Retorna o tipo de canonicalizador configurado.
	 * 
	 * @return
	 */
	public TipoCanonicalizador getTipoCanonicalizador() {
		return this.tipoCanonicalizador;
	}

	/**
	 * Configura se a assinatura deve ser gerada como XMLDSig simplificado.
	 * 
	 * @param geraXMLDSigSimplificado se gera assinatura simplificada
	 */
	public void setGeraXMLDSigSimplificado(boolean geraXMLDSigSimplificado) {
		this.geraXMLDSigSimplificado = geraXMLDSigSimplificado;
	}

	/**
	 * Retorna o valor configurado para assinatura simplificado.
	 * 
	 * @return
	 */
	public boolean isGeraXMLDSigSimplificado() {
		return this.geraXMLDSigSimplificado;
	}

	/**
	 * Configura se o xml assinado preche o no 'XPath' com a linguagem 'Enveloped'.
	 * 
	 * @param geraXPathEnveloped
	 */
	public void setGeraXPathEnveloped(boolean geraXPathEnveloped) {
		this.geraXPathEnveloped = geraXPathEnveloped;
	}

	/**
	 * Retorna o valor configurado para o preenchimento da linguagem do no XPath do
	 * xml.
	 * 
	 * @return
	 */
	public boolean isGeraXPathEnveloped() {
		return this.geraXPathEnveloped;
	}

	@Override
	public void loadParametros(JSONObject parametros) {
		super.loadParametros(parametros);

		if (parametros.has(AssinaturaDigitalXmlParametrosEnum.GERAR_XML_DSIG_SIMPLIFICADO.toString()))
			setGeraXMLDSigSimplificado(
					parametros.getBoolean(AssinaturaDigitalXmlParametrosEnum.GERAR_XML_DSIG_SIMPLIFICADO.toString()));

		if (parametros.has(AssinaturaDigitalXmlParametrosEnum.GERAR_XPATH_ENVELOPED.toString()))
			setGeraXPathEnveloped(
					parametros.getBoolean(AssinaturaDigitalXmlParametrosEnum.GERAR_XPATH_ENVELOPED.toString()));

		if (parametros.has(AssinaturaDigitalXmlParametrosEnum.TIPO_CANONICALIZADOR.toString()))
			setTipoCanonicalizador(parametros.getInt(AssinaturaDigitalXmlParametrosEnum.TIPO_CANONICALIZADOR.toString()));
	}

	@Override
	protected AssinadorAbstract getInstanceAssinador() {
		return new Assinador(getContextoAssinador());
	}

	@Override
	protected ContextoAssinaturaAbstract getInstanceContextoAssinatura() {
		ContextoAssinaturaXML contexto = new ContextoAssinaturaXML(getCertificado().getCertificado(),
				getPerfilAssinaturaDigital());
		contexto.setFormatoAssinatura(FormatoAssinatura.ENVELOPED);
		contexto.setCanonicalizador(getTipoCanonicalizador());
		contexto.setGerarXMLDSigSimplificado(isGeraXMLDSigSimplificado());
		contexto.setIncluirXPathEnveloped(isGeraXPathEnveloped());
		return contexto;
	}

}

/*
 * Holds options for an XML signature, filled by Jackson with unknown JSON properties ignored.
 * Defaults come from field initializers and instance initializer blocks, which run before Jackson
 * sets any JSON value. toString prints every option on one line.
 */
package br.com.seldetra.hub.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfiguracaoAssinaturaXmlDTO {

	private boolean conteudoBinario = false;
	/**
	 * Enveloped XPath is on unless a request turns it off, while binary content and simplified
	 * XMLDSig start off.
	 */
	private boolean XPathEnveloped = true;
	private boolean XMLDSigSimplificado = false;
	private String canonicalizador;
	private String posicaoNodoSignature;

	/**
	 * formatoAssinatura and nodoID have no default and stay null unless the request sends them.
	 */
	private String formatoAssinatura;

	/** Tipo de operação para a assinatura padrão. **/
	private String tipoOperacao;

	/** ID do nodo que será assinado. Alternativa a posicao enveloped. **/
	private String nodoID;

	/**
	 * isXPathEnveloped and isIncluirXPathEnveloped, with their setters, read and write this same
	 * field, so whichever property Jackson sets last decides the value. isXMLDSigSimplificado and
	 * isGerarXMLDSigSimplificado share their field the same way.
	 */
	public boolean isXPathEnveloped() {
		return XPathEnveloped;
	}

	public void setXPathEnveloped(boolean xPathEnveloped) {
		XPathEnveloped = xPathEnveloped;
	}

	public String getNodoID() {
		return nodoID;
	}

	public void setNodoID(String nodoID) {
		this.nodoID = nodoID;
	}

	public boolean isXMLDSigSimplificado() {
		return XMLDSigSimplificado;
	}

	public void setXMLDSigSimplificado(boolean xMLDSigSimplificado) {
		XMLDSigSimplificado = xMLDSigSimplificado;
	}

	public String getTipoOperacao() {
		return tipoOperacao;
	}

	public void setTipoOperacao(String tipoOperacao) {
		this.tipoOperacao = tipoOperacao;
	}

	/** Padrão {@link ConfiguracaoAssinaturaXmlDTO
	#posicaoNodoSignature="NODO_ASSINADO"}. **/
	{
		// These three fields have no initializer of their own, so each instance block supplies the
		// default at every construction. A value sent in JSON, including an explicit null, then
		// replaces it through the setter.
		posicaoNodoSignature = "NODO_ASSINADO";
	}

	/** Padrão {@link ConfiguracaoAssinaturaXmlDTO
	#canonicalizador="EXCLUSIVO_COMENTARIOS"}. **/
	{
		canonicalizador = "EXCLUSIVO_COMENTARIOS";
	}

	/** Padrão {@link ConfiguracaoAssinaturaXmlDTO#tipoOperacao="ASSINATURA"}. **/
	{
		tipoOperacao = "ASSINATURA";
	}

	public boolean isConteudoBinario() {
		return conteudoBinario;
	}

	public void setConteudoBinario(boolean conteudoBinario) {
		this.conteudoBinario = conteudoBinario;
	}

	public boolean isIncluirXPathEnveloped() {
		return XPathEnveloped;
	}

	public void setIncluirXPathEnveloped(boolean incluirXPathEnveloped) {
		this.XPathEnveloped = incluirXPathEnveloped;
	}

	public boolean isGerarXMLDSigSimplificado() {
		return XMLDSigSimplificado;
	}

	public void setGerarXMLDSigSimplificado(boolean gerarXMLDSigSimplificado) {
		this.XMLDSigSimplificado = gerarXMLDSigSimplificado;
	}

	public String getCanonicalizador() {
		return canonicalizador;
	}

	public void setCanonicalizador(String canonicalizador) {
		this.canonicalizador = canonicalizador;
	}

	public String getPosicaoNodoSignature() {
		return posicaoNodoSignature;
	}

	public void setPosicaoNodoSignature(String posicaoNodoSignature) {
		this.posicaoNodoSignature = posicaoNodoSignature;
	}

	/**
	 * @return the formatoAssinatura
	 */
	public String getFormatoAssinatura() {
		return formatoAssinatura;
	}

	/**
	 * @param formatoAssinatura the formatoAssinatura to set
	 */
	public void setFormatoAssinatura(final String formatoAssinatura) {
		this.formatoAssinatura = formatoAssinatura;
	}

	@Override
	public String toString() {
		final StringBuilder text = new StringBuilder();
		text.append("conteudoBinario=" + conteudoBinario);
		text.append(",formatoAssinatura=" + formatoAssinatura);
		text.append(",xPathEnveloped=" + XPathEnveloped);
		text.append(",isXMLSimplificado=" + XMLDSigSimplificado);
		text.append(",canonicalizador=" + canonicalizador);
		text.append(",posicaoNodoSignature=" + posicaoNodoSignature);
		text.append(",tipoOperacao=" + tipoOperacao);
		text.append(",nodoID=" + nodoID);
		return text.toString();
	}
}

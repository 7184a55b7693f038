/*
 * Holds the two image settings for one signing run, one for the visible signature and one for an
 * image added to the page, plus the signature field name. Two predicates derive from the settings
 * which optional features are active.
 */
package br.com.seldetra.signer.pdf.util;

/**
 * Ver {@link ConfiguracaoImagem}.
 *
 */
public class ConfiguracaoDocumento {

	private ConfiguracaoImagem configuracaoImagemAssinatura;
	private ConfiguracaoImagem configuracaoImagemPDF;
	private String campoAssinatura;

	public String getCampoAssinatura() {
		return campoAssinatura;
	}

	public ConfiguracaoImagem getConfiguracaoImagemAssinatura() {
		return configuracaoImagemAssinatura;
	}

	public ConfiguracaoImagem getConfiguracaoImagemPDF() {
		return configuracaoImagemPDF;
	}

	/**
	 * Visible only when a signature image configuration exists and carries at least one of three
	 * things: a foreground image handler, a background image (getImagemDeFundo is non-null only
	 * when its handler is set) or a text configuration. Position or size alone does not make the
	 * signature visible.
	 */
	public boolean isAssinaturaVisivel() {
		if (this.configuracaoImagemAssinatura == null) {
			return false;
		} else if (this.configuracaoImagemAssinatura != null && (this.configuracaoImagemAssinatura.getImagemAsFileHandler() != null
				|| this.configuracaoImagemAssinatura.getImagemDeFundo() != null
				|| this.configuracaoImagemAssinatura.getConfiguracaoTexto() != null)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only the foreground image handler counts here. A configuration with just a background image
	 * or text reports no added image.
	 */
	public boolean isImagemAdicionada() {
		if (this.configuracaoImagemPDF == null) {
			return false;
		} else if (this.configuracaoImagemPDF != null && this.configuracaoImagemPDF.getImagemAsFileHandler() != null) {
			return true;
		}
		return false;
	}

	public void setCampoAssinatura(String campoAssinatura) {
		this.campoAssinatura = campoAssinatura;
	}

	public void setConfiguracaoImagemAssinatura(ConfiguracaoImagem configuracaoImagemAssinatura) {
		this.configuracaoImagemAssinatura = configuracaoImagemAssinatura;
	}

	public void setConfiguracaoImagemPDF(ConfiguracaoImagem configuracaoImagemPDF) {
		this.configuracaoImagemPDF = configuracaoImagemPDF;
	}

}

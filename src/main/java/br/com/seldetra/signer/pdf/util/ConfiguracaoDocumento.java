package br.com.seldetra.signer.pdf.util;

import java.io.Serializable;

/**
 * Classe responsável pelas configurações
 * do documento a ser assinado com PDF-PAdES.
 */
public class ConfiguracaoDocumento implements Serializable {
	
	private static final long serialVersionUID = 4660619430299943861L;
	
	/** 
	 * Configuração da imagem
	 * que representa a assinatura.
	 */
	private ConfiguracaoImagem configuracaoImagemAssinatura;
	
	/** 
	 * Configuração da imagem que será 
	 * adicionada no documento.
	 */
	private ConfiguracaoImagem configuracaoImagemPDF;
	
	/** 
	 * Nome do Campo de Assinatura 
	 */
	private String campoAssinatura;

	/**
	 * Retorna o nome do campo de assinatura.
	 * 
	 * @return Nome do campo de assinatura.
	 */
	public String getCampoAssinatura() {
		return campoAssinatura;
	}

	/**
	 * Retorna a configuração da imagem
	 * que representa a assinatura.
	 * 
	 * @return Configuração da imagem
	 * que representa a assinatura.
	 */
	public ConfiguracaoImagem getConfiguracaoImagemAssinatura() {
		return configuracaoImagemAssinatura;
	}

	/**
	 * Retorna a configuração da imagem que será 
	 * adicionada no documento.
	 * 
	 * @return Configuração da imagem que será 
	 * adicionada no documento.
	 */
	public ConfiguracaoImagem getConfiguracaoImagemPDF() {
		return configuracaoImagemPDF;
	}

	/**
	 * Verifica se a assinatura deve ser visivel
	 * a partir da presença de imagem, imagem de fundo
	 * ou texto na configuração de imagem da assinatura.
	 * 
	 * @return <code>true</code> se deve conter
	 * assinatura visivel, <code>false</code> o contrário.
	 */
	public boolean isAssinaturaVisivel(){
		// A null image configuration means invisible. Otherwise any one of the main image, the
		// background image or the text is enough. The image handlers are transient, so after
		// deserialization only the text setting can make the signature visible.
		if(configuracaoImagemAssinatura != null && 
				(configuracaoImagemAssinatura.getImagemAsFileHandler() != null
				|| configuracaoImagemAssinatura.getImagemDeFundo() != null
				|| configuracaoImagemAssinatura.getConfiguracaoTexto() != null)
				){
			return true;
		}
		return false;
	}

	/**
	 * Verifica se o objeto possui
	 * uma imagem a ser adicionada no documento.
	 * 
	 * @return <code>true</code> se existe imagem,
	 * <code>false</code> o contrário.
	 */
	public boolean isImagemAdicionada(){
		// Only the main image counts here; the background image and the text are ignored, unlike
		// in isAssinaturaVisivel.
		if(configuracaoImagemPDF != null && configuracaoImagemPDF.getImagemAsFileHandler() != null){
			return true;
		}
		return false;
	}
	
	/**
	 * Define o campo de assinatura.
	 * 
	 * @param campoAssinatura Nome do campo de assinatura.
	 */
	public void setCampoAssinatura(String campoAssinatura) {
		this.campoAssinatura = campoAssinatura;
	}

	/**
	 * Define a configuração da imagem
	 * que representa a assinatura.
	 * 
	 * @param configuracaoImagemAssinatura 
	 * Configuração da imagem que 
	 * representa a assinatura.
	 */
	public void setConfiguracaoImagemAssinatura(
			ConfiguracaoImagem configuracaoImagemAssinatura) {
		// Stored by reference, so later changes to the configuration object show up here.
		this.configuracaoImagemAssinatura = configuracaoImagemAssinatura;
	}

	/**
	 * Define a configuração da imagem que será 
	 * adicionada no documento.
	 * 
	 * @param configuracaoImagemPDF 
	 * Configuração da imagem que será 
	 * adicionada no documento.
	 */
	public void setConfiguracaoImagemPDF(ConfiguracaoImagem configuracaoImagemPDF) {
		this.configuracaoImagemPDF = configuracaoImagemPDF;
	}

}

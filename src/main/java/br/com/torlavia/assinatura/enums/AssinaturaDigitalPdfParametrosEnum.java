package br.com.torlavia.assinatura.enums;

/**
 * PDF-specific configuration keys. toString returns the key string, for example "url.imagem" for
 * URL_IMAGEM, and name() still returns the constant identifier.
 */
public enum AssinaturaDigitalPdfParametrosEnum {
	
	/**
	 * Local da assinatura PDF
	 */
	ASSINATURA_PDF_LOCAL("atributo.assinatura.pdf.local"),
	
	/**
	 * Razão do PDF de assinatura
	 */
	ASSINATURA_PDF_RAZAO("atributo.assinatura.pdf.razao"),
	
	/**
	 * Posição da imagem na assinatura
	 */
	ASSINATURA_POSICAO_IMAGEM("assinatura.posicao.imagem"),
	
	/**
	 * Página da imagem na assinatura
	 */
	ASSINATURA_PAGINA_IMAGEM("assinatura.pagina.imagem"),
	
	/**
	 * Indica se o método de geração de carimbo para PDF está ativo.
	 */
	ASSINATURA_PDF_CARIMBO("assinatura.pdf.carimbo"),
	
	/**
	 * Caminho da imagem para o carimbo
	 */
	URL_IMAGEM("url.imagem");
	
	private String name;

	private AssinaturaDigitalPdfParametrosEnum(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

}

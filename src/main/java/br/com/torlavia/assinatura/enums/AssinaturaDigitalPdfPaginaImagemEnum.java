package br.com.torlavia.assinatura.enums;

/**
 * Recurso para definir em quais páginas do PDF a imagem da
 * assinatura digital será inserida.
 * 
 * 
 */
public enum AssinaturaDigitalPdfPaginaImagemEnum {

	// Identificadores das páginas da imagem
	PAGINA_IMAGEM_TODAS(1),
	PAGINA_IMAGEM_PRIMEIRA(2),
	PAGINA_IMAGEM_ULTIMA(3);

	
	private int tipo;

	AssinaturaDigitalPdfPaginaImagemEnum(int tipo) {
		this.setTipo(tipo);
	}
	
	/**
	 * Retorna o enum referente ao numero passado como parametro.
	 * @param tipo
	 * @return enum correspondente ou null
	 */
	public static AssinaturaDigitalPdfPaginaImagemEnum valueOf(int tipo) {
	    // Overloads the built-in valueOf(String). Matches the code (TODAS 1, PRIMEIRA 2, ULTIMA
	    // 3), not the declaration position.
	    for (AssinaturaDigitalPdfPaginaImagemEnum paginaImagem :  AssinaturaDigitalPdfPaginaImagemEnum.values()) {
	      if (paginaImagem.getTipo() == tipo) {
	        return paginaImagem;
	      }
	    }
	    // Codes outside 1 to 3 give null.
	    return null;
	}
	
	/**
	 * Retorna o tipo de página da imagem.
	 */
	public int getTipo() {
		return tipo;
	}

	/**
	 * Seta o tipo de página da imagem.
	 */
	public void setTipo(int tipo) {
		this.tipo = tipo;
	}
}

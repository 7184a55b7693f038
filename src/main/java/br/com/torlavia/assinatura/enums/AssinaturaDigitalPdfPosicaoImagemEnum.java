package br.com.torlavia.assinatura.enums;

/**
 * Recurso para definir a posição da imagem da assinatura
 * digital no PDF.
 * 
 * 
 */
public enum AssinaturaDigitalPdfPosicaoImagemEnum {

	// Identificadores das posições da imagem
	POSICAO_IMAGEM_LADO_DIREITO(1),
	POSICAO_IMAGEM_LADO_ESQUERDO(2);
	
	
	private int tipo;

	AssinaturaDigitalPdfPosicaoImagemEnum(int tipo) {
		this.setTipo(tipo);
	}
	
	/**
	 * Retorna o enum referente ao numero passado como parametro.
	 * @param tipo
	 * @return enum correspondente ou null
	 */
	public static AssinaturaDigitalPdfPosicaoImagemEnum valueOf(int tipo) {
	    // Overloads the built-in valueOf(String). Matches the code (LADO_DIREITO 1, LADO_ESQUERDO
	    // 2), not the declaration position.
	    for (AssinaturaDigitalPdfPosicaoImagemEnum posicaoImagem :  AssinaturaDigitalPdfPosicaoImagemEnum.values()) {
	      if (posicaoImagem.getTipo() == tipo) {
	        return posicaoImagem;
	      }
	    }
	    // Any other code, including 0, gives null.
	    return null;
	}
	
	/**
	 * Retorna o tipo de posição da imagem.
	 */
	public int getTipo() {
		return tipo;
	}

	/**
	 * Seta o tipo de posição da imagem.
	 */
	public void setTipo(int tipo) {
		this.tipo = tipo;
	}
}

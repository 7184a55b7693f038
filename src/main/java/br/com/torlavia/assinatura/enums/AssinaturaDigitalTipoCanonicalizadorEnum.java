package br.com.torlavia.assinatura.enums;

/**
 * Recurso para definir o tipo de canonicalizador que será utilizado na
 * aplicação de geração e validação de assinaturas digitais.
 * 
 * 
 */
public enum AssinaturaDigitalTipoCanonicalizadorEnum {

	// Identificadores dos canonicalizadores
	INCLUSIVO(1), 
	INCLUSIVO_COMENTARIO(2), 
	EXCLUSIVO(3), 
	EXCLUSIVO_COMENTARIO(4);

	private int tipo;

	AssinaturaDigitalTipoCanonicalizadorEnum(int tipo) {
		this.setTipo(tipo);
	}
	
	/**
	 * Retorna o enum referente ao numero passado como parametro.
	 * @param tipo
	 * @return tipoCanonicalizador
	 */
	public static AssinaturaDigitalTipoCanonicalizadorEnum valueOf(int tipo) {
	    // Overloads the built-in valueOf(String). Matches the code 1 to 4, where even codes are
	    // the comment-preserving variants.
	    for (AssinaturaDigitalTipoCanonicalizadorEnum tipoCanonicalizador :  AssinaturaDigitalTipoCanonicalizadorEnum.values()) {
	      if (tipoCanonicalizador.getTipo() == tipo) {
	        return tipoCanonicalizador;
	      }
	    }
	    // Despite the return tag, an unknown code gives null, so callers must check.
	    return null;
	}
	
	/**
	 * Retorna o tipo do canonicalizador.
	 */
	public int getTipo() {
		return tipo;
	}

	/**
	 * Seta o tipo do canonicalizador.
	 */
	public void setTipo(int tipo) {
		this.tipo = tipo;
	}
}

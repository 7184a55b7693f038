package br.com.torlavia.assinatura.enums;

/**
 * Recurso para definir o formato dos dados utilizado na
 * aplicação de geração e validação de assinaturas digitais.
 * 
 * 
 */
public enum AssinaturaDigitalFormatoEnum {

	// Identificadores dos formatos de dados
	BINARIO(0), 
	HEXADECIMAL(1),
	BASE64(2);

	private int tipo;

	
	AssinaturaDigitalFormatoEnum(int tipo) {
		this.setTipo(tipo);
	}
	
	/**
	 * Retorna o enum referente ao numero passado como parametro.
	 * @param tipo
	 * @return enum correspondente ou null
	 */
	public static AssinaturaDigitalFormatoEnum valueOf(int tipo) {
	    for (AssinaturaDigitalFormatoEnum formatoDados :  AssinaturaDigitalFormatoEnum.values()) {
	      // Matches on declaration position, not on tipo. The two agree only because tipos run 0,
	      // 1, 2 in order, so reordering constants changes what a number maps to.
	      if (formatoDados.ordinal() == tipo) {
	        return formatoDados;
	      }
	    }
	    // Codes outside 0 to 2 give null.
	    return null;
	}
	
	/**
	 * Retorna o tipo do formato dos dados.
	 */
	public int getTipo() {
		return tipo;
	}

	/**
	 * Seta o tipo do formato dos dados.
	 */
	public void setTipo(int tipo) {
		this.tipo = tipo;
	}
}

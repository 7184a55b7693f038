package br.com.torlavia.assinatura.enums;

/**
 * Recurso para definir o tipo de algoritmo de hash que será utilizado na
 * aplicação de geração e validação de assinaturas digitais.
 * 
 * 
 */
public enum AssinaturaDigitalAlgoritmoHashEnum {

	// Identificadores dos algoritmos HASH
	SHA256(1), SHA1(2);

	/**
	 * Numeric code of the hash algorithm; valueOf(int) matches on this value, so codes must stay
	 * distinct.
	 */
	private int tipo;

	
	AssinaturaDigitalAlgoritmoHashEnum(int tipo) {
		this.setTipo(tipo);
	}
	
	/**
	 * Retorna o enum referente ao numero passado como parametro.
	 * @param tipo
	 * @return enum correspondente ou null
	 */
	public static AssinaturaDigitalAlgoritmoHashEnum valueOf(int tipo) {
	    // Overloads the built-in valueOf(String). This one matches the numeric tipo (SHA256 is 1,
	    // SHA1 is 2), not the constant name.
	    for (AssinaturaDigitalAlgoritmoHashEnum algoritmoHash :  AssinaturaDigitalAlgoritmoHashEnum.values()) {
	      if (algoritmoHash.getTipo() == tipo) {
	        return algoritmoHash;
	      }
	    }
	    // Any unknown code, such as 0, gives null, so callers must check the result.
	    return null;
	}
	
	/**
	 * Retorna o tipo do algoritmo de hash que será utilizado para gerar a assinatura digital.
	 */
	public int getTipo() {
		return tipo;
	}

	/**
	 * Seta o tipo do algoritmo de hash para ser utilizado na geração das assinaturas digitais.
	 */
	public void setTipo(int tipo) {
		// Enum constants are single shared instances, so this changes tipo for every caller and
		// for later valueOf lookups.
		this.tipo = tipo;
	}
}

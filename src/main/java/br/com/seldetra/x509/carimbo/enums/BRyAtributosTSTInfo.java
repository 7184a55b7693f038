package br.com.seldetra.x509.carimbo.enums;

/**
 * Lista os atributos customizados.
 *
 */
public enum BRyAtributosTSTInfo {
	
	/**
	 * OID que indica que o atributo mantém o HASH referência
	 * do alvará (conteúdo de referência do tempo)
	 */
	ALVARA_HASH("1.3.6.1.4.1.14975.2.2.0"),
	/**
	 * OID que indica que o atributo carrega o alvará inteiro, sem
	 * ser hasheado, o qual contém o conteúdo de referência do tempo
	 */
	ALVARA_COMPLETO("1.3.6.1.4.1.14975.2.2.1"),
	/**
	 * Contém primeiro o hash da requisição com cada um dos
	 * hashes seguintes, quando existentes, até as demais 
	 * Autoridades Carimbadoras até o nó principal.
	 */
	ENCADEAMENTO("1.3.6.1.4.1.14975.2.6.0");
	
	
	/**
	 * Holds the OID given in the constant declaration and never changes, so lookups by getAtributo
	 * stay stable.
	 */
	private String oid;
	
	private BRyAtributosTSTInfo(String oid) {
		this.oid = oid;
	}

	/**
	 * Returns the first constant whose OID equals the argument, in declaration order. Returns null
	 * for an unknown or null OID, so callers must check.
	 */
	public static BRyAtributosTSTInfo getAtributo(String oidBuscado) {
		for (BRyAtributosTSTInfo atributo : BRyAtributosTSTInfo.values()) {
			if(atributo.getOID().equals(oidBuscado)) {
				return atributo;
			}
		}
		return null;
	}
	
	public final String getOID() {
		return oid;
	}
}

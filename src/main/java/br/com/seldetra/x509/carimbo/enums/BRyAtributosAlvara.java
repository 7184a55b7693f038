/*
 * Maps six alvará attributes to fixed OID strings and also looks up the constant that belongs to a
 * given OID string.
 */
package br.com.seldetra.x509.carimbo.enums;

public enum BRyAtributosAlvara {
	
	DELAY("1.3.6.1.4.1.14975.2.2.2"),
	MAX_DELAY("1.3.6.1.4.1.14975.2.2.3"),
	OFFSET("1.3.6.1.4.1.14975.2.2.4"),
	MAX_OFFSET("1.3.6.1.4.1.14975.2.2.5"),
	STATUS("1.3.6.1.4.1.14975.2.2.6"),
	LEAP_SECOND("1.3.6.1.4.1.14975.2.2.7");

	private String oid;

	BRyAtributosAlvara(String oid) {
		this.oid = oid;
	}

	/**
	 * Scans the constants in declaration order and returns the first whose OID equals the argument
	 * exactly; null is returned when nothing matches, including for a null argument.
	 */
	public static BRyAtributosAlvara getAtributo(String oidBuscado) {
		for (BRyAtributosAlvara alvara : BRyAtributosAlvara.values()) {
			if(alvara.getOID().equals(oidBuscado)) {
				return alvara;
			}
		}
		return null;
	}

	public final String getOID() {
		return oid;
	}
	
}

/*
 * Groups signature profiles into a PBAD family and an ETSI family, and tells which family a
 * constant belongs to.
 */
package br.com.seldetra.comuns.status.enums;

public enum PerfilEnum {

	// ----------------------------------------
	// Perfis PBAD
	// ----------------------------------------
	ADRB,

	ADRT,

	ADRV,

	ADRC,

	ADRA,

	// -----------------------------------------
	// Perfis ETSI
	// -----------------------------------------
	ETSI_B,

	ETSI_T,

	ETSI_LT,

	ETSI_LTA;

	/**
	 * Both checks compare ordinals, so each family must stay contiguous in declaration order; a
	 * new profile placed outside its range is misclassified.
	 */
	public boolean isETSI() {
		int ordinal = this.ordinal();

		return ordinal >= ETSI_B.ordinal() && ordinal <= ETSI_LTA.ordinal();
	}

	public boolean isPBAD() {
		int ordinal = this.ordinal();

		return ordinal >= ADRB.ordinal() && ordinal <= ADRA.ordinal();
	}
}

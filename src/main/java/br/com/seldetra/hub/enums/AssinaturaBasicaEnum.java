/*
 * Enumerates five basic signature profiles, from BASICA to CADEIA_LCR, each paired with a text
 * equal to its constant name.
 */
package br.com.seldetra.hub.enums;

public enum AssinaturaBasicaEnum {

	BASICA("BASICA"),
	CARIMBO("CARIMBO"),
	COMPLETA("COMPLETA"),
	CADEIA("CADEIA"),
	CADEIA_LCR("CADEIA_LCR");
	
	/**
	 * Matches name() for every constant, so CADEIA_LCR returns "CADEIA_LCR".
	 */
	private String perfilAssinaturaBasica;
	
	private AssinaturaBasicaEnum(String perfilAssinaturaBasica) {
		this.perfilAssinaturaBasica = perfilAssinaturaBasica;
	}

	public String getPerfilAssinaturaBasica() {
		return this.perfilAssinaturaBasica;
	}
	
	@SuppressWarnings("unused")
	private void setPerfilAssinaturaBasica(String perfilAssinaturaBasica) {
		this.perfilAssinaturaBasica = perfilAssinaturaBasica;
	}
}

/*
 * Enumerates five advanced signature profiles, each holding a text that is its own constant name,
 * exposed through getPerfilAssinaturaAvancada.
 */
package br.com.seldetra.hub.enums;

public enum AssinaturaAvancadaEnum {

	ADRB("ADRB"),
	ADRT("ADRT"),
	ADRV("ADRV"),
	ADRC("ADRC"),
	ADRA("ADRA");
	
	/**
	 * Same as name() for every constant, e.g. ADRT holds "ADRT".
	 */
	private String perfilAssinaturaAvancada;
	
	private AssinaturaAvancadaEnum(String perfilAssinaturaAvancada) {
		this.perfilAssinaturaAvancada = perfilAssinaturaAvancada;
	}

	public String getPerfilAssinaturaAvancada() {
		return this.perfilAssinaturaAvancada;
	}
	
	@SuppressWarnings("unused")
	private void setPerfilAssinaturaAvancada(String perfilAssinaturaAvancada) {
		this.perfilAssinaturaAvancada = perfilAssinaturaAvancada;
	}
}

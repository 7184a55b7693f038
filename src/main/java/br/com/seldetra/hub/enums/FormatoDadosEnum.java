/*
 * Data encodings, each stored under a readable label, with a lookup from that label.
 */
package br.com.seldetra.hub.enums;

import br.com.seldetra.hub.exception.FormatoDadosInvalidoException;

public enum FormatoDadosEnum {

	HEXA("Hexadecimal"),
	BASE64("Base64");
	
	private String formato;
	
	private FormatoDadosEnum(String formato) {
		this.formato = formato;
	}

	/**
	 * Matches the label, not the constant name. "base64" gives BASE64, but "HEXA" fails because
	 * only "Hexadecimal" matches. Failures throw FormatoDadosInvalidoException.
	 */
	public static FormatoDadosEnum getFormato(String formato) {

		for (FormatoDadosEnum f : FormatoDadosEnum.values()) {
			if (f.getFormato().equalsIgnoreCase(formato)) {
				return f;
			}
		}
		throw new FormatoDadosInvalidoException("excecao.hub.cms.formato.dados");
	}
	
	public String getFormato() {
		return this.formato;
	}

	@SuppressWarnings("unused")
	private void setFormato(String formato) {
		this.formato = formato;
	}
}

/*
 * Signature formats, with a lookup that turns request text into a constant.
 */
package br.com.seldetra.hub.enums;

import br.com.seldetra.hub.exception.FormatoDadosInvalidoException;

public enum FormatoAssinaturaEnum {

	ATTACHED("ATTACHED"),
	DETACHED("DETACHED"),
	HASH("HASH");
	
	private String formato;
	
	private FormatoAssinaturaEnum(String formato) {
		this.formato = formato;
	}
	
	/**
	 * Compares each stored text ignoring case: "detached" gives DETACHED, while null or an unknown
	 * value throws FormatoDadosInvalidoException keyed excecao.hub.cms.formato.assinatura.
	 */
	public static FormatoAssinaturaEnum getFormato(String formato) {

		for (FormatoAssinaturaEnum f : FormatoAssinaturaEnum.values()) {
			if (f.getFormato().equalsIgnoreCase(formato)) {
				return f;
			}
		}
		throw new FormatoDadosInvalidoException("excecao.hub.cms.formato.assinatura");
	}

	public String getFormato() {
		return this.formato;
	}
	
	@SuppressWarnings("unused")
	private void setFormato(String formato) {
		this.formato = formato;
	}
}

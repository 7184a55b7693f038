/*
 * Holds a CMS parameter key; toString returns that key instead of the constant name.
 */
package br.com.torlavia.assinatura.enums;

public enum AssinaturaDigitalCmsParametrosEnum {
	COMENTARIO_CONTEUDO("comentario.conteudo");

	private String name;

	AssinaturaDigitalCmsParametrosEnum(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}

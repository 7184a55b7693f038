/*
 * Names XML signature parameters by their configuration keys; toString returns the key instead of
 * the constant name.
 */
package br.com.torlavia.assinatura.enums;

public enum AssinaturaDigitalXmlParametrosEnum {
	TIPO_CANONICALIZADOR("assinatura.tipo.canonicalizador"),GERAR_XML_DSIG_SIMPLIFICADO("assinatura.xml.dsig.simplificado"),
	/**
	 * The two literals join at compile time into the key assinatura.xpath.enveloped.
	 */
	GERAR_XPATH_ENVELOPED("assinatura.xpath." + "enveloped");
	private String name;
	AssinaturaDigitalXmlParametrosEnum(String name) {
		this.name = name;
	}
	@Override
	public String toString() {
		return name;
	}

}

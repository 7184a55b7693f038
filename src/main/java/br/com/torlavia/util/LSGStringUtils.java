package br.com.torlavia.util;

/**
 * Utilitários de texto do servidor local.
 */
public class LSGStringUtils {

	/**
	 * Interpreta o valor de uma propriedade: "true", "1", "s" e "sim" (sem diferenciar maiúsculas)
	 * são verdadeiros.
	 */
	public static boolean getBoolean(String valor) {
		if (valor == null) {
			return false;
		}
		String v = valor.trim().toLowerCase();
		return v.equals("true") || v.equals("1") || v.equals("s") || v.equals("sim");
	}
}

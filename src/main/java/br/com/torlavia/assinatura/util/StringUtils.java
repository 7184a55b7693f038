package br.com.torlavia.assinatura.util;

/**
 * Utilitários de texto da assinatura digital.
 */
public class StringUtils {

	/**
	 * Informa se o número (CPF/CNPJ) está contido no filtro. O filtro pode listar vários números
	 * separados por vírgula, ponto e vírgula, barra vertical ou espaço; pontuação é ignorada.
	 */
	public static boolean isContido(String filtro, String valor) {
		if (filtro == null || valor == null) {
			return false;
		}
		String numero = valor.replaceAll("\\D", "");
		if (numero.isEmpty()) {
			return false;
		}
		for (String item : filtro.split("[,;|\\s]+")) {
			if (item.replaceAll("\\D", "").equals(numero)) {
				return true;
			}
		}
		return false;
	}
}

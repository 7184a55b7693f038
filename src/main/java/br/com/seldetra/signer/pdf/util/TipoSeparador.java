/*
 * Separators placed between the signer fields of a visible signature's text. getTipo returns the
 * literal string, so VIRGULA yields a comma followed by a space.
 */
package br.com.seldetra.signer.pdf.util;

public enum TipoSeparador {
	
	VIRGULA(", ".intern()),
	PONTO_VIRGULA("; ".intern()),
	QUEBRA_LINHA("\n".intern()),
	ESPACO(" ".intern());

	private String tipo;

	private TipoSeparador(String tipo) {
		this.tipo = tipo;
	}

	public final String getTipo() {
		return this.tipo;
	}

}

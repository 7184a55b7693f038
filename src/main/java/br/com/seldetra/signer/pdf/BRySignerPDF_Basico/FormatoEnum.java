/*
 * Declares no constants; it holds four static int counters and the default array {1, 2, 3, 4},
 * which getValoresPadrao hands out as a copy.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

public enum FormatoEnum {

	;
	
	private static int valorUmContador;
	private static int valorDoisContador;
	private static int valorTresContador;
	private static int valorQuatroContador;
	
	
	private static final int[] valoresPadrao = {1, 2, 3, 4};

	
	private static int[] getValoresPadrao() {
		return valoresPadrao.clone();
	}
}

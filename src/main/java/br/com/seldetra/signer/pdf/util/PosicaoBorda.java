/*
 * Four constants for a page edge: right, left, top or bottom.
 */
package br.com.seldetra.signer.pdf.util;

public enum PosicaoBorda {

	BORDA_DIREITA,
	BORDA_ESQUERDA,
	BORDA_SUPERIOR,
	BORDA_INFERIOR;

}

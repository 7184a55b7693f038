/*
 * Four constants for a page corner: lower left, lower right, upper left or upper right.
 */
package br.com.seldetra.signer.pdf.util;

public enum PosicaoImagem {

	INFERIOR_ESQUERDO,
	INFERIOR_DIREITO,
	SUPERIOR_ESQUERDO,
	SUPERIOR_DIREITO;

}

/*
 * Two constants for turning an edge image 90 degrees, counterclockwise or clockwise.
 */
package br.com.seldetra.signer.pdf.util;

public enum RotacaoImagemBorda {

	ANTI_HORARIO_90_GRAUS,
	HORARIO_90_GRAUS;

}

/*
 * Three constants for a page choice: the first page, the last page, or all pages.
 */
package br.com.seldetra.signer.pdf.util;

public enum PaginaImagem {

	PRIMEIRA,
	ULTIMA,
	TODAS;

}

package br.com.seldetra.ts.enums;

/**
 * Possíveis formatos de dados que podem ser passados como parâmetro de uma
 * requisição de carimbo do tempo.
 *
 */
public enum FormatoDados {
	
	/**
	 * Dados no formato de documento.
	 */
	DOCUMENTO,
	
	/**
	 * Dados no formato de hash.
	 */
	HASH,
	
	/**
	 * Dados no formato de requisições ASN.1.
	 */
	REQUISICAO;

}

package br.com.seldetra.ts.base;

/**
 * Define o tipo de retorno esperado para as requisições.
 * 
 *
 */
public enum TipoRetorno {

	/**
	 * Indica que a requisição irá gerar carimbos.
	 */
	CARIMBO,

	/**
	 * Indica que a requisição irá gerar respostas.
	 */
	RESPOSTA;
}

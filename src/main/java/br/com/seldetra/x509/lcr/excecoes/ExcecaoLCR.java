package br.com.seldetra.x509.lcr.excecoes;

import br.com.seldetra.x509.excecoes.ExcecaoX509;

/**
 * Define a chave base para exceções referentes a LCR.
 * 
 */
public class ExcecaoLCR extends ExcecaoX509 {

	/**
	 * A versão serial desta classe.
	 */
	private static final long serialVersionUID = 6632491018357644754L;

	/**
	 * A chave padrão do erro, utilizada quando não é fornecida uma mensagem
	 * na criação da instância.
	 */
	private static final String CHAVE_PADRAO = "excecao.x509.lcr";

	/**
	 * Cria uma instância dotada de uma chave de recuperação de mensagem.
	 */
	public ExcecaoLCR() {
		// Uses the base key "excecao.x509.lcr". Subclasses pass their own keys, so this one marks
		// an LCR error with no more specific kind.
		super(CHAVE_PADRAO);
	}

	/**
	 * Cria uma instância dotada de uma mensagem ou uma chave de recuperação.
	 * 
	 * @param mensagemOuChave
	 *            a mensagem ou a chave de recuperação da mensagem.
	 */
	public ExcecaoLCR(String mensagemOuChave) {
		// A bare null argument is ambiguous with the Throwable constructor and will not compile
		// without a cast.
		super(mensagemOuChave);
	}

	/**
	 * Cria uma instância dotada de uma chave de recuperação de mensagem e uma
	 * lista de parâmetros.
	 * 
	 * @param chave
	 *            a chave de recuperação da mensagem.
	 * @param parametros
	 *            os parâmetros a serem aplicados a mensagem gerada a partir da
	 *            chave de recuperação.
	 */
	public ExcecaoLCR(String chave, Object... parametros) {
		// Java prefers fixed-arity overloads, so a call with exactly two strings goes to the
		// complement constructor below, not here with one parameter.
		super(chave, parametros);
	}

	/**
	 * Cria uma instância dotada de uma mensagem ou uma chave de recuperação e
	 * um complemento da mensagem.
	 * 
	 * @param mensagemOuChave
	 *            a mensagem ou a chave de recuperação da mensagem.
	 * @param complemento
	 *            o complemento da mensagem.
	 */
	public ExcecaoLCR(String mensagemOuChave, String complemento) {
		super(mensagemOuChave, complemento);
	}

	/**
	 * Cria uma instância dotada de uma chave de recuperação de mensagem de erro
	 * e a sua causa.
	 * 
	 * @param chave
	 *            a chave de recuperação da mensagem de erro.
	 * @param complemento
	 *            o complemento da mensagem.
	 * @param causa
	 *            a causa da exceção.
	 */
	public ExcecaoLCR(String chave, String complemento, Throwable causa) {
		super(chave, complemento, causa);
	}

	/**
	 * Cria uma instância dotada de uma mensagem ou uma chave de recuperação e a
	 * causa da exceção.
	 * 
	 * @param mensagemOuChave
	 *            a mensagem ou a chave de recuperação da mensagem.
	 * @param causa
	 *            a causa da exceção.
	 */
	public ExcecaoLCR(String mensagemOuChave, Throwable causa) {
		super(mensagemOuChave, causa);
	}

	/**
	 * Cria uma instância dotada de uma chave de recuperação de mensagem, uma
	 * lista de parâmetros e a causa da exceção.
	 * 
	 * @param chave
	 *            a chave de recuperação da mensagem.
	 * @param causa
	 *            a causa da exceção.
	 * @param parametros
	 *            os parâmetros a serem aplicados a mensagem gerada a partir da
	 *            chave de recuperação.
	 */
	public ExcecaoLCR(String chave, Throwable causa, Object... parametros) {
		// By the same rule, a call with just a String and a Throwable goes to the constructor
		// taking only those two, not here with no parameters.
		super(chave, causa, parametros);
	}

	/**
	 * Cria uma instância dotada da chave padrão de recuperação de mensagem e
	 * da causa da exceção.
	 * 
	 * @param causa
	 *            a causa da exceção.
	 */
	public ExcecaoLCR(Throwable causa) {
		// The key passed up is always CHAVE_PADRAO, whatever the cause is.
		super(CHAVE_PADRAO, causa);
	}

}

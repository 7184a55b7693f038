package br.com.seldetra.x509.lcr.excecoes;

/**
 * Indica que a LCR está no período de carência (<i>grace period</i>).
 * 
 */
public class ExcecaoLCRGracePeriod extends ExcecaoLCR {

	/**
	 * A versão serial desta classe.
	 */
	private static final long serialVersionUID = -8622070794927356037L;

	/**
	 * A constante que armazena a chave padrão responsável pela mensagem de erro.
	 */
	private static final String CHAVE_PADRAO = "excecao.x509.lcr.grace.period";

	/**
	 * Cria uma instância dotada de uma chave de recuperação de mensagem.
	 */
	public ExcecaoLCRGracePeriod() {
		// Uses this class's key, "excecao.x509.lcr.grace.period", not the base LCR key.
		super(CHAVE_PADRAO);
	}

	/**
	 * Cria uma instância dotada de uma mensagem ou uma chave de recuperação.
	 * 
	 * @param mensagemOuChave
	 *            a mensagem ou a chave de recuperação da mensagem.
	 */
	public ExcecaoLCRGracePeriod(String mensagemOuChave) {
		// With a bare null argument this overload and the Throwable one both apply. The compiler
		// rejects the call unless it is cast.
		super(mensagemOuChave);
	}

	/**
	 * Cria uma instância dotada de uma chave de recuperação de mensagem e uma lista de parâmetros.
	 * 
	 * @param chave
	 *            a chave de recuperação da mensagem.
	 * @param parametros
	 *            os parâmetros a serem aplicados a mensagem gerada a partir da chave de recuperação.
	 */
	public ExcecaoLCRGracePeriod(String chave, Object... parametros) {
		// Fixed-arity overloads win, so two strings go to the complement constructor. Reaching
		// this one with a single parameter takes an explicit array or a cast.
		super(chave, parametros);
	}

	/**
	 * Cria uma instância dotada de uma mensagem ou uma chave de recuperação e um complemento da mensagem.
	 * 
	 * @param mensagemOuChave
	 *            a mensagem ou a chave de recuperação da mensagem.
	 * @param complemento
	 *            o complemento da mensagem.
	 */
	public ExcecaoLCRGracePeriod(String mensagemOuChave, String complemento) {
		super(mensagemOuChave, complemento);
	}

	/**
	 * Cria uma instância dotada de uma chave de recuperação de mensagem de erro e a sua causa.
	 * 
	 * @param chave
	 *            a chave de recuperação da mensagem de erro.
	 * @param complemento
	 *            o complemento da mensagem.
	 * @param causa
	 *            a causa da exceção.
	 */
	public ExcecaoLCRGracePeriod(String chave, String complemento, Throwable causa) {
		super(chave, complemento, causa);
	}

	/**
	 * Cria uma instância dotada de uma mensagem ou uma chave de recuperação e a causa da exceção.
	 * 
	 * @param mensagemOuChave
	 *            a mensagem ou a chave de recuperação da mensagem.
	 * @param causa
	 *            a causa da exceção.
	 */
	public ExcecaoLCRGracePeriod(String mensagemOuChave, Throwable causa) {
		super(mensagemOuChave, causa);
	}

	/**
	 * Cria uma instância dotada de uma chave de recuperação de mensagem, uma lista de parâmetros e a causa da exceção.
	 * 
	 * @param chave
	 *            a chave de recuperação da mensagem.
	 * @param causa
	 *            a causa da exceção.
	 * @param parametros
	 *            os parâmetros a serem aplicados a mensagem gerada a partir da chave de recuperação.
	 */
	public ExcecaoLCRGracePeriod(String chave, Throwable causa, Object... parametros) {
		// Only a String and a Throwable select the two-argument constructor above, not this one.
		super(chave, causa, parametros);
	}

	/**
	 * Cria uma instância dotada da chave padrão de recuperação de mensagem e da causa da exceção.
	 * 
	 * @param causa
	 *            a causa da exceção.
	 */
	public ExcecaoLCRGracePeriod(Throwable causa) {
		// Cause-only creation still passes this class's default key.
		super(CHAVE_PADRAO, causa);
	}
}

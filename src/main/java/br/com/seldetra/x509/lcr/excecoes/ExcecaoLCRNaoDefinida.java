package br.com.seldetra.x509.lcr.excecoes;

/**
 * Indica que a LCR está nula.
 * 
 *
 */
public class ExcecaoLCRNaoDefinida extends ExcecaoLCR {

	/**
	 * A versão serial desta classe.
	 */
	private static final long serialVersionUID = -8063581505540900399L;

	/**
	 * A constante que armazena a chave padrão responsável pela mensagem de
	 * erro.
	 */
	private static final String CHAVE_PADRAO = "excecao.x509.lcr.nula";

	/**
	 * Cria uma instância dotada de uma chave de recuperação de mensagem.
	 */
	public ExcecaoLCRNaoDefinida() {
		// Uses "excecao.x509.lcr.nula", this class's own key, rather than the base LCR key.
		super(CHAVE_PADRAO);
	}

	/**
	 * Cria uma instância dotada de uma mensagem ou uma chave de recuperação.
	 * 
	 * @param mensagemOuChave
	 *            a mensagem ou a chave de recuperação da mensagem.
	 */
	public ExcecaoLCRNaoDefinida(String mensagemOuChave) {
		// A bare null here is ambiguous with the Throwable constructor and fails to compile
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
	public ExcecaoLCRNaoDefinida(String chave, Object... parametros) {
		// Two plain strings resolve to the complement constructor, since fixed-arity overloads are
		// chosen before varargs.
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
	public ExcecaoLCRNaoDefinida(String mensagemOuChave, String complemento) {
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
	public ExcecaoLCRNaoDefinida(String chave, String complemento, Throwable causa) {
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
	public ExcecaoLCRNaoDefinida(String mensagemOuChave, Throwable causa) {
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
	public ExcecaoLCRNaoDefinida(String chave, Throwable causa, Object... parametros) {
		// Given only a String and a Throwable, the compiler picks the two-argument constructor
		// above instead of this one.
		super(chave, causa, parametros);
	}

	/**
	 * Cria uma instância dotada da chave padrão de recuperação de mensagem e
	 * da causa da exceção.
	 * 
	 * @param causa
	 *            a causa da exceção.
	 */
	public ExcecaoLCRNaoDefinida(Throwable causa) {
		// Cause-only creation keeps this class's default key, whatever the cause.
		super(CHAVE_PADRAO, causa);
	}
}

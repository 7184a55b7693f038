package br.com.seldetra.x509.lcr.excecoes;

/**
 * Indica que a LCR é inválida.
 * 
 * 
 */
public class ExcecaoLCRInvalida extends ExcecaoLCR {

	/**
	 * A versão serial desta classe.
	 */
	private static final long serialVersionUID = -342409822284275710L;

	/**
	 * A constante que armazena a chave padrão responsável pela mensagem de
	 * erro.
	 */
	private static final String CHAVE_PADRAO = "excecao.x509.lcr.invalida";

	/**
	 * Cria uma instância dotada de uma chave de recuperação de mensagem.
	 */
	public ExcecaoLCRInvalida() {
		// Passes "excecao.x509.lcr.invalida", this class's key, up the chain instead of the base
		// LCR key.
		super(CHAVE_PADRAO);
	}

	/**
	 * Cria uma instância dotada de uma mensagem ou uma chave de recuperação.
	 * 
	 * @param mensagemOuChave
	 *            a mensagem ou a chave de recuperação da mensagem.
	 */
	public ExcecaoLCRInvalida(String mensagemOuChave) {
		// A literal null is ambiguous between this constructor and the Throwable one, so it needs
		// a cast to compile.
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
	public ExcecaoLCRInvalida(String chave, Object... parametros) {
		// Java picks fixed-arity overloads before varargs, so exactly two strings land on the
		// complement constructor, not here.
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
	public ExcecaoLCRInvalida(String mensagemOuChave, String complemento) {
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
	public ExcecaoLCRInvalida(String chave, String complemento, Throwable causa) {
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
	public ExcecaoLCRInvalida(String mensagemOuChave, Throwable causa) {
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
	public ExcecaoLCRInvalida(String chave, Throwable causa, Object... parametros) {
		// A String and a Throwable alone resolve to the two-argument constructor above, so this
		// one needs at least one parameter or an explicit array.
		super(chave, causa, parametros);
	}

	/**
	 * Cria uma instância dotada da chave padrão de recuperação de mensagem e
	 * da causa da exceção.
	 * 
	 * @param causa
	 *            a causa da exceção.
	 */
	public ExcecaoLCRInvalida(Throwable causa) {
		// Cause-only creation keeps this class's default key.
		super(CHAVE_PADRAO, causa);
	}
}

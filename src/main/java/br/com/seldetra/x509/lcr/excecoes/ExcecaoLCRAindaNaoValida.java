package br.com.seldetra.x509.lcr.excecoes;

/**
 * Indica que a LCR ainda não está válida.
 * 
 *
 */
public class ExcecaoLCRAindaNaoValida extends ExcecaoLCR {

	/**
	 * A versão serial desta classe.
	 */
	private static final long serialVersionUID = -4998620299456417655L;

	/**
	 * A constante que armazena a chave padrão responsável pela mensagem de
	 * erro.
	 */
	private static final String CHAVE_PADRAO = "excecao.x509.lcr.ainda.nao.valida";

	/**
	 * Cria uma instância dotada de uma chave de recuperação de mensagem.
	 */
	public ExcecaoLCRAindaNaoValida() {
		// Passes this class's own key, "excecao.x509.lcr.ainda.nao.valida", not the base LCR key.
		super(CHAVE_PADRAO);
	}

	/**
	 * Cria uma instância dotada de uma mensagem ou uma chave de recuperação.
	 * 
	 * @param mensagemOuChave
	 *            a mensagem ou a chave de recuperação da mensagem.
	 */
	public ExcecaoLCRAindaNaoValida(String mensagemOuChave) {
		// Calling this with a bare null is ambiguous with the Throwable constructor and needs a
		// cast to compile.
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
	public ExcecaoLCRAindaNaoValida(String chave, Object... parametros) {
		// Two plain strings select the complement constructor, because Java picks fixed-arity
		// overloads before varargs ones. Reaching this one with a single parameter takes an
		// explicit array or a cast.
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
	public ExcecaoLCRAindaNaoValida(String mensagemOuChave, String complemento) {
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
	public ExcecaoLCRAindaNaoValida(String chave, String complemento, Throwable causa) {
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
	public ExcecaoLCRAindaNaoValida(String mensagemOuChave, Throwable causa) {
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
	public ExcecaoLCRAindaNaoValida(String chave, Throwable causa, Object... parametros) {
		// A String and a Throwable alone resolve to the two-argument constructor above, not to
		// this one with an empty parameter list.
		super(chave, causa, parametros);
	}

	/**
	 * Cria uma instância dotada da chave padrão de recuperação de mensagem e
	 * da causa da exceção.
	 * 
	 * @param causa
	 *            a causa da exceção.
	 */
	public ExcecaoLCRAindaNaoValida(Throwable causa) {
		// Cause-only creation still carries this class's default key.
		super(CHAVE_PADRAO, causa);
	}
}

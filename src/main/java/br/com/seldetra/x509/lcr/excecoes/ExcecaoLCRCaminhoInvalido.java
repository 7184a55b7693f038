package br.com.seldetra.x509.lcr.excecoes;

/**
 * Indica que o caminho da LCR é inválido.
 * 
 */
public class ExcecaoLCRCaminhoInvalido extends ExcecaoLCR {

	/**
	 * A versão serial desta classe.
	 */
	private static final long serialVersionUID = -3897841732617136725L;

	/**
	 * A constante que armazena a chave padrão responsável pela mensagem de erro.
	 */
	private static final String CHAVE_PADRAO = "excecao.x509.lcr.caminho.invalido";

	/**
	 * Cria uma instância dotada de uma chave de recuperação de mensagem.
	 */
	public ExcecaoLCRCaminhoInvalido() {
		// Sends this class's key, "excecao.x509.lcr.caminho.invalido", instead of the base LCR
		// key.
		super(CHAVE_PADRAO);
	}

	/**
	 * Cria uma instância dotada de uma mensagem ou uma chave de recuperação.
	 * 
	 * @param mensagemOuChave
	 *            a mensagem ou a chave de recuperação da mensagem.
	 */
	public ExcecaoLCRCaminhoInvalido(String mensagemOuChave) {
		// A literal null matches both this constructor and the Throwable one. The call is
		// ambiguous and needs a cast.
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
	public ExcecaoLCRCaminhoInvalido(String chave, Object... parametros) {
		// Two strings bind to the complement constructor, since fixed-arity overloads win over
		// varargs. An explicit array or a cast is needed to land here with one parameter.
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
	public ExcecaoLCRCaminhoInvalido(String mensagemOuChave, String complemento) {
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
	public ExcecaoLCRCaminhoInvalido(String chave, String complemento, Throwable causa) {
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
	public ExcecaoLCRCaminhoInvalido(String mensagemOuChave, Throwable causa) {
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
	public ExcecaoLCRCaminhoInvalido(String chave, Throwable causa, Object... parametros) {
		// A String plus a Throwable with nothing else goes to the two-argument constructor above,
		// not here.
		super(chave, causa, parametros);
	}

	/**
	 * Cria uma instância dotada da chave padrão de recuperação de mensagem e da causa da exceção.
	 * 
	 * @param causa
	 *            a causa da exceção.
	 */
	public ExcecaoLCRCaminhoInvalido(Throwable causa) {
		// Cause-only creation still uses this class's default key.
		super(CHAVE_PADRAO, causa);
	}
}

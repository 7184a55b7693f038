package br.com.seldetra.x509.lcr.excecoes;

/**
 * Indica que a assinatura da LCR é inválida.
 * 
 *
 */
public class ExcecaoLCRAssinaturaInvalida extends ExcecaoLCR {

	/**
	 * A versão serial desta classe.
	 */
	private static final long serialVersionUID = 7376387271232549796L;

	/**
	 * A constante que armazena a chave padrão responsável pela mensagem de
	 * erro.
	 */
	private static final String CHAVE_PADRAO = "excecao.x509.lcr.assinatura.invalida";

	/**
	 * Cria uma instância dotada de uma chave de recuperação de mensagem.
	 */
	public ExcecaoLCRAssinaturaInvalida() {
		// Passes "excecao.x509.lcr.assinatura.invalida" up the chain, so the message comes from
		// this class's key rather than the base LCR key.
		super(CHAVE_PADRAO);
	}

	/**
	 * Cria uma instância dotada de uma mensagem ou uma chave de recuperação.
	 * 
	 * @param mensagemOuChave
	 *            a mensagem ou a chave de recuperação da mensagem.
	 */
	public ExcecaoLCRAssinaturaInvalida(String mensagemOuChave) {
		// A bare null here clashes with the Throwable constructor. Without a cast the call does
		// not compile.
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
	public ExcecaoLCRAssinaturaInvalida(String chave, Object... parametros) {
		// Java tries fixed-arity overloads first, so exactly two strings reach the complement
		// constructor, not this varargs one with one parameter.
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
	public ExcecaoLCRAssinaturaInvalida(String mensagemOuChave, String complemento) {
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
	public ExcecaoLCRAssinaturaInvalida(String chave, String complemento, Throwable causa) {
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
	public ExcecaoLCRAssinaturaInvalida(String mensagemOuChave, Throwable causa) {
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
	public ExcecaoLCRAssinaturaInvalida(String chave, Throwable causa, Object... parametros) {
		// Given only a String and a Throwable, the compiler picks the two-argument constructor
		// above, so this one is reached only with at least one parameter or an explicit array.
		super(chave, causa, parametros);
	}

	/**
	 * Cria uma instância dotada da chave padrão de recuperação de mensagem e
	 * da causa da exceção.
	 * 
	 * @param causa
	 *            a causa da exceção.
	 */
	public ExcecaoLCRAssinaturaInvalida(Throwable causa) {
		// Cause-only creation keeps this class's default key.
		super(CHAVE_PADRAO, causa);
	}
}

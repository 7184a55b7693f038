package br.com.seldetra.signer.base.politica.excecoes;

import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;

/**
 * Signature-policy exception whose message is resolved from a property key, falling back to
 * "excecao.signer.pa".
 */
public class ExcecaoPoliticaAssinatura extends ExcecaoSigner{

	/**
	 * Para implementar a interface Serializable
	 */
	private static final long serialVersionUID = 1161877565317539822L;
	/**
	 * The default key used by the no-argument constructor and the cause-only constructor.
	 */
	private static String chaveMensagemPadrao = "excecao.signer.pa";


	// --------------------------------------------------------------------------------------------------------
	// construtores
	// --------------------------------------------------------------------------------------------------------
	public ExcecaoPoliticaAssinatura () {
		super(chaveMensagemPadrao);
	}

	/**
	 * The private constructors can only be called from inside this class; other classes must use
	 * the public ones.
	 */
	private ExcecaoPoliticaAssinatura(String chaveMensagem) {
		super(chaveMensagem);
	}
	
	/**
	 * @param chaveMsgPT mensagem localizada no properties com os elementos formatados com parâmetros
	 * {@param parametrosChaveMsgPT} que compõem a mensagem
	 * 
	 * @param parametrosChaveMsgPT array de parâmetros que serão atualizados na mensagem formatada 
	 * {@param chaveMsgPT} caso a mensagem no idioma Português não possua uma tradução o Inglês será considerado, 
	 * <br>caso não possua mensagem em ambos os idiomas uma mensagem desconhecida 
	 * (excecao.signer.idioma.indisponivel)será utilizada.
	 */
	public ExcecaoPoliticaAssinatura(String chaveMsgPT, Object ... parametrosChaveMsgPT){
		super(chaveMsgPT, parametrosChaveMsgPT);
	}
	
	/**
	 * @param chaveMsgPT mensagem no idioma Português.
	 * @param chaveMsgEN mensagem no idioma Inglês que será utilizada caso não exista a mensagem em Português
	 *  <br>caso não possua mensagem em ambos os idiomas uma mensagem desconhecida 
	 * (excecao.signer.idioma.indisponivel)será utilizada.
	 */
	private ExcecaoPoliticaAssinatura(String chaveMsgPT, String chaveMsgEN){
		super(chaveMsgEN, chaveMsgPT);
	}

	/**
	 * @param chaveMsgPT mensagem no idioma Português.
	 * @param chaveMsgEN mensagem no idioma Inglês que será utilizada caso não exista a mensagem em Português
	 * @param cause
	 * <br>caso não possua mensagem em ambos os idiomas uma mensagem desconhecida 
	 * (excecao.signer.idioma.indisponivel)será utilizada.
	 */
	private ExcecaoPoliticaAssinatura(String chaveMsgPT, String chaveMsgEN, Throwable cause){
		super(chaveMsgEN, chaveMsgPT, cause);
	}
	
	private ExcecaoPoliticaAssinatura(String message, Throwable cause){
		super(message, cause);
	}
	
	/**
	 * @param chaveMensagem mensagem localizada no properties com os elementos formatados com parâmetros
	 * {@param cause} que compõem a mensagem
	 * 
	 * @param cause causa gerada.
	 * @param elementInformative array de parâmetros que serão atualizados na mensagem formatada 
	 * {@param mensagem} caso a mensagem no idioma Português não possua uma tradução o Inglês será considerado, 
	 * <br>caso não possua mensagem em ambos os idiomas uma mensagem desconhecida 
	 * (excecao.signer.idioma.indisponivel)será utilizada.
	 */
	public ExcecaoPoliticaAssinatura(String chaveMensagem, Throwable cause, Object ... elementInformative) {
		// The cause comes before the varargs, so every value after it is treated as a message
		// parameter.
		super(chaveMensagem, cause, elementInformative);
	}

	/**
	 * @param cause causa gerada.
	 * 
	 * <br>caso não possua mensagem em ambos os idiomas uma mensagem desconhecida 
	 * (excecao.signer.idioma.indisponivel) será utilizada.
	 */
	public ExcecaoPoliticaAssinatura(Throwable cause) {
		// Pairs the default key with the cause; no key-specific text is chosen.
		super(chaveMensagemPadrao, cause);
	}
	// --------------------------------------------------------------------------------------------------------
}

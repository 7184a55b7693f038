/*
 * Base checked exception that keeps a message key in chave next to the text given to Exception.
 * Most constructors build that text by passing the key, plus any arguments, to
 * Mensagens.getInstance().getString. The two constructors taking mensagem and chave use the given
 * text unchanged.
 */
package br.com.seldetra.x509.excecoes;

import br.com.seldetra.x509.util.Mensagens;

public class ExcecaoX509 extends Exception {
	private static final long serialVersionUID = 2630665848074640820L;
	private static final String chaveMensagem = "excecao.x509";
	/**
	 * Set by every constructor and returned by both getChave and getChaveErro.
	 */
	private final String chave;

	public ExcecaoX509() {
		super(Mensagens.getInstance().getString(chaveMensagem));
		this.chave = chaveMensagem;
	}

	public ExcecaoX509(String chave) {
		super(Mensagens.getInstance().getString(chave));
		this.chave = chave;
	}

	public ExcecaoX509(String chave, Object... argumentos) {
		super(Mensagens.getInstance().getString(chave, argumentos));
		this.chave = chave;
	}

	/**
	 * Two String arguments bind here because non-varargs overloads are tried first. A key with a
	 * single String format argument must therefore pass an explicit Object array to reach the
	 * varargs constructor.
	 */
	public ExcecaoX509(String mensagem, String chave) {
		super(mensagem);
		this.chave = chave;
	}

	public ExcecaoX509(String mensagem, String chave, Throwable throwable) {
		super(mensagem, throwable);
		this.chave = chave;
	}

	public ExcecaoX509(String chave, Throwable cause) {
		super(Mensagens.getInstance().getString(chave), cause);
		this.chave = chave;
	}

	public ExcecaoX509(String chave, Throwable cause, Object... argumentos) {
		super(Mensagens.getInstance().getString(chave, argumentos), cause);
		this.chave = chave;
	}

	public ExcecaoX509(Throwable cause) {
		super(Mensagens.getInstance().getString(chaveMensagem), cause);
		this.chave = chaveMensagem;
	}

	public String getChave() {
		return chave;
	}

	public String getChaveErro() {
		return chave;
	}

}

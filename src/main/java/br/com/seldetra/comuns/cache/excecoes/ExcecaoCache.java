/*
 * Checked exception whose message is looked up by key in the shared Mensagens bundle, optionally
 * formatted with arguments, and which keeps that key so callers can read it back through getChave.
 */
package br.com.seldetra.comuns.cache.excecoes;

import br.com.seldetra.comuns.cache.util.Mensagens;

public class ExcecaoCache extends Exception {

	private static final long serialVersionUID = -6884302213875999445L;
	private static final String CHAVE_PADRAO = "excecao.cache";
	/**
	 * Starts at the default key, so the no-argument and Throwable-only constructors report
	 * CHAVE_PADRAO without calling setChave.
	 */
	private String chaveErro = CHAVE_PADRAO;

	public ExcecaoCache() {
		super(Mensagens.getInstance().getString(CHAVE_PADRAO));
	}

	public ExcecaoCache(String chave) {
		super(Mensagens.getInstance().getString(chave));
		setChave(chave);
	}

	public ExcecaoCache(Throwable e) {
		super(Mensagens.getInstance().getString(CHAVE_PADRAO), e);
	}

	/**
	 * A call with exactly two strings binds here rather than to the varargs constructor, so its
	 * first string becomes the literal message, not a lookup key.
	 */
	public ExcecaoCache(String mensagem, String chave) {
		super(mensagem);
		setChave(chave);
	}

	public ExcecaoCache(String chave, Object... args) {
		super(Mensagens.getInstance().getString(chave, args));
		setChave(chave);
	}

	public ExcecaoCache(String chave, Throwable e) {
		super(Mensagens.getInstance().getString(chave), e);
		setChave(chave);
	}

	public ExcecaoCache(String mensagem, String chave, Throwable e) {
		super(mensagem, e);
		setChave(chave);
	}

	public ExcecaoCache(String chave, Throwable e, Object... args) {
		super(Mensagens.getInstance().getString(chave, args), e);
		setChave(chave);
	}

	public String getChave() {
		return chaveErro;
	}

	public void setChave(String chaveErro) {
		this.chaveErro = chaveErro;
	}
}

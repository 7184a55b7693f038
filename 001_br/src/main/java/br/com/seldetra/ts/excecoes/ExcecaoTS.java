/*
 * Checked exception whose message is looked up in the Mensagens singleton by a key, with optional
 * format arguments, unless ready-made message text is passed in. The key and the arguments are
 * kept so callers can read them back. Constructors without a key fall back to the default key in
 * chavePadrao.
 */
package br.com.seldetra.ts.excecoes;

import br.com.seldetra.ts.BRyTSSDK.Mensagens;

public class ExcecaoTS extends Exception {
	private static final long serialVersionUID = -4697006659000308623L;
	private static String chavePadrao = "excecao.ts";
	private String chave;
	/**
	 * Stays null unless one of the two varargs constructors is used.
	 */
	private Object[] args;
	public ExcecaoTS(){
		super(Mensagens.getInstancia().getMensagem(chavePadrao));
		this.chave = chavePadrao;
	}
	public ExcecaoTS(final String chave){
		super(Mensagens.getInstancia().getMensagem(chave));
		this.chave = chave;
	}
	public ExcecaoTS(final String chave, final Object...args){
		super(Mensagens.getInstancia().getMensagem(chave, args));
		this.setChave(chave);
		this.setArgs(args);
	}
	/**
	 * A call with two String arguments binds here rather than to the key-plus-varargs constructor,
	 * because Java prefers the fixed-arity overload. The first string is then used as the message
	 * text without any lookup.
	 */
	public ExcecaoTS(final String mensagemSemChave, final String chave){
		super(mensagemSemChave);
		this.chave = chave;
	}
	public ExcecaoTS(final String mensagemSemChave, final String chave, final Throwable throwable){
		super(mensagemSemChave, throwable);
		this.chave = chave;
	}
	public ExcecaoTS(final String chave, final Throwable throwable){
		super(Mensagens.getInstancia().getMensagem(chave), throwable);
		this.chave = chave;
	}
	public ExcecaoTS(final String chave, final Throwable throwable, final Object...args){
		super(Mensagens.getInstancia().getMensagem(chave, args), throwable);
		this.setArgs(args);
		this.setChave(chave);
	}
	public ExcecaoTS(Throwable throwable){
		super(Mensagens.getInstancia().getMensagem(chavePadrao),throwable);
		this.chave = chavePadrao;
	}
	public String getChave() {
		return chave;
	}
	/**
	 * @return argumentos da mensagem
	 */
	public Object[] getArgs() {
		return args;
	}
	/**
	 * @param chave the chave to set
	 */
	private void setChave(String chave) {
		this.chave = chave;
	}
	/**
	 * @param args the args to set
	 */
	private void setArgs(Object[] args) {
		this.args = args;
	}	
}

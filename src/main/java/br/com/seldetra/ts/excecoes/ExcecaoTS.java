package br.com.seldetra.ts.excecoes;

import br.com.seldetra.ts.BRyTSSDK.Mensagens;

/**
 * Exceção genérica que representa erros que podem ocorrer durante o processo de
 * carimbos do tempo.
 * 
 *
 */
public class ExcecaoTS extends Exception {

	/**
	 * Identificador de serialização da classe.
	 */
	private static final long serialVersionUID = -4697006659000308623L;

	/**
	 * Key used by the constructors that receive no key.
	 */
	private static String chavePadrao = "excecao.ts";
	private String chave;
	/**
	 * Only the varargs constructors assign this, so it stays null otherwise.
	 */
	Object[] args;

	/**
	 * Cria uma nova instância sem erros específicos.
	 */
	public ExcecaoTS() {
		super(Mensagens.getInstancia().getMensagem(chavePadrao));
		this.chave = chavePadrao;
	}

	/**
	 * Cria uma nova instância com os dados passados como parâmetro.
	 * 
	 * @param chave Indica a chave para recuperar a mensagem da exceção.
	 */
	public ExcecaoTS(String chave) {
		super(Mensagens.getInstancia().getMensagem(chave));
		this.chave = chave;
	}

	/**
	 * Cria uma nova instância com os dados passados como parâmetro.
	 * 
	 * @param chave Indica a chave para recuperar a mensagem da exceção.
	 * @param args  Argumentos que indicam como a mensagem deverá ser montada.
	 */
	public ExcecaoTS(String chave, Object... args) {
		// Overload resolution matters here. A key plus a Throwable selects (String, Throwable).
		// Two Strings select (mensagem, chave), which takes the first String as the literal
		// message and the second as the key.
		super(Mensagens.getInstancia().getMensagem(chave, args));
		this.chave = chave;
		this.args = args;
	}
	

	/**
	 * Cria uma nova instância com os dados passados como parâmetro.
	 * 
	 * @param mensagem Indica a mensagem diretamente.
	 * @param chave Indica a chave para recuperar a mensagem da exceção.
	 */
	public ExcecaoTS(String mensagem, String chave) {
		// The message is used as given, with no lookup by key.
		super(mensagem);
		this.chave = chave;
	}

	/**
	 * Cria uma nova instância com os dados passados como parâmetro.
	 * 
	 * @param mensagem Indica a mensagem diretamente.
	 * @param chave Indica a chave para recuperar a mensagem da exceção.
	 * @param cause Exceção que gerou este erro.
	 */
	public ExcecaoTS(String mensagem, String chave, Throwable cause) {
		super(mensagem, cause);
		this.chave = chave;
	}
	
	/**
	 * Cria uma nova instância com os dados passados como parâmetro.
	 * 
	 * @param chave Indica a chave para recuperar a mensagem da exceção.
	 * @param cause Exceção que gerou este erro.
	 */
	public ExcecaoTS(String chave, Throwable cause) {
		super( Mensagens.getInstancia().getMensagem(chave), cause);
		this.chave = chave;
	}
	
	/**
	 * Cria uma nova instância com os dados passados como parâmetro.
	 * 
	 * @param chave Indica a chave para recuperar a mensagem da exceção.
	 * @param cause Exceção que gerou este erro.
	 * @param args	Argumentos que indicam como a mensagem deverá ser montada.
	 */
	public ExcecaoTS(String chave, Throwable cause, Object... args) {
		// Args are kept so callers can read them back through getArgs.
		super( Mensagens.getInstancia().getMensagem(chave, args), cause );
		this.args = args;
		this.chave = chave;
	}

	/**
	 * Cria uma nova instância com a chave padrão e a causa informada.
	 * 
	 * @param cause Exceção que gerou este erro.
	 */
	public ExcecaoTS(Throwable cause) {
		super( Mensagens.getInstancia().getMensagem(chavePadrao), cause);
		this.chave = chavePadrao;
	}
	
	/**
	 * Retorna a chave utilizada para pesquisar a mensagem de erro desta exceção.
	 * 
	 * @return	Chave de pesquisa de mensagem de erro.
	 */
	public String getChave() {
		return chave;
	}
	
	/**
	 * Retorna os argumentos de formatação da mensagem de erro.
	 * 
	 * @return	Argumentos da mensagem de erro.
	 */
	public Object[] getArgs() {
		return args;
	}

	/**
	 * @param chave
	 *            the chave to set
	 */
	@SuppressWarnings("unused")
	private void setChave(String chave) {
		this.chave = chave;
	}

	/**
	 * @param args
	 *            the args to set
	 */
	@SuppressWarnings("unused")
	private void setArgs(Object[] args) {
		this.args = args;
	}

}

package br.com.seldetra.comuns.status.base;

/**
 * Mensagem de um status: chave do bundle, descrição já formatada, argumentos usados na formatação
 * e, opcionalmente, a exceção que a originou.
 */
public class ChaveDescricao {

	private String chave;
	private String descricao;
	private Object[] args;
	private Exception excecao;

	public ChaveDescricao(String chave, String descricao) {
		this(chave, descricao, new Object[0]);
	}

	public ChaveDescricao(String chave, String descricao, Object[] args) {
		this.chave = chave;
		this.descricao = descricao;
		this.args = args;
	}

	public String getChave() {
		return chave;
	}

	public String getDescricao() {
		return descricao;
	}

	public Object[] getArgs() {
		return args;
	}

	public Exception getExcecao() {
		return excecao;
	}

	public void setExcecao(Exception excecao) {
		this.excecao = excecao;
	}

	@Override
	public String toString() {
		return chave + ": " + descricao;
	}
}

package br.com.seldetra.hub.model;

/**
 * Nodo XML a ser assinado: pelo id, ou pelo nome com o namespace.
 */
public class ConfiguracaoNodoDTO {

	private String id;

	private String nome;

	private String namespace;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

}

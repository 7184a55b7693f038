package br.com.seldetra.signer.xml.util.interno;

import java.io.Serializable;

/**
 * @description Identificador de um node em um conjunto de XML's 
 */
public class NomeNodo implements Serializable {

	private static final long serialVersionUID = 3672984675805652397L;
	
	/**
	 * @description Qualified Name de um node
	 */
	public String nome;
	/**
	 * @description Id padrão de um node
	 */
	public String id;
	/**
	 * @description Namespace de um node
	 */
	public String namespace;
	/**
	 * Tipo do nodo
	 */
	public Tipo tipo;
	
	/**
	 * @description Tipos de nodo
	 */
	public enum Tipo{
		/**
		 * Referencia o documento inteiro
		 */
		DOCUMENTO,
		/**
		 * Referecia um nodo utilizando um ID
		 */
		ID,
		/**
		 * Referencia um nodo utilizando seu nome qualificado 
		 */
		NOME
	}
	
	/**
	 * An empty id marks the whole document (DOCUMENTO), and any other value marks an ID reference.
	 * A null id is not accepted: the equals call throws NullPointerException. nome and namespace
	 * stay null.
	 */
	public NomeNodo(String id) {
		this.id = id;
		if(this.id.equals(""))
			this.tipo = Tipo.DOCUMENTO;
		else this.tipo = Tipo.ID;
	}
	
	/**
	 * Nulls are replaced so that equals compares plain strings. A null namespace becomes "", and a
	 * null nome becomes the text "null", which then matches a node really named "null". id stays
	 * null.
	 */
	public NomeNodo(String nome, String namespace) {
		if(namespace != null)
			this.namespace = namespace;
		else this.namespace = "";
		if(nome != null)
			this.nome = nome;
		else this.nome = "null";
		this.tipo = Tipo.NOME;
	}
	
	/**
	 * @return the nome
	 */
	@SuppressWarnings("unused")
	private String getNome() {
		return nome;
	}

	/**
	 * @param nome the nome to set
	 */
	@SuppressWarnings("unused")
	private void setNome(String nome) {
		this.nome = nome;
	}

	/**
	 * @return the id
	 */
	@SuppressWarnings("unused")
	private String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	@SuppressWarnings("unused")
	private void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the namespace
	 */
	@SuppressWarnings("unused")
	private String getNamespace() {
		return namespace;
	}

	/**
	 * @param namespace the namespace to set
	 */
	@SuppressWarnings("unused")
	private void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	/**
	 * @return the tipo
	 */
	@SuppressWarnings("unused")
	private Tipo getTipo() {
		return tipo;
	}

	/**
	 * @param tipo the tipo to set
	 */
	@SuppressWarnings("unused")
	private void setTipo(Tipo tipo) {
		this.tipo = tipo;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof NomeNodo))
			return false;
		NomeNodo nn = (NomeNodo)obj;
		// All four fields must match. A null field equals only a null field. The non-short-circuit
		// & evaluates every comparison, which changes nothing in the result.
		return (this.id == null? nn.id == null : this.id.equals(nn.id)) & 
			   (this.namespace == null? nn.namespace == null : this.namespace.equals(nn.namespace)) & 
			   (this.nome == null? nn.nome == null : this.nome.equals(nn.nome)) & 
			   (this.tipo == null? nn.tipo == null : this.tipo.equals(nn.tipo));
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + (this.id == null ? 0 : this.id.hashCode());
		result = 31 * result + (this.namespace == null ? 0 : this.namespace.hashCode());
		result = 31 * result + (this.nome == null ? 0 : this.nome.hashCode());
		result = 31 * result + (this.tipo == null ? 0 : this.tipo.hashCode());
		return result;
	}
	
}

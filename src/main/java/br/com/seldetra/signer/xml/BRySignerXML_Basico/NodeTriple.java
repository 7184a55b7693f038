package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import org.w3c.dom.Node;

/**
 * Plain holder of three DOM nodes: the Signature element, the content (document or Object) node
 * and the signed node; the fields are public, so the private accessors are optional.
 */
public class NodeTriple {
	public Node nodoAssinatura;
	public Node nodoConteudo;
	public Node nodoAssinado;

	private void setNodoAssinatura(Node nodoAssinatura) {
		this.nodoAssinatura = nodoAssinatura;
	}

	private Node getNodoAssinatura() {
		return this.nodoAssinatura;
	}

	private void setNodoAssinado(Node nodoAssinado) {
		this.nodoAssinado = nodoAssinado;
	}

	private Node getNodoAssinado() {
		return this.nodoAssinado;
	}

	private void setNodoConteudo(Node nodoConteudo) {
		this.nodoConteudo = nodoConteudo;
	}

	private Node getNodoConteudo() {
		return this.nodoConteudo;
	}
}

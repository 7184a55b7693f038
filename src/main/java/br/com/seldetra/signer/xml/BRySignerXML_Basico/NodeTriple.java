package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import org.w3c.dom.Node;

/**
 * Plain holder of three DOM nodes; the fields are public, so the private accessors are optional.
 */
public class NodeTriple {
	public Node firstNode;
	public Node secondNode;
	public Node thirdNode;

	private void setFirstNode(Node firstNode) {
		this.firstNode = firstNode;
	}

	private Node getFirstNode() {
		return this.firstNode;
	}

	private void setThirdNode(Node thirdNode) {
		this.thirdNode = thirdNode;
	}

	private Node getThirdNode() {
		return this.thirdNode;
	}

	private void setSecondNode(Node secondNode) {
		this.secondNode = secondNode;
	}

	private Node getSecondNode() {
		return this.secondNode;
	}
}

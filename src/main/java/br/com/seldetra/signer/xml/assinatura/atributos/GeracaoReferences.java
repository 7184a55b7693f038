/*
 * Computes the digest of every Reference in the signature's SignedInfo and writes it into the DOM
 * form of the signature. For each ReferenceType of the JAXB SignatureType, gerarAtributo gets the
 * bytes to hash. These are either the raw detached content or the output of obtemConteudo, which
 * picks a node from the NodeTriple and runs the reference's transforms. The bytes are hashed with
 * the context's algorithm, and the wrapped Base64 is stored in the matching DigestValue under
 * nodoAssinatura. findReferenceById relies on the referencias list that gerarAtributo creates.
 */
package br.com.seldetra.signer.xml.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.IdGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.NodeTriple;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.XmlDsigTransforms;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.ReferenceType;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.signer.xml.util.FormatoAssinatura;
import br.com.seldetra.x509.util.X509Util;

import com.sun.org.apache.xml.internal.security.signature.XMLSignatureInput;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.DatatypeConverter;
import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;

import org.apache.commons.io.IOUtils;
import org.jcp.xml.dsig.internal.dom.ApacheData;
import org.jcp.xml.dsig.internal.dom.ApacheNodeSetData;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GeracaoReferences extends GeracaoAtributo {
    
    private List<Node> referencias;
    private final XmlDsigTransforms transformador;
    
    public GeracaoReferences(ContextoAssinaturaXML contextoXML, ContextoAssinador contextoAssinador, ObjectFactory fabrica, SignatureType assinatura, int posicao, NodeTriple nodeTriple, IdGenerator geradorId) {
		super(contextoXML, contextoAssinador, fabrica, assinatura, posicao, nodeTriple, geradorId);
		this.transformador = new XmlDsigTransforms();
    }
    
    @Override
    public void gerarAtributo() throws ExcecaoXML {
		// Reset on each run; findReferenceById fills it lazily from the DOM and removes each
		// Reference it matches.
		this.referencias = new ArrayList<Node>();
		Node nodeResultante = super.contextoNodo.nodoConteudo;
		for (ReferenceType reference : this.assinatura.getSignedInfo().getReference()) {
		    InputStream conteudo;
		    // In detached format a reference without a Type is hashed over the raw content stored
		    // at posicao, with no transforms. Typed references still go through obtemConteudo.
		    if ((this.contextoXML.getFormatoAssinatura() == FormatoAssinatura.DETACHED) && (reference.getType() == null)) {
			conteudo = this.contextoXML.getConteudo(this.posicao).getInputStream();
		    } else {
			conteudo = obtemConteudo(nodeResultante, reference);
		    }
		    byte[] hash;
		    try {
			// The stream is closed in the finally block whether hashing succeeds or fails, and any
			// hashing error becomes an ExcecaoXML.
			hash = X509Util.calcularHash(this.contextoXML.getAlgoritmoHash(), conteudo);
		    } catch (Exception e1) {
			throw new ExcecaoXML(e1);
		    } finally {
			/* Fecha o I/O do conteudo a assinado */
			IOUtils.closeQuietly(conteudo);
		    }
		    // The digest goes into the DOM, not the JAXB object. The code finds SignedInfo under
		    // nodoAssinatura, then the Reference whose Id equals reference.getId(), then its
		    // DigestValue, whose first child must already be a text node to take the value.
		    if (hash != null) {
			String id = reference.getId();
			Node contexto = super.contextoNodo.nodoAssinatura;
			String digest = DatatypeConverter.printBase64Binary(hash);
			Node signedInfo = findChild(contexto, "SignedInfo");
			Node atual = findReferenceById(signedInfo, id);
			Node nodeSigntatureValue = findChild(atual, "DigestValue");
			Node conteudoNode = nodeSigntatureValue.getFirstChild();
			conteudoNode.setNodeValue(formataBase64String(digest));
			
		    }
		}
	}
    
    private InputStream obtemConteudo(Node conteudo, ReferenceType reference) throws ExcecaoXML {
		Data data;
		String substring = reference.getURI();
		ApacheNodeSetData dadosSelecionados = null;
		Node contexto = super.contextoNodo.nodoAssinatura;
		// The checks run in order, so an empty URI selects the whole content node even when the
		// reference also has a Type.
		if (substring.isEmpty()) { // URI=""
		    XMLSignatureInput documentoInteiro = new XMLSignatureInput(conteudo);
		    // URI="" selects the document without its comment nodes (XML-DSig 4.3.3.3).
		    documentoInteiro.setExcludeComments(true);
		    dadosSelecionados = new ApacheNodeSetData(documentoInteiro);
		    contexto = super.contextoNodo.nodoAssinatura;
		} else if (reference.getType() != null) {
		    // A typed reference other than a countersignature covers the SignedProperties found
		    // under nodoAssinatura, and its transforms run with the content node as context.
		    if (!"http://uri.etsi.org/01903#CountersignedSignature".equals(reference.getType())) {
			substring = substring.substring(1);
			Node signedProperties = findSignedProperties(contexto);
			dadosSelecionados = new ApacheNodeSetData(new XMLSignatureInput(signedProperties));
			contexto = conteudo;
		    } else {
			// A countersignature reference hashes the SignatureValue element of the signed
			// signature node.
			Node signature = super.contextoNodo.nodoAssinado;
			substring = substring.substring(1);
			Node signatureValue = findSignatureValue(signature);
			dadosSelecionados = new ApacheNodeSetData(new XMLSignatureInput(signatureValue));
		    }
		} else {
		    // A non-empty URI without a Type hashes the whole nodoAssinado node.
		    Node signature = super.contextoNodo.nodoAssinado;
		    dadosSelecionados = new ApacheNodeSetData(new XMLSignatureInput(signature));
		    contexto = super.contextoNodo.nodoAssinatura;
		}
		// Transformando com o contexto
		data = transformador.applyTransforms(dadosSelecionados, reference.getTransforms(), contexto);
		// Transforms may end in octets or in a node set. Node set output is serialized to bytes
		// through its XMLSignatureInput, and any other Data type is rejected.
		if (data instanceof OctetStreamData) {
		    return ((OctetStreamData) data).getOctetStream();
		} else if (data instanceof ApacheData) {
		    try {
			((ApacheData) data).getXMLSignatureInput().getOctetStream();
			return new ByteArrayInputStream(((ApacheData) data).getXMLSignatureInput().getBytes());
		    } catch (Exception e) {
			throw new ExcecaoXML(e);
		    }
		}
		throw new ExcecaoXML("excecao.signer.xml.conteudo");
    }
    
    /**
     * Looks only at direct children, by local name, and returns the first SignatureValue; it
     * throws nodo.ausente when there is none.
     */
    private static Node findSignatureValue(Node signatureNode) throws ExcecaoXML {
		NodeList children = signatureNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
		    if ("SignatureValue".equals(children.item(i).getLocalName())) {
			return children.item(i);
		    }
		}
		throw new ExcecaoXML("excecao.signer.xml.nodo.ausente");
	}
    
    /**
     * Walks Object, then QualifyingProperties, then SignedProperties, one level at a time over
     * direct children only. It returns the first SignedProperties found across all Object
     * elements, without checking namespaces.
     */
    private static Node findSignedProperties(Node signatureNode) throws ExcecaoXML {
		NodeList children = signatureNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
		    if ("Object".equals(children.item(i).getLocalName())) {
			NodeList childrenObject = children.item(i).getChildNodes();
			for (int j = 0; j < childrenObject.getLength(); j++) {
			    if ("QualifyingProperties".equals(childrenObject.item(j).getLocalName())) {
				NodeList childrenQualifyingProperties = childrenObject.item(j).getChildNodes();
				for (int k = 0; k < childrenQualifyingProperties.getLength(); k++) {
				    if ("SignedProperties".equals(childrenQualifyingProperties.item(k).getLocalName())) {
					return childrenQualifyingProperties.item(k);
				    }
				}
			    }
			}
		    }
		}
		throw new ExcecaoXML("excecao.signer.xml.nodo.ausente");
    }
    
    @SuppressWarnings("unused")
	private void atualizaDigest(String id, Node signatureElement, String digest) {
		Node signedInfo = findChild(signatureElement, "SignedInfo");
		String idAlvo = id;
		Node nodoSignedInfo = signedInfo;
		Node referencia = null;
		if (this.referencias.isEmpty()) {
		    Node current = nodoSignedInfo.getFirstChild();
		    while (current != null) {
			if ("Reference".equalsIgnoreCase(current.getLocalName())) {
			    this.referencias.add(current);
			}
			current = current.getNextSibling();
		    }
		}
		busca: for (Iterator<Node> iterator = this.referencias.iterator(); iterator.hasNext();) {
		    referencia = iterator.next();
		    NamedNodeMap attributes = referencia.getAttributes();
		    for (int i = 0; i < attributes.getLength(); i++) {
			Node atributo = attributes.item(i);
			if (atributo.getLocalName().equalsIgnoreCase("id")) {
			    if (atributo.getNodeValue().equalsIgnoreCase(idAlvo)) {
					this.referencias.remove(referencia);
					break busca;
			    }
			}
		    }
		    referencia = null;
		}
		Node signatureValue = findChild(referencia, "DigestValue");
		Node firstChild = signatureValue.getFirstChild();
		firstChild.setNodeValue(formataBase64String(digest));
    }
    
    @SuppressWarnings("unused")
	private static Node findChild(Node pai, String nomeFilho) {
		Node filhoAtual = pai.getFirstChild();
		Node proximoFilho = filhoAtual.getNextSibling();
		while (!nomeFilho.equalsIgnoreCase(filhoAtual.getLocalName()) && (proximoFilho != null)) { // getNextSibling()
													    // pode
													    // devolver
													    // null
		    filhoAtual = proximoFilho;
		    proximoFilho = proximoFilho.getNextSibling();
		}
		return filhoAtual;
    }
    
    private Node findReferenceById(Node signedInfo, String refId) {
		Node current = null;
		// The cache is filled from SignedInfo only while it is empty. That holds on the first
		// lookup of a run, and again once every Reference has been matched and removed.
		if (this.referencias.isEmpty()) { // primeira chamada
		    current = signedInfo.getFirstChild();
		    while (current != null) {
			if ("Reference".equalsIgnoreCase(current.getLocalName())) {
			    this.referencias.add(current);
			}
			current = current.getNextSibling();
		    }
		}
		busca: for (Iterator<Node> iterator = this.referencias.iterator(); iterator.hasNext();) {
		    current = iterator.next();
		    NamedNodeMap attributes = current.getAttributes();
		    for (int i = 0; i < attributes.getLength(); i++) {
			Node atributo = attributes.item(i);
			if (atributo.getLocalName().equalsIgnoreCase("id")) {
			    // Id matching ignores case. Removing the match straight from the list works
			    // because the labelled break leaves the loop before the iterator is used again.
			    if (atributo.getNodeValue().equalsIgnoreCase(refId)) {
				this.referencias.remove(current);
				break busca;
			    }
			}
		    }
		    // Cleared after each non-matching Reference, so null is returned when no cached
		    // Reference carries refId.
		    current = null;
		}
		return current;
    }
}

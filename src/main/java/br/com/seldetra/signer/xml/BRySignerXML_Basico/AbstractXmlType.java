package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Classe abstrata que implementa o marshalling de beans JAXB (JSR222) em XML e
 * utiliza a classe JaxbHelper para executar o marshalling.
 * 
 */
@XmlTransient
public abstract class AbstractXmlType implements Serializable {

	private static final long serialVersionUID = 6780093465034427796L;

	@XmlTransient
	private QName qname;

	@XmlTransient
	private Node nodoOriginal;

	/**
	 * Obtém o nó XML deste objeto
	 * @param documentBuilder Construtor do documento XML
	 * @param childs Flag repassada ao marshaller
	 * @return Nó do XML
	 */
	public Node getNode(DocumentBuilder documentBuilder, boolean childs) throws ExcecaoXML {
		Document document = documentBuilder.newDocument();
		JAXBElement<?> element = new JAXBElement(getQName(), getClass(), getClass(), this);
		JaxbHelper.getInstance();
		try {
			JaxbHelper.createMarshaller(childs).marshal(element, document);
		} catch (JAXBException e) {
			throw new ExcecaoXML("excecao.signer.xml.documento.parsing", e);
		}
		return document.getFirstChild();
	}

	/**
	 * Obtém o QName do elemento a partir da anotação XmlType da classe
	 * @return QName do elemento
	 */
	@Deprecated
	private QName getQName() {
		if (this.qname != null) {
			return this.qname;
		}

		XmlType xmlType = getClass().getAnnotation(XmlType.class);
		XmlNamespace xmlNamespace = null;
		if (xmlType != null) {
			xmlNamespace = XmlNamespace.findByNamespaceUri(xmlType.namespace());
		}

		if (xmlNamespace == null) {
			xmlNamespace = XmlNamespace.XMLDSIG;
		}
		return new QName(xmlNamespace.namespaceUri, getClass().getSimpleName().replaceAll("Type(V2)?$", "$1"),
				xmlNamespace.prefix);
	}

	/**
	 * Define o QName usado no marshalling.
	 *
	 * @param qname qname
	 */
	public void setQName(QName qname) {
		this.qname = qname;
	}

	/**
	 * Armazena o nodo original do XML da assinatura.
	 * 
	 * @param nodoOriginal nodo original
	 */
	public void setNodoOriginal(Node nodoOriginal) {
		this.nodoOriginal = nodoOriginal;
	}

	/**
	 * Recupera o nodo original da assinatura.
	 * 
	 * @return Nó original da assinatura
	 */
	public Node getNodoOriginal() {
		return this.nodoOriginal;
	}

	public String toXML() throws ExcecaoXML {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			this.toStream(baos);
			return new String(baos.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			IOUtils.closeQuietly(baos);
		}
	}

	public void toStream(OutputStream os) throws ExcecaoXML {
		try {
			JAXBElement<?> element = new JAXBElement(getQName(), getClass(), getClass(), this);
			JaxbHelper.getInstance();
			try {
				JaxbHelper.createMarshaller(false).marshal(element, os);
			} catch (Exception e) {
				throw new ExcecaoXML("excecao.signer.xml.documento.parsing", e);
			}
		} catch (Exception e) {
			throw new ExcecaoXML("excecao.signer.xml.jaxb.marshal", e);
		}
	}
}

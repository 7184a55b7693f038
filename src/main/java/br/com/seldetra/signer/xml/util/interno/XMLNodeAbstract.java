package br.com.seldetra.signer.xml.util.interno;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.JaxbHelper;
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
import org.w3c.dom.Node;

/**
 * @description Classe abstrada para tipos xml. Contem todos os metodos comuns
 *              a um nodo XML, tais como toXML(), getNode().
 */
@SuppressWarnings("restriction")
@XmlTransient
public abstract class XMLNodeAbstract implements Serializable {

	private static final long serialVersionUID = 6780093465034427796L;
	
	/**
	* Atributo interno da classe pelo qual é possível definir o QName de um node. Caso o valor deste atributo
	* não seja definido antes de chamar a transformação para JAXB, o QName será criado a patir de uma
	* simples verificação de @XmlType e namespace 
	 */
	@XmlTransient
	private QName qname;
	/**
	 * Excluded from the JAXB mapping. It is only stored and returned by the accessors below and
	 * never takes part in marshalling.
	 */
	@XmlTransient
	private Node nodoOriginal;

	/**
	 * Retorna um org.w3c.dom.Node baseado nos atributos instanciados 
	 * @param db construtor de documentos usado para criar o documento de destino
	 * @param comId repassado ao obter o marshaller
	 * @return primeiro nodo filho do documento gerado
	 * @throws ExcecaoXML 
	 */
	public Node getNode(DocumentBuilder db, boolean comId) throws ExcecaoXML {
		// The node is marshalled into a fresh empty document, so the marshalled element is that
		// document's first child, and that child is returned.
		Node node = db.newDocument();
		JAXBElement<? extends XMLNodeAbstract> jaxbe = new JAXBElement<XMLNodeAbstract>(getQName(), (Class<XMLNodeAbstract>)this.getClass(), this.getClass(), this);
		// The return value is discarded. The call only has to run before the static getMarshaller
		// lookup.
		JaxbHelper.getInstance();
		try {
			JaxbHelper.createMarshaller(comId).marshal(jaxbe, node);
		} catch (JAXBException jaxbe1) {
			// Only JAXBException is wrapped here. Other runtime failures propagate unwrapped.
			throw new ExcecaoXML("excecao.signer.xml.documento.parsing", jaxbe1);
		}
		return node.getFirstChild();
	}
	
	/**
	 * Retorna o qualified name baseado no namespace marcado utilizando a annotation {@link XmlType}
	 * @return XmlType devidamente preenchido
	 */
	@Deprecated
	private QName getQName(){
		// An explicitly set QName always wins over the derived one.
		if(this.qname != null)
			return qname;
		XmlType meta = this.getClass().getAnnotation(XmlType.class);
		Namespaces ns = null;
		if(meta != null)
			ns = Namespaces.fromUri(meta.namespace());
		// A missing @XmlType, its default "##default" namespace, or any unlisted URI all fall back
		// to XMLDSIG.
		if(ns == null)
			ns = Namespaces.XMLDSIG;
		return new QName(ns.uri, this.getClass().getSimpleName().replaceAll("Type(V2)?$", "$1"), ns.prefixo);
	}
	
	/**
	 * Seta um qualified name especifico para o node. Caso um QName &neq NULL seja inserido, o metodo
	 * {@link #getNode(DocumentBuilder, boolean)} sempre utiliza-lo preferencialmente.  
	 * Caso o QName fornecido não seja valido, o metodo {@link #getNode(DocumentBuilder, boolean)} falha
	 * @param qname Qualified Name a ser usado
	 */
	public void setQName(QName qname){
		this.qname = qname;
	}
	
	public void setNodoOriginal(Node nodo){
		this.nodoOriginal=nodo;
	}
	
	public Node getNodoOriginal(){
		return nodoOriginal;
	}
	
	/**
	 * Retorna a representacao deste objeto em java.lang.String. Equivale a usar o metodo
	 * {@link #toStream(OutputStream)} utilizando um {@link ByteArrayOutputStream}
	 * @return {@link String} XML
	 * @throws ExcecaoXML
	 */
	public String toXML() throws ExcecaoXML {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			this.toStream(baos);
			// The bytes are decoded with the UTF-8 encoding the marshaller writes them in.
			return new String(baos.toByteArray(), StandardCharsets.UTF_8);
		}finally{
			IOUtils.closeQuietly(baos);	
		}
	}
	
	/**
	 * Escreve na stream passada por parametro a representacao XML deste objeto 
	 * @param stream {@link OutputStream} a ser utilizada
	 * @throws ExcecaoXML
	 */
	public void toStream(OutputStream stream) throws ExcecaoXML {
		// Failures inside the inner try are wrapped as documento.parsing. The outer catch then
		// rewraps them, so every failure surfaces as jaxb.marshal, with the parsing exception as
		// cause when marshalling itself failed.
		try {
			JAXBElement<? extends XMLNodeAbstract> jaxbe = new JAXBElement<XMLNodeAbstract>(getQName(), (Class<XMLNodeAbstract>)this.getClass(), this.getClass(), this);
			JaxbHelper.getInstance();
			try {
				// Stream output always asks for the marshaller with false, unlike getNode, which
				// passes its comId through.
				JaxbHelper.createMarshaller(false).marshal(jaxbe, stream);
			} catch (Exception e) {
				throw new ExcecaoXML("excecao.signer.xml.documento.parsing", e);
			}
		} catch (Exception e) {
			throw new ExcecaoXML("excecao.signer.xml.jaxb.marshal", e);
		}

		
	}
	
}

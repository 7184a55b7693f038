/*
 * Base for steps that each fill one part of an XML signature. A subclass receives the XML signing
 * context, the signer context, the JAXB object factory, the SignatureType being built, a content
 * position, a node triple and an id generator, then does its work in gerarAtributo. The shared
 * state sits in public fields that subclasses read directly. The static formataBase64String wraps
 * the Base64 text that subclasses write.
 */
package br.com.seldetra.signer.xml.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.IdGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.NodeTriple;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.SignatureType;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

public abstract class GeracaoAtributo {
    
    public final ContextoAssinaturaXML contextoXML;
    public final ContextoAssinador contextoAssinador;
    public final ObjectFactory fabrica;
    public final SignatureType assinatura;
    public final IdGenerator geradorId;
    public final int posicao;
    public AbstractXmlType atributo;
    public QName id;
    private XPath xpath;
    
    public NodeTriple contextoNodo;
    
    
    
    public GeracaoAtributo(ContextoAssinaturaXML contextoXML, ContextoAssinador contextoAssinador, ObjectFactory fabrica, SignatureType assinatura, int posicao ,NodeTriple nodeTriple, IdGenerator geradorId) {
	XPathFactory xPathFactory = XPathFactory.newInstance();
	xPathFactory.newXPath();
	this.contextoXML = contextoXML;
	this.contextoAssinador = contextoAssinador;
	this.fabrica = fabrica;
	this.assinatura = assinatura;
	this.posicao = posicao;
	this.contextoNodo = nodeTriple;
	this.geradorId = geradorId;
    }
    
    public abstract void gerarAtributo() throws ExcecaoXML;
    
    public AbstractXmlType getAtributo() {
	return this.atributo;
    }
    
    /* Quebra a string Base64 em linhas de 76 caracteres */
    public static String formataBase64String(String hash) {
	// An empty string gives numbers zero and comes back unchanged; a null hash makes the
	// StringBuilder constructor throw NullPointerException.
	StringBuilder base64 = new StringBuilder(hash);
	int numbers = base64.length() / 76;
	for (int i = 1; i <= numbers; i++) {
	    // Each earlier insertion shifts the text right by one, hence the extra i - 1. For 100
	    // characters a newline goes at index 76. For 152 characters newlines go at 76 and 153, so
	    // a length that is an exact multiple of 76 ends with a trailing newline.
	    base64.insert((76 * i) + i - 1, "\n");
	}
	return base64.toString();
    }
    
}

package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Algoritmos acordados devem ser especificados por meio do elemento <AlgId>,
 * este elemento identifica um &uacute;nico identificador de objeto usado para
 * os algoritmos verific&aacute;veis pela pol&iacute;tica de assinatura. Este
 * uri&rsquo;s para alguns algoritmos comumente usados podem ser encontrados em
 * [XMLDSIG].
 * <p>
 * O elemento <AlgId> deve ser encontrado dentro do elemento <AlgAndLength>
 * juntamente com o algoritmo para o chave p&uacute;blica ou comprimento de bit
 * m&iacute;nimo aceit&aacute;vel necess&aacute;rio para que esse algoritmo seja
 * acordado para uso com essa pol&iacute;tica de assinatura.
 *
 * Classe de AlgAndLengthType complex type.
 *
 * O seguinte fragmento do esquema especifica o conte&uacute;do esperado
 * contido dentro desta classe.
 *
 * <pre>
 * <code>
 * &lt;complexType name="AlgAndLengthType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AlgId" type="{http://www.w3.org/2001/XMLSchema}anyURI"/>
 *         &lt;element name="MinKeyLength" type="{http://www.w3.org/2001/XMLSchema}integer" minOccurs="0"/>
 *         &lt;element name="Other" type="{http://www.iti.gov.br/PA#}SignPolExtensionsListType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </code>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlgAndLengthType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "algId", "minKeyLength", "other" })
public class AlgAndLengthType extends AbstractXmlType implements Serializable {

	// One value is shared by all the schema classes here; changing it breaks deserialization of
	// instances that were serialized earlier.
	private static final long serialVersionUID = 2000000L;
	// AlgId is required by the schema, but nothing here rejects null. Elements are written in
	// propOrder (AlgId, MinKeyLength, Other), not in the order the fields are declared.
	@XmlElement(name = "AlgId", required = true)
	@XmlSchemaType(name = "anyURI")
	protected String algId;
	// This is optional, and null means no minimum key length was stated. BigInteger matches
	// xsd:integer, which has no fixed size.
	@XmlElement(name = "MinKeyLength")
	protected BigInteger minKeyLength;
	// This is optional; when null, no Other element is written.
	@XmlElement(name = "Other")
	protected SignPolExtensionsListType other;

	/**
	 * Obt&eacute;m o valor da algId
	 */
	public String getAlgId() {
		return algId;
	}

	/**
	 * Define o valor do identificador do algoritmo
	 *
	 * @param  value
	 *	 			Identificador do algoritmo
	 */
	public void setAlgId(String value) {
		this.algId = value;
	}

	/**
	 * Obt&eacute;m o valor de minKeyLength (Pol&iacute;tica da chave)
	 *
	 * @return
	 *	 			possible object is
	 *	 			{@link BigInteger }
	 */
	public BigInteger getMinKeyLength() {
		return minKeyLength;
	}

	/**
	 * Define o valor de minKeyLength
	 *
	 * @param  value
	 *	 			allowed object is
	 *	 			{@link BigInteger }
	 */
	public void setMinKeyLength(BigInteger value) {
		this.minKeyLength = value;
	}

	/**
	 * Obt&eacute;m o valor de outros
	 */
	public SignPolExtensionsListType getOther() {
		return other;
	}

	/**
	 * Define o valor de outros
	 *
	 * @param  value
	 *	 			Lista de extens&otilde;es
	 */
	public void setOther(SignPolExtensionsListType value) {
		this.other = value;
	}
}

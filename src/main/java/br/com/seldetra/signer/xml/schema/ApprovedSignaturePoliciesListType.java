package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Esta estrutura de dado define o tipo de dado para requerer lista de
 * Pol&iacute;tica de Assinaturas
 *
 * <p>
 * Classe Java de ApprovedSignaturePoliciesListType complex type.
 *
 * <p>
 * O seguinte fragmento do esquema especifica o conte&uacute;do esperado contido dentro desta classe.
 *
 * <pre>
 * <code>
 * &lt;complexType name="ApprovedSignaturePoliciesListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Version" type="{http://www.w3.org/2001/XMLSchema}integer" default="0"/>
 *         &lt;element name="NextUpdate" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
 *         &lt;element name="PolicyInfo" type="{http://www.iti.gov.br/LPA/v2#}PolicyInfoType" maxOccurs="unbounded"/>
 *         &lt;element ref="{http://www.w3.org/2000/09/xmldsig#}Signature" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </code>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApprovedSignaturePoliciesListType", namespace = "http://www.iti.gov.br/LPA/v2#", propOrder = { "version", "nextUpdate", "policyInfo", "signature" })
public class ApprovedSignaturePoliciesListType extends AbstractXmlType implements Serializable {

	// One value is shared by all the schema classes here; changing it breaks deserialization of
	// instances that were serialized earlier.
	private static final long serialVersionUID = 2000000L;
	// defaultValue only affects unmarshalling of an empty Version element. A newly built object
	// holds null here, not zero.
	@XmlElement(name = "Version", required = true, defaultValue = "0")
	protected BigInteger version;
	// NextUpdate is an xsd:dateTime in the schema but is held as a String converted through
	// Adapter1, so this class does no date parsing or range checks.
	@XmlElement(name = "NextUpdate", required = true, type = String.class)
	@XmlJavaTypeAdapter(Adapter1 .class)
	@XmlSchemaType(name = "dateTime")
	protected String nextUpdate;
	// The schema needs at least one PolicyInfo; an empty list writes none.
	@XmlElement(name = "PolicyInfo", required = true)
	protected List<PolicyInfoType> policyInfo;
	// Signature belongs to the XML Signature namespace, not the LPA namespace of this type. It is
	// optional and is omitted when null.
	@XmlElement(name = "Signature", namespace = "http://www.w3.org/2000/09/xmldsig#")
	protected SignatureType signature;

	/**
	 * Obt&eacute;m o valor da vers&atilde;o
	 *
	 * @return
	 *	 			possible object is
	 *	 			{@link BigInteger }
	 */
	public BigInteger getVersion() {
		return version;
	}

	/**
	 * Define o valor da vers&atilde;o
	 *
	 * @param value
	 *            allowed object is
	 *            {@link BigInteger }
	 */
	public void setVersion(BigInteger value) {
		this.version = value;
	}

	/**
	 * Obt&eacute;m o valor de nextUpdate
	 *
	 * @return
	 *	 			possible object is
	 *	 			{@link String }
	 */
	public String getNextUpdate() {
		return nextUpdate;
	}

	/**
	 * Define o valor de nextUpdate
	 *
	 * @param value
	 *	 			allowed object is
	 *	 			{@link String }
	 */
	public void setNextUpdate(String value) {
		this.nextUpdate = value;
	}

	/**
	 * Obt&eacute;m o valor de PolicyInfo
	 *
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will be
	 * present inside the JAXB object. This is why there is not a <CODE>set</CODE>
	 * method for the policyInfo property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getPolicyInfo().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link PolicyInfoType }
	 *
	 */
	public List<PolicyInfoType> getPolicyInfo() {
		// The list is created on first access, so the getter never returns null.
		if (policyInfo == null) {
			policyInfo = new ArrayList<PolicyInfoType>();
		}
		return this.policyInfo;
	}

	/**
	 * Obt&eacute;m o valor da assinatura.
	 *
	 * @return possible object is  {@link SignatureType }
	 */
	public SignatureType getSignature() {
		return signature;
	}

	/**
	 * Defini o valor da assinatura
	 *
	 * @param value
	 *            allowed object is {@link SignatureType }
	 */
	public void setSignature(SignatureType value) {
		this.signature = value;
	}

}

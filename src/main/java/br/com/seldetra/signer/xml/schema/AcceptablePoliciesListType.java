package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java de AcceptablePoliciesListType complex type.
 * 
 * <p>
 * O seguinte fragmento do esquema especifica o conte&uacute;do
 * esperado contido dentro desta classe.
 * 
 * <pre>
 * <code>
 * &lt;complexType name="AcceptablePoliciesListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AcceptablePolicy" type="{http://www.iti.gov.br/PA#}ObjectIdentifierType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </code>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AcceptablePoliciesListType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "acceptablePolicy" })
public class AcceptablePoliciesListType extends AbstractXmlType implements Serializable {

	// One value is shared by all the schema classes here; changing it breaks deserialization of
	// instances that were serialized earlier.
	private static final long serialVersionUID = 2000000L;

	// The schema needs at least one AcceptablePolicy. Nothing here enforces that, and an empty or
	// null list is written with no element at all.
	@XmlElement(name = "AcceptablePolicy", required = true)
	protected List<ObjectIdentifierType> acceptablePolicy;

	/**
	 * Gets the value of the acceptablePolicy property.
	 *
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the acceptablePolicy property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getAcceptablePolicy().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ObjectIdentifierType }
	 *
	 *
	 */
	public List<ObjectIdentifierType> getAcceptablePolicy() {
		// The list is created on first access, so callers never get null. JAXB fills the field
		// directly on unmarshal because access is by field.
		if (acceptablePolicy == null) {
			acceptablePolicy = new ArrayList<ObjectIdentifierType>();
		}
		return this.acceptablePolicy;
	}
}

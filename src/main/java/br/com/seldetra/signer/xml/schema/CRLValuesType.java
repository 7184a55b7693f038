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
 * Valores dos CRLs (lista de revoga&ccedil;&atilde;o de certificados)
 * que possivelmente s&atilde;o utilizados na valida&ccedil;&atilde;o.
 *
 * <p>
 * Classe Java de CRLValuesType complex type.
 *
 * O seguinte fragmento do esquema especifica o conte&uacute;do esperado contido dentro desta classe.
 *
 * <pre>
 * <code>
 * &lt;complexType name="CRLValuesType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="EncapsulatedCRLValue" type="{http://uri.etsi.org/01903/v1.2.2#}EncapsulatedPKIDataType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </code>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CRLValuesType", propOrder = { "encapsulatedCRLValue" })
public class CRLValuesType extends AbstractXmlType implements Serializable {

	// One value is shared by all the schema classes here; changing it breaks deserialization of
	// instances that were serialized earlier.
	private static final long serialVersionUID = 2000000L;

	// The schema needs at least one EncapsulatedCRLValue, and each one holds a single encoded CRL.
	// An empty list writes none.
	@XmlElement(name = "EncapsulatedCRLValue", required = true)
	protected List<EncapsulatedPKIDataType> encapsulatedCRLValue;

	/**
	 * Obt&eacute;m o valor de EncapsulatedCRLValue
	 *
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the encapsulatedCRLValue property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 * getEncapsulatedCRLValue().add(newItem);
	 * </pre>
	 *
	 *
	 * Objects of the following type(s) are allowed in the list {@link EncapsulatedPKIDataType }
	 *
	 */
	public List<EncapsulatedPKIDataType> getEncapsulatedCRLValue() {
		// The list is created on first access, so the getter never returns null. A null list and
		// an empty list both marshal to no elements.
		if (encapsulatedCRLValue == null) {
			encapsulatedCRLValue = new ArrayList<EncapsulatedPKIDataType>();
		}
		return this.encapsulatedCRLValue;
	}

}

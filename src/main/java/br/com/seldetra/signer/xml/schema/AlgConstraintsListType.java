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
 * <p>Java class for AlgConstraintsListType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <code>
 * &lt;complexType name="AlgConstraintsListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AlgAndLength" type="{http://www.iti.gov.br/PA#}AlgAndLengthType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </code>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlgConstraintsListType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "algAndLength" })
public class AlgConstraintsListType extends AbstractXmlType implements Serializable {

	// One value is shared by all the schema classes here; changing it breaks deserialization of
	// instances that were serialized earlier.
	private static final long serialVersionUID = 2000000L;

	// The schema needs at least one AlgAndLength. An empty list produces no element, and this
	// class does not prevent that.
	@XmlElement(name = "AlgAndLength", required = true)
	protected List<AlgAndLengthType> algAndLength;

	/**
	 * Gets the value of the algAndLength property.
	 *
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the algAndLength property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getAlgAndLength().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link AlgAndLengthType }
	 *
	 *
	 */
	public List<AlgAndLengthType> getAlgAndLength() {
		// The list is created on first access, so the getter never returns null.
		if (algAndLength == null) {
			algAndLength = new ArrayList<AlgAndLengthType>();
		}
		return this.algAndLength;
	}

}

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
 * Uma lista completa de certificados de identificadores.
 *
 * <p>
 * Classe Java de CertIDListType complex type.
 *
 * O seguinte fragmento do esquema especifica o conte&uacute;do esperado contido dentro desta classe.
 *
 * <pre>
 * <code>
 * &lt;complexType name="CertIDListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Cert" type="{http://uri.etsi.org/01903/v1.3.2#}CertIDType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </code>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertIDListType", propOrder = {"cert"})
public class CertIDListType extends AbstractXmlType implements Serializable {

	// One value is shared by all the schema classes here; changing it breaks deserialization of
	// instances that were serialized earlier.
	private static final long serialVersionUID = 2000000L;

	// The schema needs at least one Cert. An empty list writes no Cert element, and nothing here
	// prevents that.
	@XmlElement(name = "Cert", required = true)
	protected List<CertIDType> cert;

	/**
	 * Obt&eacute;m o valor da lista de certificados identificadores.
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the cert property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getCert().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link CertIDType}
	 *
	 * @return Lista JAXB a lista de certificados identificadores.
	 */
	public List<CertIDType> getCert() {
		// The list is created on first access, so the getter never returns null. A null list and
		// an empty list marshal the same way.
		if (cert == null) {
			cert = new ArrayList<CertIDType>();
		}
		return this.cert;
	}

}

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
 * Lista de certificados identificadores.
 *
 * <p>
 * Classe Java de CertIDListV2Type complex type.
 *
 * O seguinte fragmento do esquema especifica o conte&uacute;do esperado contido dentro desta classe.
 *
 * <pre>
 * <code>
 * &lt;complexType name="CertIDListV2Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Cert" type="{http://uri.etsi.org/01903/v1.3.2#}CertIDTypeV2" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </code>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertIDListV2Type", propOrder = {"cert"})
public class CertIDListV2Type extends AbstractXmlType implements Serializable {
	
	// One value is shared by all the schema classes here; changing it breaks deserialization of
	// instances that were serialized earlier.
	private static final long serialVersionUID = 2000000L;

	// The element name matches CertIDListType, but each item is a CertIDTypeV2. At least one item
	// is required by the schema.
	@XmlElement(name = "Cert", required = true)
	protected List<CertIDTypeV2> cert;

	/**
	 * Obt&eacute;m o valor da Lista de certificados identificadores.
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
	 * Objects of the following type(s) are allowed in the list {@link CertIDTypeV2 }
	 *
	 * @return Lista JAXB a lista de certificados identificadores
	 */
	public List<CertIDTypeV2> getCert() {
		// The list is created on first access, so the getter never returns null. A null list and
		// an empty list marshal the same way.
		if (cert == null) {
			cert = new ArrayList<CertIDTypeV2>();
		}
		return this.cert;
	}
}

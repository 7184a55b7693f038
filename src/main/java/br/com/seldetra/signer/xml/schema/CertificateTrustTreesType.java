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
 * Tipo de dado referentes ao ponto de confian&ccedil;a.
 *
 * <p>
 * Classe Java de CertificateTrustTreesType complex type.
 *
 * O seguinte fragmento do esquema especifica o conte&uacute;do esperado contido dentro desta classe.
 *
 * <pre>
 * <code>
 * &lt;complexType name="CertificateTrustTreesType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CertificateTrustPoint" type="{http://www.iti.gov.br/PA#}CertificateTrustPointType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </code>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateTrustTreesType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "certificateTrustPoint" })
public class CertificateTrustTreesType extends AbstractXmlType implements Serializable {
	
	// One value is shared by all the schema classes here; changing it breaks deserialization of
	// instances that were serialized earlier.
	private static final long serialVersionUID = 2000000L;

	// The schema needs at least one CertificateTrustPoint. An empty list writes none, and this
	// class does not enforce the minimum.
	@XmlElement(name = "CertificateTrustPoint", required = true)
	protected List<CertificateTrustPointType> certificateTrustPoint;

	/**
	 * Obt&eacute;m a lista de valores de CertificateTrustPoint.
	 *
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the certificateTrustPoint property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getCertificateTrustPoint().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link CertificateTrustPointType }
	 *
	 *
	 */
	public List<CertificateTrustPointType> getCertificateTrustPoint() {
		// The list is created on first access, so the getter never returns null. Because of field
		// access, JAXB fills the field directly on unmarshal.
		if (certificateTrustPoint == null) {
			certificateTrustPoint = new ArrayList<CertificateTrustPointType>();
		}
		return this.certificateTrustPoint;
	}

}

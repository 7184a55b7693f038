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
 * Refer&ecirc;ncias a CRLs para o assinante
 *
 * <p>
 * Classe Java de CRLRefsType complex type.
 *
 * O seguinte fragmento do esquema especifica o conte&uacute;do esperado contido dentro desta class.
 *
 * <pre>
 * <code>
 * &lt;complexType name="CRLRefsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CRLRef" type="{http://uri.etsi.org/01903/v1.3.2#}CRLRefType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </code>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CRLRefsType", propOrder = { "crlRef" })
public class CRLRefsType extends AbstractXmlType implements Serializable {

	// One value is shared by all the schema classes here; changing it breaks deserialization of
	// instances that were serialized earlier.
	private static final long serialVersionUID = 2000000L;

	// @XmlType names no namespace, so the package default applies. The schema requires at least
	// one CRLRef.
	@XmlElement(name = "CRLRef", required = true)
	protected List<CRLRefType> crlRef;

	/**
	 * Obt&eacute;m o valor de CRLRef
	 *
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the CRLRef property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getCRLRef().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link CRLRefType }
	 */
	public List<CRLRefType> getCRLRef() {
		// The list is created on first access, so the getter never returns null. A null list and
		// an empty list both marshal to no CRLRef elements.
		if (crlRef == null) {
			crlRef = new ArrayList<CRLRefType>();
		}
		return this.crlRef;
	}

}

package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Identificador de um certificado &uacute;nico.
 *
 * <p>
 * Classe Java de CertIDTypeV2 complex type.
 *
 * O seguinte fragmento do esquema especifica o conte&uacute;do esperado contido dentro desta classe.
 *
 * <pre>
 * <code>
 * &lt;complexType name="CertIDTypeV2">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CertDigest" type="{http://uri.etsi.org/01903/v1.3.2#}DigestAlgAndValueType"/>
 *         &lt;element name="IssuerSerialV2" type="{http://www.w3.org/2001/XMLSchema}base64Binary" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="URI" type="{http://www.w3.org/2001/XMLSchema}anyURI" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </code>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertIDTypeV2", propOrder = {"certDigest", "issuerSerialV2"})
public class CertIDTypeV2 extends AbstractXmlType implements Serializable {

	// One value is shared by all the schema classes here; changing it breaks deserialization of
	// instances that were serialized earlier.
	private static final long serialVersionUID = 2000000L;

	// CertDigest is required by the schema and is written before IssuerSerialV2, as propOrder
	// fixes.
	@XmlElement(name = "CertDigest", required = true)
	protected DigestAlgAndValueType certDigest;
	// The schema type is base64Binary, but the value is kept as a String and converted by
	// Adapter4. The element is optional and is omitted when null.
	@XmlElement(name = "IssuerSerialV2", type = String.class)
	@XmlJavaTypeAdapter(Adapter4 .class)
	@XmlSchemaType(name = "base64Binary")
	protected String issuerSerialV2;
	// URI is an attribute, so it is not listed in propOrder. It is optional and is left out when
	// null.
	@XmlAttribute(name = "URI")
	@XmlSchemaType(name = "anyURI")
	protected String uri;

	/**
	 * Obt&eacute;m o valor de certDigest.
	 *
	 * @return
	 *	 		possible object is
	 *	 		{@link DigestAlgAndValueType }
	 */
	public DigestAlgAndValueType getCertDigest() {
		return certDigest;
	}

	/**
	 * Define o valor de certDigest
	 *
	 *
	 * @param  value
	 *	 			allowed object is
	 *	 			{@link DigestAlgAndValueType }
	 */
	public void setCertDigest(DigestAlgAndValueType value) {
		this.certDigest = value;
	}

	/**
	 * Obt&eacute;m o valor de issuerSerialV2.
	 *
	 * @return possible object is {@link String}
	 */
	public String getIssuerSerialV2() {
		return issuerSerialV2;
	}

	/**
	 * Define o valor de issuerSerialV2
	 *
	 * @param value
	 *            allowed object is {@link String}
	 */
	public void setIssuerSerialV2(String value) {
		this.issuerSerialV2 = value;
	}

	/**
	 * Obt&eacute;m o valor de uri.
	 *
	 * @return possible object is {@link String}
	 */
	public String getURI() {
		// The getter name differs from the field, but JAXB binds by field here, so renaming the
		// accessor does not change the XML.
		return uri;
	}

	/**
	 * Define o valor de uri
	 *
	 *@param value null ou URI (por exemplo, Uniform Resource Locator) refer&ecirc;ncia ao certificado.
	 */
	public void setURI(String value) {
		this.uri = value;
	}
}

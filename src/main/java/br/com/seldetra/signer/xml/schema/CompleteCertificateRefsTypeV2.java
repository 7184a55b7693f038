/*
 * Binds a certificate-references element with a required CertRefs list of CertIDListV2Type and an
 * optional Id attribute, under the namespace on its XmlType. It has no root-element annotation, so
 * marshalling it needs an enclosing type or a JAXBElement wrapper.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompleteCertificateRefsTypeV2", namespace = "http://uri.etsi.org/01903/v1.4.1#", propOrder = { "certRefs" })
public class CompleteCertificateRefsTypeV2 extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;

	@XmlElement(name = "CertRefs", required = true)
	protected CertIDListV2Type certRefs;

	// Whitespace in the Id is trimmed and collapsed on unmarshal. The value acts as an XML ID, so
	// it must be unique in the document and can be targeted by IDREF.
	@XmlAttribute(name = "Id")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlID
	@XmlSchemaType(name = "ID")
	protected String id;
	
	public CertIDListV2Type getCertRefs()
	{
		return certRefs;
	}

	public void setCertRefs(CertIDListV2Type certRefs)
	{
		this.certRefs = certRefs;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}
}

/*
 * Binds a CompleteCertificateRefs element wrapping one required CertRefs list and an optional Id
 * attribute. Because it is a root element, it can be marshalled or unmarshalled on its own, not
 * only inside a parent type.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompleteCertificateRefsType", propOrder = { "certRefs" })
@XmlRootElement(name = "CompleteCertificateRefs", namespace = "http://uri.etsi.org/01903/v1.3.2#")
public class CompleteCertificateRefsType extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;

	// Required in the schema, but it stays null until set. Nothing here checks it.
	@XmlElement(name = "CertRefs", required = true)
	protected CertIDListType certRefs;

	// The Id is trimmed and its inner whitespace collapsed on unmarshal, so "  ref  1 " becomes
	// "ref 1". As an XML ID it must be unique in the document.
	@XmlAttribute(name = "Id")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlID
	@XmlSchemaType(name = "ID")
	protected String id;
	
	public CertIDListType getCertRefs()
	{
		return certRefs;
	}

	public void setCertRefs(CertIDListType certRefs)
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

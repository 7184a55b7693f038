/*
 * Pairs a policy location with its digest, marshalled with PolicyURI first and PolicyDigest second
 * in its own namespace.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicyDigestAndURIType", namespace = "http://www.iti.gov.br/LPA/v2#", propOrder = { "policyURI", "policyDigest" })
public class PolicyDigestAndURIType extends AbstractXmlType implements Serializable
{
	private final static long serialVersionUID = 2000000L;

	// Held as a plain String although the schema type is anyURI, so no URI syntax check happens in
	// this class.
	@XmlElement(name = "PolicyURI", required = true)
	@XmlSchemaType(name = "anyURI")
	protected String policyURI;

	// Marked required in the mapping, but the setter accepts null and nothing here checks it.
	@XmlElement(name = "PolicyDigest", required = true)
	protected DigestType policyDigest;

	public String getPolicyURI()
	{
		return this.policyURI;
	}

	public void setPolicyURI(String value)
	{
		this.policyURI = value;
	}

	public DigestType getPolicyDigest()
	{
		return this.policyDigest;
	}

	public void setPolicyDigest(DigestType value)
	{
		this.policyDigest = value;
	}
}

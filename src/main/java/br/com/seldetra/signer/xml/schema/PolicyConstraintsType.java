/*
 * Carries two optional integer elements in its own namespace, written as RequireExplicitPolicy and
 * then InhibitExplicitPolicy.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicyConstraintsType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "requireExplicitPolicy", "inhibitExplicitPolicy" })
public class PolicyConstraintsType extends AbstractXmlType implements Serializable
{
	// Same serialVersionUID as the sibling schema classes; changing it stops Java deserialization
	// of instances serialized with the old value.
	private final static long serialVersionUID = 2000000L;

	// Optional: a null value leaves the element out when marshalling, and an absent element leaves
	// the field null after unmarshalling.
	@XmlElement(name = "RequireExplicitPolicy")
	protected BigInteger requireExplicitPolicy;

	@XmlElement(name = "InhibitExplicitPolicy")
	protected BigInteger inhibitExplicitPolicy;

	public BigInteger getRequireExplicitPolicy()
	{
		return this.requireExplicitPolicy;
	}

	public void setRequireExplicitPolicy(BigInteger value)
	{
		this.requireExplicitPolicy = value;
	}

	public BigInteger getInhibitExplicitPolicy()
	{
		return this.inhibitExplicitPolicy;
	}

	public void setInhibitExplicitPolicy(BigInteger value)
	{
		this.inhibitExplicitPolicy = value;
	}
}

package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * SignaturePolicyId is written before SignaturePolicyImplied, and each only when non-null.
 */
// The policy (PA) and policy list (LPA) classes have no ObjectFactory entry: the package context reaches them here.
@XmlSeeAlso({ SignaturePolicyType.class, ApprovedSignaturePoliciesListType.class })
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignaturePolicyIdentifierType", propOrder = { "signaturePolicyId", "signaturePolicyImplied" })
public class SignaturePolicyIdentifierType extends AbstractXmlType implements Serializable
{
	private final static long serialVersionUID = 2000000L;

	@XmlElement(name = "SignaturePolicyId")
	protected SignaturePolicyIdType signaturePolicyId;

	// Typed as Object, so it holds whatever JAXB unmarshals for SignaturePolicyImplied; any
	// non-null value makes the element appear.
	@XmlElement(name = "SignaturePolicyImplied")
	protected Object signaturePolicyImplied;

	public SignaturePolicyIdType getSignaturePolicyId()
	{
		return this.signaturePolicyId;
	}

	public void setSignaturePolicyId(SignaturePolicyIdType value)
	{
		this.signaturePolicyId = value;
	}

	public Object getSignaturePolicyImplied()
	{
		return this.signaturePolicyImplied;
	}

	public void setSignaturePolicyImplied(Object value)
	{
		this.signaturePolicyImplied = value;
	}
}

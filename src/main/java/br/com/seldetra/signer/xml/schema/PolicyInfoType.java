/*
 * Describes one policy entry: its signing period, an optional revocation date, the policy OID, and
 * the policy digest and location, marshalled in that order. Only RevocationDate is optional; the
 * other three are marked required in the mapping, though each setter stores any value, null
 * included.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicyInfoType", namespace = "http://www.iti.gov.br/LPA/v2#", propOrder = { "signingPeriod", "revocationDate", "policyOID", "policyDigestAndURI" })
public class PolicyInfoType extends AbstractXmlType implements Serializable
{
	private final static long serialVersionUID = 2000000L;

	@XmlElement(name = "SigningPeriod", required = true)
	protected SigningPeriodType signingPeriod;

	// The value stays a String in Java while the schema type is dateTime; conversion between the
	// two happens in the XmlJavaTypeAdapter named here, not in this class.
	@XmlElement(name = "RevocationDate", type = String.class)
	@XmlJavaTypeAdapter(Adapter1.class)
	@XmlSchemaType(name = "dateTime")
	protected String revocationDate;

	// No name is given, so the element takes the field name, policyOID, unlike its capitalized
	// siblings.
	@XmlElement(required = true)
	protected ObjectIdentifierType policyOID;

	@XmlElement(name = "PolicyDigestAndURI", required = true)
	protected PolicyDigestAndURIType policyDigestAndURI;

	public SigningPeriodType getSigningPeriod()
	{
		return this.signingPeriod;
	}

	public void setSigningPeriod(SigningPeriodType value)
	{
		this.signingPeriod = value;
	}

	public String getRevocationDate()
	{
		return this.revocationDate;
	}

	public void setRevocationDate(String value)
	{
		this.revocationDate = value;
	}

	public ObjectIdentifierType getPolicyOID()
	{
		return this.policyOID;
	}

	public void setPolicyOID(ObjectIdentifierType value)
	{
		this.policyOID = value;
	}

	public PolicyDigestAndURIType getPolicyDigestAndURI()
	{
		return this.policyDigestAndURI;
	}

	public void setPolicyDigestAndURI(PolicyDigestAndURIType value)
	{
		this.policyDigestAndURI = value;
	}
}

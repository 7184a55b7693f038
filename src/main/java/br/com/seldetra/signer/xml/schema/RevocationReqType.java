/*
 * Holds a required EnuRevReq element and an optional list of extensions in its own namespace,
 * written in that order.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RevocationReqType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "enuRevReq", "exRevReq" })
public class RevocationReqType extends AbstractXmlType implements Serializable
{
	private final static long serialVersionUID = 2000000L;

	// Required in the mapping, yet setEnuRevReq does not reject null.
	@XmlElement(name = "EnuRevReq", required = true)
	protected EnuRevReqType enuRevReq;

	// Unannotated, yet field access still maps it: the element name defaults to exRevReq and it is
	// optional, so null writes nothing.
	protected SignPolExtensionsListType exRevReq;

	public EnuRevReqType getEnuRevReq()
	{
		return this.enuRevReq;
	}

	public void setEnuRevReq(EnuRevReqType value)
	{
		this.enuRevReq = value;
	}

	public SignPolExtensionsListType getExRevReq()
	{
		return this.exRevReq;
	}

	public void setExRevReq(SignPolExtensionsListType value)
	{
		this.exRevReq = value;
	}
}

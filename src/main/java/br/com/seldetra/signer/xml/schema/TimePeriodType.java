/*
 * JAXB binding for a PA validity period. Fields are filled only by unmarshalling, since no setters
 * exist, and NotBefore is written before NotAfter.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Período de validade de uma política (PA): NotBefore e NotAfter em xs:dateTime. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TimePeriodType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "notBefore", "notAfter" })
public class TimePeriodType extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;

	// Kept as unparsed xs:dateTime text, so comparing it against a date requires parsing it first.
	@XmlElement(name = "NotBefore", required = true)
	protected String notBefore;
	// Optional, so null when NotAfter is absent.
	@XmlElement(name = "NotAfter")
	protected String notAfter;

	public String getNotBefore()
	{
		return notBefore;
	}

	public String getNotAfter()
	{
		return notAfter;
	}
}

/*
 * JAXB binding for an LPA v2 signing period. It mirrors TimePeriodType, whose PA namespace
 * differs, so merging the two would change element namespaces.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Período de assinatura de uma política na LPA: NotBefore e NotAfter em xs:dateTime. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SigningPeriodType", namespace = "http://www.iti.gov.br/LPA/v2#", propOrder = { "notBefore", "notAfter" })
public class SigningPeriodType extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;

	// Kept as unparsed xs:dateTime text, so date comparisons need the caller to parse it first.
	@XmlElement(name = "NotBefore", required = true)
	protected String notBefore;
	// Optional: null when NotAfter is absent.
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

/*
 * JAXB binding for a policy file digest in the LPA v2 namespace. JAXB fills both fields by
 * unmarshalling, and DigestMethod is written before DigestValue when marshalling.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Resumo criptográfico do arquivo de uma política na LPA. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DigestType", namespace = "http://www.iti.gov.br/LPA/v2#", propOrder = { "digestMethod", "digestValue" })
public class DigestType extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;

	@XmlElement(name = "DigestMethod", required = true)
	protected DigestMethodType digestMethod;
	// The value is kept as the element's text and no decoding happens here, so any conversion to
	// bytes is left to the caller.
	@XmlElement(name = "DigestValue", required = true)
	protected String digestValue;

	public DigestMethodType getDigestMethod()
	{
		return digestMethod;
	}

	public String getDigestValue()
	{
		return digestValue;
	}
}

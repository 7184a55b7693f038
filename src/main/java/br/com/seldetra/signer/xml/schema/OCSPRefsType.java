/*
 * Maps a list of OCSPRef elements through JAXB field access; the list is reachable only through a
 * lazily created getter, and elements marshal in list order.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OCSPRefsType", propOrder = { "ocspRef" })
public class OCSPRefsType extends AbstractXmlType implements Serializable
{
	private final static long serialVersionUID = 2000000L;

	@XmlElement(name = "OCSPRef", required = true)
	protected List<OCSPRefType> ocspRef;

	// Returns the live list, creating it when null, so callers add entries to it directly.
	public List<OCSPRefType> getOCSPRef()
	{
		if (this.ocspRef == null)
		{
			ocspRef = new ArrayList<>();
		}
		return this.ocspRef;
	}
}

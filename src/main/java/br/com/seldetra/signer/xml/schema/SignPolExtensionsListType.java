/*
 * Keeps a list of SignPolExtension elements held as AnyType in its own namespace;
 * RevocationReqType uses it for its optional exRevReq.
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
@XmlType(name = "SignPolExtensionsListType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "signPolExtension" })
public class SignPolExtensionsListType extends AbstractXmlType implements Serializable
{
	private final static long serialVersionUID = 2000000L;

	@XmlElement(name = "SignPolExtension", required = true)
	protected List<AnyType> signPolExtension;

	// Lazily creates the list and returns the same instance on every later call, so additions are
	// kept by this object.
	public List<AnyType> getSignPolExtension()
	{
		if (this.signPolExtension == null)
		{
			signPolExtension = new ArrayList<>();
		}
		return this.signPolExtension;
	}
}

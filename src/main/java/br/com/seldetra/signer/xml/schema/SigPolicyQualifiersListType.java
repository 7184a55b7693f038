/*
 * Holds a list of SigPolicyQualifier elements as AnyType; its XmlType names no namespace, so it
 * falls under the package default.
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
@XmlType(name = "SigPolicyQualifiersListType", propOrder = { "sigPolicyQualifier" })
public class SigPolicyQualifiersListType extends AbstractXmlType implements Serializable
{
	private final static long serialVersionUID = 2000000L;

	@XmlElement(name = "SigPolicyQualifier", required = true)
	protected List<AnyType> sigPolicyQualifier;

	// Returns the stored list, creating it when null, so callers fill it in place.
	public List<AnyType> getSigPolicyQualifier()
	{
		if (this.sigPolicyQualifier == null)
		{
			sigPolicyQualifier = new ArrayList<>();
		}
		return this.sigPolicyQualifier;
	}
}

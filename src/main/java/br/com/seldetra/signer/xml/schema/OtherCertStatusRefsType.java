/*
 * Binds a list of OtherRef elements whose content is held as AnyType, and the list is filled and
 * read through one getter.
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
@XmlType(name = "OtherCertStatusRefsType", propOrder = { "otherRef" })
public class OtherCertStatusRefsType extends AbstractXmlType implements Serializable
{
	private final static long serialVersionUID = 2000000L;

	@XmlElement(name = "OtherRef", required = true)
	protected List<AnyType> otherRef;

	// Never returns null: a missing list is created empty and kept, so changes to the returned
	// list are changes to this object.
	public List<AnyType> getOtherRef()
	{
		if (this.otherRef == null)
		{
			this.otherRef = new ArrayList<>();
		}
		return this.otherRef;
	}
}

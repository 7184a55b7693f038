/*
 * Holds OtherValue elements of AnyType in one list; the getter is the only way in, and list order
 * is the marshalled order.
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
@XmlType(name = "OtherCertStatusValuesType", propOrder = { "otherValue" })
public class OtherCertStatusValuesType extends AbstractXmlType implements Serializable
{
	private final static long serialVersionUID = 2000000L;

	@XmlElement(name = "OtherValue", required = true)
	protected List<AnyType> otherValue;

	// Lazily creates the list; because it returns the stored list itself, adding to or clearing
	// the result edits what will be written.
	public List<AnyType> getOtherValue()
	{
		if (this.otherValue == null)
		{
			this.otherValue = new ArrayList<>();
		}
		return this.otherValue;
	}
}

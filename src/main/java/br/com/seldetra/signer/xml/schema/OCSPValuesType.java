/*
 * Binds the EncapsulatedOCSPValue children as a list of EncapsulatedPKIDataType; with no setter,
 * callers fill the list through the getter.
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
@XmlType(name = "OCSPValuesType", propOrder = { "encapsulatedOCSPValue" })
public class OCSPValuesType extends AbstractXmlType implements Serializable
{
	private final static long serialVersionUID = 2000000L;

	@XmlElement(name = "EncapsulatedOCSPValue", required = true)
	protected List<EncapsulatedPKIDataType> encapsulatedOCSPValue;

	// On a fresh object, or after unmarshalling input with no such children, the field is null;
	// the first call stores an empty list and later calls return that same list.
	public List<EncapsulatedPKIDataType> getEncapsulatedOCSPValue()
	{
		if (this.encapsulatedOCSPValue == null)
		{
			encapsulatedOCSPValue = new ArrayList<>();
		}
		return this.encapsulatedOCSPValue;
	}

}

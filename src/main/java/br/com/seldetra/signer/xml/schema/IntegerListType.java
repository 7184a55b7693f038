/*
 * Binds a sequence of elements named int, each an integer of any size held as a BigInteger.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder names the Java field _int, while the XML element name comes from XmlElement. Renaming
 * the field means changing propOrder, not the element name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntegerListType", propOrder = { "_int" })
public class IntegerListType extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;
	
	@XmlElement(name = "int")
	protected List<BigInteger> _int;

	// Returns the live list, creating it when null. With no entries, the output has no int
	// children.
	public List<BigInteger> getInt()
	{
		if(_int == null){
			_int = new ArrayList<BigInteger>();
		}
		return this._int;
	}
}

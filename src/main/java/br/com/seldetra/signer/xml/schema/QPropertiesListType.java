/*
 * Holds a list of QPropertyID strings in its own namespace, each typed anyURI in the schema.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QPropertiesListType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "qPropertyID" })
public class QPropertiesListType extends AbstractXmlType implements Serializable
{
	private final static long serialVersionUID = 2000000L;

	// Not marked required, so an empty or null list writes no QPropertyID elements.
	@XmlElement(name = "QPropertyID")
	@XmlSchemaType(name = "anyURI")
	protected List<String> qPropertyID;

	// Lazily creates and returns the stored list; callers add identifiers to it directly.
	public List<String> getQPropertyID()
	{
		if (this.qPropertyID == null)
		{
			qPropertyID = new ArrayList<>();
		}
		return this.qPropertyID;
	}
}

/*
 * Identifies a responder by name or by key; both elements are optional and are written ByName then
 * ByKey when set.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponderIDType", propOrder = { "byName", "byKey" })
public class ResponderIDType extends AbstractXmlType implements Serializable
{
	private final static long serialVersionUID = 2000000L;

	@XmlElement(name = "ByName")
	protected String byName;

	// The schema type is base64Binary but the field is a String; the named adapter does the
	// conversion, so the value held here is in whatever form that adapter produces.
	@XmlElement(name = "ByKey", type = String.class)
	@XmlJavaTypeAdapter(Adapter4.class)
	@XmlSchemaType(name = "base64Binary")
	protected String byKey;

	public String getByName()
	{
		return this.byName;
	}

	public void setByName(String value)
	{
		this.byName = value;
	}

	public String getByKey()
	{
		return this.byKey;
	}

	public void setByKey(String value)
	{
		this.byKey = value;
	}
}

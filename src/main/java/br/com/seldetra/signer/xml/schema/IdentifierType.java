/*
 * Maps an element whose text content is a URI string and whose optional Qualifier attribute holds
 * a QualifierType.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdentifierType", propOrder = { "value" })
public class IdentifierType extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;

	// With XmlValue on this field, JAXB allows only attributes alongside it. Adding an element
	// field to this class would make the context fail to build.
	@XmlValue
	@XmlSchemaType(name = "anyURI")
	protected String value;

	// A null qualifier leaves the attribute out when marshalling.
	@XmlAttribute(name = "Qualifier")
	protected QualifierType qualifier;

	public String getValue(){
		return this.value;
	}

	public void setValue(String value){
		this.value = value;
	}

	public QualifierType getQualifier(){
		return qualifier;
	}

	public void setQualifier(QualifierType value){
		this.qualifier = value;
	}
}

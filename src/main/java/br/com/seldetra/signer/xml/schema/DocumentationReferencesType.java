/*
 * Binds a list of DocumentationReference elements whose text is typed anyURI in the schema but
 * held as plain strings.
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
@XmlType(name = "DocumentationReferencesType", propOrder = { "documentationReference" })
public class DocumentationReferencesType extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;

	// The anyURI schema type only shapes the generated schema. Values are stored and written as
	// ordinary strings.
	@XmlElement(name = "DocumentationReference", required = true)
	@XmlSchemaType(name = "anyURI")
	protected List<String> documentationReference;

	// Lazily creates the list and returns it live. Strings added are written as-is, with no URI
	// parsing or checking in this class.
	public List<String> getDocumentationReference()
	{
		if(documentationReference == null){
			documentationReference = new ArrayList<String>();
		}
		return this.documentationReference;
	}
}

/*
 * Carries two optional elements in its own namespace, Empty and RecognizedCommitmentType, written
 * in that order when non-null.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SelectedCommitmentType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "empty", "recognizedCommitmentType" })
public class SelectedCommitmentType extends AbstractXmlType implements Serializable
{
	private final static long serialVersionUID = 2000000L;

	// Typed Object, so JAXB treats its content as any type; the setter stores whatever it is
	// given.
	@XmlElement(name = "Empty")
	protected Object empty;

	// Both fields can be set at once, since neither setter clears the other.
	@XmlElement(name = "RecognizedCommitmentType")
	protected CommitmentType recognizedCommitmentType;

	public Object getEmpty()
	{
		return this.empty;
	}

	public void setEmpty(Object value)
	{
		this.empty = value;
	}

	public CommitmentType getRecognizedCommitmentType()
	{
		return this.recognizedCommitmentType;
	}

	public void setRecognizedCommitmentType(CommitmentType value)
	{
		this.recognizedCommitmentType = value;
	}

}

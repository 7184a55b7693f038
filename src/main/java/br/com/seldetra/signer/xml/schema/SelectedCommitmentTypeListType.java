/*
 * Wraps a list of SelCommitmentType entries, each a SelectedCommitmentType, in its own namespace;
 * entries marshal in list order.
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
@XmlType(name = "SelectedCommitmentTypeListType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "selCommitmentType" })
public class SelectedCommitmentTypeListType extends AbstractXmlType implements Serializable
{
	private final static long serialVersionUID = 2000000L;

	@XmlElement(name = "SelCommitmentType", required = true)
	protected List<SelectedCommitmentType> selCommitmentType;

	// Creates the list on first use and returns it live; it is marked required in the mapping, but
	// nothing here stops it staying empty.
	public List<SelectedCommitmentType> getSelCommitmentType()
	{
		if (this.selCommitmentType == null)
		{
			selCommitmentType = new ArrayList<>();
		}
		return this.selCommitmentType;
	}
}

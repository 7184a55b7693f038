/*
 * Binds an optional list of CommitmentTypeQualifier elements with open AnyType content.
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
@XmlType(name = "CommitmentTypeQualifiersListType", propOrder = { "commitmentTypeQualifier" })
public class CommitmentTypeQualifiersListType extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;

	@XmlElement(name = "CommitmentTypeQualifier")
	protected List<AnyType> commitmentTypeQualifier;

	// Returns the live list, creating it when null. Because the element is not required, an empty
	// list simply produces no qualifier elements.
	public List<AnyType> getCommitmentTypeQualifier()
	{
		if(commitmentTypeQualifier == null){
			commitmentTypeQualifier = new ArrayList<AnyType>();
		}
		return this.commitmentTypeQualifier;
	}
}

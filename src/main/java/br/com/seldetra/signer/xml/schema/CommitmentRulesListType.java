/*
 * Binds a list of CommitmentRule elements in the namespace declared on the XmlType. Each entry is
 * a full CommitmentRuleType.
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
@XmlType(name = "CommitmentRulesListType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "commitmentRule" })
public class CommitmentRulesListType extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;

	@XmlElement(name = "CommitmentRule", required = true)
	protected List<CommitmentRuleType> commitmentRule;

	// Creates the list on first call and returns the live instance. Rules are added through it,
	// and an empty list marshals with no CommitmentRule children.
	public List<CommitmentRuleType> getCommitmentRule(){
		if (commitmentRule == null){
			commitmentRule = new ArrayList<CommitmentRuleType>();
		}
		return this.commitmentRule;
	}
}

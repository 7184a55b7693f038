/*
 * Binds a list of GeneralSubTree elements in the namespace declared on the XmlType.
 * NameConstraintsType uses it for both its permitted and excluded subtrees.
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
@XmlType(name = "GeneralSubTreesListType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "generalSubTree" })
public class GeneralSubTreesListType extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;
	
	@XmlElement(name = "GeneralSubTree", required = true)
	protected List<GeneralSubTreeType> generalSubTree;

	// Creates the list on first use and returns the live instance, so entries are added here. An
	// empty list marshals with no children.
	public List<GeneralSubTreeType> getGeneralSubTree()
	{
		if(generalSubTree == null){
			generalSubTree = new ArrayList<GeneralSubTreeType>();
		}
		return this.generalSubTree;
	}
}

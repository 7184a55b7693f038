/*
 * Holds two optional lists of GeneralSubTree entries, permitted and excluded, written in that
 * order. Either may be null, and a null list leaves its element out of the XML.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NameConstraintsType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "permittedSubtrees", "excludedSubtrees" })
public class NameConstraintsType extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;

	// Both fields share one list type, so only the element name tells them apart. Passing a list
	// to the wrong setter swaps its meaning in the output.
	@XmlElement(name = "PermittedSubtrees")
	protected GeneralSubTreesListType permittedSubtrees;

	@XmlElement(name = "ExcludedSubtrees")
	protected GeneralSubTreesListType excludedSubtrees;

	public GeneralSubTreesListType getPermittedSubtrees(){
		return permittedSubtrees;
	}

	// Stores the given list object itself. Entries added to it later through its own getter still
	// appear under PermittedSubtrees.
	public void setPermittedSubtrees(GeneralSubTreesListType permittedSubtrees){
		this.permittedSubtrees = permittedSubtrees;
	}

	public GeneralSubTreesListType getExcludedSubtrees(){
		return excludedSubtrees;
	}

	public void setExcludedSubtrees(GeneralSubTreesListType excludedSubtrees){
		this.excludedSubtrees = excludedSubtrees;
	}
}

/*
 * Binds a list of ClaimedRole elements whose content is the open AnyType. JAXB fills the field
 * directly on unmarshal.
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
@XmlType(name = "ClaimedRolesListType", propOrder = { "claimedRole" })
public class ClaimedRolesListType extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;
	
	@XmlElement(name = "ClaimedRole", required = true)
	protected List<AnyType> claimedRole;
	
	// Lazily creates the list and returns it live. Callers add roles here, because the class has
	// no setter.
	public List<AnyType> getClaimedRole()
	{
		if(claimedRole == null){
			claimedRole = new ArrayList<AnyType>();
		}
		return this.claimedRole;
	}
}

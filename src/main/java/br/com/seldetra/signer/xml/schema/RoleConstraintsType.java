/*
 * Keeps two optional lists in its own namespace, role type OIDs and role values of AnyType,
 * written with all RoleTypeConstraint elements before any RoleValueConstraint.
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
@XmlType(name = "RoleConstraintsType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "roleTypeConstraint", "roleValueConstraint" })
public class RoleConstraintsType extends AbstractXmlType implements Serializable
{
	private final static long serialVersionUID = 2000000L;

	@XmlElement(name = "RoleTypeConstraint")
	protected List<ObjectIdentifierType> roleTypeConstraint;

	@XmlElement(name = "RoleValueConstraint")
	protected List<AnyType> roleValueConstraint;

	// Both getters lazily create and return the stored list, so entries are added through the
	// returned list.
	public List<ObjectIdentifierType> getRoleTypeConstraint()
	{
		if (this.roleTypeConstraint == null)
		{
			roleTypeConstraint = new ArrayList<>();
		}
		return this.roleTypeConstraint;
	}

	// Independent of the list above; nothing here pairs a type with a value by index.
	public List<AnyType> getRoleValueConstraint()
	{
		if (this.roleValueConstraint == null)
		{
			roleValueConstraint = new ArrayList<>();
		}
		return this.roleValueConstraint;
	}
}

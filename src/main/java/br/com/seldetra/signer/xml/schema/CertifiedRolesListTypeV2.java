/*
 * Binds a list of CertifiedRole elements, each a CertifiedRoleTypeV2, for JAXB. The field is bound
 * directly, and the getter is the only way to fill the list.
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
@XmlType(name = "CertifiedRolesListTypeV2", propOrder = { "certifiedRole" })
public class CertifiedRolesListTypeV2 extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;

	@XmlElement(name = "CertifiedRole", required = true)
	protected List<CertifiedRoleTypeV2> certifiedRole;

	// Creates an empty list on first use and hands back the live instance, not a copy. Additions
	// and removals therefore change what is marshalled.
	public List<CertifiedRoleTypeV2> getCertifiedRole()
	{
		if(certifiedRole == null){
			certifiedRole = new ArrayList<CertifiedRoleTypeV2>();
		}
		return this.certifiedRole;
	}
}

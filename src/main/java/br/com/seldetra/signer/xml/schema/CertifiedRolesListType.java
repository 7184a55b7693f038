/*
 * Binds a list of CertifiedRole elements, each an EncapsulatedPKIDataType, for JAXB. Field access
 * means JAXB reads and writes the list directly, and callers fill it through the getter.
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
@XmlType(name = "CertifiedRolesListType", propOrder = { "certifiedRole" })
public class CertifiedRolesListType extends AbstractXmlType implements Serializable
{
	// The serialization id is fixed, so serialized instances stay compatible only while this value
	// is left unchanged.
	private static final long serialVersionUID = 2000000L;

	@XmlElement(name = "CertifiedRole", required = true)
	protected List<EncapsulatedPKIDataType> certifiedRole;

	// Creates the list on first call and returns that same live instance. Whatever the caller adds
	// is what gets marshalled, since there is no setter.
	public List<EncapsulatedPKIDataType> getCertifiedRole()
	{
		if(certifiedRole == null){
			certifiedRole = new ArrayList<EncapsulatedPKIDataType>();
		}
		return this.certifiedRole;
	}
}

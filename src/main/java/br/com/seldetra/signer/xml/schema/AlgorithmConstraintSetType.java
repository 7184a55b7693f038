/*
 * JAXB binding for a policy's algorithm constraints. It has no setter, so it is filled only when
 * JAXB unmarshals, writing the field directly under field access.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Restrições de algoritmos da política (PA). */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlgorithmConstraintSetType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "signerAlgConstraints" })
public class AlgorithmConstraintSetType extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;

	// Optional element: the field stays null when SignerAlgConstraints is absent, so callers of
	// the getter must handle null.
	@XmlElement(name = "SignerAlgConstraints")
	protected AlgConstraintsListType signerAlgConstraints;

	public AlgConstraintsListType getSignerAlgConstraints()
	{
		return signerAlgConstraints;
	}
}

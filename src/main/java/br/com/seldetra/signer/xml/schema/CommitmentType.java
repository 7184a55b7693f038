/*
 * JAXB binding for the PA CommitmentType. It declares no fields of its own, so no child content of
 * the element is mapped in this class.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/** Tipo de compromisso reconhecido pela PA. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommitmentType", namespace = "http://www.iti.gov.br/PA#")
public class CommitmentType extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;
}

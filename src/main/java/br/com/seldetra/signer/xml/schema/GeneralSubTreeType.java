/*
 * JAXB binding for the PA GeneralSubTreeType. It has no fields of its own, so this class maps none
 * of the element's child content and only lets the type name and namespace be bound.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/** Subárvore de nomes (restrição de nomes da PA). */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GeneralSubTreeType", namespace = "http://www.iti.gov.br/PA#")
public class GeneralSubTreeType extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;
}

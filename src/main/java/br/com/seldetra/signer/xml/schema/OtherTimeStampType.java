/*
 * JAXB-bound, Serializable subtype of GenericTimeStampType named OtherTimeStampType in the schema;
 * it adds no fields, so all its content comes from the parent type.
 */
package br.com.seldetra.signer.xml.schema;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java de OtherTimeStampType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtherTimeStampType")
public class OtherTimeStampType extends GenericTimeStampType implements Serializable  
{

    private static final long serialVersionUID = 2000000L;

}

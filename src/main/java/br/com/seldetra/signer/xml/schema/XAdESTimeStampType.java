/*
 * Declares a serializable, JAXB-bound time-stamp type that adds no members to GenericTimeStampType
 * and binds its fields directly under the XML type name XAdESTimeStampType.
 */
package br.com.seldetra.signer.xml.schema;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/*
 * Time-stamp type used by the XAdES time-stamp properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XAdESTimeStampType")
public class XAdESTimeStampType extends GenericTimeStampType implements Serializable {

	private static final long serialVersionUID = 2000000L;

}

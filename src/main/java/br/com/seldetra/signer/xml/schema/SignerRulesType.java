/*
 * Holds the signer rules of a signature policy as a JAXB-bound object. Each element of the
 * SignerRulesType schema type maps to one field, which the binding runtime reads and writes
 * directly. Plain getters and setters expose the same fields to the rest of the program, and the
 * class adds no logic beyond that.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.util.interno.XMLNodeAbstract;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access makes JAXB bind the fields themselves, so the accessors below are bypassed when
 * marshalling; propOrder fixes the order in which the six elements are written and must name every
 * bound field exactly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignerRulesType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "externalSignedObjects", "mandatedSignedQProperties", "mandatedUnsignedQProperties", "mandatedCertificateRef", "mandatedCertificateInfo", "signPolicyExtensions" })
public class SignerRulesType extends XMLNodeAbstract implements Serializable
{

    // Fixed serialization version; changing it makes previously serialized instances unreadable.
    private static final long serialVersionUID = 2000000L;

    // Optional element held as a Boolean wrapper, so null means the element was absent, which is
    // distinct from false.
    @XmlElement(name = "ExternalSignedObjects")
    protected Boolean externalSignedObjects;
    // required = true marks the element mandatory in the schema; unmarshalling without schema
    // validation can still leave this field null.
    @XmlElement(name = "MandatedSignedQProperties", required = true)
    protected QPropertiesListType mandatedSignedQProperties;
    @XmlElement(name = "MandatedUnsignedQProperties", required = true)
    protected QPropertiesListType mandatedUnsignedQProperties;
    // Bound to the XML schema string type, so it is written as simple text content rather than a
    // nested structure.
    @XmlElement(name = "MandatedCertificateRef", required = true)
    @XmlSchemaType(name = "string")
    protected CertificateReqType mandatedCertificateRef;
    @XmlElement(name = "MandatedCertificateInfo", required = true)
    @XmlSchemaType(name = "string")
    protected CertificateInfoType mandatedCertificateInfo;
    // Optional element, left null when absent from the document.
    @XmlElement(name = "SignPolicyExtensions")
    protected SignPolExtensionsListType signPolicyExtensions;

    // Returns null, not false, when ExternalSignedObjects was missing.
    public Boolean isExternalSignedObjects()
    {
        return externalSignedObjects;
    }

    public void setExternalSignedObjects(Boolean value)
    {
        this.externalSignedObjects = value;
    }

    public QPropertiesListType getMandatedSignedQProperties()
    {
        return mandatedSignedQProperties;
    }

    public void setMandatedSignedQProperties(QPropertiesListType value)
    {
        this.mandatedSignedQProperties = value;
    }

    public QPropertiesListType getMandatedUnsignedQProperties()
    {
        return mandatedUnsignedQProperties;
    }

    public void setMandatedUnsignedQProperties(QPropertiesListType value)
    {
        this.mandatedUnsignedQProperties = value;
    }

    public CertificateReqType getMandatedCertificateRef()
    {
        return mandatedCertificateRef;
    }

    public void setMandatedCertificateRef(CertificateReqType value)
    {
        this.mandatedCertificateRef = value;
    }

    public CertificateInfoType getMandatedCertificateInfo()
    {
        return mandatedCertificateInfo;
    }

    public void setMandatedCertificateInfo(CertificateInfoType value)
    {
        this.mandatedCertificateInfo = value;
    }

    public SignPolExtensionsListType getSignPolicyExtensions()
    {
        return signPolicyExtensions;
    }

    public void setSignPolicyExtensions(SignPolExtensionsListType value)
    {
        this.signPolicyExtensions = value;
    }
}

package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de X509CertificateType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "X509CertificateType", namespace = "http://www.iti.gov.br/PA#", propOrder = {
    "x509Certificate"
})
public class X509CertificateType extends AbstractXmlType implements Serializable
{
	// Changing this breaks deserialization of instances serialized with the current value.
	private static final long serialVersionUID = 2000000L;

	// This is the single required element. JAXB sets it directly under FIELD access, and the
	// setter accepts null without checking.
	@XmlElement(name = "X509Certificate", required = true)
    protected EncapsulatedPKIDataType x509Certificate;

    /**
     * Obtém o valor da propriedade x509Certificate.
     * 
     * @return
     *     possible object is
     *     {@link EncapsulatedPKIDataType }
     *     
     */
    public EncapsulatedPKIDataType getX509Certificate()
    {
        return x509Certificate;
    }

    /**
     * Define o valor da propriedade x509Certificate.
     * 
     * @param value
     *     allowed object is
     *     {@link EncapsulatedPKIDataType }
     *     
     */
    public void setX509Certificate(EncapsulatedPKIDataType value)
    {
        this.x509Certificate = value;
    }

}

package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de VerifierRulesType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VerifierRulesType", namespace = "http://www.iti.gov.br/PA#", propOrder = {
    "mandatedQUnsignedProperties",
    "signPolicyExtensions"
})
public class VerifierRulesType extends AbstractXmlType implements Serializable
{
	// Changing this breaks deserialization of instances serialized with the current value.
	private static final long serialVersionUID = 2000000L;
	
	// This element is required in the schema, but nothing here rejects null; the setter stores
	// whatever it receives.
	@XmlElement(name = "MandatedQUnsignedProperties", required = true)
    protected QPropertiesListType mandatedQUnsignedProperties;
    // This element is optional and is written after MandatedQUnsignedProperties per propOrder. Its
    // element name SignPolicyExtensions differs from SignPolExtensions, used in
    // SignaturePolicyInfoType for the same list type.
    @XmlElement(name = "SignPolicyExtensions")
    protected SignPolExtensionsListType signPolicyExtensions;

    /**
     * Obtém o valor da propriedade mandatedQUnsignedProperties.
     * 
     * @return
     *     possible object is
     *     {@link QPropertiesListType }
     *     
     */
    public QPropertiesListType getMandatedQUnsignedProperties() {
        return mandatedQUnsignedProperties;
    }

    /**
     * Define o valor da propriedade mandatedQUnsignedProperties.
     * 
     * @param value
     *     allowed object is
     *     {@link QPropertiesListType }
     *     
     */
    public void setMandatedQUnsignedProperties(QPropertiesListType value) {
        this.mandatedQUnsignedProperties = value;
    }

    /**
     * Obtém o valor da propriedade signPolicyExtensions.
     * 
     * @return
     *     possible object is
     *     {@link SignPolExtensionsListType }
     *     
     */
    public SignPolExtensionsListType getSignPolicyExtensions() {
        return signPolicyExtensions;
    }

    /**
     * Define o valor da propriedade signPolicyExtensions.
     * 
     * @param value
     *     allowed object is
     *     {@link SignPolExtensionsListType }
     *     
     */
    public void setSignPolicyExtensions(SignPolExtensionsListType value) {
        this.signPolicyExtensions = value;
    }

}

package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Classe Java de SignaturePolicyInfoType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignaturePolicyInfoType", namespace = "http://www.iti.gov.br/PA#", propOrder = {
    "signPolicyIdentifier",
    "dateOfIssue",
    "policyIssuerName",
    "fieldOfApplication",
    "signatureValidationPolicy",
    "signPolExtensions"
})
public class SignaturePolicyInfoType extends AbstractXmlType implements Serializable
{
	// Changing this value makes instances serialized with the current value fail to deserialize
	// with InvalidClassException.
	private static final long serialVersionUID = 2000000L;
	
	// FIELD access binds these fields directly, so JAXB reads and writes them without calling the
	// accessors. Each field name must match an entry in propOrder, and that list fixes the element
	// order on output.
	@XmlElement(name = "SignPolicyIdentifier", required = true)
    protected ObjectIdentifierType signPolicyIdentifier;
    // The bound value passes through Adapter1 in both directions and is declared as xsd:dateTime.
    // The Java side keeps it as a String, so no date parsing happens in this class.
    @XmlElement(name = "DateOfIssue", required = true, type = String.class)
    @XmlJavaTypeAdapter(Adapter1 .class)
    @XmlSchemaType(name = "dateTime")
    protected String dateOfIssue;
    @XmlElement(name = "PolicyIssuerName", required = true)
    protected String policyIssuerName;
    @XmlElement(name = "FieldOfApplication", required = true)
    protected String fieldOfApplication;
    @XmlElement(name = "SignatureValidationPolicy", required = true)
    protected SignatureValidationPolicyType signatureValidationPolicy;
    // This is the only optional element here, and a null value omits it from the output. Its
    // element name is SignPolExtensions, while other types use SignPolicyExtensions for the same
    // list type, so the two do not match each other in XML.
    @XmlElement(name = "SignPolExtensions")
    protected SignPolExtensionsListType signPolExtensions;

    /**
     * Obtém o valor da propriedade signPolicyIdentifier.
     * 
     * @return
     *     possible object is
     *     {@link ObjectIdentifierType }
     *     
     */
    public ObjectIdentifierType getSignPolicyIdentifier() {
        return signPolicyIdentifier;
    }

    /**
     * Define o valor da propriedade signPolicyIdentifier.
     * 
     * @param value
     *     allowed object is
     *     {@link ObjectIdentifierType }
     *     
     */
    public void setSignPolicyIdentifier(ObjectIdentifierType value) {
        // Setters store the reference as given, null included; nothing here enforces the required
        // elements.
        this.signPolicyIdentifier = value;
    }

    /**
     * Obtém o valor da propriedade dateOfIssue.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDateOfIssue() {
        return dateOfIssue;
    }

    /**
     * Define o valor da propriedade dateOfIssue.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDateOfIssue(String value) {
        this.dateOfIssue = value;
    }

    /**
     * Obtém o valor da propriedade policyIssuerName.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPolicyIssuerName() {
        return policyIssuerName;
    }

    /**
     * Define o valor da propriedade policyIssuerName.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPolicyIssuerName(String value) {
        this.policyIssuerName = value;
    }

    /**
     * Obtém o valor da propriedade fieldOfApplication.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFieldOfApplication() {
        return fieldOfApplication;
    }

    /**
     * Define o valor da propriedade fieldOfApplication.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFieldOfApplication(String value) {
        this.fieldOfApplication = value;
    }

    /**
     * Obtém o valor da propriedade signatureValidationPolicy.
     * 
     * @return
     *     possible object is
     *     {@link SignatureValidationPolicyType }
     *     
     */
    public SignatureValidationPolicyType getSignatureValidationPolicy() {
        return signatureValidationPolicy;
    }

    /**
     * Define o valor da propriedade signatureValidationPolicy.
     * 
     * @param value
     *     allowed object is
     *     {@link SignatureValidationPolicyType }
     *     
     */
    public void setSignatureValidationPolicy(SignatureValidationPolicyType value) {
        this.signatureValidationPolicy = value;
    }

    /**
     * Obtém o valor da propriedade signPolExtensions.
     * 
     * @return
     *     possible object is
     *     {@link SignPolExtensionsListType }
     *     
     */
    public SignPolExtensionsListType getSignPolExtensions() {
        return signPolExtensions;
    }

    /**
     * Define o valor da propriedade signPolExtensions.
     * 
     * @param value
     *     allowed object is
     *     {@link SignPolExtensionsListType }
     *     
     */
    public void setSignPolExtensions(SignPolExtensionsListType value) {
        this.signPolExtensions = value;
    }

}

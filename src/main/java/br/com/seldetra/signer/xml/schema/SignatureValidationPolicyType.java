package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de SignatureValidationPolicyType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignatureValidationPolicyType", namespace = "http://www.iti.gov.br/PA#", propOrder = {
    "signingPeriod",
    "commonRules",
    "commitmentRules",
    "signPolicyExtensions"
})
public class SignatureValidationPolicyType extends AbstractXmlType implements Serializable
{
	// Changing this breaks deserialization of instances serialized under the current value.
	private static final long serialVersionUID = 2000000L;
	
	// FIELD access means JAXB fills these fields directly, bypassing the accessors. Field names
	// must match the propOrder entries exactly.
	@XmlElement(name = "SigningPeriod", required = true)
    protected TimePeriodType signingPeriod;
	// CommonRules and CommitmentRules must keep their propOrder positions after SigningPeriod. The
	// element order written follows that list, not the order the fields are declared.
	@XmlElement(name = "CommonRules", required = true)
    protected CommonRulesType commonRules;
	@XmlElement(name = "CommitmentRules", required = true)
    protected CommitmentRulesListType commitmentRules;
	// This element is optional, and a null value omits it. It is named SignPolicyExtensions here,
	// unlike SignPolExtensions in SignaturePolicyInfoType, though both hold a
	// SignPolExtensionsListType.
	@XmlElement(name = "SignPolicyExtensions")
    protected SignPolExtensionsListType signPolicyExtensions;

    /**
     * Obtém o valor da propriedade signingPeriod.
     * 
     * @return
     *     possible object is
     *     {@link TimePeriodType }
     *     
     */
    public TimePeriodType getSigningPeriod()
    {
        return signingPeriod;
    }

    /**
     * Define o valor da propriedade signingPeriod.
     * 
     * @param value
     *     allowed object is
     *     {@link TimePeriodType }
     *     
     */
    public void setSigningPeriod(TimePeriodType value)
    {
        // Setters keep whatever reference is passed, null included. The required flags on the
        // first three elements are not checked here.
        this.signingPeriod = value;
    }

    /**
     * Obtém o valor da propriedade commonRules.
     * 
     * @return
     *     possible object is
     *     {@link CommonRulesType }
     *     
     */
    public CommonRulesType getCommonRules()
    {
        return commonRules;
    }

    /**
     * Define o valor da propriedade commonRules.
     * 
     * @param value
     *     allowed object is
     *     {@link CommonRulesType }
     *     
     */
    public void setCommonRules(CommonRulesType value)
    {
        this.commonRules = value;
    }

    /**
     * Obtém o valor da propriedade commitmentRules.
     * 
     * @return
     *     possible object is
     *     {@link CommitmentRulesListType }
     *     
     */
    public CommitmentRulesListType getCommitmentRules()
    {
        return commitmentRules;
    }

    /**
     * Define o valor da propriedade commitmentRules.
     * 
     * @param value
     *     allowed object is
     *     {@link CommitmentRulesListType }
     *     
     */
    public void setCommitmentRules(CommitmentRulesListType value)
    {
        this.commitmentRules = value;
    }

    /**
     * Obtém o valor da propriedade signPolicyExtensions.
     * 
     * @return
     *     possible object is
     *     {@link SignPolExtensionsListType }
     *     
     */
    public SignPolExtensionsListType getSignPolicyExtensions()
    {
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
    public void setSignPolicyExtensions(SignPolExtensionsListType value)
    {
        this.signPolicyExtensions = value;
    }

}

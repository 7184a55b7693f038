package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de SignerAndVerifierRulesType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignerAndVerifierRulesType", namespace = "http://www.iti.gov.br/PA#", propOrder = {
    "signerRules",
    "verifierRules"
})
public class SignerAndVerifierRulesType extends AbstractXmlType implements Serializable
{
	// Changing this breaks deserialization of instances serialized with the current value.
	private static final long serialVersionUID = 2000000L;
	
	// Both elements are required and are written SignerRules first, VerifierRules second, as
	// propOrder lists them. JAXB binds the fields directly, bypassing these accessors.
	@XmlElement(name = "SignerRules", required = true)
    protected SignerRulesType signerRules;
    @XmlElement(name = "VerifierRules", required = true)
    protected VerifierRulesType verifierRules;

    /**
     * Obtém o valor da propriedade signerRules.
     * 
     * @return
     *     possible object is
     *     {@link SignerRulesType }
     *     
     */
    public SignerRulesType getSignerRules() {
        return signerRules;
    }

    /**
     * Define o valor da propriedade signerRules.
     * 
     * @param value
     *     allowed object is
     *     {@link SignerRulesType }
     *     
     */
    public void setSignerRules(SignerRulesType value) {
        // Stores the reference as given; a null here is not rejected despite the required flag.
        this.signerRules = value;
    }

    /**
     * Obtém o valor da propriedade verifierRules.
     * 
     * @return
     *     possible object is
     *     {@link VerifierRulesType }
     *     
     */
    public VerifierRulesType getVerifierRules() {
        return verifierRules;
    }

    /**
     * Define o valor da propriedade verifierRules.
     * 
     * @param value
     *     allowed object is
     *     {@link VerifierRulesType }
     *     
     */
    public void setVerifierRules(VerifierRulesType value) {
        this.verifierRules = value;
    }

}

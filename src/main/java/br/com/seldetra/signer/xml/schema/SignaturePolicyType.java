package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Classe Java de SignaturePolicyType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignaturePolicyType", namespace = "http://www.iti.gov.br/PA#", propOrder = {
    "signPolicyDigestAlg",
    "transforms",
    "signPolicyInfo",
    "signPolicyDigest"
})
public class SignaturePolicyType extends AbstractXmlType implements Serializable
{
	// This value is kept equal across these schema classes. Changing it breaks deserialization of
	// instances serialized with the old value.
	private static final long serialVersionUID = 2000000L;
	
	// propOrder puts the digest algorithm first and the digest last, around Transforms and
	// SignPolicyInfo. Reordering that list changes the element order written.
	@XmlElement(name = "SignPolicyDigestAlg", required = true)
    protected DigestMethodType signPolicyDigestAlg;
    // Transforms is the only element here with an explicit namespace, the XML Signature one.
    // Moving it to another namespace would stop it matching on unmarshal.
    @XmlElement(name = "Transforms", namespace = "http://www.w3.org/2000/09/xmldsig#")
    protected TransformsType transforms;
    @XmlElement(name = "SignPolicyInfo", required = true)
    protected SignaturePolicyInfoType signPolicyInfo;
    // This element is optional, though it follows SignPolicyInfo in propOrder. Adapter4 converts
    // the bound value in both directions while Java keeps it as a String.
    @XmlElement(name = "SignPolicyDigest", type = String.class)
    @XmlJavaTypeAdapter(Adapter4 .class)
    protected String signPolicyDigest;

    /**
     * Obtém o valor da propriedade signPolicyDigestAlg.
     * 
     * @return
     *     possible object is
     *     {@link DigestMethodType }
     *     
     */
    public DigestMethodType getSignPolicyDigestAlg() {
        return signPolicyDigestAlg;
    }

    /**
     * Define o valor da propriedade signPolicyDigestAlg.
     * 
     * @param value
     *     allowed object is
     *     {@link DigestMethodType }
     *     
     */
    public void setSignPolicyDigestAlg(DigestMethodType value) {
        this.signPolicyDigestAlg = value;
    }

    /**
     * Obtém o valor da propriedade transforms.
     * 
     * @return
     *     possible object is
     *     {@link TransformsType }
     *     
     */
    public TransformsType getTransforms() {
        return transforms;
    }

    /**
     * Define o valor da propriedade transforms.
     * 
     * @param value
     *     allowed object is
     *     {@link TransformsType }
     *     
     */
    public void setTransforms(TransformsType value) {
        this.transforms = value;
    }

    /**
     * Obtém o valor da propriedade signPolicyInfo.
     * 
     * @return
     *     possible object is
     *     {@link SignaturePolicyInfoType }
     *     
     */
    public SignaturePolicyInfoType getSignPolicyInfo() {
        return signPolicyInfo;
    }

    /**
     * Define o valor da propriedade signPolicyInfo.
     * 
     * @param value
     *     allowed object is
     *     {@link SignaturePolicyInfoType }
     *     
     */
    public void setSignPolicyInfo(SignaturePolicyInfoType value) {
        this.signPolicyInfo = value;
    }

    /**
     * Obtém o valor da propriedade signPolicyDigest.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSignPolicyDigest() {
        return signPolicyDigest;
    }

    /**
     * Define o valor da propriedade signPolicyDigest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSignPolicyDigest(String value) {
        this.signPolicyDigest = value;
    }

}

package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de TimeStampTrustConditionType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TimeStampTrustConditionType", namespace = "http://www.iti.gov.br/PA#", propOrder = {
    "ttsCertificateTrustTrees",
    "ttsRevReq",
    "ttsNameConstraints",
    "cautionPeriod",
    "signatureTimeStampDelay"
})
public class TimeStampTrustConditionType extends AbstractXmlType implements Serializable
{
	// Changing this breaks deserialization of instances serialized with the current value.
	private static final long serialVersionUID = 2000000L;
	
    // Every element of this type is optional, so any getter can return null after unmarshal. FIELD
    // access lets JAXB set these fields without the setters.
    @XmlElement(name = "TtsCertificateTrustTrees")
    protected CertificateTrustTreesType ttsCertificateTrustTrees;
    // This is the same CertificateRevReqType as SignerRevReq in SigningCertTrustConditionType, but
    // bound under the TtsRevReq element name.
    @XmlElement(name = "TtsRevReq")
    protected CertificateRevReqType ttsRevReq;
    // Written third, between TtsRevReq and CautionPeriod, as propOrder lists it.
    @XmlElement(name = "TtsNameConstraints")
    protected NameConstraintsType ttsNameConstraints;
    // CautionPeriod and SignatureTimeStampDelay share DeltaTimeType, so only the element name and
    // propOrder position tell them apart. Swapping their order in propOrder swaps their positions
    // in the output.
    @XmlElement(name = "CautionPeriod")
    protected DeltaTimeType cautionPeriod;
    @XmlElement(name = "SignatureTimeStampDelay")
    protected DeltaTimeType signatureTimeStampDelay;

    /**
     * Obtém o valor da propriedade ttsCertificateTrustTrees.
     * 
     * @return
     *     possible object is
     *     {@link CertificateTrustTreesType }
     *     
     */
    public CertificateTrustTreesType getTtsCertificateTrustTrees()
    {
        return ttsCertificateTrustTrees;
    }

    /**
     * Define o valor da propriedade ttsCertificateTrustTrees.
     * 
     * @param value
     *     allowed object is
     *     {@link CertificateTrustTreesType }
     *     
     */
    public void setTtsCertificateTrustTrees(CertificateTrustTreesType value)
    {
        this.ttsCertificateTrustTrees = value;
    }

    /**
     * Obtém o valor da propriedade ttsRevReq.
     * 
     * @return
     *     possible object is
     *     {@link CertificateRevReqType }
     *     
     */
    public CertificateRevReqType getTtsRevReq()
    {
        return ttsRevReq;
    }

    /**
     * Define o valor da propriedade ttsRevReq.
     * 
     * @param value
     *     allowed object is
     *     {@link CertificateRevReqType }
     *     
     */
    public void setTtsRevReq(CertificateRevReqType value)
    {
        this.ttsRevReq = value;
    }

    /**
     * Obtém o valor da propriedade ttsNameConstraints.
     * 
     * @return
     *     possible object is
     *     {@link NameConstraintsType }
     *     
     */
    public NameConstraintsType getTtsNameConstraints()
    {
        return ttsNameConstraints;
    }

    /**
     * Define o valor da propriedade ttsNameConstraints.
     * 
     * @param value
     *     allowed object is
     *     {@link NameConstraintsType }
     *     
     */
    public void setTtsNameConstraints(NameConstraintsType value)
    {
        this.ttsNameConstraints = value;
    }

    /**
     * Obtém o valor da propriedade cautionPeriod.
     * 
     * @return
     *     possible object is
     *     {@link DeltaTimeType }
     *     
     */
    public DeltaTimeType getCautionPeriod()
    {
        return cautionPeriod;
    }

    /**
     * Define o valor da propriedade cautionPeriod.
     * 
     * @param value
     *     allowed object is
     *     {@link DeltaTimeType }
     *     
     */
    public void setCautionPeriod(DeltaTimeType value)
    {
        this.cautionPeriod = value;
    }

    /**
     * Obtém o valor da propriedade signatureTimeStampDelay.
     * 
     * @return
     *     possible object is
     *     {@link DeltaTimeType }
     *     
     */
    public DeltaTimeType getSignatureTimeStampDelay()
    {
        return signatureTimeStampDelay;
    }

    /**
     * Define o valor da propriedade signatureTimeStampDelay.
     * 
     * @param value
     *     allowed object is
     *     {@link DeltaTimeType }
     *     
     */
    public void setSignatureTimeStampDelay(DeltaTimeType value)
    {
        // Stores the reference as given; passing null drops the element on the next marshal.
        this.signatureTimeStampDelay = value;
    }

}

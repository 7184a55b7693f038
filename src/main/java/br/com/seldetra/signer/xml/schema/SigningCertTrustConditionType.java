package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de SigningCertTrustConditionType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SigningCertTrustConditionType", namespace = "http://www.iti.gov.br/PA#", propOrder = {
    "signerTrustTrees",
    "signerRevReq"
})
public class SigningCertTrustConditionType extends AbstractXmlType implements Serializable
{
	// Changing this breaks deserialization of instances serialized with the current value.
	private static final long serialVersionUID = 2000000L;
	
	// Both elements are optional. A null field omits the element on output, and an absent element
	// leaves the field null after unmarshal, so callers must check before use.
	@XmlElement(name = "SignerTrustTrees")
    protected CertificateTrustTreesType signerTrustTrees;
    // This must stay after SignerTrustTrees to match propOrder, which governs the written element
    // order.
    @XmlElement(name = "SignerRevReq")
    protected CertificateRevReqType signerRevReq;

    /**
     * Obtém o valor da propriedade signerTrustTrees.
     * 
     * @return
     *     possible object is
     *     {@link CertificateTrustTreesType }
     *     
     */
    public CertificateTrustTreesType getSignerTrustTrees() {
        return signerTrustTrees;
    }

    /**
     * Define o valor da propriedade signerTrustTrees.
     * 
     * @param value
     *     allowed object is
     *     {@link CertificateTrustTreesType }
     *     
     */
    public void setSignerTrustTrees(CertificateTrustTreesType value) {
        this.signerTrustTrees = value;
    }

    /**
     * Obtém o valor da propriedade signerRevReq.
     * 
     * @return
     *     possible object is
     *     {@link CertificateRevReqType }
     *     
     */
    public CertificateRevReqType getSignerRevReq() {
        return signerRevReq;
    }

    /**
     * Define o valor da propriedade signerRevReq.
     * 
     * @param value
     *     allowed object is
     *     {@link CertificateRevReqType }
     *     
     */
    public void setSignerRevReq(CertificateRevReqType value) {
        this.signerRevReq = value;
    }

}

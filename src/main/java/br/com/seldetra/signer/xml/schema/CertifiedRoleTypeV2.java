package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Permite acr&eacute;scimos para incluir certificados de atributos de papel
 *
 * <p>
 * Classe Java de CertifiedRoleTypeV2 complex type.
 *
 * O seguinte fragmento do esquema especifica o conte&uacute;do esperado contido dentro desta classe.
 *
 * <pre>
 * <code>
 * &lt;complexType name="CertifiedRoleTypeV2">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="X509AttributeCertificate" type="{http://uri.etsi.org/01903/v1.3.2#}EncapsulatedPKIDataType" minOccurs="0"/>
 *         &lt;element name="OtherAttributeCertificate" type="{http://www.iti.gov.br/PA#}AnyType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * 
 * </code>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertifiedRoleTypeV2", propOrder = {
    "x509AttributeCertificate",
    "otherAttributeCertificate"
})
public class CertifiedRoleTypeV2 extends AbstractXmlType implements Serializable {

	// One value is shared by all the schema classes here; changing it breaks deserialization of
	// instances that were serialized earlier.
	private static final long serialVersionUID = 2000000L;

	// Both elements are optional and nothing here makes them exclusive, so either one, both or
	// neither may be set. X509AttributeCertificate is written first.
	@XmlElement(name = "X509AttributeCertificate")
    protected EncapsulatedPKIDataType x509AttributeCertificate;
    // This is left out when null.
    @XmlElement(name = "OtherAttributeCertificate")
    protected AnyType otherAttributeCertificate;

    /**
     * Obt&eacute;m o valor de X509AttributeCertificate.
     * 
     * @return possible object is {@link EncapsulatedPKIDataType}
     */
    public EncapsulatedPKIDataType getX509AttributeCertificate() {
        return x509AttributeCertificate;
    }

    /**
     * Define o valor de X509AttributeCertificate
     * 
     * @param value allowed object is {@link EncapsulatedPKIDataType}
     */
    public void setX509AttributeCertificate(EncapsulatedPKIDataType value) {
        this.x509AttributeCertificate = value;
    }

    /**
     * Obt&eacute;m o valor de OtherAttributeCertificate
     * 
     * @return possible object is {@link AnyType }
     */
    public AnyType getOtherAttributeCertificate() {
        return otherAttributeCertificate;
    }

    /**
     * Define o valor de OtherAttributeCertificate
     * 
     * @param value allowed object is {@link AnyType}
     */
    public void setOtherAttributeCertificate(AnyType value) {
        this.otherAttributeCertificate = value;
    }

}

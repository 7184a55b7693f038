package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * O tipo de dado para requisi&ccedil;&atilde;o de um ponto de confian&ccedil;a
 * de certifica&ccedil;&atilde;o.
 *
 * <p>
 * Classe Java de CertificateTrustPointType complex type.
 *
 * O seguinte fragmento do esquema especifica o conte&uacute;do esperado contido dentro desta class.
 *
 * <pre>
 * <code>
 * &lt;complexType name="CertificateTrustPointType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="TrustPoint" type="{http://www.iti.gov.br/PA#}X509CertificateType"/>
 *         &lt;element name="PathLenConstraint" type="{http://www.w3.org/2001/XMLSchema}integer" minOccurs="0"/>
 *         &lt;element name="AcceptablePolicySet" type="{http://www.iti.gov.br/PA#}AcceptablePoliciesListType" minOccurs="0"/>
 *         &lt;element name="NameConstraints" type="{http://www.iti.gov.br/PA#}NameConstraintsType" minOccurs="0"/>
 *         &lt;element name="PolicyConstraints" type="{http://www.iti.gov.br/PA#}PolicyConstraintsType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </code>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateTrustPointType", namespace = "http://www.iti.gov.br/PA#", propOrder = {
		"trustPoint",
		"pathLenConstraint",
		"acceptablePolicySet",
		"nameConstraints",
		"policyConstraints"
})
public class CertificateTrustPointType extends AbstractXmlType implements Serializable {

	// One value is shared by all the schema classes here; changing it breaks deserialization of
	// instances that were serialized earlier.
	private static final long serialVersionUID = 2000000L;

	// TrustPoint is the only required element; it is written first, as propOrder sets.
	@XmlElement(name = "TrustPoint", required = true)
	protected X509CertificateType trustPoint;
	// This is optional; null means no path length limit was stated. BigInteger matches
	// xsd:integer, which has no fixed size.
	@XmlElement(name = "PathLenConstraint")
	protected BigInteger pathLenConstraint;
	// This and the two elements that follow are optional and are left out when null. Their order
	// in the XML is fixed by propOrder, not by the order of the fields.
	@XmlElement(name = "AcceptablePolicySet")
	protected AcceptablePoliciesListType acceptablePolicySet;
	@XmlElement(name = "NameConstraints")
	protected NameConstraintsType nameConstraints;
	@XmlElement(name = "PolicyConstraints")
	protected PolicyConstraintsType policyConstraints;

	/**
	 * Obt&eacute;m o valor de TrustPoint.
	 *
	 * @return possible object is  {@link X509CertificateType }
	 */
	public X509CertificateType getTrustPoint() {
		return trustPoint;
	}

	/**
	 * Define o valor do TrustPoint
	 *
	 * @param value	allowed object is  {@link X509CertificateType }
	 */
	public void setTrustPoint(X509CertificateType value) {
		this.trustPoint = value;
	}

	/**
	 * Obt&eacute;m o valor do PathLenConstraint
	 *
	 * @return possible object is  {@link BigInteger }
	 */
	public BigInteger getPathLenConstraint() {
		return pathLenConstraint;
	}

	/**
	 * Define o valor do pathLenConstraint.
	 *
	 * @param value allowed object is {@link BigInteger }
	 */
	public void setPathLenConstraint(BigInteger value) {
		this.pathLenConstraint = value;
	}

	/**
	 * Obt&eacute;m o valor do AcceptablePolicySet.
	 *
	 * @return possible object is  {@link AcceptablePoliciesListType }
	 */
	public AcceptablePoliciesListType getAcceptablePolicySet() {
		return acceptablePolicySet;
	}

	/**
	 * Define o valor do acceptablePolicySet.
	 *
	 * @param value	allowed object is  {@link AcceptablePoliciesListType }
	 */
	public void setAcceptablePolicySet(AcceptablePoliciesListType value) {
		this.acceptablePolicySet = value;
	}

	/**
	 * Obt&eacute;m o valor de nameConstraints.
	 *
	 * @return possible object is  {@link NameConstraintsType }
	 */
	public NameConstraintsType getNameConstraints() {
		return nameConstraints;
	}

	/**
	 * Define o valor de nameConstraints.
	 *
	 * @param value allowed object is  {@link NameConstraintsType }
	 */
	public void setNameConstraints(NameConstraintsType value) {
		this.nameConstraints = value;
	}

	/**
	 * Obt&eacute;m o valor do policyConstraints.
	 *
	 * @return possible object is  {@link PolicyConstraintsType }
	 */
	public PolicyConstraintsType getPolicyConstraints() {
		return policyConstraints;
	}

	/**
	 * Define o valor de policyConstraints.
	 *
	 * @param value allowed object is  {@link PolicyConstraintsType }
	 */
	public void setPolicyConstraints(PolicyConstraintsType value) {
		this.policyConstraints = value;
	}

}

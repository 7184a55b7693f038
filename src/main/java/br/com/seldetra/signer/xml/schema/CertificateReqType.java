package br.com.seldetra.signer.xml.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         <p>
 *         The CertificateReqType is an enumeration to describe the type of
 *         inclusion/request concerning Certificate present in signatures
 *         request. This type shall allow values 'signerOnly' and 'fullPath'.
 *         </p>
 * 
 * 
 * <p>
 * Classe Java de CertificateReqType.
 * 
 * <p>
 * O seguinte fragmento do esquema especifica o conteúdo esperado contido dentro
 * desta classe.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="CertificateReqType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="signerOnly"/>
 *     &lt;enumeration value="fullPath"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 * 
 */
@XmlType(name = "CertificateReqType", namespace = "http://www.iti.gov.br/PA#")
@XmlEnum
public enum CertificateReqType {

	/**
	 * Only signerOnly and fullPath are allowed, so "none" is not a valid value of this type.
	 */
	@XmlEnumValue("signerOnly")
	SIGNER_ONLY("signerOnly"), @XmlEnumValue("fullPath")
	FULL_PATH("fullPath");
	private final String value;

	CertificateReqType(String v) {
		value = v;
	}

	public final String value() {
		return value;
	}

	/**
	 * Matches the exact, case-sensitive XML text. "none", null or any other string throws
	 * IllegalArgumentException.
	 */
	public static CertificateReqType fromValue(String v) {
		for (CertificateReqType c : CertificateReqType.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}

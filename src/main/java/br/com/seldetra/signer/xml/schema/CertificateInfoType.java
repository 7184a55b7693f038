package br.com.seldetra.signer.xml.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         <p>
 *         The CertificateInfoType is an enumeration to describe the type of
 *         inclusion/request concerning Certificate present in signatures. This
 *         type shall allow values 'none', 'signerOnly' and 'fullPath'.
 *         </p>
 * 
 * 
 * <p>
 * Classe Java de CertificateInfoType.
 * 
 * <p>
 * O seguinte fragmento do esquema especifica o conteúdo esperado contido dentro
 * desta classe.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="CertificateInfoType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="none"/>
 *     &lt;enumeration value="signerOnly"/>
 *     &lt;enumeration value="fullPath"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 * 
 */
@XmlType(name = "CertificateInfoType", namespace = "http://www.iti.gov.br/PA#")
@XmlEnum
public enum CertificateInfoType {

	/**
	 * The XmlEnumValue strings, not the constant names, are what appear in documents. For example,
	 * SIGNER_ONLY is written as "signerOnly".
	 */
	@XmlEnumValue("none")
	NONE("none"), @XmlEnumValue("signerOnly")
	SIGNER_ONLY("signerOnly"), @XmlEnumValue("fullPath")
	FULL_PATH("fullPath");
	private final String value;

	CertificateInfoType(String v) {
		value = v;
	}

	public final String value() {
		return value;
	}

	/**
	 * Matches the exact, case-sensitive XML text. "fullPath" works but "FULL_PATH" does not. Any
	 * other value, including null, throws IllegalArgumentException.
	 */
	public static CertificateInfoType fromValue(String v) {
		for (CertificateInfoType c : CertificateInfoType.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}

/*
 * Maps the revocation-check requirement literals of the PA schema to constants. JAXB matches
 * element text against each XmlEnumValue, and value() gives the literal back.
 */
package br.com.seldetra.signer.xml.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Requisito de verificação de revogação da PA (EnuRevReq), na ordem do ENUMERATED da RFC 3125.
 */
@XmlType(name = "EnuRevReqType", namespace = "http://www.iti.gov.br/PA#")
@XmlEnum
public enum EnuRevReqType {

	/**
	 * Reordering these constants changes their ordinal() values and breaks the stated ENUMERATED
	 * correspondence.
	 */
	@XmlEnumValue("clrcheck")
	CLRCHECK("clrcheck"), @XmlEnumValue("ocspcheck")
	OCSPCHECK("ocspcheck"), @XmlEnumValue("bothcheck")
	BOTHCHECK("bothcheck"), @XmlEnumValue("eithercheck")
	EITHERCHECK("eithercheck"), @XmlEnumValue("nocheck")
	NOCHECK("nocheck"), @XmlEnumValue("other")
	OTHER("other");
	private final String value;

	EnuRevReqType(String v) {
		value = v;
	}

	public final String value() {
		return value;
	}
}

/*
 * Binds the three PA-namespace schema strings ClaimedRole, CertifiedRole and Either to enum
 * constants for JAXB; value() returns the exact schema string, and fromValue maps a string back by
 * exact, case-sensitive match.
 */
package br.com.seldetra.signer.xml.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java de HowCertRoleType.
 * 
 */
@XmlType(name = "HowCertRoleType", namespace = "http://www.iti.gov.br/PA#")
@XmlEnum
public enum HowCertRoleType 
{

    @XmlEnumValue("ClaimedRole")
    CLAIMED_ROLE("ClaimedRole"), @XmlEnumValue("CertifiedRole")
    CERTIFIED_ROLE("CertifiedRole"), @XmlEnumValue("Either")
    EITHER("Either");
    private final String value;

    HowCertRoleType(String v) 
    {
        value = v;
    }

    public final String value() 
    {
        return value;
    }

    public static HowCertRoleType fromValue(String v) 
    {
        for (HowCertRoleType c : HowCertRoleType.values()) 
        {
            if (c.value.equals(v)) 
            {
                return c;
            }
        }
        // Reached for any string outside the three, including other casing; a null argument also
        // lands here, since equals(null) is false.
        throw new IllegalArgumentException(v);
    }

}

package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.util.interno.XMLNodeAbstract;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java de RoleTrustConditionType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RoleTrustConditionType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "roleMandated", "howCertRole", "attrCertTrustTrees", "roleRevReq", "roleConstraints" })
public class RoleTrustConditionType  extends XMLNodeAbstract implements Serializable 
{

    // propOrder writes RoleMandated, HowCertRole, AttrCertTrustTrees, RoleRevReq and
    // RoleConstraints in that order. A new mapped field must be added there, or JAXB context
    // creation fails.
    private static final long serialVersionUID = 2000000L;
    // A primitive boolean cannot be absent. It defaults to false, stays false when the element is
    // missing on input, and RoleMandated is always written.
    @XmlElement(name = "RoleMandated")
    protected boolean roleMandated;
    // Written as the enum's XmlEnumValue text. required=true is not checked here, so a null value
    // omits the element.
    @XmlElement(name = "HowCertRole", required = true)
    @XmlSchemaType(name = "string")
    protected HowCertRoleType howCertRole;
    // The three remaining fields are optional, and each null field omits its element.
    @XmlElement(name = "AttrCertTrustTrees")
    protected CertificateTrustTreesType attrCertTrustTrees;
    @XmlElement(name = "RoleRevReq")
    protected CertificateRevReqType roleRevReq;
    @XmlElement(name = "RoleConstraints")
    protected RoleConstraintsType roleConstraints;

    /**
     * Gets the value of the roleMandated property.
     * 
     */
    public boolean isRoleMandated() 
    {
        return roleMandated;
    }

    /**
     * Sets the value of the roleMandated property.
     * 
     */
    public void setRoleMandated(boolean value) 
    {
        this.roleMandated = value;
    }

    /**
     * Gets the value of the howCertRole property.
     * 
     * @return possible object is {@link HowCertRoleType }
     * 
     */
    public HowCertRoleType getHowCertRole() 
    {
        return howCertRole;
    }

    /**
     * Sets the value of the howCertRole property.
     * 
     * @param value
     *            allowed object is {@link HowCertRoleType }
     * 
     */
    public void setHowCertRole(HowCertRoleType value) 
    {
        this.howCertRole = value;
    }

    /**
     * Gets the value of the attrCertTrustTrees property.
     * 
     * @return possible object is {@link CertificateTrustTreesType }
     * 
     */
    public CertificateTrustTreesType getAttrCertTrustTrees() 
    {
        return attrCertTrustTrees;
    }

    /**
     * Sets the value of the attrCertTrustTrees property.
     * 
     * @param value
     *            allowed object is {@link CertificateTrustTreesType }
     * 
     */
    public void setAttrCertTrustTrees(CertificateTrustTreesType value) 
    {
        this.attrCertTrustTrees = value;
    }

    /**
     * Gets the value of the roleRevReq property.
     * 
     * @return possible object is {@link CertificateRevReqType }
     * 
     */
    public CertificateRevReqType getRoleRevReq() 
    {
        return roleRevReq;
    }

    /**
     * Sets the value of the roleRevReq property.
     * 
     * @param value
     *            allowed object is {@link CertificateRevReqType }
     * 
     */
    public void setRoleRevReq(CertificateRevReqType value) 
    {
        this.roleRevReq = value;
    }

    /**
     * Gets the value of the roleConstraints property.
     * 
     * @return possible object is {@link RoleConstraintsType }
     * 
     */
    public RoleConstraintsType getRoleConstraints() 
    {
        return roleConstraints;
    }

    /**
     * Sets the value of the roleConstraints property.
     * 
     * @param value
     *            allowed object is {@link RoleConstraintsType }
     * 
     */
    public void setRoleConstraints(RoleConstraintsType value) 
    {
        this.roleConstraints = value;
    }

}

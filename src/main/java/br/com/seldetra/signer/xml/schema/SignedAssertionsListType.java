package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de SignedAssertionsListType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignedAssertionsListType", propOrder = {
    "signedAssertion"
})
public class SignedAssertionsListType extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;
	
	// No set method exists, so callers fill this list through getSignedAssertion. JAXB sets the
	// field directly under FIELD access.
	@XmlElement(name = "SignedAssertion", required = true)
    protected List<AnyType> signedAssertion;

    /**
     * Gets the value of the signedAssertion property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the signedAssertion property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSignedAssertion().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AnyType }
     * 
     * 
     */
    public List<AnyType> getSignedAssertion()
    {
        // The list is created on first access, so the getter never returns null and an absent
        // element reads as an empty list.
        if (signedAssertion == null)
        {
            signedAssertion = new ArrayList<AnyType>();
        }
        return this.signedAssertion;
    }
}

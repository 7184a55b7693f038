/*
 * Groups six optional rule elements with the same types a commitment rule uses, but without its
 * selected commitment types. JAXB binds the fields directly in propOrder order, and the accessors
 * only pass values through.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The last propOrder entry must keep the field's exact spelling, sIgnPolExtensions. A mismatch
 * stops the JAXB context from being built.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommonRulesType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "signerAndVerifierRules", "signingCertTrustCondition", "timeStampTrustCondition", "roleTrustCondition", "algorithmConstraintSet", "sIgnPolExtensions" })
public class CommonRulesType extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;
	
	// Every element here is optional. A null field is omitted on marshal and stays null when the
	// element is missing on unmarshal.
	@XmlElement(name = "SignerAndVerifierRules")
	protected SignerAndVerifierRulesType signerAndVerifierRules;
	
	@XmlElement(name = "SigningCertTrustCondition")
	protected SigningCertTrustConditionType signingCertTrustCondition;
	
	@XmlElement(name = "TimeStampTrustCondition")
	protected TimeStampTrustConditionType timeStampTrustCondition;
	
	@XmlElement(name = "RoleTrustCondition")
	protected RoleTrustConditionType roleTrustCondition;
	
	@XmlElement(name = "AlgorithmConstraintSet")
	protected AlgorithmConstraintSetType algorithmConstraintSet;
	
	// The element name is matched exactly as written, including its case, on both reading and
	// writing.
	@XmlElement(name = "SIgnPolExtensions")
	protected SignPolExtensionsListType sIgnPolExtensions;

	public SignerAndVerifierRulesType getSignerAndVerifierRules(){
		return signerAndVerifierRules;
	}

	public void setSignerAndVerifierRules(SignerAndVerifierRulesType value){
		this.signerAndVerifierRules = value;
	}

	public SigningCertTrustConditionType getSigningCertTrustCondition(){
		return signingCertTrustCondition;
	}

	public void setSigningCertTrustCondition(SigningCertTrustConditionType signingCertTrustCondition){
		this.signingCertTrustCondition = signingCertTrustCondition;
	}

	public TimeStampTrustConditionType getTimeStampTrustCondition(){
		return timeStampTrustCondition;
	}

	public void setTimeStampTrustCondition(TimeStampTrustConditionType timeStampTrustCondition){
		this.timeStampTrustCondition = timeStampTrustCondition;
	}

	public RoleTrustConditionType getRoleTrustCondition(){
		return roleTrustCondition;
	}

	public void setRoleTrustCondition(RoleTrustConditionType roleTrustCondition){
		this.roleTrustCondition = roleTrustCondition;
	}

	public AlgorithmConstraintSetType getAlgorithmConstraintSet(){
		return algorithmConstraintSet;
	}

	public void setAlgorithmConstraintSet(AlgorithmConstraintSetType algorithmConstraintSet){
		this.algorithmConstraintSet = algorithmConstraintSet;
	}

	// The accessor names follow the field's spelling. JAXB ignores them under field access, so
	// only Java callers depend on them.
	public SignPolExtensionsListType getSIgnPolExtensions(){
		return sIgnPolExtensions;
	}

	public void setSIgnPolExtensions(SignPolExtensionsListType sIgnPolExtensions){
		this.sIgnPolExtensions = sIgnPolExtensions;
	}
}

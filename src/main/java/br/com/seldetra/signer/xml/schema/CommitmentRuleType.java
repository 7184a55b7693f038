/*
 * Holds one commitment rule bound by JAXB: a required selected-commitment-types list followed by
 * six optional rule blocks, written in propOrder order. Field access means JAXB bypasses the
 * getters and setters, which only pass values through for code that builds or reads a rule.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Each propOrder entry must match a field name exactly. Renaming a field without updating this
 * list makes JAXB reject the class when its context is created.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommitmentRuleType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "selCommitmentTypes", "signerAndVerifierRules", "signingCertTrustCondition", "timeStampTrustCondition", "roleTrustCondition", "algorithmConstraintSet", "signPolExtensions" })
public class CommitmentRuleType extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;
	
	// Marked required, but this class does no check of its own. The field stays null until it is
	// set or unmarshalled.
	@XmlElement(name = "SelCommitmentTypes", required = true)
	protected SelectedCommitmentTypeListType selCommitmentTypes;
	
	// This and the following elements are optional. A null field is left out of the marshalled
	// output and stays null when its element is absent on input.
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

	@XmlElement(name = "SignPolExtensions")
	protected SignPolExtensionsListType signPolExtensions;

	public SelectedCommitmentTypeListType getSelCommitmentTypes(){
		return selCommitmentTypes;
	}

	// Stores the reference without copying it, so later changes to the passed object show up in
	// this rule.
	public void setSelCommitmentTypes(SelectedCommitmentTypeListType value){
		this.selCommitmentTypes = value;
	}

	public SignerAndVerifierRulesType getSignerAndVerifierRules(){
		return signerAndVerifierRules;
	}

	public void setSignerAndVerifierRules(SignerAndVerifierRulesType value){
		this.signerAndVerifierRules = value;
	}

	public SigningCertTrustConditionType getSigningCertTrustCondition()
	{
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

	public SignPolExtensionsListType getSignPolExtensions(){
		return signPolExtensions;
	}

	public void setSignPolExtensions(SignPolExtensionsListType signPolExtensions){
		this.signPolExtensions = signPolExtensions;
	}
}

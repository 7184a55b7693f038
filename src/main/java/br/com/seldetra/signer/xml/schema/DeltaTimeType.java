/*
 * Holds a time span as four separate required counts (seconds, minutes, hours and days), written
 * in that order. The class does no arithmetic, so 90 seconds stays 90 seconds rather than becoming
 * 1 minute and 30 seconds. Any total has to be computed by the reader.
 */
package br.com.seldetra.signer.xml.schema;

import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeltaTimeType", namespace = "http://www.iti.gov.br/PA#", propOrder = { "deltaSeconds", "deltaMinutes", "deltaHours", "deltaDays" })
public class DeltaTimeType extends AbstractXmlType implements Serializable
{
	private static final long serialVersionUID = 2000000L;

	// BigInteger takes any integer the XML carries without overflow. Nothing here rejects negative
	// values or fills in a missing count, so a field stays null until set.
	@XmlElement(name = "DeltaSeconds", required = true)
	protected BigInteger deltaSeconds;

	@XmlElement(name = "DeltaMinutes", required = true)
	protected BigInteger deltaMinutes;

	@XmlElement(name = "DeltaHours", required = true)
	protected BigInteger deltaHours;

	@XmlElement(name = "DeltaDays", required = true)
	protected BigInteger deltaDays;

	public BigInteger getDeltaSeconds(){
		return deltaSeconds;
	}

	public void setDeltaSeconds(BigInteger deltaSeconds){
		this.deltaSeconds = deltaSeconds;
	}

	public BigInteger getDeltaMinutes(){
		return deltaMinutes;
	}

	public void setDeltaMinutes(BigInteger deltaMinutes){
		this.deltaMinutes = deltaMinutes;
	}

	public BigInteger getDeltaHours()
	{
		return deltaHours;
	}

	public void setDeltaHours(BigInteger deltaHours){
		this.deltaHours = deltaHours;
	}

	public BigInteger getDeltaDays(){
		return deltaDays;
	}

	public void setDeltaDays(BigInteger deltaDays){
		this.deltaDays = deltaDays;
	}
}

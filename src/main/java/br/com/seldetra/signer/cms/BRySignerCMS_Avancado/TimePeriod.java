/*
 * Holds a time period read from a sequence. Element 0 is the required start, element 1 is an
 * optional end that stays null when absent, and any later elements are ignored. getInstance
 * returns an existing period unchanged, parses a sequence, and throws a localized
 * IllegalArgumentException for other input.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERGeneralizedTime;

public final class TimePeriod {
	public final ASN1GeneralizedTime start;
	public ASN1GeneralizedTime end;

	private TimePeriod(ASN1Sequence timePeriodSequence) {
		this.start = DERGeneralizedTime.getInstance(timePeriodSequence.getObjectAt(0));

		if (timePeriodSequence.size() > 1)
			this.end = DERGeneralizedTime.getInstance(timePeriodSequence.getObjectAt(1));
	}

	public static TimePeriod getInstance(Object reference) {
		if (reference instanceof TimePeriod)
			return (TimePeriod)reference;

		if (reference instanceof ASN1Sequence)
			return new TimePeriod((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private ASN1GeneralizedTime getStart()
	{
		return this.start;
	}

	private ASN1GeneralizedTime getEnd()
	{
		return this.end;
	}
}

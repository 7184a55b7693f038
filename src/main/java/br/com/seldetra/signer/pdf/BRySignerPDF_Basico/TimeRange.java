package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERGeneralizedTime;

/*
 * A holder for a time range with a start time and an optional end time.
 * This holder is supposed to be constructed from input of either a TimeRange
 * or a ASN1Sequence of GeneralizedTime values.
 */
public final class TimeRange 
{
	public final DERGeneralizedTime startTime;
	/**
	 * Stays null when the sequence has only one element.
	 */
	public DERGeneralizedTime endTime;

	private TimeRange(ASN1Sequence sequence) 
	{
		startTime = DERGeneralizedTime.getInstance(sequence.getObjectAt(0));
		
		// Only the first two elements are read; any third or later element is ignored.
		if (sequence.size() > 1)
			endTime = DERGeneralizedTime.getInstance(sequence.getObjectAt(1));
	}

	/**
	 * A TimeRange is returned unchanged. A null argument ends in a NullPointerException from
	 * getClass().
	 */
	public static TimeRange getInstance(Object obj)
	{
		if (obj instanceof TimeRange) return (TimeRange) obj;
		
		if (obj instanceof ASN1Sequence) return new TimeRange((ASN1Sequence) obj);
		
		throw new IllegalArgumentException(MensagensCms.getCmsMessages().
				getString("excecao.signer.cades.instaciaObjeto.desconhecido", 
						obj.getClass().toString()));
	}

	@SuppressWarnings("unused")
	private DERGeneralizedTime getStartTime() {
		return startTime;
	}

	@SuppressWarnings("unused")
	private DERGeneralizedTime getEndTime() {
		return endTime;
	}
}

/*
 * Holds the Type and SubFilter values of a PDF filter dictionary, either given directly to the
 * public constructor or decoded from a DER sequence of AtributoPDF entries. fromObject returns an
 * existing instance unchanged and sends an ASN1Sequence to the private constructor, which keeps
 * every decoded entry in order and picks the two values out by name. addEntry appends to the same
 * list that toString prints.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Type and SubFilter of a filter dictionary. Parsed input has, at element 1, an octet string with
 * DER of a sequence of AtributoPDF.
 */
public final class FilterDictionary {
	private List<AtributoPDF> entries;

	public String typeValue;

	public String subFilter;

	/**
	 * Starts with an empty entry list, so addEntry and toString work without any decoding.
	 */
	public FilterDictionary(String typeValue, String subFilter) {
		this.typeValue = typeValue;
		this.subFilter = subFilter;
		this.entries = new ArrayList<>();
	}

	private FilterDictionary(ASN1Sequence paramDERSequence) {
		// The cast sits outside the try, so an element 1 that is not an octet string surfaces as
		// ClassCastException rather than IllegalArgumentException.
		byte[] arrayOfByte = ((DEROctetString)paramDERSequence.getObjectAt(1)).getOctets();
		try {
			ASN1Sequence sequence = (ASN1Sequence)ASN1Primitive.fromByteArray(arrayOfByte);
			// The list is created even when zero entries are decoded.
			this.entries = new ArrayList<>();
			for (int i = 0; i < sequence.size(); i++) {
				AtributoPDF atributo = AtributoPDF.fromObject(sequence.getObjectAt(i));
				this.entries.add(atributo);
				// Substring match, Type checked before SubFilter; the value, not the name, is
				// kept.
				if (atributo.name.contains(COSName.TYPE.getName())) {
					// A later entry whose name also contains Type overwrites the value taken from
					// an earlier one.
					this.typeValue = atributo.value;
				} else if (atributo.name.contains(COSName.SUB_FILTER.getName())) {
					this.subFilter = atributo.value;
				}
			}
		} catch (IOException iOException) {
			throw new IllegalArgumentException(iOException);
		}
	}

	public static FilterDictionary fromObject(Object paramObject) {
		if (paramObject instanceof FilterDictionary)
			return (FilterDictionary)paramObject;
		if (paramObject instanceof ASN1Sequence)
			return new FilterDictionary((ASN1Sequence)paramObject);
		// A null argument fails here with NullPointerException from getClass.
		throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", paramObject.getClass().toString()));
	}

	public final void addEntry(AtributoPDF paramAtributoPDF) {
		this.entries.add(paramAtributoPDF);
	}

	private List<AtributoPDF> getEntries() {
		return this.entries;
	}

	private String getSubFilter() {
		return this.subFilter;
	}

	private String getType() {
		return this.typeValue;
	}

	@Override
	public final String toString() {
		return this.entries.toString();
	}
}

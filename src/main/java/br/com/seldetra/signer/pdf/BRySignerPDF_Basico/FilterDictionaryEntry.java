/*
 * Represents a filter dictionary as a list of named attributes and keeps the values of its Filter
 * and SubFilter entries for direct access. One constructor takes the two values and starts an
 * empty list for addEntry to fill. The other decodes element 1 of an ASN.1 sequence as DER of a
 * sequence of attributes.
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

public final class FilterDictionaryEntry {
	private List<AtributoPDF> entries;

	public String filterValue;

	public String subFilterValue;

	public FilterDictionaryEntry(String filterValue, String subFilterValue) {
		this.filterValue = filterValue;
		this.subFilterValue = subFilterValue;
		this.entries = new ArrayList<>();
	}

	FilterDictionaryEntry(ASN1Sequence paramDERSequence) {
		byte[] arrayOfByte = ((DEROctetString)paramDERSequence.getObjectAt(1)).getOctets();
		try {
			ASN1Sequence sequence = (ASN1Sequence)ASN1Primitive.fromByteArray(arrayOfByte);
			// The list is created even when zero entries are decoded.
			this.entries = new ArrayList<>();
			// Names are compared exactly with the PDFBox Filter and SubFilter key names. If either
			// appears more than once, the last value decoded wins, and a missing key leaves its
			// field null.
			for (int i = 0; i < sequence.size(); i++) {
				AtributoPDF atributo = AtributoPDF.fromObject(sequence.getObjectAt(i));
				this.entries.add(atributo);
				if (COSName.FILTER.getName().equals(atributo.name)) {
					this.filterValue = atributo.value;
				} else if (COSName.SUB_FILTER.getName().equals(atributo.name)) {
					this.subFilterValue = atributo.value;
				}
			}
		} catch (IOException iOException) {
			throw new IllegalArgumentException(iOException);
		}
	}

	private static FilterDictionaryEntry fromObject(Object paramObject) {
		if (paramObject instanceof FilterDictionaryEntry)
			return (FilterDictionaryEntry)paramObject;
		if (paramObject instanceof ASN1Sequence)
			return new FilterDictionaryEntry((ASN1Sequence)paramObject);
		throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", paramObject.getClass().toString()));
	}

	public final void addEntry(AtributoPDF paramAtributoPDF) {
		this.entries.add(paramAtributoPDF);
	}

	private List<AtributoPDF> getEntries() {
		return this.entries;
	}

	/**
	 * Linear, case-sensitive scan of the names; an empty list gives false.
	 */
	public final boolean containsName(String name) {
		for (AtributoPDF atributo : this.entries) {
			if (atributo.name.equals(name))
				return true;
		}
		return false;
	}

	private String getFilter() {
		return this.filterValue;
	}

	private String getSubFilter() {
		return this.subFilterValue;
	}

	@Override
	public final String toString() {
		return this.entries.toString();
	}
}

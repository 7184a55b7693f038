/*
 * Maps the font choices offered for signature text to PDFBox standard Type 1 fonts. ARIAL and
 * HELVETICA both resolve to PDType1Font.HELVETICA.
 */
package br.com.seldetra.signer.pdf.util;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

public enum FamiliaFonte {

	ARIAL(PDType1Font.HELVETICA),
	COURIER(PDType1Font.COURIER),
	HELVETICA(PDType1Font.HELVETICA),
	TIMES_NEW_ROMAN(PDType1Font.TIMES_ROMAN);

	private PDType1Font fontePdf;
	
	private FamiliaFonte(PDType1Font pdType1Font) {
		this.fontePdf = pdType1Font;
	}

	public final PDType1Font getFamiliaFonte() {
		return this.fontePdf;
	}

}

package br.com.seldetra.signer.pades.politica.asn1;

import br.com.seldetra.signer.base.enums.VerificacaoEstadoRevogacao;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeIds;

import java.io.IOException;
import java.io.Serializable;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;

/** Entrada a ser inserida ou validada no Dicionário de assinaturas */
public class PdfEntry implements Serializable {

	private static final long serialVersionUID = -2562280823269007616L;

	public final String pdfEntryID;

	String pdfEntryValue;

	private VerificacaoEstadoRevogacao validatioValues;

	/**
	 * Objeto que representa as entradas a serem inseridas
	 * ou validadas no Dicionário de assinaturas via extensão 
	 * utilizando o padrão ASN1
	 * 
	 * @param pdfEntryID     Parâmetro que define entradas de id do pdf a serem utilizas
	 * 
	 * @param pdfEntryValue  Parâmetro que define entradas de valores do pdf a serem utilizas
	 * 
	 * @param validatioValues  Parâmetro que define entradas de valores para validação
	 * */
	public PdfEntry(String pdfEntryID, String pdfEntryValue, VerificacaoEstadoRevogacao validatioValues) {
		this.pdfEntryID = pdfEntryID;
		this.pdfEntryValue = pdfEntryValue;
		this.validatioValues = validatioValues;
	}

	/**
	 * Objeto que representa as entradas a serem inseridas
	 * ou validadas no Dicionário de assinaturas via extensão 
	 * utilizando o padrão ASN1
	 * */
	private PdfEntry(ASN1Sequence sequence) {
		// Element 0 must be an ASN1 string type, and it becomes the ID.
		pdfEntryID = ((ASN1String) sequence.getObjectAt(0)).getString();

		// Only a two-element sequence carries a value. With any other size, both the value and the
		// revocation check stay null.
		if (sequence.size() == 2) {
			DEROctetString os = (DEROctetString) sequence.getObjectAt(1);
			byte[] dtSeqEncoded = os.getOctets();
			try {
				// For the revocation-check ID the octets are decoded as ENUMERATED. For any other
				// ID they are decoded as a UTF8String.
				if (AttributeIds.VALIDATION_VALUES.equals(pdfEntryID)) {
					validatioValues = parseRevocationCheck(dtSeqEncoded);

				} else {
					pdfEntryValue = ((DERUTF8String) ASN1Primitive.fromByteArray(dtSeqEncoded)).getString();
				}
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	/**
	 * Realiza parse de Objeto ASN1
	 * */
	private static VerificacaoEstadoRevogacao parseRevocationCheck(byte[] dtSeqEncoded) throws IOException {
		// Enumerated values 0 to 3 map to crl, ocsp, either and both, so 2 gives eitherCheck. Any
		// other value returns null.
		switch ((((ASN1Enumerated) ASN1Primitive.fromByteArray(dtSeqEncoded)).getValue().intValue())) {
		case 0:
			return VerificacaoEstadoRevogacao.crlCheck;
		case 1:
			return VerificacaoEstadoRevogacao.ocspCheck;
		case 2:
			return VerificacaoEstadoRevogacao.eitherCheck;
		case 3:
			return VerificacaoEstadoRevogacao.bothCheck;
		default:
			return null;
		}
	}

	/**
	 * Factory method
	 **/
	public static PdfEntry fromObject(Object object) {

		if (object instanceof PdfEntry) {
			return (PdfEntry) object;
		}
		if (object instanceof ASN1Sequence) {
			return new PdfEntry((ASN1Sequence) object);
		}
		throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[] { object.getClass().toString() }));
	}

	/**
	 * Retorna o Objeto
	 **/
	private String getPdfEntryID() {
		return pdfEntryID;
	}

	/**
	 * Retorna o Objeto
	 **/
	private String getPdfEntryValue() {
		return pdfEntryValue;
	}

	/**
	 * Retorna o Objeto
	 **/
	private VerificacaoEstadoRevogacao getValidatioValues() {
		return validatioValues;
	}

	/**
	 * @inheritDoc
	 * */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PdfEntry)) {
			return false;
		}

		PdfEntry other = (PdfEntry) o;

		// Equality looks only at the ID, so "X=a" equals "X=b".
		if (other.pdfEntryID.equals(pdfEntryID)) {
			return true;
		}
		return false;
	}

	/**
	 * @inheritDoc
	 * */
	@Override
	public String toString() {
		// Whichever of the value and the revocation check is set is appended after "=", as in
		// "X=y".
		String strOut = pdfEntryID;
		if (pdfEntryValue != null) {
			strOut += "=" + pdfEntryValue;
		}
		if (validatioValues != null) {
			strOut += "=" + validatioValues.toString();
		}
		return strOut;
	}

}

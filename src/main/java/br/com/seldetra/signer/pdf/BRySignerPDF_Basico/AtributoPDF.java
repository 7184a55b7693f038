/*
 * Holds one named PDF attribute, either built directly or decoded from an ASN.1 sequence of a name
 * string and an optional DER-encoded octet string. The decoded payload becomes a UTF-8 text value,
 * except under the validation-values name, where it becomes a revocation-check setting instead.
 * Decoding fills at most one of the two, and toString shows whichever are set.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.enums.VerificacaoEstadoRevogacao;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.ASN1Primitive;

public final class AtributoPDF {
	public final String name;

	String value;

	private VerificacaoEstadoRevogacao revocationCheck;

	public AtributoPDF(String nome, String valor, VerificacaoEstadoRevogacao chck) {
		this.name = nome;
		this.value = valor;
		this.revocationCheck = chck;
	}

	/**
	 * Only a two-element sequence fills a value; with one element both value and revocationCheck
	 * stay null. A wrong element type throws ClassCastException, while a DER read failure becomes
	 * IllegalArgumentException.
	 */
	private AtributoPDF(ASN1Sequence paramDERSequence) {
		this.name = ((ASN1String)paramDERSequence.getObjectAt(0)).getString();
		if (paramDERSequence.size() == 2) {
			byte[] arrayOfByte = ((DEROctetString)paramDERSequence.getObjectAt(1)).getOctets();
			try {
				if (IdentificadoresAtributosPdf.VALIDATION_VALUES.equals(this.name)) {
					this.revocationCheck = parseRevocationCheck(arrayOfByte);
				} else {
					this.value = ((DERUTF8String)ASN1Primitive.fromByteArray(arrayOfByte)).getString();
				}
			} catch (IOException iOException) {
				throw new IllegalArgumentException(iOException);
			}
		}
	}

	/**
	 * Maps enumerated 0 to 3 onto the four check modes in that order; any other number returns
	 * null.
	 */
	private static VerificacaoEstadoRevogacao parseRevocationCheck(byte[] paramArrayOfbyte) throws IOException {
		switch (((ASN1Enumerated)ASN1Primitive.fromByteArray(paramArrayOfbyte)).getValue().intValue()) {
			case 0:
				return VerificacaoEstadoRevogacao.crlCheck;
			case 1:
				return VerificacaoEstadoRevogacao.ocspCheck;
			case 2:
				return VerificacaoEstadoRevogacao.eitherCheck;
			case 3:
				return VerificacaoEstadoRevogacao.bothCheck;
		}
		return null;
	}

	/**
	 * Passes an existing instance through unchanged; a null argument fails with
	 * NullPointerException at getClass().
	 */
	public static AtributoPDF fromObject(Object paramObject) {
		if (paramObject instanceof AtributoPDF)
			return (AtributoPDF)paramObject;
		if (paramObject instanceof ASN1Sequence)
			return new AtributoPDF((ASN1Sequence)paramObject);
		throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", paramObject.getClass().toString()));
	}

	private String getName() {
		return this.name;
	}

	private String getValue() {
		return this.value;
	}

	private VerificacaoEstadoRevogacao getRevocationCheck() {
		return this.revocationCheck;
	}

	/**
	 * Two attributes are equal when their names match, whatever their value or revocation check.
	 */
	@Override
	public final boolean equals(Object paramObject) {
		if (!(paramObject instanceof AtributoPDF))
			return false;
		AtributoPDF atributo;
		if ((atributo = (AtributoPDF)paramObject).name.equals(this.name))
			return true;
		return false;
	}

	/**
	 * Example: name "N" with value "v" gives "N=v"; a revocation check is appended after a further
	 * "=".
	 */
	@Override
	public final String toString() {
		String str = this.name;
		if (this.value != null)
			str = str + "=" + this.value;
		if (this.revocationCheck != null)
			str = str + "=" + this.revocationCheck.toString();
		return str;
	}
}

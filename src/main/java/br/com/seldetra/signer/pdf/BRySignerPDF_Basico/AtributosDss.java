/*
 * Collects the attribute entries of a DSS dictionary and remembers which entry names carry
 * certificates, policy artifacts, LPA artifacts, LPA signatures and revocation data. Entries come
 * either from addEntry or from decoding an ASN.1 sequence through fromObject. Decoding hands each
 * list element to AtributoPDF.fromObject and an optional VRI element to AttributeSet. The
 * two-string constructor sets just the certificate and CRL entry names, leaving the other three
 * null.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * DSS attribute list. Parsed input is a sequence whose element 1 is an octet string holding DER of
 * a sequence: element 0 lists AtributoPDF entries, element 1 may hold the VRI set.
 */
public final class AtributosDss {
	/**
	 * Kept in decoding or insertion order; duplicates are not filtered.
	 */
	public final List<AtributoPDF> entries = new ArrayList<>();

	/**
	 * Stays null unless decoding finds a second element or the public field is assigned.
	 */
	public AttributeSet vri;

	private String entradaCerts;

	private String entradaCRLs;

	private String entradaPAs;

	private String entradaLPAs;

	private String entradaAssinaturasLPAs;

	public AtributosDss() {
	}

	public AtributosDss(String entradaCerts, String entradaCRLs) {
		this.entradaCerts = entradaCerts;
		this.entradaCRLs = entradaCRLs;
		this.entradaPAs = null;
		this.entradaLPAs = null;
		this.entradaAssinaturasLPAs = null;
	}

	private AtributosDss(ASN1Sequence paramDERSequence) {
		byte[] arrayOfByte = ((DEROctetString)paramDERSequence.getObjectAt(1)).getOctets();
		try {
			ASN1Sequence sequence;
			ASN1Sequence aSN1Sequence = (ASN1Sequence)(sequence = (ASN1Sequence)ASN1Primitive.fromByteArray(arrayOfByte)).getObjectAt(0);
			// Each name is matched by substring in the order certs, policy artifacts, LPA
			// artifacts, LPA signatures, then Validation, and only the first match is recorded. A
			// later entry of the same kind overwrites the earlier name. A Validation match stores
			// the fixed CRLS identifier rather than the entry's own name.
			for (int i = 0; i < aSN1Sequence.size(); i++) {
				AtributoPDF atributo = AtributoPDF.fromObject(aSN1Sequence.getObjectAt(i));
				this.entries.add(atributo);
				if (atributo.name.contains(IdentificadoresAtributosPdf.CERTS)) {
					this.entradaCerts = atributo.name;
				} else if (atributo.name.contains(IdentificadoresAtributosPdf.PBAD_POLICY_ARTIFACTS)) {
					this.entradaPAs = atributo.name;
				} else if (atributo.name.contains(IdentificadoresAtributosPdf.PBAD_LPA_ARTIFACTS)) {
					this.entradaLPAs = atributo.name;
				} else if (atributo.name.contains(IdentificadoresAtributosPdf.PBAD_LPA_SIGNATURES)) {
					this.entradaAssinaturasLPAs = atributo.name;
				} else if (atributo.name.contains("Validation")) {
					this.entradaCRLs = IdentificadoresAtributosPdf.CRLS;
				}
			}
			// Element 1 of the decoded sequence is read as the VRI set only when the decoded
			// sequence has more than one element.
			if (sequence.size() > 1) {
				AttributeSet atributosVri;
				ASN1Encodable dEREncodable;
				// An already-built AttributeSet is used as is, and a plain ASN.1 sequence is
				// parsed into one; anything else is rejected with the localized unknown-instance
				// message.
				if ((Object) (dEREncodable = sequence.getObjectAt(1)) instanceof AttributeSet) {
					atributosVri = (AttributeSet) (Object) dEREncodable;
				} else if (dEREncodable instanceof ASN1Sequence) {
					atributosVri = new AttributeSet((ASN1Sequence)dEREncodable);
				} else {
					throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", dEREncodable.getClass().toString()));
				}
				this.vri = atributosVri;
			}
		} catch (Exception exception) {
			throw new IllegalArgumentException(exception);
		}
	}

	public static AtributosDss fromObject(Object paramObject) {
		if (paramObject instanceof AtributosDss)
			return (AtributosDss)paramObject;
		if (paramObject instanceof ASN1Sequence)
			return new AtributosDss((ASN1Sequence)paramObject);
		throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", paramObject.getClass().toString()));
	}

	/**
	 * Appends without checking the name, so equal-named entries can coexist.
	 */
	public final void addEntry(AtributoPDF paramAtributoPDF) {
		this.entries.add(paramAtributoPDF);
	}

	private void setVri(AttributeSet vri) {
		this.vri = vri;
	}

	private List<AtributoPDF> getEntries() {
		return this.entries;
	}

	private AttributeSet getVri() {
		return this.vri;
	}

	private String getEntradaAssinaturasLPAs() {
		return this.entradaAssinaturasLPAs;
	}

	private String getEntradaCerts() {
		return this.entradaCerts;
	}

	private String getEntradaLPAs() {
		return this.entradaLPAs;
	}

	private String getEntradaPAs() {
		return this.entradaPAs;
	}

	private String getEntradaCRLs() {
		return this.entradaCRLs;
	}

	@Override
	public final String toString() {
		// Example: entries "a=1" and "b" give "[a=1, b, ]"; the VRI text, if any, follows
		// the last separator.
		String str = "[";
		for (AtributoPDF atributo : this.entries)
			str = str + atributo.toString() + ", ";
		if (this.vri != null)
			str = str + this.vri.toString();
		return str + "]";
	}
}

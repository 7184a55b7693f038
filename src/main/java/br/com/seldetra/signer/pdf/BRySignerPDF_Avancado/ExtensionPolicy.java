package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import br.com.seldetra.signer.pades.politica.asn1.BrExtDSS;
import br.com.seldetra.signer.pades.politica.asn1.BrExtMandatedDocTSEntries;
import br.com.seldetra.signer.pades.politica.asn1.BrExtMandatedPdfSigDicEntries;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

public final class ExtensionPolicy {
	public ASN1Boolean critical;
	public final ObjectIdentifierList primary;
	public final ObjectIdentifierList secondary;
	public ASN1Enumerated mode;
	public ASN1Enumerated level;
	public final BrExtMandatedPdfSigDicEntries pdfSigDicEntries;
	public BrExtDSS dss;
	public BrExtMandatedDocTSEntries docTsEntries;

	/**
	 * Layout: optional boolean, two required OID lists, optional [0] mode, optional [1] level,
	 * then a tagged sequence of mandated entries. The index i tracks the position. For example,
	 * the mandated entries sit at 5 with every optional field present and at 2 with none.
	 */
	ExtensionPolicy(ASN1Sequence sequence) {
		int i=0;
		ASN1Encodable objectAt = sequence.getObjectAt(i);
		if (objectAt instanceof ASN1Boolean) {
			this.critical=(ASN1Boolean) objectAt;
			i++;
		}
		this.primary=ObjectIdentifierList.getInstance(sequence.getObjectAt(i++));
		this.secondary=ObjectIdentifierList.getInstance(sequence.getObjectAt(i++));
		if (sequence.size()>i) {
			ASN1TaggedObject taggedObject = ASN1TaggedObject.getInstance(sequence.getObjectAt(i));
			// When mode is absent the element may be [1]. It is then checked again below without
			// advancing i.
			if (taggedObject.getTagNo()==0) {
				this.mode=ASN1Enumerated.getInstance(taggedObject.getObject());
				i++;
			}
			if (sequence.size()>i) {
				taggedObject = ASN1TaggedObject.getInstance(sequence.getObjectAt(i));
				if (taggedObject.getTagNo()==1) {
					this.level=ASN1Enumerated.getInstance(taggedObject.getObject());
					i++;
				}
			}
		}
		// The closing element must carry a tag other than 0 or 1, or it is taken as mode or level.
		// Both casts need DER-typed objects and throw ClassCastException otherwise.
		DERTaggedObject derTaggedObject = (DERTaggedObject) sequence.getObjectAt(i);
		DERSequence derSequence=(DERSequence) derTaggedObject.getObject();
		this.pdfSigDicEntries=BrExtMandatedPdfSigDicEntries.fromObject(derSequence.getObjectAt(0));
		// Entries 1 and 2 are each read only when present in the inner sequence.
		if (derSequence.size()>1) {
			this.dss = BrExtDSS.fromObject(derSequence.getObjectAt(1));
			if (derSequence.size()>2) {
				this.docTsEntries = BrExtMandatedDocTSEntries.fromObject(derSequence.getObjectAt(2));
			}
		}
		// Valores padrão quando os campos opcionais estão ausentes
		if (this.mode==null) {
			// Applied only after parsing, so mode and level are never null once construction ends.
			this.mode=new ASN1Enumerated(1);
		}
		if (this.level==null) {
			this.level=new ASN1Enumerated(0);
		}
		
	}
	
	private static ExtensionPolicy getInstance(Object object) {
		if (object instanceof ExtensionPolicy) {
			return (ExtensionPolicy) object;
		} else if (object instanceof ASN1Sequence) {
			return new ExtensionPolicy((ASN1Sequence) object);
		} else {
			throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{object.getClass().toString()}));
		}
	}

	private ASN1Boolean getCritical() {
		return critical;
	}

	private ObjectIdentifierList getPrimary() {
		return primary;
	}

	private ObjectIdentifierList getSecondary() {
		return secondary;
	}

	private ASN1Enumerated getMode() {
		return mode;
	}

	private ASN1Enumerated getLevel() {
		return level;
	}

	private BrExtMandatedPdfSigDicEntries getPdfSigDicEntries() {
		return pdfSigDicEntries;
	}

	private BrExtDSS getDss() {
		return dss;
	}

	private BrExtMandatedDocTSEntries getDocTsEntries() {
		return docTsEntries;
	}

}

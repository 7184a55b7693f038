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

public final class AtributosAssinatura {
	public ASN1Boolean assinaturaAttached;
	public final ObjectIdentifierList assinadosObrigatorios;
	public final ObjectIdentifierList naoAssinadosObrigatorios;
	public ASN1Enumerated referenciaCertificado;
	public ASN1Enumerated informacaoCertificado;
	public final BrExtMandatedPdfSigDicEntries pdfSigDicEntries;
	public BrExtDSS dss;
	public BrExtMandatedDocTSEntries docTsEntries;

	/**
	 * Layout: optional boolean, two required OID lists, optional [0] reference, optional [1] information,
	 * then a tagged sequence of mandated entries. The index i tracks the position. For example,
	 * the mandated entries sit at 5 with every optional field present and at 2 with none.
	 */
	AtributosAssinatura(ASN1Sequence sequence) {
		int i=0;
		ASN1Encodable objectAt = sequence.getObjectAt(i);
		if (objectAt instanceof ASN1Boolean) {
			this.assinaturaAttached=(ASN1Boolean) objectAt;
			i++;
		}
		this.assinadosObrigatorios=ObjectIdentifierList.getInstance(sequence.getObjectAt(i++));
		this.naoAssinadosObrigatorios=ObjectIdentifierList.getInstance(sequence.getObjectAt(i++));
		if (sequence.size()>i) {
			ASN1TaggedObject taggedObject = ASN1TaggedObject.getInstance(sequence.getObjectAt(i));
			// When the reference is absent the element may be [1]. It is then checked again below without
			// advancing i.
			if (taggedObject.getTagNo()==0) {
				this.referenciaCertificado=ASN1Enumerated.getInstance(taggedObject.getObject());
				i++;
			}
			if (sequence.size()>i) {
				taggedObject = ASN1TaggedObject.getInstance(sequence.getObjectAt(i));
				if (taggedObject.getTagNo()==1) {
					this.informacaoCertificado=ASN1Enumerated.getInstance(taggedObject.getObject());
					i++;
				}
			}
		}
		// The closing element must carry a tag other than 0 or 1, or it is taken as reference or information.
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
		if (this.referenciaCertificado==null) {
			// Applied only after parsing, so reference and information are never null once construction ends.
			this.referenciaCertificado=new ASN1Enumerated(1);
		}
		if (this.informacaoCertificado==null) {
			this.informacaoCertificado=new ASN1Enumerated(0);
		}
		
	}
	
	private static AtributosAssinatura getInstance(Object object) {
		if (object instanceof AtributosAssinatura) {
			return (AtributosAssinatura) object;
		} else if (object instanceof ASN1Sequence) {
			return new AtributosAssinatura((ASN1Sequence) object);
		} else {
			throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{object.getClass().toString()}));
		}
	}

	private ASN1Boolean getAssinaturaAttached() {
		return assinaturaAttached;
	}

	private ObjectIdentifierList getAssinadosObrigatorios() {
		return assinadosObrigatorios;
	}

	private ObjectIdentifierList getNaoAssinadosObrigatorios() {
		return naoAssinadosObrigatorios;
	}

	private ASN1Enumerated getReferenciaCertificado() {
		return referenciaCertificado;
	}

	private ASN1Enumerated getInformacaoCertificado() {
		return informacaoCertificado;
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

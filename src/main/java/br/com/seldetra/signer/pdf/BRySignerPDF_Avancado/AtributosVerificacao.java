/*
 * Parses the verification attributes into the list of unsigned attribute OIDs and, when present,
 * the DSS and document timestamp entries. Element 0 is required. Element 1, if present, holds
 * inner sequences that are each routed by the OID they start with.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import br.com.seldetra.signer.pades.politica.asn1.BrExtDSS;
import br.com.seldetra.signer.pades.politica.asn1.BrExtMandatedDocTSEntries;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public final class AtributosVerificacao {
	public final ObjectIdentifierList naoAssinados;
	public BrExtDSS dss;
	public BrExtMandatedDocTSEntries docTsEntries;

	AtributosVerificacao(ASN1Sequence sequence) {
		this.naoAssinados=ObjectIdentifierList.getInstance(sequence.getObjectAt(0));
		if (sequence.size()>1) {
			DERSequence derSequence = (DERSequence) sequence.getObjectAt(1);
			// An entry whose OID matches neither known attribute is skipped. A repeated OID
			// overwrites the earlier value, so the last one wins. A non-DER sequence or a first
			// element that is not an OID throws ClassCastException.
			for (int i=0;i<derSequence.size();i++) {
				ASN1Encodable objectAt = derSequence.getObjectAt(i);
				DERSequence derSequence1 = (DERSequence) objectAt;
				ASN1ObjectIdentifier asn1ObjectIdentifier = (ASN1ObjectIdentifier) derSequence1.getObjectAt(0);
				if (AttributeOids.dssOid.getId().equals(asn1ObjectIdentifier.getId())) {
					// The whole entry, its leading OID included, is passed to the parser.
					this.dss = BrExtDSS.fromObject(objectAt);
				} else if (AttributeOids.docTsOid.getId().equals(asn1ObjectIdentifier.getId())) {
					this.docTsEntries = BrExtMandatedDocTSEntries.fromObject(objectAt);
				}
			}
		}
	}

	private static AtributosVerificacao getInstance(Object object) {
		if (object instanceof AtributosVerificacao) {
			return (AtributosVerificacao) object;
		} else if (object instanceof ASN1Sequence) {
			return new AtributosVerificacao((ASN1Sequence) object);
		} else {
			throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{object.getClass().toString()}));
		}
	}

	private ObjectIdentifierList getNaoAssinados() {
		return naoAssinados;
	}

	private BrExtDSS getDss() {
		return dss;
	}
	
	private BrExtMandatedDocTSEntries getDocTsEntries() {
		return docTsEntries;
	}


}

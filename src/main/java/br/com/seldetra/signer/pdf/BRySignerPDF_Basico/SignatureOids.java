package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * 
 * OID de v&aacute;rios atributos utilizados no padr&atilde;o CAdES
 */
public interface SignatureOids extends PKCSObjectIdentifiers {

 	/**
 	 * The attribute OIDs below are branches of these arcs, so changing an arc moves every child;
 	 * e.g. policyAttrOid is 1.3.6.1.4.1.14975.1.49.
 	 */
 	ASN1ObjectIdentifier vendorArc = new ASN1ObjectIdentifier("1.3.6.1.4.1.14975.1".intern());
	ASN1ObjectIdentifier msArc = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.88.2".intern());
	ASN1ObjectIdentifier brazilArc = new ASN1ObjectIdentifier("2.16.76.1.8".intern());
	ASN1ObjectIdentifier etsiCadesAttributeArc = new ASN1ObjectIdentifier("0.4.0.19122.1".intern());

	/**
	 * id_aa is inherited from PKCSObjectIdentifiers.
	 */
	ASN1ObjectIdentifier archiveTimestampV2 = SignatureOids.id_aa.branch("48".intern());
	/** 49: artefato da PA; 50: artefato da LPA; 51: assinatura da LPA; 52: cadeia de certificados; 53: LCRs e OCSP;
	 * 54: signingCertificate (v1 se SHA-1, senão v2). */
	ASN1ObjectIdentifier policyAttrOid = SignatureOids.vendorArc.branch("49");
	ASN1ObjectIdentifier lpaArtifactAttrOid = SignatureOids.vendorArc.branch("50");

	ASN1ObjectIdentifier lpaSignatureAttrOid = SignatureOids.vendorArc.branch("51");
	ASN1ObjectIdentifier chainAttrOid = SignatureOids.vendorArc.branch("52");
	ASN1ObjectIdentifier crlAttrOid = SignatureOids.vendorArc.branch("53");
	ASN1ObjectIdentifier signingCertificateAttrOid = SignatureOids.vendorArc.branch("54");

	ASN1ObjectIdentifier nomeArquivoOid = SignatureOids.msArc.branch("1");
	ASN1ObjectIdentifier comentarioOid = SignatureOids.msArc.branch("2");
	/** Extensões BrExtDss e BrExtMandatedDocTSEntries da política PAdES. */
	ASN1ObjectIdentifier oidExtensaoDss = SignatureOids.brazilArc.branch("2");
	ASN1ObjectIdentifier oidExtensaoCarimbo = SignatureOids.brazilArc.branch("3");

	ASN1ObjectIdentifier signerAttrV2 = SignatureOids.etsiCadesAttributeArc.branch("1");
	/**
	 * These two are written in full rather than branched from an arc declared here.
	 */
	ASN1ObjectIdentifier archiveTimestampV3 = new ASN1ObjectIdentifier("0.4.0.1733.2.4");
	ASN1ObjectIdentifier atsHashIndex = new ASN1ObjectIdentifier("0.4.0.1733.2.5");
	ASN1ObjectIdentifier atsHashIndexV2 = SignatureOids.etsiCadesAttributeArc.branch("4");
	ASN1ObjectIdentifier atsHashIndexV3 = SignatureOids.etsiCadesAttributeArc.branch("5");

	ASN1ObjectIdentifier ocspResponseOid = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.16.2".intern());
}

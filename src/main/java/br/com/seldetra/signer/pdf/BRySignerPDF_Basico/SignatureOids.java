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
 	 * e.g. vendorAttrOid49 is 1.3.6.1.4.1.14975.1.49.
 	 */
 	ASN1ObjectIdentifier vendorArc = new ASN1ObjectIdentifier("1.3.6.1.4.1.14975.1".intern());
	ASN1ObjectIdentifier msArc = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.88.2".intern());
	ASN1ObjectIdentifier brazilArc = new ASN1ObjectIdentifier("2.16.76.1.8".intern());
	ASN1ObjectIdentifier etsiPolicyArc = new ASN1ObjectIdentifier("0.4.0.19122.1".intern());

	/**
	 * id_aa is inherited from PKCSObjectIdentifiers.
	 */
	ASN1ObjectIdentifier aaOid48 = SignatureOids.id_aa.branch("48".intern());
	ASN1ObjectIdentifier vendorAttrOid49 = SignatureOids.vendorArc.branch("49");
	ASN1ObjectIdentifier vendorAttrOid50 = SignatureOids.vendorArc.branch("50");

	ASN1ObjectIdentifier vendorAttrOid51 = SignatureOids.vendorArc.branch("51");
	ASN1ObjectIdentifier vendorAttrOid52 = SignatureOids.vendorArc.branch("52");
	ASN1ObjectIdentifier vendorAttrOid53 = SignatureOids.vendorArc.branch("53");
	ASN1ObjectIdentifier vendorAttrOid54 = SignatureOids.vendorArc.branch("54");

	ASN1ObjectIdentifier msOid1 = SignatureOids.msArc.branch("1");
	ASN1ObjectIdentifier msOid2 = SignatureOids.msArc.branch("2");
	ASN1ObjectIdentifier brazilOid2 = SignatureOids.brazilArc.branch("2");
	ASN1ObjectIdentifier brazilOid3 = SignatureOids.brazilArc.branch("3");

	ASN1ObjectIdentifier etsiOid1 = SignatureOids.etsiPolicyArc.branch("1");
	/**
	 * These two are written in full rather than branched from an arc declared here.
	 */
	ASN1ObjectIdentifier etsiEsiOid4 = new ASN1ObjectIdentifier("0.4.0.1733.2.4");
	ASN1ObjectIdentifier etsiEsiOid5 = new ASN1ObjectIdentifier("0.4.0.1733.2.5");
	ASN1ObjectIdentifier etsiOid4 = SignatureOids.etsiPolicyArc.branch("4");
	ASN1ObjectIdentifier etsiOid5 = SignatureOids.etsiPolicyArc.branch("5");

	ASN1ObjectIdentifier pkixOid16Two = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.16.2".intern());

	/**
	 * Os mesmos OIDs sob os nomes com que os demais arquivos do pacote os leem.
	 */
	ASN1ObjectIdentifier attrOid49 = vendorAttrOid49;
	ASN1ObjectIdentifier attrOid50 = vendorAttrOid50;
	ASN1ObjectIdentifier attrOid51 = vendorAttrOid51;
	ASN1ObjectIdentifier attrOid52 = vendorAttrOid52;
	ASN1ObjectIdentifier attrOid53 = vendorAttrOid53;
	ASN1ObjectIdentifier attrOid54 = vendorAttrOid54;
	/** 49: artefato da PA; 50: artefato da LPA; 51: assinatura da LPA. */
	ASN1ObjectIdentifier policy = vendorAttrOid49, paAttrOid = vendorAttrOid49, policyAttrOid = vendorAttrOid49;
	ASN1ObjectIdentifier lpaArtifact = vendorAttrOid50, lpaAttrOid = vendorAttrOid50, lpaArtifactAttrOid = vendorAttrOid50;
	ASN1ObjectIdentifier lpaSignature = vendorAttrOid51, lpaSignatureAttrOid = vendorAttrOid51, EMBEDDED_SIGNATURE = vendorAttrOid51;
	/** 52: cadeia de certificados; 53: LCRs e OCSP; 54: signingCertificate (v1 se SHA-1, senão v2). */
	ASN1ObjectIdentifier chainAttrOid = vendorAttrOid52, atributoPerfilCadeia = vendorAttrOid52, valoresCertificados = vendorAttrOid52;
	ASN1ObjectIdentifier crlAttrOid = vendorAttrOid53, atributoPerfilCadeiaLcr = vendorAttrOid53, valoresRevogacao = vendorAttrOid53;
	ASN1ObjectIdentifier atributoAssinadoObrigatorio = vendorAttrOid54;
	ASN1ObjectIdentifier atributoOpcional = etsiOid1;
	/** Carimbo de arquivamento: id-aa 48 (v2) e 0.4.0.1733.2.4 (v3). */
	ASN1ObjectIdentifier archiveTimestamp = aaOid48;
	ASN1ObjectIdentifier etsiArchiveTimestamp = etsiEsiOid4, otherTimeStampOid = etsiEsiOid4;
	/** Extensões BrExtDss e BrExtMandatedDocTSEntries da política PAdES. */
	ASN1ObjectIdentifier oidExtensaoDss = brazilOid2;
	ASN1ObjectIdentifier oidExtensaoCarimbo = brazilOid3;
}

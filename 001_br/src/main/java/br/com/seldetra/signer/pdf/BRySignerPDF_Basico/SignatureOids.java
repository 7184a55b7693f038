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
}

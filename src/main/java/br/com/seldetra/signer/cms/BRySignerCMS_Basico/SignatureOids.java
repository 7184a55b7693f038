package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Every field is implicitly public static final, including the two declared null, which therefore
 * always stay null.
 */
public interface SignatureOids extends PKCSObjectIdentifiers {
	ASN1ObjectIdentifier enterpriseArc = new ASN1ObjectIdentifier("1.3.6.1.4.1.14975.1".intern());
	ASN1ObjectIdentifier msSignatureArc = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.88.2".intern());
	ASN1ObjectIdentifier brazilIcpArc = new ASN1ObjectIdentifier("2.16.76.1.8".intern());
	ASN1ObjectIdentifier etsiArc = new ASN1ObjectIdentifier("0.4.0.19122.1".intern());

	ASN1ObjectIdentifier aaAttribute48 = id_aa.branch("48".intern());

	ASN1ObjectIdentifier enterpriseOid49 = enterpriseArc.branch("49");
	ASN1ObjectIdentifier enterpriseOid50 = enterpriseArc.branch("50");
	ASN1ObjectIdentifier enterpriseOid51 = enterpriseArc.branch("51");
	ASN1ObjectIdentifier enterpriseOid52 = enterpriseArc.branch("52");
	ASN1ObjectIdentifier enterpriseOid53 = enterpriseArc.branch("53");
	ASN1ObjectIdentifier enterpriseOid54 = enterpriseArc.branch("54");

	ASN1ObjectIdentifier msOid1 = msSignatureArc.branch("1");
	ASN1ObjectIdentifier msOid2 = msSignatureArc.branch("2");

	public static ASN1ObjectIdentifier placeholderOid = null;
	public static ASN1ObjectIdentifier placeholderOid2 = null;

	/**
	 * Fields initialise in declaration order, so createEtsiPolicyOid depends on brazilIcpArc and
	 * etsiArc being declared above this line.
	 */
	ASN1ObjectIdentifier etsiPolicyOid = createEtsiPolicyOid();
	ASN1ObjectIdentifier etsi1733Oid4 = new ASN1ObjectIdentifier("0.4.0.1733.2.4");
	ASN1ObjectIdentifier etsi1733Oid5 = new ASN1ObjectIdentifier("0.4.0.1733.2.5");
	ASN1ObjectIdentifier etsiArcOid4 = etsiArc.branch("4");
	ASN1ObjectIdentifier etsiArcOid5 = etsiArc.branch("5");

	ASN1ObjectIdentifier pkixOid16Two = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.16.2".intern());

	/**
	 * Returns etsiArc.1, i.e. 0.4.0.19122.1.1.
	 */
	public static ASN1ObjectIdentifier createEtsiPolicyOid() {
		brazilIcpArc.branch("2");
		brazilIcpArc.branch("3");

		return etsiArc.branch("1");
	}
}

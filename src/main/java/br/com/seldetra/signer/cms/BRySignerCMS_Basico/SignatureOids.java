/*
 * Declares constant object identifiers for signature attributes, each built from a dotted string
 * or by branching one arc below a base arc, so changing a base arc moves every identifier derived
 * from it. Code that implements or refers to this interface also sees the PKCS identifiers it
 * extends, such as id_aa.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Every field is implicitly public static final.
 */
public interface SignatureOids extends PKCSObjectIdentifiers {
	ASN1ObjectIdentifier enterpriseArc = new ASN1ObjectIdentifier("1.3.6.1.4.1.14975.1".intern());
	ASN1ObjectIdentifier msSignatureArc = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.88.2".intern());
	ASN1ObjectIdentifier brazilIcpArc = new ASN1ObjectIdentifier("2.16.76.1.8".intern());
	ASN1ObjectIdentifier etsiArc = new ASN1ObjectIdentifier("0.4.0.19122.1".intern());

	/**
	 * Built under the inherited id_aa arc rather than under one of the arcs above.
	 */
	ASN1ObjectIdentifier archiveTimeStampV2Oid = id_aa.branch("48".intern());

	/**
	 * Each of these six adds one arc to enterpriseArc; for example, branch("49") gives
	 * 1.3.6.1.4.1.14975.1.49.
	 */
	ASN1ObjectIdentifier pbadPolicyArtifactOid = enterpriseArc.branch("49");
	ASN1ObjectIdentifier pbadLpaArtifactOid = enterpriseArc.branch("50");
	ASN1ObjectIdentifier pbadLpaSignatureOid = enterpriseArc.branch("51");
	ASN1ObjectIdentifier certificateChainOid = enterpriseArc.branch("52");
	ASN1ObjectIdentifier revocationDataOid = enterpriseArc.branch("53");
	ASN1ObjectIdentifier signingCertificateEtsiOid = enterpriseArc.branch("54");

	/**
	 * These two extend msSignatureArc by 1 and 2.
	 */
	ASN1ObjectIdentifier nomeArquivoOid = msSignatureArc.branch("1");
	ASN1ObjectIdentifier comentarioOid = msSignatureArc.branch("2");

	/**
	 * Fields initialise in declaration order, so createSignerAttributeV2Oid depends on brazilIcpArc
	 * and etsiArc being declared above this line.
	 */
	ASN1ObjectIdentifier signerAttributeV2Oid = createSignerAttributeV2Oid();
	/**
	 * These two are written in full and depend on no arc above, while the next two branch from
	 * etsiArc.
	 */
	ASN1ObjectIdentifier archiveTimeStampV3Oid = new ASN1ObjectIdentifier("0.4.0.1733.2.4");
	ASN1ObjectIdentifier atsHashIndexOid = new ASN1ObjectIdentifier("0.4.0.1733.2.5");
	ASN1ObjectIdentifier atsHashIndexV2Oid = etsiArc.branch("4");
	ASN1ObjectIdentifier atsHashIndexV3Oid = etsiArc.branch("5");

	/**
	 * Returns etsiArc.1, i.e. 0.4.0.19122.1.1.
	 */
	public static ASN1ObjectIdentifier createSignerAttributeV2Oid() {
		brazilIcpArc.branch("2");
		brazilIcpArc.branch("3");

		return etsiArc.branch("1");
	}
}

package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Constant holder only. Extending PKCSObjectIdentifiers makes id_aa and the other PKCS identifiers
 * reachable through this interface, which archiveTimeStampV2Oid relies on.
 */
public interface CadesOids extends PKCSObjectIdentifiers {

	public static final ASN1ObjectIdentifier enterpriseOid = new ASN1ObjectIdentifier("1.3.6.1.4.1.14975.1".intern());
	public static final ASN1ObjectIdentifier microsoftOid = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.88.2".intern());
	public static final ASN1ObjectIdentifier icpBrasilOid = new ASN1ObjectIdentifier("2.16.76.1.8".intern());

	public static final ASN1ObjectIdentifier cadesOid = new ASN1ObjectIdentifier("0.4.0.19122.1".intern());

	public static final ASN1ObjectIdentifier archiveTimeStampV2Oid = id_aa.branch("48".intern());
	
	/**
	 * Arcs 49 to 54 under enterpriseOid. GeracaoCarimbo compares 52 and 53 with the policy's
	 * mandatory unsigned attributes by their dotted string from getId().
	 */
	// Marcadores de política: 49 artefato da PA, 50 artefato da LPA, 51 assinatura da LPA.
	public static final ASN1ObjectIdentifier pbadPolicyArtifactOid = enterpriseOid.branch("49");
	public static final ASN1ObjectIdentifier pbadLpaArtifactOid = enterpriseOid.branch("50");
	public static final ASN1ObjectIdentifier pbadLpaSignatureOid = enterpriseOid.branch("51");
	// 52: cadeia de certificados incluída no SignedData; 53: LCRs e OCSP incluídos.
	public static final ASN1ObjectIdentifier certificateChainOid = enterpriseOid.branch("52");
	public static final ASN1ObjectIdentifier revocationDataOid = enterpriseOid.branch("53");
	// 54: signingCertificate (v1 se SHA-1, senão v2).
	public static final ASN1ObjectIdentifier signingCertificateEtsiOid = enterpriseOid.branch("54");

	/**
	 * GeracaoNomeArquivo and GeracaoComentario use these OIDs and store their values as UTF-16LE
	 * octet strings.
	 */
	public static final ASN1ObjectIdentifier nomeArquivoOid = microsoftOid.branch("1");
	public static final ASN1ObjectIdentifier comentarioOid = microsoftOid.branch("2");

	/**
	 * Interface fields are initialised in textual order, so createSignerAttributeV2Oid can read
	 * icpBrasilOid and cadesOid only because they are declared above this line.
	 */
	public static final ASN1ObjectIdentifier signerAttributeV2Oid =createSignerAttributeV2Oid();
	public static final ASN1ObjectIdentifier archiveTimeStampV3Oid = new ASN1ObjectIdentifier("0.4.0.1733.2.4");
	public static final ASN1ObjectIdentifier atsHashIndexOid = new ASN1ObjectIdentifier("0.4.0.1733.2.5");
	public static final ASN1ObjectIdentifier atsHashIndexV2Oid = cadesOid.branch("4");
	public static final ASN1ObjectIdentifier atsHashIndexV3Oid = cadesOid.branch("5");
	
	static ASN1ObjectIdentifier createSignerAttributeV2Oid(){
		// os ramos 2 e 3 são criados e descartados
		icpBrasilOid.branch("2");
		icpBrasilOid.branch("3");
		// The result is the cadesOid arc with ".1" appended.
		return cadesOid.branch("1");
	}
	
}

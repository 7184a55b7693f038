package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Constant holder only. Extending PKCSObjectIdentifiers makes id_aa and the other PKCS identifiers
 * reachable through this interface, which aaSignatureAttributeOid48 relies on.
 */
public interface CadesOids extends PKCSObjectIdentifiers {

	public static final ASN1ObjectIdentifier enterpriseOid = new ASN1ObjectIdentifier("1.3.6.1.4.1.14975.1".intern());
	public static final ASN1ObjectIdentifier microsoftOid = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.88.2".intern());
	public static final ASN1ObjectIdentifier icpBrasilOid = new ASN1ObjectIdentifier("2.16.76.1.8".intern());

	public static final ASN1ObjectIdentifier cadesOid = new ASN1ObjectIdentifier("0.4.0.19122.1".intern());

	public static final ASN1ObjectIdentifier aaSignatureAttributeOid48 = id_aa.branch("48".intern());
	
	/**
	 * Arcs 49 to 54 under enterpriseOid. GeracaoCarimbo compares 52 and 53 with the policy's
	 * mandatory unsigned attributes by their dotted string from getId().
	 */
	public static final ASN1ObjectIdentifier enterpriseOid49 = enterpriseOid.branch("49");
	public static final ASN1ObjectIdentifier enterpriseOid50 = enterpriseOid.branch("50");
	public static final ASN1ObjectIdentifier enterpriseOid51 = enterpriseOid.branch("51");
	public static final ASN1ObjectIdentifier enterpriseOid52 = enterpriseOid.branch("52");
	public static final ASN1ObjectIdentifier enterpriseOid53 = enterpriseOid.branch("53");
	public static final ASN1ObjectIdentifier enterpriseOid54 = enterpriseOid.branch("54");

	/** Marcadores de política: 49 artefato da PA, 50 artefato da LPA, 51 assinatura da LPA. */
	public static final ASN1ObjectIdentifier pbadPolicyArtifactOid = enterpriseOid49, pbadPolicyArtifact = enterpriseOid49, policyArtifactOid = enterpriseOid49;
	public static final ASN1ObjectIdentifier pbadLpaArtifactOid = enterpriseOid50, pbadLpaArtifact = enterpriseOid50, lpaArtifactOid = enterpriseOid50;
	public static final ASN1ObjectIdentifier pbadLpaSignatureOid = enterpriseOid51, pbadLpaSignature = enterpriseOid51, lpaSignatureOid = enterpriseOid51;
	/** 52: cadeia de certificados incluída no SignedData; 53: LCRs e OCSP incluídos. */
	public static final ASN1ObjectIdentifier certificateChainOid = enterpriseOid52, cadeiaOid = enterpriseOid52, certificateValuesOid = enterpriseOid52;
	public static final ASN1ObjectIdentifier revocationDataOid = enterpriseOid53, lcrOid = enterpriseOid53, revocationValuesOid = enterpriseOid53;
	/** 54: signingCertificate (v1 se SHA-1, senão v2). */
	public static final ASN1ObjectIdentifier signingCertificateOid = enterpriseOid54, signingCertificateEtsiOid = enterpriseOid54;

	/**
	 * GeracaoNomeArquivo and GeracaoComentario use these OIDs and store their values as UTF-16LE
	 * octet strings.
	 */
	public static final ASN1ObjectIdentifier nomeArquivoOid = microsoftOid.branch("1");
	public static final ASN1ObjectIdentifier comentarioOid = microsoftOid.branch("2");

	public static final ASN1ObjectIdentifier placeholderOidOne =null;
	public static final ASN1ObjectIdentifier placeholderOidTwo =null;

	/**
	 * Interface fields are initialised in textual order, so createBeginOid can read icpBrasilOid
	 * and cadesOid only because they are declared above this line.
	 */
	public static final ASN1ObjectIdentifier beginOid =createBeginOid();
	public static final ASN1ObjectIdentifier etsiOid24 = new ASN1ObjectIdentifier("0.4.0.1733.2.4");
	public static final ASN1ObjectIdentifier etsiOid25 = new ASN1ObjectIdentifier("0.4.0.1733.2.5");
	public static final ASN1ObjectIdentifier cadesOid4 = cadesOid.branch("4");
	public static final ASN1ObjectIdentifier cadesOid5 = cadesOid.branch("5");
	
	public static final ASN1ObjectIdentifier pkixAttributeTwo = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.16.2".intern());
	
	static ASN1ObjectIdentifier createBeginOid(){
		// os ramos 2 e 3 são criados e descartados
		icpBrasilOid.branch("2");
		icpBrasilOid.branch("3");
		// The result is the cadesOid arc with ".1" appended.
		return cadesOid.branch("1");
	}
	
}

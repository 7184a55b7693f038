/*
 * Builds the CMS unsigned attribute that references the revocation data for the signer: the OCSP
 * response first, if there is one, and then each CRL. Each reference carries a hash of the encoded
 * data, made with the CMS context's hash algorithm. Nothing is built unless the CMS context asks
 * for a complete signature. Results are kept per hash algorithm in this instance, so later calls
 * reuse the first result.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.esf.CompleteRevocationRefs;
import org.bouncycastle.asn1.esf.CrlIdentifier;
import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.OcspIdentifier;
import org.bouncycastle.asn1.esf.OcspListID;
import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class RevocationRefsAttribute extends GeracaoAtributo {

	/**
	 * Results are keyed by hash algorithm. An entry is stored only after a successful build, and
	 * it is returned on later calls even if the signer context's CRLs or OCSP response have
	 * changed.
	 */
	private Map<AlgoritmoHash, Attribute> cache = new HashMap<AlgoritmoHash, Attribute>();

	public RevocationRefsAttribute(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador) {
		super(contextoCMS, contextoAssinador, null, null, 0);
		// The OID is set after super returns, and it becomes the type of every Attribute built
		// here.
		oid = PKCSObjectIdentifiers.id_aa_ets_revocationRefs;
	}

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {
		/*
		RevocationRefs ::= SEQUENCE OF CrlOcspRef
		CrlOcspRef ::= SEQUENCE {
			crlids  [0] CRLListID OPTIONAL,
			ocspids [1] OcspListID OPTIONAL,
			otherRev [2] OtherRevRefs OPTIONAL}
		CRLListID ::= SEQUENCE {crls SEQUENCE OF CrlValidatedID}
		CrlValidatedID ::= SEQUENCE {
			crlHash OtherHash,
			crlIdentifier CrlIdentifier OPTIONAL}
		OtherHash ::= CHOICE {
			sha1Hash OtherHashValue, -- This contains a SHA-1 hash
			otherHash OtherHashAlgAndValue}
		OtherHashValue ::= OCTET STRING
		OtherHashAlgAndValue ::= SEQUENCE {
			hashAlgorithm AlgorithmIdentifier,
			hashValue OtherHashValue}
		CrlIdentifier ::= SEQUENCE {
			crlissuer Name,
			crlIssuedTime UTCTime,
			crlNumber INTEGER OPTIONAL}
		OcspListID ::= SEQUENCE {ocspResponses SEQUENCE OF OcspResponsesID}
		OcspResponsesID ::= SEQUENCE {
			ocspIdentifier OcspIdentifier,
			ocspRepHash OtherHash OPTIONAL}
		OcspIdentifier ::= SEQUENCE {
			ocspResponderID ResponderID,-- As in OCSP response data
			producedAt GeneralizedTime-- As in OCSP response data
			OtherRevRefs ::= SEQUENCE {
				otherRevRefType OtherRevRefType,
				otherRevRefs ANY DEFINED BY otherRevRefType}
			OtherRevRefType ::= OBJECT IDENTIFIER
		 */
		if(!contextoCMS.isGerarAssinaturaCompleta()) {
			// A null result means no revocation references attribute is produced when a complete
			// signature is not requested.
			return null;
		}

		AlgoritmoHash algoritmoHash = contextoCMS.getAlgoritmoHash();
		if(cache.containsKey(algoritmoHash)) {
			return cache.get(algoritmoHash);
		}
		List<X509LCR> lcrs = contextoAssinador.getLCRs();
		RespostaOCSP ocsp = contextoAssinador.getRespostaOCSP();
		// There is one slot per CRL plus one for the OCSP response. With two CRLs and a response
		// the length is 3: the response sits at index 0 and the CRLs at 1 and 2. A null CRL list
		// fails here, outside the try block, so it is not wrapped in ExcecaoCMS.
		CrlOcspRef[] crlOcspRef = new CrlOcspRef[lcrs.size() + (ocsp != null ? 1 : 0)];
		int index = 0;
		AlgorithmIdentifier algId = new AlgorithmIdentifier(algoritmoHash.getOid());
		try {
			if(ocsp != null) {
				// The hash covers the encoded basic OCSP response. It uses the algorithm-and-value
				// form of OtherHash, so the algorithm is stated explicitly rather than implied as
				// SHA-1.
				byte[] hash = X509Util.calcularHash(algoritmoHash, ocsp.getBasicOCSPResp().getEncoded());
				OtherHashAlgAndValue otherHashAlgAndValue = new OtherHashAlgAndValue(algId, new DEROctetString(hash));
				OtherHash otherHash = new OtherHash(otherHashAlgAndValue);
				// The responder ID and producedAt are copied from the response so the reference
				// can be matched to it. producedAt is encoded as GeneralizedTime.
				OcspIdentifier ocspIdentifier = new OcspIdentifier(ocsp.getBasicOCSPResp().getResponderId().toASN1Object(), new ASN1GeneralizedTime(ocsp.getBasicOCSPResp().getProducedAt()));
				OcspResponsesID ocspResponse = new OcspResponsesID(ocspIdentifier, otherHash);
				OcspListID ocspListId = new OcspListID(new OcspResponsesID[]{ocspResponse});
				CrlOcspRef ref = new CrlOcspRef(null, ocspListId, null);
				crlOcspRef[index++] = ref;
			}

			for(X509LCR lcr : lcrs) {
				// Re-parses the issuer's DER encoding into the Bouncy Castle X500Name that
				// CrlIdentifier takes.
				org.bouncycastle.asn1.x500.X500Name issuer = org.bouncycastle.asn1.x500.X500Name.getInstance(ASN1Primitive.fromByteArray(lcr.getX509crl().getIssuerX500Principal().getEncoded()));
				// The CRL's publication date becomes crlIssuedTime and is encoded as UTCTime.
				ASN1UTCTime dataRevogacao = new ASN1UTCTime(lcr.getDataPublicacao());
				byte[] hash = X509Util.calcularHash(algoritmoHash, lcr.getX509crl().getEncoded());
				OtherHashAlgAndValue otherHashAlgAndValue = new OtherHashAlgAndValue(algId, new DEROctetString(hash));
				OtherHash otherHash = new OtherHash(otherHashAlgAndValue);
				CrlIdentifier crlIndentifier = new CrlIdentifier(issuer, dataRevogacao, lcr.getNumeroLCR());
				CrlValidatedID crlValidatedID = new CrlValidatedID(otherHash, crlIndentifier);
				CrlListID crlListId = new CrlListID(new CrlValidatedID[]{crlValidatedID});
				// Each CRL gets its own CrlOcspRef holding a one-item list, instead of all CRLs
				// sharing one list.
				CrlOcspRef ref = new CrlOcspRef(crlListId, null, null);
				crlOcspRef[index++] = ref;
			}
		} catch (Exception e) {
			// Any failure while hashing or encoding is wrapped with this message key, and nothing
			// is cached.
			throw new ExcecaoCMS("excecao.signer.assinatura.revocationRefs", e);
		}
		CompleteRevocationRefs crr = new CompleteRevocationRefs(crlOcspRef);
		DERSet values = new DERSet(crr);
		Attribute atr = new Attribute(oid, values);
		cache.put(algoritmoHash, atr);
		return atr;
	}

}

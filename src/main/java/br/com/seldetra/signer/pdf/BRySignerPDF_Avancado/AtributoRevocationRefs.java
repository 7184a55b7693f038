/*
 * Builds the CAdES complete-revocation-references attribute from the CRLs and OCSP response held
 * by signer, and only when the context asks for a complete signature. Each reference pairs
 * identifying data with a hash of the encoded CRL or basic OCSP response, computed under the
 * context's hash algorithm. The finished attribute is cached per algorithm in this instance. Later
 * calls with the same algorithm therefore return the first result without rereading signer.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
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

/**
 * Classe para geração do atributo de referência de status de Revogação para a assinatura CAdES 
 *
 */
public class AtributoRevocationRefs extends AtributoCMSAbstract{
	
	/**
	 * The cache key is the hash algorithm. A cached attribute is never refreshed for the lifetime
	 * of this instance.
	 */
	private Map<AlgoritmoHash, Attribute> attributeCache = new HashMap<AlgoritmoHash, Attribute>();
	
	/**
	 * Construtor 
	 * @param context Contexto da assinatura
	 * @param signer ContextoAssinador
	 * @param holder DadosCMS
	 * @param helper AssinaturaCMS
	 * @param index tipo do atributo a ser gerado
	 */
	public AtributoRevocationRefs(ContextoAssinaturaCMS context, ContextoAssinador signer, DadosCMS holder, AssinaturaCMS helper, int index) {
		// Type 0 and null holder and helper reach the base class, whatever the caller
		// passes.
		super(context, signer, null, null, 0);
		attributeId = PKCSObjectIdentifiers.id_aa_ets_revocationRefs;
	}

	/**
	 * Método responsável por gerar o Attribute
	 * @return Attribute gerado
	 * @throws ExcecaoCMS caso ocorra alguma falha
	 */
	@Override
	public final Attribute createAttribute() throws ExcecaoCMS {
		
		// This check runs before the cache lookup, so disabling complete signatures always yields
		// null, even when an attribute is cached.
		if (!context.isGerarAssinaturaCompleta()) {
			return null;
		}
		
		
		AlgoritmoHash algoritmoHash = this.context.getAlgoritmoHash();
		
		// On a cache hit, signer's current CRLs and OCSP response are not consulted.
		if (this.attributeCache.containsKey(algoritmoHash)) {
			return this.attributeCache.get(algoritmoHash);
		}
		
		List<X509LCR> lcrs = signer.getLCRs();
		RespostaOCSP respostaOCSP = signer.getRespostaOCSP();
	   	
	   	// There is one slot for the OCSP reference, when present, and one slot per CRL.
	   	CrlOcspRef[] refs = new CrlOcspRef[lcrs.size() + (respostaOCSP != null ? 1 : 0)];
	   	// Holds the next free slot. Example: with one OCSP response and two CRLs, the array has
	   	// length 3, OCSP fills slot 0 and the CRLs fill slots 1 and 2; with no OCSP, the CRLs fill
	   	// slots 0 and 1.
	   	int indice = 0;
	   	// One identifier, built from the algorithm OID alone, is shared by every hash below.
	   	AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(algoritmoHash.getOid());
	   	
		try {
			if (respostaOCSP != null) {
				// Hashes the encoded basic OCSP response, not an outer response wrapper.
				byte[] resumo = X509Util.calcularHash(algoritmoHash, respostaOCSP.getBasicOCSPResp().getEncoded());
				OtherHashAlgAndValue otherHash = new OtherHashAlgAndValue(algorithmIdentifier, new DEROctetString(resumo));
				OtherHash outherHashCollection = new OtherHash(otherHash);
				// Identifies the response by its responder id and its producedAt time, encoded as
				// GeneralizedTime.
				OcspIdentifier ocspIdentifier = new OcspIdentifier(respostaOCSP.getBasicOCSPResp().getResponderId().toASN1Object(), new ASN1GeneralizedTime(respostaOCSP.getBasicOCSPResp().getProducedAt()));
				OcspResponsesID ocspResponsesID = new OcspResponsesID(ocspIdentifier, outherHashCollection);
				OcspListID ocspListID = new OcspListID(new OcspResponsesID[] { ocspResponsesID });
			   	// This reference carries only the OCSP list; its CRL and other-reference fields
			   	// stay null.
			   	refs[0] = new CrlOcspRef(null, ocspListID, null);
			   	indice++;
			}
	   	
	   	
		   	X500Name x500Name;
		   		
	    	for (X509LCR lcr : lcrs) {
    			// The issuer name is re-parsed from the JDK principal's DER encoding into a Bouncy
    			// Castle X500Name.
    			x500Name = X500Name.getInstance(ASN1Primitive.fromByteArray(lcr.getX509crl().getIssuerX500Principal().getEncoded()));
	    		// The CRL publication date is encoded as UTCTime, unlike the OCSP time above.
	    		ASN1UTCTime derUtcTime = new ASN1UTCTime(lcr.getDataPublicacao());
	    		byte[] resumo = X509Util.calcularHash(algoritmoHash, lcr.getX509crl().getEncoded());
	    		OtherHashAlgAndValue otherHash = new OtherHashAlgAndValue(algorithmIdentifier, new DEROctetString(resumo));
	    		OtherHash outherHashCollection = new OtherHash(otherHash);
	    		CrlIdentifier crlIdentifier = new CrlIdentifier(x500Name, derUtcTime, lcr.getNumeroLCR());
	    		CrlValidatedID crlValidatedID = new CrlValidatedID(outherHashCollection, crlIdentifier);
	    		CrlListID crlListID = new CrlListID(new CrlValidatedID[] { crlValidatedID });
	    		// Each CRL gets its own CrlOcspRef holding a single-entry CrlListID.
	    		refs[indice++] = new CrlOcspRef(crlListID, null, null);
	    	}
	   	
	   	}catch (Exception e) {
	   		// On failure, nothing is cached, so a later call retries the whole build.
	   		throw new ExcecaoCMS("excecao.signer.assinatura.revocationRefs", e);
	   	}
	   	
	   	CompleteRevocationRefs completeRevocationRefs = new CompleteRevocationRefs(refs);
        DERSet set = new DERSet(completeRevocationRefs);
        Attribute atributo = new Attribute(attributeId, set);

	   	// Only a fully built attribute reaches the cache.
	   	this.attributeCache.put(algoritmoHash, atributo);
	   	
	   	return atributo;
	}
}

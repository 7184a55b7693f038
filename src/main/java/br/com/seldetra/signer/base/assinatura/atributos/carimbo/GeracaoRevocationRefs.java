package br.com.seldetra.signer.base.assinatura.atributos.carimbo;

import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Primitive;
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
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/*
 * Classe que representa o CompleteRevocationRefs
 * 
 * O CompleteRevocationRefs contem os dados de endereçamento das LCRs e da resposta OCSP.
 * */
public class GeracaoRevocationRefs {
	
	/*gerenciador da cadeia de certificados e das LCRs*/
	private final GerenciadorDeCadeiaELCR gerenciador;
	
	/*contexto de assinatura*/
	private final ContextoAssinaturaAbstract contexto;
	
	/*metodo construtor*/
	public GeracaoRevocationRefs(final GerenciadorDeCadeiaELCR gerenciador, final ContextoAssinaturaAbstract contexto){
		
		this.gerenciador = gerenciador;
		
		this.contexto = contexto;
		
	}
	
	/*metodo de gerar o atributo*/
	public Attribute gerarAtributo() throws ExcecaoSigner{

		/*obtem a cadeia de certificados*/
		final List<X509Certificado> cadeia = this.gerenciador.getCadeia();
		
		/*obtem a lista de LCRs*/
		final List<X509LCR> LCRs = this.gerenciador.getLCRs();
		
		// At least one CRL is required even when an OCSP response is present, so OCSP alone is
		// rejected.
		if(LCRs.isEmpty()) throw new ExcecaoSigner("excecao.signer.carimbo.lcr.vazia");
		
		/*objetos para montar o CompleteRevocationRefs*/
		final RespostaOCSP respostaOCSP = this.gerenciador.getRespostaOCSP();
		
		/*montando o complete revocation*/
		final CrlOcspRef[] crlOcspRefs = new CrlOcspRef[(cadeia.size())];
		
		/*adiciona o CrlOcspRef*/
		int ocspRef = 0;

		/*algoritmo de hash sendo gerado*/
		final AlgoritmoHash algoritmo = this.contexto.getAlgoritmoHash();
		
		/*cria o identificador do algoritmo de hash*/
		final AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(algoritmo.getOid());

		try {
			
			// The OCSP response is optional. Without it, only CRL references are written.
			if(respostaOCSP != null) {

				/*calcula o hash da resposta*/
				final byte[] hashRespostaOCSP = X509Util.calcularHash(algoritmo, respostaOCSP.getBasicOCSPResp().getEncoded());

				/*gera o other hash alg value*/
				final OtherHashAlgAndValue otherHashAlgAndValue = new OtherHashAlgAndValue(algorithmIdentifier,	new DEROctetString(hashRespostaOCSP));
				final OtherHash otherHash = new OtherHash(otherHashAlgAndValue);

				/*ocsp identifier*/
				final Date respondeData = respostaOCSP.getBasicOCSPResp().getProducedAt(); 
				// The response is identified by its responder ID and producedAt time. Its hash is
				// taken over the encoded BasicOCSPResp, not the full OCSP response.
				final ResponderID responderId = respostaOCSP.getBasicOCSPResp().getResponderId().toASN1Object();

				/*cria o identificador*/
				final OcspIdentifier oCSPId = new OcspIdentifier(responderId, new ASN1GeneralizedTime(respondeData));

				/*cria o identificador da resposta OCSP*/
				final OcspResponsesID ocspValidatedID = new OcspResponsesID(oCSPId, otherHash);

				// Each OCSP reference lists exactly one response.
				final OcspListID oCSPListID = new OcspListID(new OcspResponsesID[] { ocspValidatedID });

				/*CRLOCSPReferences*/
				final CrlOcspRef crlOcspRef = new CrlOcspRef(null, oCSPListID, null);
				// When present, the OCSP reference always takes slot 0, and the CRL references
				// follow in list order.
				crlOcspRefs[ocspRef] = crlOcspRef;

				/*atualiza o ponteiro*/
				ocspRef++;

			}

			/*obtem o endereçamento das LCRs*/
			for (X509LCR lcr : LCRs) {

				/*obtem o principal do objeto CRL*/
				X509CRL CRLObj = lcr.getX509crl();
				X500Principal CRLPrinc = CRLObj.getIssuerX500Principal();

				// The CRL issuer is parsed again from its DER encoding into an X500Name for
				// CrlIdentifier.
				X500Name CRLIssuer = X500Name.getInstance(ASN1Primitive.fromByteArray(CRLPrinc.getEncoded()));

				/*crl identifier*/
				final ASN1UTCTime dERUTCTime = new ASN1UTCTime(lcr.getDataPublicacao());

				/*calcula o hash da LCR*/
				final byte[] hashLCR = X509Util.calcularHash(algoritmo, lcr.getX509crl().getEncoded());

				/*gera o other hash alg value*/
				final OtherHashAlgAndValue otherHashAlgAndValue = new OtherHashAlgAndValue(algorithmIdentifier,	new DEROctetString(hashLCR));
				final OtherHash otherHash = new OtherHash(otherHashAlgAndValue);

				/*gera o identificador da LCR*/
				CrlIdentifier crlId = new CrlIdentifier(CRLIssuer, dERUTCTime, lcr.getNumeroLCR());

				// The CRL is identified by issuer, publication time as UTCTime (OCSP above uses
				// GeneralizedTime) and the CRL number.
				final CrlValidatedID crlValidatedID = new CrlValidatedID(otherHash, crlId);

				// Each CRL gets its own CrlOcspRef with a one-element list, instead of all CRLs
				// sharing one list.
				final CrlListID oCRLListID = new CrlListID(new CrlValidatedID[] { crlValidatedID });

				/*CRLOCSPReferences*/
				final CrlOcspRef crlOcspRef = new CrlOcspRef(oCRLListID, null, null);
				// There is one slot per chain certificate. For example, a chain of 3 fits OCSP
				// plus 2 CRLs in slots 0 to 2. A reference beyond the last slot throws inside this
				// try.
				crlOcspRefs[ocspRef] = crlOcspRef;

				/*atualiza o ponteiro*/
				ocspRef++;

			}
			
		}catch (Exception e) {

			// Every failure here, including an index beyond the array, ends up as this single
			// exception without its cause.
			throw new ExcecaoSigner("excecao.signer.carimbo.revocationRefs");

		}
		
		final CompleteRevocationRefs completeRevocationRefs = new CompleteRevocationRefs(Arrays.copyOf(crlOcspRefs, ocspRef));
		// The attribute value is a single-element SET holding the CompleteRevocationRefs.
		final Attribute attr = new Attribute(PKCSObjectIdentifiers.id_aa_ets_revocationRefs, new DERSet(completeRevocationRefs));
		
		return attr;
		
	}
	
}

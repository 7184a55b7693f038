/*
 * Builds the CAdES revocation-values unsigned attribute from the revocation data held in the
 * signer context. Every CRL from the context goes into the crlVals [0] list, and the OCSP
 * response, when the context has one, becomes a one-element ocspVals [1] list. The attribute is
 * produced only when the CMS context asks for a complete signature; otherwise the generator
 * returns null and no attribute is added.
 */
package br.com.seldetra.signer.cades.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSP;

import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class GeracaoRevocationValues extends GeracaoAtributo {

	public GeracaoRevocationValues(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
			CmsSignatureBuilder estrutura, SignerInfoWrapper assinatura, int posicao) {
		super(contextoCMS, contextoAssinador, estrutura, assinatura, posicao);
		// The inherited oid field is set here so that gerarAtributo can wrap its value under the
		// revocationValues attribute type.
		oid = PKCSObjectIdentifiers.id_aa_ets_revocationValues;
	}

	@Override
	public Attribute gerarAtributo() throws ExcecaoCMS {
		/* RevocationValues ::= SEQUENCE { crlVals [0] SEQUENCE OF CertificateList OPTIONAL, ocspVals [1] SEQUENCE OF
		 * BasicOCSPResponse OPTIONAL,
		 *
		 * otherRevVals [2] OtherRevVals OPTIONAL} OtherRevVals ::= SEQUENCE { otherRevValType OtherRevValType,
		 * otherRevVals ANY DEFINED BY otherRevValType}
		 *
		 * OtherRevValType ::= OBJECT IDENTIFIER */
		if(!contextoCMS.isGerarAssinaturaCompleta()) {
			// A null result means this signer gets no revocation-values attribute; only complete
			// signatures embed revocation data.
			return null;
		}
		List<X509LCR> lcrs = contextoAssinador.getLCRs();
		ASN1EncodableVector sequenceCrl = new ASN1EncodableVector();
		// Each CRL is re-parsed from its DER encoding so that it is embedded as a raw
		// CertificateList; a failure on any one CRL aborts the whole attribute with the
		// revocationValues message key.
		for(X509LCR lcr : lcrs) {
			try {
				sequenceCrl.add(ASN1Primitive.fromByteArray(lcr.getX509crl().getEncoded()));
			} catch (Exception e) {
				throw new ExcecaoCMS("excecao.signer.assinatura.revocationValues", e);
			}
		}
		DERSequence derCAdESValuesCrl = new DERSequence(sequenceCrl);
		// crlVals is always added, so an empty CRL list in the context still yields an empty
		// tagged [0] sequence.
		DERTaggedObject crlVals = new DERTaggedObject(0, derCAdESValuesCrl);
		ASN1EncodableVector derObjectsValues = new ASN1EncodableVector();
		derObjectsValues.add(crlVals);
		RespostaOCSP ocsp = contextoAssinador.getRespostaOCSP();
		// Only the single response in the context is used, so ocspVals holds at most one
		// BasicOCSPResponse.
		if(ocsp != null){
			DERSequence derCAdESValuesOCsp;
			ASN1EncodableVector sequenceOcsp = new ASN1EncodableVector();
			try {
				sequenceOcsp.add(ASN1Primitive.fromByteArray(ocsp.getBasicOCSPResp().getEncoded()));
			} catch (Exception e) {
				throw new ExcecaoCMS("excecao.signer.assinatura.revocationValues", e);
			}
			derCAdESValuesOCsp = new DERSequence(sequenceOcsp);
			DERTaggedObject ocspVals = new DERTaggedObject(1, derCAdESValuesOCsp);
			derObjectsValues.add(ocspVals);
		}
		/* RevocationValues */
		DERSet asn1SetRsValuesAttrOriginal = new DERSet(new DERSequence(derObjectsValues));
		// Attribute values are a SET OF, so the RevocationValues sequence is wrapped in a
		// one-element set.
		return new Attribute(oid, asn1SetRsValuesAttrOriginal);
	}

}

/*
 * Builds the CompleteRevocationRefs attribute for a complete signature. Each entry identifies one
 * revocation item and carries its hash under the context's hash algorithm: the OCSP response, if
 * any, comes first, followed by one entry per CRL held by `contextoAssinador`. The built attribute
 * is cached per hash algorithm for this instance. It returns null when no complete signature is
 * requested.
 */
package br.com.seldetra.signer.cades.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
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

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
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
 * Gerador do atributo CompleteRevocationRefs.
 */
public class GeracaoRevocationRefs extends GeracaoAtributo {

    /**
     * Holds the first attribute built for each algorithm. Later calls with that algorithm return
     * it without reading CRLs or OCSP again, so changes made to them afterwards are not reflected.
     */
    private Map<AlgoritmoHash, Attribute> attributeCache = new HashMap<>();

    public GeracaoRevocationRefs(ContextoAssinaturaCMS contextoCMS, ContextoAssinador contextoAssinador,
            CmsSignatureBuilder estrutura, SignerInfoWrapper assinatura, int posicao) {
        // Builder, signer info and position are ignored; the superclass gets null, null and 0.
        super(contextoCMS, contextoAssinador, null, null, 0);
        this.oid = PKCSObjectIdentifiers.id_aa_ets_revocationRefs;
    }

    @Override
    public Attribute gerarAtributo() throws ExcecaoCMS {
        if (!contextoCMS.isGerarAssinaturaCompleta()) {
            return null;
        }

        AlgoritmoHash algoritmoHash = contextoCMS.getAlgoritmoHash();

        if (attributeCache.containsKey(algoritmoHash)) {
            return attributeCache.get(algoritmoHash);
        }

        List<X509LCR> lcrs = contextoAssinador.getLCRs();
        RespostaOCSP respostaOcsp = contextoAssinador.getRespostaOCSP();

        // Sized as CRL count plus one when an OCSP response exists. Example: 2 CRLs and an OCSP
        // response give 3 slots, OCSP at 0 and CRLs at 1 and 2.
        CrlOcspRef[] crlOcspRefArray = new CrlOcspRef[lcrs.size() + (respostaOcsp != null ? 1 : 0)];

        // Adicionando CRLOCSPRefs das LCR's
        int indiceExportacao = 0; // irá servir tanto para preencher LCRS quanto para as OCSPs
        ASN1ObjectIdentifier oidAlgoritmoHash = new ASN1ObjectIdentifier(algoritmoHash.getOid());
        // The same parameterless identifier labels every hash in this attribute.
        AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(oidAlgoritmoHash); // sem parametro

        try {

            // Adicionando OCSPRef da resposta do OCSP
            if (respostaOcsp != null) {
                // The hash covers the DER of the BasicOCSPResp only, not an enclosing OCSP
                // response.
                byte[] digestOCSPRespValue = X509Util.calcularHash(algoritmoHash,
                        respostaOcsp.getBasicOCSPResp().getEncoded());
                DEROctetString derDigestOCSPRespValue = new DEROctetString(digestOCSPRespValue);

                OtherHashAlgAndValue otherHashAlgAndValue = new OtherHashAlgAndValue(algorithmIdentifier,
                        derDigestOCSPRespValue);
                OtherHash otherHash = new OtherHash(otherHashAlgAndValue);

                @SuppressWarnings("deprecation")
                org.bouncycastle.asn1.ASN1GeneralizedTime derProducedAt = new org.bouncycastle.asn1.ASN1GeneralizedTime(
                        respostaOcsp.getBasicOCSPResp().getProducedAt());
                // The response is identified by its responder ID and its producedAt time, encoded
                // as GeneralizedTime.
                OcspIdentifier ocspIdentifier = new OcspIdentifier(
                        respostaOcsp.getBasicOCSPResp().getResponderId().toASN1Object(), derProducedAt);
                OcspResponsesID ocspResponsesID = new OcspResponsesID(ocspIdentifier, otherHash);
                OcspListID ocspListId = new OcspListID(new OcspResponsesID[] { ocspResponsesID });

                // OCSP entries fill only the OCSP list slot of the reference.
                CrlOcspRef crlOcspRef = new CrlOcspRef(null /* CrlIdsID */, ocspListId, null /* OtherRevRefs */);
                crlOcspRefArray[indiceExportacao++] = crlOcspRef;
            }

            for (X509LCR x509Lcr : lcrs) {
                // The issuer is re-parsed from the principal's DER encoding into a BouncyCastle
                // X500Name.
                X500Name lcrDerIssuer = X500Name
                        .getInstance(ASN1Primitive.fromByteArray(x509Lcr.getX509crl().getIssuerX500Principal().getEncoded()));
                // The CRL's publication date is encoded as UTCTime, together with the issuer and
                // the CRL number in the identifier.
                org.bouncycastle.asn1.ASN1UTCTime derIssuedTime = new org.bouncycastle.asn1.ASN1UTCTime(x509Lcr.getDataPublicacao());
                // This hash covers the complete encoded CRL.
                byte[] digestCRLValue = X509Util.calcularHash(algoritmoHash, x509Lcr.getX509crl().getEncoded());
                DEROctetString derDigestCRLValue = new DEROctetString(digestCRLValue);

                OtherHashAlgAndValue otherHashAlgAndValue = new OtherHashAlgAndValue(algorithmIdentifier,
                        derDigestCRLValue);
                OtherHash otherHash = new OtherHash(otherHashAlgAndValue);

                CrlIdentifier crlIdentifier = new CrlIdentifier(lcrDerIssuer, derIssuedTime, x509Lcr.getNumeroLCR());
                CrlValidatedID crlValidatedId = new CrlValidatedID(otherHash, crlIdentifier);

                // Each CRL gets its own single-entry CrlListID instead of sharing one list.
                CrlListID crlListId = new CrlListID(new CrlValidatedID[] { crlValidatedId });

                CrlOcspRef crlOcspRef = new CrlOcspRef(crlListId /* CrlIdsID */, null /* ocspListID */,
                        null /* OtherRevRefs */);
                crlOcspRefArray[indiceExportacao++] = crlOcspRef;
            }

        } catch (Exception e) {
            // On failure nothing is cached, so a later call tries again.
            throw new ExcecaoCMS("excecao.signer.assinatura.revocationRefs", e);
        }

        CompleteRevocationRefs completeRevocationRefs = new CompleteRevocationRefs(crlOcspRefArray);
        DERSet set = new DERSet(completeRevocationRefs);

        Attribute attribute = new Attribute(oid, set);
        // Caching happens only after the attribute is fully built.
        attributeCache.put(algoritmoHash, attribute);

        return attribute;
    }

}

/*
 * Checks the CompleteRevocationRefs unsigned property against the CRLs in lcrs and the OCSP
 * response in respostaOcsp. The CRL and OCSP reference lists are read into dados once, and a
 * missing mandatory property is reported. For the ADRC and ADRA profiles, when there are both CRLs
 * and CRL references, the first OCSP reference is compared with the response. Each CRL reference
 * is then paired with a CRL by digest, and matched pairs are removed from both lists. The counts
 * left over select an invalid, incomplete or excess status.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.xml.schema.CRLIdentifierType;
import br.com.seldetra.signer.xml.schema.CRLRefType;
import br.com.seldetra.signer.xml.schema.CompleteRevocationRefsType;
import br.com.seldetra.signer.xml.schema.OCSPRefType;
import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.util.encoders.Base64;

public final class ValidadorRevocationRefs extends BaseVerifier
{
    /**
     * CRLs to be matched against references. Matched entries are removed during verification, so
     * afterwards only unmatched CRLs remain.
     */
    public List<X509LCR> lcrs = new ArrayList<X509LCR>();
    /**
     * When null, no OCSP comparison is made and the final status depends only on the CRL matching.
     */
    public RespostaOCSP respostaOcsp;
    
    public ValidadorRevocationRefs(StatusAssinaturaAbstract statusAssinatura, SignatureDocument documento,
                                   XAdESSignature dados, PoliticaAssinatura politica)
    {
        super(statusAssinatura, documento, dados, politica);
    }
    
    
    
    private void setLcrs(List<X509LCR> lista)
    {
        this.lcrs = new ArrayList<X509LCR>(lista);
    }
    
    private void setRespostaOcsp(RespostaOCSP respostaOcsp)
    {
        this.respostaOcsp = respostaOcsp;
    }
    
    
    
    @Override
    public final void executarVerificacao()
    {
        // Verifica atributo 'revocation refs' - RECUPERA CRL REFS E OCSP REFS
        if (dados.crlRefs == null)
        {
            // A null dados.crlRefs marks the references as not yet loaded. Both lists start empty,
            // so the code below never sees null even when the property or its parts are absent.
            dados.crlRefs = new ArrayList<>();
            dados.ocspRefs = new ArrayList<>();
            
            CompleteRevocationRefsType revocationRefs = dados.findUnsignedProperty(SignatureQNames.COMPLETE_REVOCATION_REFS, CompleteRevocationRefsType.class);
            
            if (revocationRefs != null && revocationRefs.getCRLRefs() != null && !revocationRefs.getCRLRefs().getCRLRef().isEmpty())
                dados.crlRefs = revocationRefs.getCRLRefs().getCRLRef();
            
            if (revocationRefs != null && revocationRefs.getOCSPRefs() != null && !revocationRefs.getOCSPRefs().getOCSPRef().isEmpty())
                dados.ocspRefs = revocationRefs.getOCSPRefs().getOCSPRef();
        }
        // This is the same list object as dados.crlRefs, not a copy, so the removals below also
        // shrink dados.crlRefs.
        List<CRLRefType> crlRefsLocal = dados.crlRefs;
        
        // An empty reference list is an error only when the policy makes the attribute mandatory.
        if (crlRefsLocal.isEmpty() && politica.isAtributoObrigatorio(SignatureQNames.COMPLETE_REVOCATION_REFS.getLocalPart()))
            adicionarStatus("erro.assinatura.atributo.obrigatorio.ausente.revocationRefs", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
        
        // Verifica 'crl'
        if (    (politica.getPerfil() == Perfil.ADRC || politica.getPerfil() == Perfil.ADRA)    &&
                !lcrs.isEmpty() && !crlRefsLocal.isEmpty()                                      )
        {
            final Calendar calendar = new GregorianCalendar();
            // Starts true so that a missing response or missing OCSP references does not count as
            // an OCSP failure.
            boolean ocspValido      = true;
            List<OCSPRefType> ocspRefsList = dados.ocspRefs;
            
            if (respostaOcsp != null && !ocspRefsList.isEmpty()) {
                // Only the first OCSP reference is checked; any others are ignored.
                final OCSPRefType ocspRef   = ocspRefsList.get(0);
                try {
                    boolean                 respostaOcspIgual   = false;
                    
                    // A ResponderID given by key is Base64-decoded and compared byte-for-byte with
                    // the response's key hash. Otherwise the ResponderID name is compared as a DN
                    // with the response signer's DN.
                    if (ocspRef.getOCSPIdentifier().getResponderID().getByKey() != null) 
                        respostaOcspIgual = Arrays.equals(Base64.decode(ocspRef.getOCSPIdentifier().getResponderID().getByKey()), respostaOcsp.getBasicOCSPResp().getResponderId().toASN1Object().getKeyHash());
                    else 
                        respostaOcspIgual = new X509DistinguishedName(ocspRef.getOCSPIdentifier().getResponderID().getByName()).equals(respostaOcsp.getDnSignatario());
              
                    // ProducedAt must equal the response's signing date exactly, down to the
                    // millisecond. Only when that holds and the responder matches is the digest of
                    // the whole encoded OCSP response compared.
                    if (    DatatypeConverter.parseDateTime(ocspRef.getOCSPIdentifier().getProducedAt()).getTime().equals(respostaOcsp.getDataDaAssinatura())  &&
                            respostaOcspIgual                                                                                                                   ){  
                        
                        AlgoritmoHash         algoritmoDoURI = AlgoritmoHash.getAlgoritmoDoURI(ocspRef.getDigestAlgAndValue().getDigestMethod().getAlgorithm());
                        final byte[]                hash = Base64.decode(ocspRef.getDigestAlgAndValue().getDigestValue());
                        ocspValido = Arrays.equals(X509Util.calcularHash(algoritmoDoURI, respostaOcsp.getOcspResp().getEncoded()), hash);
                    } else {
                        ocspValido = false;
                    }
                } catch (Exception e) {
                    // Any failure, such as a missing identifier field or an unknown digest URI,
                    // counts as an invalid OCSP reference.
                    ocspValido = false;
                }
            }
            
            // Guarda a contagem de crls encontrados
            final int quantidadeCRLs = lcrs.size();
            
            // Recupera resumos de lcrs encontrados
            final Map<String, byte[]> resumos = new HashMap<String, byte[]>();
            
            for (int i = 0; i < crlRefsLocal.size(); i++) {
                final CRLRefType crlRef = crlRefsLocal.get(i);
                final CRLIdentifierType crlIdentifier = crlRefsLocal.get(i).getCRLIdentifier();
                boolean encontrado = false;
                
                // The search stops at the first CRL whose digest matches this reference.
                for (int j = 0; j < lcrs.size() && !encontrado; j++) {
                    X509LCR lcr             = lcrs.get(j);
                    // Cache key for the computed digest, built from the authority key, the CRL
                    // number and the reference's digest algorithm URI, e.g. key "AB", number 7
                    // and SHA-256 give "AB_7_http://www.w3.org/2001/04/xmlenc#sha256". Each CRL is
                    // hashed at most once per algorithm per run.
                    String hashLcrCorrente  = lcr.getChaveDaAutoridade() + "_" + lcr.getNumeroLCR() + "_" + crlRef.getDigestAlgAndValue().getDigestMethod().getAlgorithm();
                    // Keeps the CRL's publication date for the IssueTime comparison below.
                    calendar.setTime(lcr.getDataPublicacao());
                    byte[] resumoLcr        = null;
                    final AlgoritmoHash algoritmoDoURI    = AlgoritmoHash.getAlgoritmoDoURI(crlRef.getDigestAlgAndValue().getDigestMethod().getAlgorithm());
                    
                    try {
                        // Reuses a digest already computed for the same CRL and algorithm;
                        // otherwise it computes the digest and caches it.
                        if ((resumoLcr = resumos.get(hashLcrCorrente)) == null) {
                            resumoLcr = X509Util.calcularHash(algoritmoDoURI, lcr.getX509crl().getEncoded());
                            resumos.put(hashLcrCorrente, resumoLcr);
                        }
                        
                        // The Base64 digest text is compared exactly, including case; whitespace
                        // and line breaks are ignored.
                        if (crlRef.getDigestAlgAndValue().getDigestValue().replaceAll("\\s", "").equals(new String(Base64.encode(resumoLcr)))) {
                            // Removing the pair and decrementing i makes the outer loop revisit
                            // the same index, which now holds the next reference. For example,
                            // with references [A, B] and CRLs [x, y], A matching y leaves [B] and
                            // [x], and i returns to 0 for B. The decrement of j has no effect,
                            // because encontrado ends the inner loop.
                            crlRefsLocal.remove(i);
                            lcrs.remove(j);
                            i--;
                            j--;
                            encontrado = true;
                            
                            // Verifica certos campos (emissor, numero, data emissao - opcionais na norma), que precisam ser iguais aos recuperados pelo x509crl (if/else por causa dos campos opcionais da norma)
                            if (crlIdentifier.getIssuer() != null) {
                                // An issuer alert is raised only when both the whole-DN equality
                                // and the field-by-field comparison fail.
                                final X509DistinguishedName dnCrl = new X509DistinguishedName(crlIdentifier.getIssuer());
                                final X509DistinguishedName dnLcr = new X509DistinguishedName(lcr.getEmissor());
                                if (!dnCrl.equals(dnLcr))
                                    if (!dnCrl.compararCampoACampo(dnLcr))
                                        adicionarStatus("alerta.assinatura.atributo.revocationRefs.emissor.diferente", statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
                            }
                            
                            // The optional Number must match the CRL number when present; a
                            // mismatch is only an alert.
                            if (crlIdentifier.getNumber() != null && !crlIdentifier.getNumber().equals(lcr.getNumeroLCR()))
                                adicionarStatus("alerta.assinatura.atributo.revocationRefs.numero.serial.diferente", statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
                            
                            // The optional IssueTime must equal the CRL publication date exactly.
                            if (    crlIdentifier.getIssueTime() != null && 
                                    !DatatypeConverter.parseDateTime(crlIdentifier.getIssueTime()).getTime().equals(calendar.getTime())) {
                                adicionarStatus("alerta.assinatura.atributo.revocationRefs.data.diferente", statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
                            }
                        }
                    }catch (IllegalArgumentException e) {
                        // An IllegalArgumentException leaves the reference unmatched. Both issuers
                        // are parsed again with the extra flag, and an alert follows only if
                        // either DN is legacy and the field-by-field comparison fails. Any other
                        // exception is ignored, and the reference also stays unmatched.
                        final X509DistinguishedName dnLcr = new X509DistinguishedName(lcr.getEmissor(), true);
                        final X509DistinguishedName dnCrl = new X509DistinguishedName(crlIdentifier.getIssuer(), true);
                        final boolean dnLcrLegado = dnLcr.isDNLegado();
                        final boolean dnCrlLegado = dnCrl.isDNLegado();
                        
                        if (    (dnLcrLegado || dnCrlLegado) &&
                                !dnCrl.compararCampoACampo(dnLcr)   )
                            adicionarStatus("alerta.assinatura.atributo.revocationRefs.emissor.diferente", statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
                    } catch (Exception e) { }
                }
            }
            
            // INVALIDO is chosen when references remain and no CRL matched, and there is either no
            // OCSP response or a failed OCSP check against a present reference. Otherwise, any
            // unmatched CRL or failed OCSP gives "incomplete". Remaining references after some
            // CRLs matched give "excess". For example, 2 CRLs and 3 references with both CRLs
            // matched leaves 1 reference and 0 CRLs, so "excess" applies. 2 CRLs and 2 references
            // with one match leaves 1 CRL, so "incomplete" applies.
            if (    (   !crlRefsLocal.isEmpty()         && 
                        lcrs.size() == quantidadeCRLs )     && respostaOcsp == null     ||
                        (
                            (   respostaOcsp != null       && 
                                !ocspRefsList.isEmpty()    &&
                                !ocspValido )
                                &&
                            (   !crlRefsLocal.isEmpty()         && 
                                lcrs.size() == quantidadeCRLs   )
                        )
                )
                adicionarStatus("erro.assinatura.atributo.obrigatorio.invalido.revocationRefs", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
                
                else if (   !lcrs.isEmpty() ||
                    !ocspValido )
                    adicionarStatus("erro.assinatura.atributo.obrigatorio.incompleto.revocationRefs", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
                    else if (   !crlRefsLocal.isEmpty() && 
                                lcrs.size() != quantidadeCRLs )
                        adicionarStatus("alerta.assinatura.atributo.obrigatorio.excesso.revocationRefs", statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
        }
    }
    
}

package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSP;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Picks the revocation values (CRLs and OCSP response) for the signature's chain, taking them from
 * the signature where possible and otherwise fetching them through gerenciadorCadeia.
 */
public final class ValidadorRevocationValues extends BaseVerifier
{
    public  List<X509Certificado>           certificados = new ArrayList<X509Certificado>();
    public  List<X509LCR>                   lcrs         = new ArrayList<X509LCR>();
    public  RespostaOCSP                    respostaOcsp;
    private final GerenciadorDeCadeiaELCR   gerenciadorCadeia;
    /**
     * Stays true unless a signature OCSP response is matched to a chain certificate. In that case
     * the certificate is removed and the flag becomes false.
     */
    private boolean                         ocspCobreCertificado = true;
    
    public ValidadorRevocationValues(StatusAssinaturaAbstract statusAssinatura, SignatureDocument documento,
                                     XAdESSignature dados, PoliticaAssinatura politica, GerenciadorDeCadeiaELCR gerenciadorCadeia)
    {
        super(statusAssinatura, documento, dados, politica);
        this.gerenciadorCadeia  = gerenciadorCadeia;
    }
    
    
    
    private List<X509LCR> getLcrs()
    {
        return lcrs;
    }
    
    private RespostaOCSP getRespostaOcsp()
    {
        return respostaOcsp;
    }
    
    private void setCertificados(List<X509Certificado> lista)
    {
        // Copies the list, because certificados is shrunk as certificates are matched.
        this.certificados = new ArrayList<X509Certificado>(lista);
    }
    
    
    
    @Override
    public final void executarVerificacao()
    {
        // Basic profiles prefer KeyInfo CRLs, ETSI profiles always fetch externally, and all other
        // profiles validate the RevocationValues attribute first.
        if (politica.getPerfil().isBasica()) {
            // Usa as LCRs presentes na assinatura; se não houver, busca externamente
            List<X509LCR> lcrsAssinatura = dados.getKeyInfoCrls();
            if (lcrsAssinatura.isEmpty())           completarRevocationValues();
            else                                    lcrs = lcrsAssinatura;
        }
        else if (politica.getPerfil().isETSI())     completarRevocationValues();
        else                                        validarRevocationValuesAlternativo();
    }

    
    
    /**
     * respostaOcsp is cleared first, so only a response matched below survives.
     */
    private void validarRevocationValuesAlternativo() {
        // Zera (não adiciona) resposta OCSP
        respostaOcsp = null;
        
        // Verifica 'revocation values' e pre-popula listas de lcr e resposta ocsp
        List<X509LCR> lcrsSignatura = dados.getRevocationLists();
        
        if (    lcrsSignatura.isEmpty() 
                && politica.isAtributoObrigatorio(SignatureQNames.REVOCATION_VALUES.getLocalPart()))
            adicionarStatus("erro.assinatura.atributo.obrigatorio.ausente.revocationValues", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO); 
        
        // Recupera resposta ocsp assinatura
        List<RespostaOCSP> respostasOcsp = dados.ocspResponses;
        RespostaOCSP ocspAssinatura = null;
        
        // Verifica revocation values da assinatura se encontrar certificados e lcrs
        if (    !certificados.isEmpty() &&
                !lcrsSignatura.isEmpty())
        {
            // Salva quantidade de certificados da cadeia parcial
            int tamanhoDaCadeia = certificados.size();
            
            if (!respostasOcsp.isEmpty()) {
                ocspAssinatura = respostasOcsp.get(0);
                
                // Without a known signer, the response is matched directly against the chain; only
                // the first certificate it was issued for is removed.
                if (ocspAssinatura.getSignatario() == null) {
                    for (int i = 0; i < certificados.size(); i++) {
                        if (ocspAssinatura.isEmitida(certificados.get(i))) {
                            certificados.remove(i);
                            ocspCobreCertificado = false;
                            respostaOcsp = ocspAssinatura;
                            break;
                        }
                    }
                }
                else {
                    // With a signer, the response must pass isEmitida for its own signer. Then the
                    // first certificate that equals the signer or was issued by it is removed.
                    if (ocspAssinatura.isEmitida(ocspAssinatura.getSignatario())) {
                        for (int i = 0; i < certificados.size(); i++) {
                            if (    ocspAssinatura.getSignatario().equals(certificados.get(i))         ||
                                    ocspAssinatura.getSignatario().isEmitido(certificados.get(i))   ) {
                                certificados.remove(i);
                                respostaOcsp = ocspAssinatura;
                                ocspCobreCertificado = false;
                                break;
                            }
                        }
                    }
                }
            }
                    
            // Verifica se tem lcr ou ocsp a menos
            if (lcrsSignatura.size() < certificados.size()) {        
                // Se o atributo for obrigatório registra incompleto; em todo caso completa com LCRs externas
                if (    !certificados.isEmpty()                                                                         &&
                        !lcrsSignatura.isEmpty()                                                                        &&
                        politica.isAtributoObrigatorio(SignatureQNames.REVOCATION_VALUES.getLocalPart())    )
                    adicionarStatus("erro.assinatura.atributo.obrigatorio.incompleto.revocationValues", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
                // Reached when the CRLs are fewer than the remaining certificates; a certificate
                // matched by the signature OCSP response has already been removed.
                completarRevocationValues();
                return ;
            }
            
            // Procura o lcr emitido pelo cert (se procurar pelo ocsp seria bom, mas na norma n√£o tem campo para proucura)
            for (int i = 0; i < lcrsSignatura.size(); i++) {
                // Each CRL is paired with the first certificate it was issued for. Both are
                // removed, at most one certificate per CRL, and i steps back for the shifted
                // element.
                X509LCR lcr = lcrsSignatura.get(i);
                
                for (int j = 0; j < certificados.size(); j++) {
                    if (lcr.isEmitida(certificados.get(j))) {
                        // Adiciona na lista de certificado refs (verificados)
                        this.lcrs.add(lcr);
                        
                        lcrsSignatura.remove(i);
                        certificados.remove(j);
                        i--;
                        
                        break;
                    }
                }
            }
            
            // Se intersecção lcr e cadeia parcial estiver vazia tem erro
            if (certificados.size() == tamanhoDaCadeia) {
                // tamanhoDaCadeia was taken before the OCSP match, so a certificate removed there
                // also counts as covered.
                adicionarStatus("erro.assinatura.atributo.obrigatorio.invalido.revocationValues", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
                completarRevocationValues();
                return ;
            }
            
            if (    (   !certificados.isEmpty() && !lcrsSignatura.isEmpty()     &&
                        politica.isAtributoObrigatorio(SignatureQNames.REVOCATION_VALUES.getLocalPart()) ) ||
                    (   ocspAssinatura != null  && certificados.size() == 1 && 
                        lcrsSignatura.isEmpty() &&
                        politica.isAtributoObrigatorio(SignatureQNames.REVOCATION_VALUES.getLocalPart()) ) ) {
                // Incomplete when unmatched certificates and CRLs both remain, or when one
                // certificate is left with an OCSP response and no spare CRL, and the attribute is
                // mandatory.
                adicionarStatus("erro.assinatura.atributo.obrigatorio.incompleto.revocationValues", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
                completarRevocationValues();
                return ;
            }
            
            // Se  sobrou crls ou certificados, log
            if(!lcrsSignatura.isEmpty())
                adicionarStatus("alerta.assinatura.atributo.obrigatorio.excesso.revocationValues", statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
        }
        else
            completarRevocationValues();
    }

    
    
    /**
     * Fetches revocation data externally and appends it to lcrs, adding to anything already there.
     */
    private void completarRevocationValues() {
        // Recupera cerificado assinatura
        X509Certificado certificado = dados.getSignerCertificate();
        
        // Procura pelo OCSP; se não encontrar (ou se ele cobrir o certificado) adiciona o signatário na lista
        try {
            // get(0) throws on an empty list; the exception is swallowed and respostaOcsp keeps
            // its previous value. A response matched from the signature is kept.
            if (ocspCobreCertificado)
                respostaOcsp = gerenciadorCadeia.getRespostaOCSP(certificado, certificados.get(0));
        } catch (Exception e) { }
        
        // The signer certificate goes in at index 0 only for the CRL lookup. The removal below
        // uses the same condition, and nothing in between changes its inputs, so index 0 is still
        // the signer certificate when it is removed.
        if (respostaOcsp == null || (respostaOcsp != null && ocspCobreCertificado)) 
            certificados.add(0, certificado);
        
        // Recuperando LCRs externos
        List<X509LCR> lcrsExternas = new ArrayList<X509LCR>();
        
        // The cast is evaluated only when the standard is XADES, because && short-circuits.
        boolean logarExternos = statusAssinatura.getPadraoAssinatura() == PadraoAssinaturaEnum.XADES && ((StatusAssinaturaAvancado) statusAssinatura).getStatusPoliticaAssinatura().getPerfil().isPBAD();
        
        try {
            lcrsExternas = gerenciadorCadeia.getLCR(certificados);
            
            if (logarExternos) 
                adicionarStatus("info.assinatura.revocationValues.externos", statusAssinatura, null, null);
        }
        catch (Exception e) {
            if (logarExternos)
                adicionarStatus("info.assinatura.revocationValues.externos.erro", statusAssinatura, null, null);
        }
        
        // Se ocsp não cobre o certificado do signatário (assinatura) remove certificado assinatura da lista
        if (respostaOcsp == null || (respostaOcsp != null && ocspCobreCertificado)) 
            certificados.remove(0);
        
        for (X509LCR lcr : lcrsExternas)
            lcrs.add(lcr);
    }
    
    
    @SuppressWarnings("unused")
    private void buscarRespostaOcspDoCertificado(X509Certificado certificado) {
        // Procura por OCSP
        try {
            respostaOcsp = gerenciadorCadeia.getRespostaOCSP(certificado, certificados.get(0));
        } catch (Exception e) { }
        
        if (respostaOcsp == null || (respostaOcsp != null && ocspCobreCertificado)) 
            certificados.add(0, certificado);
    }
    
}

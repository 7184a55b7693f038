/*
 * Checks a certificate's revocation status over OCSP. A basic response is taken from the in-memory
 * cache or, on a miss, fetched through ClienteOCSP. It is then checked in turn: every requested
 * CertID must be answered, the signature and signer must be valid, the publication and update
 * dates must fit, and the nonce must match. Only a response that passes all checks is put in the
 * cache, and its revocation status for the serial is copied into StatusCertificadoVerificacao. The
 * cache, client, download flag and validity window are shared across calls, so the setters must
 * run before verificarCertificado to take effect.
 */
package br.com.seldetra.x509.verificador.ocsp;

import br.com.seldetra.comuns.status.StatusCertificadoVerificacao;
import br.com.seldetra.comuns.status.StatusRevogacaoCertificado;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.base.DadosOCSP;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoPropositoInvalido;
import br.com.seldetra.x509.lcr.StatusRevogacao;
import br.com.seldetra.x509.ocsp.ClienteOCSP;
import br.com.seldetra.x509.ocsp.RespostaIndividual;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.ocsp.cache.CacheRespostaOCSPEmMemoria;
import br.com.seldetra.x509.ocsp.excecoes.ExcecaoOCSP;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.Mensagens;
import br.com.seldetra.x509.util.X509Util;

import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.Req;

/**
 * Classe responsável pela verificação do {@link X509Certificado} via OCSP 
 */
public class VerificadorOCSP {

    /**
     * Keyed by the identifier from calcularIdentificadorCertificado. The constructor supplies an
     * empty cache when given null, so this field is never null.
     */
    private final CacheRespostaOCSPEmMemoria cacheResposta;
    /**
     * May start as null. It is created on the first cache miss when baixarOCSP is true, and then
     * kept and reused for later calls.
     */
    private ClienteOCSP clienteOCSP;
    /**
     * Largest allowed gap, in either direction, between a response's publication date and the
     * check date: 12*60*60*1000 = 43,200,000 ms.
     */
    private long validadeOCSP = 12*60*60*1000; //12horas default 
    /**
     * When this is false and no client was supplied, a cache miss sends no request. The result is
     * then a VALIDO status with no OCSP data.
     */
    private boolean baixarOCSP;

    public VerificadorOCSP(CacheRespostaOCSPEmMemoria cacheResposta, ClienteOCSP clienteOcsp) {
        this.clienteOCSP = clienteOcsp;
        if (cacheResposta != null) {
            this.cacheResposta = cacheResposta;
        } else {
            this.cacheResposta = new CacheRespostaOCSPEmMemoria();
        }
    }
    
    public void setValidadeOCSP(long validadeOCSP){
    	this.validadeOCSP = validadeOCSP;
    }
    
    public void setBaixarOCSP(boolean baixarOCSP){
    	this.baixarOCSP = baixarOCSP;
    }
    
    /**
     * Verifica a resposta de requisição OCSP
     * @param req
     * @param resposta
     * @param certificado
     * @throws ExcecaoOCSP
     */
    public void validarRequisicaoResposta(OCSPReq req, RespostaOCSP resposta, X509Certificado certificado)
            throws ExcecaoOCSP {
        // Runs the checks in order: request coverage, signature, freshness against the current
        // time, then the nonce. The first failure throws.
        verificarCertificadosRequisicao(req, resposta);
        verificarAssinaturaResposta(resposta, certificado, localizarSignatario(resposta, certificado));
        verificarValidadeRespostas(resposta, new Date());
        verificarNonce(req.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId()), resposta.getNonce());
    }

    /**
     * Verifica o status do certificado via manipulação do cache local de dados OCSP e requisição a OCSPServer do {@link ClienteOCSP}
     * 
     * @param certificado
     * @param certificadoEmissor
     * @param data
     * @return
     */
    public StatusCertificadoVerificacao verificarCertificado(X509Certificado certificado,
            X509Certificado certificadoEmissor, Date data) {
        // Starts as VALIDO. The lookup below may switch it to INVALIDO and add an error, and a
        // null response returns it without OCSP data.
        StatusCertificadoVerificacao status = new StatusCertificadoVerificacao(StatusVerificacaoEnum.VALIDO);
        RespostaOCSPBasica respostaOCSPBasica = buscarRespostaBasica(certificado, certificadoEmissor, data, status);
        if (respostaOCSPBasica == null) {
            return status;
        }
        // Responses reach this line whether they came from the cache or the network, and only
        // after every check passed.
        cacheResposta.adicionarResposta(respostaOCSPBasica);
        status.setDadosOCSP(new DadosOCSP(respostaOCSPBasica));
        // This asks for the status of this serial at the given date. A null result leaves the
        // status without any revocation data.
        StatusRevogacao statusRevogacao = respostaOCSPBasica.getStatusRevogacao(certificado.getNumeroSerial(), data);
        if (statusRevogacao != null) {
            status.setStatusRevogacao(new StatusRevogacaoCertificado(statusRevogacao));
        }
        return status;
    }

    /**
     * Busca a resposta básica, primeiramente analisando o cache e após, caso não seja possível enviando a requisição ao OCSPServer
     * @param certificado
     * @param certificadoEmissor
     * @param data
     * @param status status que fica inválido quando a resposta obtida, ou a consulta feita, falha
     * @return {@link RespostaOCSPBasica}
     */
    private RespostaOCSPBasica buscarRespostaBasica(X509Certificado certificado, X509Certificado certificadoEmissor,
            Date data, StatusCertificadoVerificacao status) {
        RespostaOCSPBasica resposta = null;
        try {
            final String identificadorCertificado = calcularIdentificadorCertificado(certificado, certificadoEmissor);
            resposta = cacheResposta.get(identificadorCertificado);
            if(clienteOCSP != null){
            	// This clears earlier entries, so the request sent below carries only this
            	// certificate.
            	clienteOCSP.removeTodasRequisicoes();
            }
            // The network is used only when the cache has nothing and either a client exists or
            // downloading is enabled.
            if (resposta == null && (clienteOCSP != null || baixarOCSP == true)) {
                if (clienteOCSP == null) {
                    clienteOCSP = new ClienteOCSP();
                }
                clienteOCSP.addEntradaRequisicao(certificadoEmissor, certificado);
                clienteOCSP.sendRequisicao();
                resposta = clienteOCSP.getResposta();
            }
            // Coverage and nonce checks run only when the client holds a request. With no cached
            // response and no client, resposta stays null and the calls below throw, which is
            // handled by the catch.
            if ((clienteOCSP != null && clienteOCSP.getRequest() != null) ) {
                verificarCertificadosRequisicao(clienteOCSP.getRequest(), resposta);
                verificarNonce(clienteOCSP.getRequest().getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId()), resposta.getNonce());
            }
            // The issuer is expected to be either the signer itself or the issuer of a delegated
            // signer.
            verificarAssinaturaResposta(resposta, certificadoEmissor, localizarSignatario(resposta, certificadoEmissor));
            // This uses the caller's date, while validarRequisicaoResposta uses the current time.
            verificarValidadeRespostas(resposta, data);
            return resposta;
        } catch (Exception e) {
        	// Sem resposta em cache nem consulta pedida não há o que verificar.
        	if (resposta != null || clienteOCSP != null) {
        		status.setStatusVerificacao(StatusVerificacaoEnum.INVALIDO);
        		// The error is stored under the key "excecao.x509.ocsp" with its localized text,
        		// and the original exception is attached.
        		ChaveDescricao erro = new ChaveDescricao("excecao.x509.ocsp", Mensagens.getInstance().getString("excecao.x509.ocsp"));
        		erro.setExcecao(e);
        		status.getListaErros().add(erro);
        	}
        	return null;
        }
    }

    private static String calcularIdentificadorCertificado(X509Certificado certificado, X509Certificado certificadoEmissor) {
        try {
            // The CertificateID uses SHA-1 over the issuer and includes the serial. Hashing its
            // DER form with SHA-1 gives a key that is the same for a given issuer and serial, so
            // repeat checks hit the cache.
            CertificateID certificateID = new CertificateID(CertificateID.HASH_SHA1, certificadoEmissor.getX509Certificate(),
                    certificado.getNumeroSerial());
            return X509Util.calcularHashString(AlgoritmoHash.SHA1, certificateID.toASN1Object().getEncoded(ASN1Encoding.DER));
        } catch (Exception e) {
            return "";
        }
    }
    
    private static boolean verificarMesmoSignatario(X509Certificado certificado, X509Certificado certificadoSignatario)
            throws ExcecaoOCSP {
        if (certificadoSignatario == null || certificado == null) {
            throw new ExcecaoOCSP("excecao.x509.ocsp.signatario.ausente");
        }
        return certificadoSignatario.equals(certificado);
    }

    /**
     * Returns the first embedded certificate that matches the responder. The match is by key when
     * the response has one, otherwise by subject name. If none matches, the given certificate is
     * tried the same way, and the result is null when nothing matches.
     */
    private static X509Certificado localizarSignatario(RespostaOCSPBasica resposta, X509Certificado certificado) {
        X509Certificado signatario = null;
        for (X509Certificado cert : resposta.getCertificados()) {
        	if (resposta.getChaveEntidadeSignatario() != null) {
	            if(!resposta.getChaveEntidadeSignatario().equals(cert.getChaveDeEntidade())){
	            	continue;
	            }
	        } else {
	        	if(!resposta.getDnSignatario().toX500Principal().equals(cert.getX509Certificate().getSubjectX500Principal())){
	            	continue;
	            }
	        }
            signatario = cert;
            break;
        }
        if (signatario == null && certificado != null) {
        	if(resposta.getChaveEntidadeSignatario() != null && resposta.getChaveEntidadeSignatario().equals(certificado.getChaveDeEntidade())){
        		signatario = certificado;
        	} else if(resposta.getDnSignatario().toX500Principal().equals(certificado.getX509Certificate().getSubjectX500Principal())){
        		signatario = certificado;
        	}
        }
        return signatario;
    }

    private static void verificarCertificadosRequisicao(OCSPReq request, RespostaOCSPBasica resposta) throws ExcecaoOCSP {
        // Each request entry needs an individual response whose CertID matches it, and `continue
        // req` moves on to the next entry. The first unmatched entry throws with its serial, and
        // an empty request list passes.
        req: for (Req req : request.getRequestList()) {
            for (int x = 0; x < resposta.getRespostas().size(); x++) {
                if (resposta.getRespostas().get(x).verificarCertID(req.getCertID())) {
                    continue req;
                }
            }
            throw new ExcecaoOCSP("excecao.x509.ocsp.certificado.ausente", req.getCertID().getSerialNumber());
        }
    }

    private void verificarValidadeRespostas(RespostaOCSPBasica resposta, Date data) throws ExcecaoOCSP {
        for (int x = 0; x < resposta.getRespostas().size(); x++) {
            RespostaIndividual r = resposta.getRespostas().get(x);
            // With the default window, a response published 13 hours before or after data fails:
            // 46,800,000 ms is more than 43,200,000 ms.
            if (Math.abs(data.getTime() - r.getDataPublicacao().getTime()) > validadeOCSP) {
                throw new ExcecaoOCSP("excecao.x509.ocsp.resposta.ainda.nao.valida");
            }
            // A response whose next-update date comes before data is rejected. When that date is
            // null, this check is skipped.
            if (r.getDataAtualizacao() != null && r.getDataAtualizacao().before(data)) {
                throw new ExcecaoOCSP("excecao.x509.ocsp.resposta.expirada");
            }
        }
    }

    private void verificarAssinaturaResposta(RespostaOCSPBasica resposta, X509Certificado certificado,
            X509Certificado certificadoSignatario) throws ExcecaoOCSP {
        if (certificadoSignatario == null || certificado == null) {
            throw new ExcecaoOCSP("excecao.x509.ocsp.signatario.ausente");
        }
        final boolean mesmoSignatario = certificadoSignatario.equals(certificado);
        // The response must verify against the signer. When the signer is the issuer itself,
        // nothing more is checked.
        if (!resposta.isEmitida(certificadoSignatario)) {
            throw new ExcecaoOCSP("excecao.x509.ocsp.assinatura.invalida");
        }
        // A delegated signer must be issued by the issuer and must pass the OCSP-signing purpose
        // check. A purpose failure is wrapped in ExcecaoOCSP.
        if (!mesmoSignatario) {
            if (certificado != null && !certificadoSignatario.isEmitido(certificado)) {
                throw new ExcecaoOCSP("excecao.x509.ocsp.signatario.invalido");
            }
            try {
                certificadoSignatario.atendePropositoAssinaturaOCSP();
            } catch (ExcecaoCertificadoPropositoInvalido e) {
                throw new ExcecaoOCSP("excecao.x509.ocsp.proposito.invalido", e);
            }
        }
    }
    
    private static void verificarNonce(byte[] nonceDestino, byte[]nonceOrigem) throws ExcecaoOCSP{
        // Nonces are compared only when both are present. A missing nonce on either side passes.
        if (nonceDestino != null && nonceOrigem != null) {
            if (!Arrays.equals(nonceDestino, nonceOrigem)) {
                throw new ExcecaoOCSP("excecao.x509.ocsp.nonce");
            }
        }
    }

}

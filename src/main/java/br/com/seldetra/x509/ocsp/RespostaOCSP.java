/*
 * Wraps a complete OCSP response read from a stream. The outer status is mapped to
 * StatusRespostaOCSP, and when a response body is present it is handed to the inherited
 * parseBasicResponse, so all per-certificate data lives in the base class fields. Encoding,
 * hashing and equality are redefined over the whole OCSPResp rather than only the basic part.
 * Revocation lookups return StatusRevogacao objects that point back to this response.
 */
package br.com.seldetra.x509.ocsp;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.StatusRevogacao;
import br.com.seldetra.x509.ocsp.excecoes.ExcecaoOCSP;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPResp;

/**
 * Toda a resposta da OCSP. Podendo conter ou n&atilde;o a resposta Basica.
 */
public class RespostaOCSP extends RespostaOCSPBasica {

    /**
     * Null when the server's status code has no enum constant, for example code 4.
     */
    private StatusRespostaOCSP statusResposta;

    private OCSPResp ocspResp;

    private byte[] encoded;

    /**
     * @param in
     * @throws ExcecaoOCSP
     */
    public RespostaOCSP(InputStream in) throws ExcecaoOCSP {
        try {
            ocspResp = new OCSPResp(in);
            statusResposta = StatusRespostaOCSP.getStatusResposta(ocspResp.getStatus());
            Object respostaObjeto = ocspResp.getResponseObject();
            if (respostaObjeto != null) {
                // Any exception here, including a failed cast when the body is not a basic
                // response, is wrapped in ExcecaoOCSP by the catch below. The base lists are
                // already initialised, because the implicit super() call runs their initialisers
                // first.
                parseBasicResponse((BasicOCSPResp) respostaObjeto);
            }
        } catch (Exception e) {
            throw new ExcecaoOCSP(e);
        }
    }

    public OCSPResp getOcspResp() {
        return ocspResp;
    }

    /**
     * Status geral da requisi&ccedil;&atilde;o.
     * 
     * @return
     */
    public StatusRespostaOCSP getStatusResposta() {
        return statusResposta;
    }

    @Override
    public byte[] getEncoded() {
        // Re-encodes on each call and stores the result. An IOException yields an empty array, and
        // with no parsed response the previous value (initially null) is returned.
        if (ocspResp != null) {
            try {
                encoded = ocspResp.getEncoded();
            } catch (IOException e) {
                encoded = new byte[0];
            }
        }
        return encoded;
    }

    @Override
    public int hashCode() {
        int hash = 51;
        hash += Arrays.hashCode(getHashBasica());
        return hash;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null || !(obj instanceof RespostaOCSP)) {
            return false;
        }

        RespostaOCSP respostaOCSP = (RespostaOCSP) obj;

        return Arrays.equals(getHashBasica(), respostaOCSP.getHashBasica());
    }

    @Override
    public StatusRevogacao getStatusRevogacao(BigInteger numeroSerial, Date dataReferencia) {

        StatusRevogacao retorno = null;

        // Only the first entry with the same serial, status REVOGADO and a revocation time
        // strictly before dataReferencia counts. A revocation at 10:00 checked against 10:00
        // returns null.
        for (RespostaIndividual respostaIndividual : respostas) {
            if (respostaIndividual.getNumeroSerial().equals(numeroSerial)
                    && respostaIndividual.getStatusCertificadoOCSP() == StatusCertificadoOCSP.REVOGADO) {
                StatusRevogacao status = respostaIndividual.getStatusRevogacao();
                Date dataRevogacao = status.getDataRevogacao();
                if (dataRevogacao.before(dataReferencia)) {
                    return new StatusRevogacao(dataRevogacao, status.getMotivoRevogacao(), this);
                }
            }
        }
        return retorno;
    }

    public StatusRevogacao getStatusRevogacao(X509Certificado certificado, Date dataReferencia) {
        return getStatusRevogacao(certificado.getNumeroSerial(), dataReferencia);
    }

    private byte[] getHashBasica() {
        if (hash == null) {
            try {
                hash = X509Util.calcularHash(AlgoritmoHash.SHA1, getEncoded());
            } catch (ExcecaoX509UtilCalcularHash e) {
                hash = new byte[0];
            }
        }
        return hash;
    }
}

package br.com.seldetra.x509.ocsp;

import br.com.seldetra.x509.lcr.MotivoRevogacaoEnum;
import br.com.seldetra.x509.lcr.StatusRevogacao;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;

/**
 * Resposta de uma InformacaoIndividual feita por um servi&ccedil;o OCSP.
 */
public class RespostaIndividual {

    private AlgoritmoHash algoritmoHash;
    private byte[] hashDNEmissor;
    private byte[] chaveAutoridade;
    private BigInteger numeroSerial;
    private StatusCertificadoOCSP statusCertificado;
    private StatusRevogacao statusRevogacao;
    private Date dataPublicacao;
    private Date dataAtualizacao;

    public RespostaIndividual(SingleResp resposta) {
        algoritmoHash = AlgoritmoHash.getAlgoritmo(resposta.getCertID().getHashAlgOID());
        hashDNEmissor = resposta.getCertID().getIssuerNameHash();
        chaveAutoridade = resposta.getCertID().getIssuerKeyHash();
        numeroSerial = resposta.getCertID().getSerialNumber();

        if (resposta.getCertStatus() == null) {
            statusCertificado = StatusCertificadoOCSP.VALIDO;
        }
        else if (resposta.getCertStatus() instanceof RevokedStatus) {
            statusCertificado = StatusCertificadoOCSP.REVOGADO;

            RevokedStatus statusBC = (RevokedStatus) resposta.getCertStatus();

            MotivoRevogacaoEnum motivoRevogacao = null;
            if (statusBC.hasRevocationReason()) {
                motivoRevogacao = MotivoRevogacaoEnum.getMotivoRevogacaoEnumPorValor(statusBC.getRevocationReason());
            }
            statusRevogacao = new StatusRevogacao(motivoRevogacao, statusBC.getRevocationTime());
        }
        else {
            statusCertificado = StatusCertificadoOCSP.DESCONHECIDO;
        }
        dataPublicacao = resposta.getThisUpdate();
        dataAtualizacao = resposta.getNextUpdate();
    }

    /**
     * Algoritmo utilizado no calculo dos hashes.
     * 
     * @return
     */
    public AlgoritmoHash getAlgoritmoHash() {
        return algoritmoHash;
    }

    /**
     * Hash do nome distinto do emissor.
     * 
     * @return
     */
    public byte[] getHashDNEmissor() {
        return hashDNEmissor;
    }

    /**
     * Hash da chave publica da autoridade.
     * 
     * @return
     */
    public byte[] getChaveAutoridade() {
        return chaveAutoridade;
    }

    /**
     * Numero serial do certificado.
     * 
     * @return
     */
    public BigInteger getNumeroSerial() {
        return numeroSerial;
    }

    /**
     * Status que indica se o certificado est&aacute; valido, revogado ou se o servi&ccedil;o desconhece o
     * certificado.
     * 
     * @return
     */
    public StatusCertificadoOCSP getStatusCertificadoOCSP() {
        return statusCertificado;
    }

    /**
     * Status de revogacao do certificado
     * 
     * @return
     */
    public StatusRevogacao getStatusRevogacao() {
        return statusRevogacao;
    }

    /**
     * Data em que o servi&ccedil;o OCSP publicou sua resposta.
     * 
     * @return
     */
    public Date getDataPublicacao() {
        return dataPublicacao;
    }

    /**
     * Data em que o servi&ccedil;o OCSP prevê que sua resposta sobre o certificado ser&aacute; atualizada.
     * 
     * @return
     */
    public Date getDataAtualizacao() {
        return dataAtualizacao;
    }

    public boolean verificarCertID(CertificateID certID) {
        if (!Arrays.equals(this.hashDNEmissor, certID.getIssuerNameHash())) {
            return false;
        }
        if (!Arrays.equals(this.chaveAutoridade, certID.getIssuerKeyHash())) {
            return false;
        }
        if (!this.numeroSerial.equals(certID.getSerialNumber())) {
            return false;
        }
        return true;
    }

}

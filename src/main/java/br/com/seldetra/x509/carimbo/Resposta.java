package br.com.seldetra.x509.carimbo;

import br.com.seldetra.x509.carimbo.enums.PKIFailInfo;
import br.com.seldetra.x509.carimbo.enums.PKIStatus;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimbo;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoResposta;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.Mensagens;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;

/**
 * Classe Resposta é utilizada para realizar leitura e a interpretação dos dados de respostas de requisições de carimbo do tempo.
 */
public class Resposta {

    /** Status da requisição. */
    private PKIStatus status;

    /** Carimbo contido na resposta. */
    private Carimbo carimbo;

    /** String que indica a razão da falha ao qual a requisição foi rejeitado. */
    private String razaoFalha;

    /** Informações adicionais sobre a falha ao qual a requisição foi rejeitado. */
    private PKIFailInfo informacaoFalha;

    /** Dados codificados do timestamp response. */
    private byte[] encoded;

    /** Cache do hash SHA-1 de encoded para evitar calculos desnecessários. */
    private byte[] hashCache;

    /**
     * Instancia uma nova Resposta.
     * @param inputStream inputStream contendo a resposta à requisição.
     * @throws ExcecaoResposta Exceção utilizada para representar erros de resposta do servidor.
     *
     */
    public Resposta(final InputStream inputStream) throws ExcecaoResposta {
        // Responsável por ler o objeto ASN.1.
        ASN1InputStream aIn = null;
        try {
            // Closing this stream in finally also closes the caller's inputStream.
            aIn = new ASN1InputStream(inputStream);
            // Lê o objeto ASN.1 da resposta.
            final ASN1Primitive objeto = aIn.readObject();
            // The raw encoding is kept before any content check. It alone drives equals and
            // hashCode.
            encoded = objeto.getEncoded();
            // A response must be a SEQUENCE whose first element is the status.
            if (objeto instanceof ASN1Sequence) {
                final ASN1Sequence resposta = (ASN1Sequence) objeto;
                // No caso de respostas de carimbo do tempo esta posição objeto conterá os dados para status.
                final PKIStatusInfo status = this.extrairStatus(resposta);
                // Status diferente de granted e grantedWithModifications não apresenta carimbo, mas somente as informações de falha.
                if (this.status.getValor() < 2) {
                    // No caso de respostas de carimbo do tempo esta posição objeto conterá o carimbo.
                    if (resposta.getObjectAt(1) instanceof ASN1Sequence) {
                        // A carimbo is read only when element 1 is a SEQUENCE. Otherwise carimbo
                        // stays null even for a granted status.
                        final ASN1Sequence carimbo = (ASN1Sequence) resposta.getObjectAt(1);
                        this.extrairCarimbo(carimbo);
                    }
                } else {
                    // Failure details are filled in only for status values of 2 and above. For
                    // lower values razaoFalha and informacaoFalha stay null.
                    this.aplicarFalha(status);
                }
            } else {
                // Falha na decodificação da resposta.
                throw new ExcecaoResposta(Mensagens.getInstance().getString("excecao.x509.resposta.decodificacao"), "excecao.x509.resposta.decodificacao");
            }
        } catch (final ExcecaoResposta e) {
            throw e;
        } catch (final Exception e) {
            // Any other failure is reported under the decoding key, with the inner exception as
            // its cause.
            throw new ExcecaoResposta(Mensagens.getInstance().getString("excecao.x509.resposta.decodificacao"), "excecao.x509.resposta.decodificacao", e);
        } finally {
            IOUtils.closeQuietly(aIn);
        }
    }

    /**
     * Obter o status da requisição.
     * @return Status da requisição.
     *
     */
    public PKIStatus getStatus() {
        return this.status;
    }

    /**
     * Define o status da requisição.
     * @param status Status da requisição.
     *
     */
    public void setStatus(final PKIStatus status) {
        this.status = status;
    }

    /**
     * Obter a razão da falha ao qual a requisição foi rejeitado.
     * @return String que indica a razão da falha.
     *
     */
    public String getRazaoFalha() {
        return this.razaoFalha;
    }

    /**
     * Define a razão da falha ao qual a requisição foi rejeitado.
     * @param razaoFalha String que indica a razão da falha.
     *
     */
    public void setRazaoFalha(final String razaoFalha) {
        this.razaoFalha = razaoFalha;
    }

    /**
     * Obter informações adicionais sobre a falha ao qual a requisição foi rejeitado.
     * @return Informações adicionais sobre a falha.
     *
     */
    public PKIFailInfo getInformacaoFalha() {
        return this.informacaoFalha;
    }

    /**
     * Define informações adicionais sobre a falha ao qual a requisição foi rejeitado.
     * @param informacaoFalha Informações adicionais sobre a falha.
     *
     */
    public void setInformacaoFalha(final PKIFailInfo informacaoFalha) {
        this.informacaoFalha = informacaoFalha;
    }

    /**
     * Obter o carimbo deconstruido pelo processo de leitura da resposta.
     * @return Carimbo deconstruido pelo processo de leitura da resposta.
     *
     */
    public Carimbo getCarimbo() {
        return this.carimbo;
    }

    /**
     * Define o carimbo deconstruido pelo processo de leitura da resposta.
     * @param carimbo Carimbo deconstruido pelo processo de leitura da resposta.
     *
     */
    public void setCarimbo(final Carimbo carimbo) {
        this.carimbo = carimbo;
    }

    /**
     * Responsável por ler o status da resposta de carimbo do tempo.
     * @param resposta Representa DERSequence contendo status da resposta.
     * @throws ExcecaoResposta Exceção utilizada para representar erros de resposta do servidor.
     *
     */
    private PKIStatusInfo extrairStatus(final ASN1Sequence resposta) throws ExcecaoResposta {
        if (resposta.getObjectAt(0) instanceof ASN1Sequence) {
            final ASN1Sequence status = (ASN1Sequence) resposta.getObjectAt(0);
            final PKIStatusInfo statusInfo = PKIStatusInfo.getInstance(status);
            // This sets this.status as a side effect, which the constructor reads right after the
            // call.
            this.status = PKIStatus.getPKIStatus(statusInfo.getStatus().intValue());
            return statusInfo;
        }
        throw new ExcecaoResposta(Mensagens.getInstance().getString("excecao.x509.resposta.decodificacao"), "excecao.x509.resposta.decodificacao");
    }

    /** Responsável por ler o carimbo contido na resposta.
     * @param carimbo Representa DERSequence contendo o carimbo.
     * @throws ExcecaoResposta Exceção utilizada para representar erros de resposta do servidor.
     *
     */
    private void extrairCarimbo(final ASN1Sequence carimbo) throws ExcecaoResposta {
        try {
            final ByteArrayInputStream bIn = new ByteArrayInputStream(carimbo.getEncoded(ASN1Encoding.DER));
            this.carimbo = new Carimbo(bIn);
        } catch (final IOException e) {
            throw new ExcecaoResposta(Mensagens.getInstance().getString("excecao.x509.resposta.carimbo"), "excecao.x509.resposta.carimbo", e);
        } catch (final ExcecaoCarimbo e) {
            throw new ExcecaoResposta(Mensagens.getInstance().getString("excecao.x509.resposta.carimbo"), "excecao.x509.resposta.carimbo", e);
        }
    }

    /**
     * Esta função é utilizada para desmembrar os dados de falha em uma resposta de carimbo do tempo.
     * @param statusInfo Representa PKIStatusInfo contendo o status descritivo da falha bem como o conteúdo informativo da falha.
     *
     */
    private void aplicarFalha(final PKIStatusInfo statusInfo) {
        if (statusInfo.getStatusString() != null) {
            // Only the first free-text entry is kept. Any further ones are dropped.
            this.razaoFalha = statusInfo.getStatusString().getStringAt(0).getString();
        }
        if (statusInfo.getFailInfo() != null) {
            this.informacaoFalha = PKIFailInfo.getPKIFailInfo(statusInfo.getFailInfo().intValue());
        }
    }

    public byte[] getEncoded() {
        return this.encoded;
    }

    /**
     * @return Código hash da resposta.
     *
     */
    @Override
    public int hashCode() {
        final int hash = 51;
        return hash + Arrays.hashCode(this.getHashSha1());
    }

    /**
     * @return True caso as respostas sejam consideradas iguais, False caso contrário.
     *
     */
    @Override
    public boolean equals(final Object obj) {
        boolean retorno = false;
        if (obj != null && obj instanceof Resposta) {
            final Resposta objetoComparacao = (Resposta) obj;
            retorno = Arrays.equals(this.getHashSha1(), objetoComparacao.getHashSha1());
        }
        return retorno;
    }

    private byte[] getHashSha1() {
        // The cache is filled once and never cleared. This holds because encoded has no setter.
        if (hashCache == null) {
            try {
                hashCache = X509Util.calcularHash(AlgoritmoHash.SHA1, getEncoded());
            } catch (final ExcecaoX509UtilCalcularHash e) {
                // If hashing fails, the empty array is cached. All responses where that happens
                // then compare equal to each other.
                hashCache = new byte[0];
            }
        }
        return hashCache;
    }

}

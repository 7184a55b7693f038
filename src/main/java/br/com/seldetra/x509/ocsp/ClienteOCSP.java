package br.com.seldetra.x509.ocsp;

import br.com.seldetra.comuns.net.ComunicacaoHTTP;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.ocsp.excecoes.ExcecaoOCSP;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;

/**
 * Esta classe trata uma requisi&ccedil;&atilde;o OCSP. Recebe uma ou mais entradas (certificados). Faz o
 * envio para o verificador online e trata o resultado caso exista.
 */
public class ClienteOCSP {

    /** Armazenar&aacute; os dados para gerar a requisi&ccedil;&atilde;o */
    private OCSPReqGenerator requestGenerator;

    /** URL do servidor de OCSP onde os dados ser&atilde;o enviados. */
    private URL urlOCSP;

    /** Ap&oacute;s a requisi&ccedil;&atilde;o esta propriedade retorna a resposta do servidor OCSP. */
    private RespostaOCSP resposta;

    /** Indica o status da requisi&ccedil;&atilde;o. */
    private StatusRespostaOCSP status;

    /** Lista que guarda os emissores das fontes adicionadas a esta requisi&ccedil;&atilde;o. */
    private List<X509Certificado> emissores;

    private Proxy proxy;

    /** A requisi&ccedil;&atilde;o que foi enviada para o servidor OCSP */
    private OCSPReq request;

    static {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Prepara a requisi&ccedil;&atilde;o para verificar se o certificado est&aacute; revogado.
     * 
     * @param fonte
     *            - Certificado que se deseja saber o status OCSP.
     * @param emissor
     *            - Certificado do emissor do certificado que se deseja saber o status. O emissor informado ser&aacute;
     *            comparando com o campo issuer do certificado revogado.
     * @param localizacaoServico
     *            - URL do OCSP Responder, local onde a requisi&ccedil;&atilde;o ser&aacute; enviada.
     * @throws ExcecaoOCSP
     */
    public void addEntradaRequisicao(X509Certificado emissor, X509Certificado fonte, URL localizacaoServico)
            throws ExcecaoOCSP {

        if (localizacaoServico == null) {
            throw new ExcecaoOCSP("excecao.x509.ocsp.url.nula");
        } else if (this.urlOCSP != null && !this.urlOCSP.equals(localizacaoServico)) {
            throw new ExcecaoOCSP("excecao.x509.ocsp.url.diferente", localizacaoServico, this.urlOCSP);
        }
        this.urlOCSP = localizacaoServico;
        adicionarEntrada(emissor, fonte);
    }

    /**
     * Adiciona uma prepara a requisi&ccedil;&atilde;o para verificar o status de revoga&ccedil;&atilde;o de um
     * certificado.
     * 
     * @param fonte
     *            - Certificado que se deseja saber o status OCSP.
     * @param emissor
     *            - Certificado do emissor do certificado que se deseja saber o status. O emissor informado ser&aacute;
     *            comparando com o campo issuer do certificado revogado.
     * @throws ExcecaoOCSP
     */
    public void addEntradaRequisicao(X509Certificado emissor, X509Certificado fonte) throws ExcecaoOCSP {

        if (fonte.getURLServicoOCSP() == null) {

            Object[] params = { fonte.getAssuntoCN() };
            throw new ExcecaoOCSP("excecao.x509.ocsp.certificado.sem.ocsp", params);
        }

        if (urlOCSP == null) {
            urlOCSP = fonte.getURLServicoOCSP();
        } else if (!urlOCSP.equals(fonte.getURLServicoOCSP())) {
            throw new ExcecaoOCSP("excecao.x509.ocsp.url.diferente", fonte.getURLServicoOCSP(), urlOCSP);
        }
        adicionarEntrada(emissor, fonte);
    }

    /**
     * Envia a requisi&ccedil;&atilde;o para o servidor OCSP configurado.
     * 
     * @throws ExcecaoOCSP
     */
    public void sendRequisicao() throws ExcecaoOCSP {

        if (requestGenerator == null) {
            throw new ExcecaoOCSP("excecao.x509.ocsp.entrada.nula");
        }

        BigInteger nonce = new BigInteger(128, new SecureRandom());

        Vector oids = new Vector();
        oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);

        Vector values = new Vector();
        values.add(new X509Extension(false, new DEROctetString(nonce.toByteArray())));

        requestGenerator.setRequestExtensions(new X509Extensions(oids, values));

        try {
            request = requestGenerator.generate();
        } catch (OCSPException e) {
            throw new ExcecaoOCSP("excecao.x509.ocsp.geracao", e);
        }

        byte[] bytes;
        try {
            bytes = request.getEncoded();

        } catch (IOException e) {
            throw new ExcecaoOCSP(e);
        }

        if (urlOCSP == null) {
            throw new ExcecaoOCSP("excecao.x509.ocsp.entrada.nula");
        }

        ComunicacaoHTTP comunicacao = new ComunicacaoHTTP();

        if (proxy != null) {
            comunicacao.setProxy(proxy);
        }

        InputStream inputStream;
        try {
            /* ocsp-request */
            inputStream = comunicacao.trocarArquivos(urlOCSP, new ByteArrayInputStream(bytes), "application/ocsp-request");
        } catch (Exception e) {
            throw new ExcecaoOCSP("excecao.x509.ocsp.envio", e);
        }

        if (!"application/ocsp-response".equals(comunicacao.getContentType())) {
            throw new ExcecaoOCSP("excecao.x509.ocsp.content.type", new Object[] { comunicacao.getContentType() });
        }

        this.resposta = new RespostaOCSP(inputStream);

        if (resposta.getStatusResposta() != StatusRespostaOCSP.SUCESSO) {
            throw new ExcecaoOCSP("excecao.x509.ocsp.resposta", resposta.getStatusResposta());
        }
        status = resposta.getStatusResposta();
    }

    /**
     * Fornece a requisi&ccedil;&atilde;o APOS seu envio. Verificar se foi enviada antes utilizando
     * {@link ClienteOCSP#getStatus()}
     * 
     * @return A requisi&ccedil;&atilde;o enviada ao servidor OCSP para a verificar o status. Caso n&atilde;o tenha sido
     *         enviada ser&aacute; nulo ou conter&aacute; os dados da requisi&ccedil;&atilde;o anterior.
     */
    public OCSPReq getRequest() {
        return request;
    }

    /**
     * Informa o status de resposta das requisi&ccedil;&otilde;es.
     * 
     * @return - Resposta da OCSP sobre o status das fontes. <br>
     *         </b>Obs.:<b> O valor nulo deste m&eacute;todo significar&aacute; que a requisi&ccedil;&atilde;o ainda
     *         n&atilde;o foi enviada, ou foi enviada, porem n&atilde;o retornou uma resposta. </p>
     */

    public StatusRespostaOCSP getStatus() {
        return this.status;
    }

    /**
     * REtorna a instancia da resposta OCSP.
     * 
     * @return A NULL se nao tiver sido enviado ou enviado mas falha na resposta.
     */
    public RespostaOCSP getResposta() {
        return this.resposta;
    }


    /**
     * Remove todas as fontes adicionadas anteriormente.
     */
    public void removeTodasRequisicoes() {
        requestGenerator = null;
        urlOCSP = null;
        emissores = null;
        request = null;
    }

    /**
     * Adiciona um certificado como parametro que ser&aacute; comparado com o campo issuer do certificado que esta sendo
     * enviando para a consulta OCSP.
     * 
     * @param emissor
     *            - Certificado a ser passado como issuer.
     */
    public void addEmissor(final X509Certificado emissor) {

        if (emissores == null) {
            emissores = new ArrayList<X509Certificado>();
        }
        emissores.add(emissor);
    }

    /**
     * Informa o proxy, para comunica&ccedil;&atilde;o com o servidor OCSP.
     * 
     * @param proxy
     */
    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    private void adicionarEntrada(X509Certificado emissor, X509Certificado fonte) throws ExcecaoOCSP {

        if (!fonte.isEmitido(emissor)) {
            throw new ExcecaoOCSP("excecao.x509.ocsp.certificado.emissor");
        }

        if (emissores == null) {
            emissores = new ArrayList<X509Certificado>();
        }

        if (!emissores.contains(emissor)) {
            emissores.add(emissor);
        }

        if (requestGenerator == null) {
            requestGenerator = new OCSPReqGenerator();
        }

        CertificateID id;
        try {
            id = new CertificateID(CertificateID.HASH_SHA1, emissor.getX509Certificate(), fonte.getX509Certificate()
                    .getSerialNumber());
        } catch (OCSPException e) {
            throw new ExcecaoOCSP(e);
        }
        requestGenerator.addRequest(id);
    }
}

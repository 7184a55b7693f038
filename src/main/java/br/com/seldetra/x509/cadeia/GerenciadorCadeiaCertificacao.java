package br.com.seldetra.x509.cadeia;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.net.ComunicacaoHTTP;
import br.com.seldetra.x509.cadeia.excecoes.ExcecaoCadeia;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmMemoria;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoInvalido;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p><b>Resumo</b></p>
 *
 * <p>Gerencia as cadeias de certificação dos certificados.</p>
 *
 * <p><b>Conceitos importantes</b></p>
 *
 * <h4>Chave de entidade</h4>
 * <p>Identifica univocamente uma entidade.</p>
 *
 * <h4>Chave de autoridade</h4>
 * <p>Identifica, para uma determinada entidade, a quem compete a sua aprovação.</p>
 */
public class GerenciadorCadeiaCertificacao implements Serializable {
    private static final long serialVersionUID = -4552254889876471474L;
    private static final Logger logger = LoggerFactory.getLogger(GerenciadorCadeiaCertificacao.class);

    private final Map<String, String> chavesPorEntidade = new HashMap<String, String>();
    private final EstrategiaDeCacheAbstract<String, X509Certificado> cache;
    private boolean obterCertificadosPorAIA;
    private Proxy proxy;

    /**
     * <p><b>Resumo</b></p>
     * <p>Construtor que define o uso de um cache próprio para carregamento dos certificados.</p>
     *
     * @param cache Estratégia de cache que será usada para carregar os certificados.
     * @see CacheX509CertificadoEmMemoria
     */
    public GerenciadorCadeiaCertificacao(EstrategiaDeCacheAbstract<String, X509Certificado> cache) {
        this.cache = cache;
    }

    /**
     * <p><b>Resumo</b></p>
     * <p>Inicia a estrutura do gerenciador.</p>
     *
     * <p><b>Cache dos certificados</b></p>
     * <p>Usa uma implementação própria do cache de certificados. ({@link CacheX509CertificadoEmMemoria})</p>
     */
    public GerenciadorCadeiaCertificacao() {
        cache = new CacheX509CertificadoEmMemoria();
    }

    /**
     * <p><b>Resumo</b></p>
     * <p>Construtor que pré-carrega uma lista de certificados.</p>
     *
     * <p><b>Cache dos certificados</b></p>
     * <p>Usa uma implementação própria do cache de certificados. ({@link CacheX509CertificadoEmMemoria})</p>
     *
     * @param certificados Certificados para carregamento inicial.
     * @see CacheX509CertificadoEmMemoria
     */
    public GerenciadorCadeiaCertificacao(List<X509Certificado> certificados) {
        this();
        carregarCertificados(certificados);
    }

    /**
     * <p><b>Resumo</b></p>
     * <p>Associa os certificados indicados ao gerenciador da cadeia de certificação.</p>
     *
     * @param certificados Certificados para carregamento.
     * @see X509Certificado#getChaveDeEntidade()
     * @see X509Certificado#getChaveDaAutoridade()
     */
    public void carregarCertificados(Collection<X509Certificado> certificados) {
        if (certificados == null)
            return;

        for (X509Certificado certificado : certificados) {
            if (certificado == null)
                continue;

            String chaveDeEntidade = certificado.getChaveDeEntidade();
            String chaveDaAutoridade = certificado.getChaveDaAutoridade();

            if (chaveDeEntidade != null) {
                //certificado tem chave de entidade
                if (!chavesPorEntidade.containsKey(chaveDeEntidade)) {
                    if (certificado.isAutoAssinadoSimples())
                        chavesPorEntidade.put(chaveDeEntidade, chaveDeEntidade);
                    else if (chaveDaAutoridade != null)
                        chavesPorEntidade.put(chaveDeEntidade, chaveDaAutoridade);
                    else
                        logger.warn("Certificado({}) sem chave de autoridade! Chave de entidade: '{}' HASH: '{}'", certificado.getAssuntoDN(), certificado.getChaveDeEntidade(), certificado.getHashCertificadoString(AlgoritmoHash.SHA1));
                }

                if (!cache.containsKey(chaveDeEntidade))
                    cache.put(chaveDeEntidade, certificado);
            } else if (certificado.isEntidadeFinal() && chaveDaAutoridade != null) {
                //certificado de entidade final
                String hashCertificado = certificado.getHashCertificadoString(AlgoritmoHash.SHA1);
                if (!chavesPorEntidade.containsKey(hashCertificado))
                    chavesPorEntidade.put(hashCertificado, chaveDaAutoridade);
            } else {
                logger.warn("Certificado({}) sem chave de autoridade! HASH: '{}'", certificado.getAssuntoDN(), certificado.getHashCertificadoString(AlgoritmoHash.SHA1));
            }
        }
    }

    public void limparCertificados() {
        cache.clear();
        chavesPorEntidade.clear();
    }

    public List<X509Certificado> getCadeiaCertificado(X509Certificado certificado) throws ExcecaoCadeia {
        if (certificado == null)
            throw new ExcecaoCadeia("excecao.x509.certificado.nulo");
        String aki = certificado.getChaveDaAutoridade();
        if (aki == null)
            throw new ExcecaoCadeia("excecao.x509.chave.autoridade.ausente");

        List<X509Certificado> cadeia = new ArrayList<X509Certificado>();

        if (certificado.isAutoAssinadoSimples()) {
            ArrayList<X509Certificado> certificadoAutoAssinado = new ArrayList<X509Certificado>(1);
            certificadoAutoAssinado.add(certificado);
            return certificadoAutoAssinado;
        }

        try {
            cadeia = this.getCadeiaCertificado(aki);
        } catch (ExcecaoCadeia e) {
            if (!this.obterCertificadosPorAIA) throw e;
        }

        if (cadeia.isEmpty() && isObterCertificadosPorAIA()) {
            // OBTER A CADEIA DE CERTIFICADOS ATRAVES DE AUTHORITY INFO ACCESS
            logger.debug("Não foi possível obter a cadeia do gerenciador. Tentando obtê-la por AIA");
            cadeia = this.getCadeiaPorAIA(certificado);
        }
        return cadeia;
    }

    public List<X509Certificado> getCadeiaPorAIA(X509Certificado certificado) throws ExcecaoCadeia {
        if(certificado == null) {
            throw new ExcecaoCadeia("Certificado não informado");
        }
        List<X509Certificado> cadeiaObtidaPorAuthorityInfoAccess = baixarCadeiaPorAIA(certificado, this.getProxy());
        logger.debug("Cadeia obtida por AIA com sucesso");
        this.carregarCertificados(cadeiaObtidaPorAuthorityInfoAccess);

        try {
            return this.getCadeiaCertificado(certificado.getChaveDaAutoridade());
        } catch (Exception e) {
            throw new ExcecaoCadeia("excecao.x509.gerenciador.cadeia.aia", e);
        }
    }

    public List<X509Certificado> getCadeiaCertificado(String chaveAutoridade) throws ExcecaoCadeia {
        if (chaveAutoridade == null)
            throw new ExcecaoCadeia("excecao.x509.gerenciador.cadeia.chave.nula");
        if ("".equals(chaveAutoridade.trim()))
            throw new ExcecaoCadeia("excecao.x509.gerenciador.cadeia.chave.vazia");

        List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
        montarCadeia(cadeia, chaveAutoridade);
        return cadeia;
    }

    public int getTotalDeCertificadosGerenciados() {
        return cache.size();
    }

    public List<X509Certificado> getCertificadosGerenciados() {
        return new ArrayList<X509Certificado>(cache.values());
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public void setObterCertificadosPorAIA(boolean obterCertificadosPorAIA) {
        this.obterCertificadosPorAIA = obterCertificadosPorAIA;
    }

    public boolean isObterCertificadosPorAIA() {
        return obterCertificadosPorAIA;
    }

    /**
     * Realiza a montagem da cadeia de certificados a partir da chave de autoridade, percorrendo as autoridades
     * até um certificado cuja chave aponte para si mesmo.
     * @param cadeia Lista que recebe os certificados da cadeia.
     * @param chaveAutoridade Chave da primeira autoridade da cadeia.
     * @throws ExcecaoCadeia Quando algum certificado da cadeia não é encontrado.
     */
    private void montarCadeia(List<X509Certificado> cadeia, String chaveAutoridade) throws ExcecaoCadeia {
        while (true) {
            String rootKKK = chavesPorEntidade.get(chaveAutoridade);

            X509Certificado certificado;
            if ((certificado = cache.get(chaveAutoridade)) == null) {
                if (rootKKK != null && !"".equals(rootKKK.trim())) {
                    if (cadeia.isEmpty())
                        throw new ExcecaoCadeia("excecao.x509.gerenciador.cadeia.vazia.chave.entidade", new Object[]{chaveAutoridade});
                    throw new ExcecaoCadeia("excecao.x509.gerenciador.cadeia.incompleta.chave.entidade", new Object[]{chaveAutoridade});
                } else {
                    if (cadeia.isEmpty())
                        throw new ExcecaoCadeia("excecao.x509.gerenciador.cadeia.vazia.chave.autoridade", new Object[]{chaveAutoridade});
                    throw new ExcecaoCadeia("excecao.x509.gerenciador.cadeia.incompleta.chave.autoridade", new Object[]{chaveAutoridade});
                }
            }

            cadeia.add(certificado);

            String key = rootKKK;
            //caso o certificado seja encontrado localmente (rootKKK != null), o processo deve ser interrompido quando a
            // chave de entidade e de autoridade forem iguais, ou seja, certificado autoassinado simples.
            if (rootKKK == null) {
                //caso a chave do certificado atual seja igual a chave da autoridade anterior: certificado auto-assinado SIMPLES
                if (certificado.isAutoAssinadoSimples())
                    key = certificado.getChaveDeEntidade();
                    // certificado está apontando para o próprio certificado, devendo ser usado esse certificado no cache para validação
                else
                    key = certificado.getChaveDaAutoridade();
            }

            if (key == null && certificado.isAutoAssinado())
                key = certificado.getChaveDeEntidade();

            chavesPorEntidade.put(chaveAutoridade, key);

            if (chaveAutoridade.equalsIgnoreCase(key))
                break;

            chaveAutoridade = key;
        }
    }

    /**
     * <p><b>Resumo</b></p>
     * <p>Efetua o download da cadeia de certificados da autoridade ou autoridade superior informada por AIA (Authority Information Access)
     * extensão OID 1.3.6.1.5.5.7.1.1</p>
     * @param certificado Certificado cujo endereço do serviço de cadeia será usado.
     * @param proxy Proxy usado na conexão, se informado.
     * @return Certificados obtidos, ou lista vazia em caso de falha.
     */
    private List<X509Certificado> baixarCadeiaPorAIA(X509Certificado certificado, Proxy proxy) {
        try {
            URL url = certificado.getURLServicoCadeia();
            if(url != null) {
                String protocolo;
                if ((protocolo = url.getProtocol()).matches("https{0,1}")) {
                    ComunicacaoHTTP comunicacao = new ComunicacaoHTTP();
                    if(proxy != null) {
                        comunicacao.setProxy(proxy);
                    }

                    String versaoJava = System.getProperty("java.version");
                    if (versaoJava.startsWith("1.6"))
                        System.setProperty("https.protocols", "TLSv1");

                    InputStream stream = comunicacao.baixarArquivoStream(url);
                    byte[] conteudo = IOUtils.toByteArray(stream);

                    List<X509Certificado> lista;
                    try {
                        lista = lerCertificadosPkcs7(new ByteArrayInputStream(conteudo));
                    } catch (Exception e) {
                        lista = new ArrayList<X509Certificado>();
                        X509Certificado certificadoArquivo = new X509Certificado(new ByteArrayInputStream(conteudo));
                        if (certificadoArquivo.getX509Certificate() != null)
                            lista = Collections.singletonList(certificadoArquivo);
                    } finally {
                        stream.close();
                    }
                    return lista;
                }
            }
        } catch(Exception e) {
            // falha no download ou na leitura: retorna lista vazia
        }
        return new ArrayList<X509Certificado>();
    }

    private static List<X509Certificado> lerCertificadosPkcs7(InputStream pkcs7) throws ExcecaoCertificado {
        List<X509Certificado> lista = new ArrayList<X509Certificado>();
        try {
            Collection<? extends Certificate> certificados = CertificateFactory.getInstance("X.509").generateCertPath(pkcs7, "PKCS7").getCertificates();
            for (Certificate certificado: certificados) {
                lista.add(new X509Certificado(certificado));
            }
        } catch (CertificateEncodingException e) {
            throw new ExcecaoCertificadoInvalido(e);
        } catch (CertificateException e) {
            throw new ExcecaoCertificado(e);
        }
        return lista;
    }

}

package br.com.seldetra.x509.repositorios.pkcs11;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoArquivoInexistente;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoSenhaInvalida;
import br.com.seldetra.x509.repositorios.api.RepositorioAbstract;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoAcessandoDispositivo;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoAliasNaoEncontrado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoArquivoRepositorioInvalido;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoCarregandoKeyStore;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoSistemaOperacionalNaoSuportado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.repositorios.pkcs11.util.SwingPasswordCallbackHandler;
import br.com.seldetra.x509.repositorios.utils.TipoRepositorioEnum;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStore.Builder;
import java.security.KeyStore.CallbackHandlerProtection;
import java.security.KeyStore.Entry;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.TrustedCertificateEntry;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.CK_VERSION;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Implementacao do repositorio para dispositivos padrao PKCS#11 apartir do Smartcard, Token ou
 * HSM.
 */
public class RepositorioPKCS11 extends RepositorioAbstract implements IRepositorio, Serializable {

    private static final String NAO_FOI_POSSIVEL_CONFIGURAR_A_BIBLIOTECA = "Não foi possível configurar a biblioteca: ";
    private static final String WINDOWS = "Windows";
    private static final String EXCECAO_X509_REPOSITORIO_ADICIONAR_CERTIFICADO =
            "excecao.x509.repositorio.adicionar.certificado";
    private static final String EXCECAO_X509_REPOSITORIO_VERIFICAR =
            "excecao.x509.repositorio.verificar";
    private static final long serialVersionUID = 6776949145915536615L;
    private static Logger logger = LoggerFactory.getLogger(RepositorioPKCS11.class);
    private static RepositorioPKCS11 repositorioPKCS11;
    private String driversConf;
    private KeyStore ksDispositivo;
    /**
     * Counts every configuration line queued, including the generated 64-bit variants.
     */
    private int quantidadeArquivosConfig = 0;
    private final List<String> listaArquivosConf = new ArrayList<String>();
    private final Map<String, String> mapaPropriedadesDispositivo = new HashMap<String, String>();
    /**
     * On by default, so only aliases that have a private key are visible to the listing and lookup
     * methods.
     */
    private boolean filtrarCertificadosSemChavePrivada = true;
    /**
     * Set only after a library has produced a keystore, and cleared on logout.
     */
    private PKCS11 pkcs11;
    private String nomeProvider;
    private SunPKCS11 provider;
    private Provider provider1;
    private static final String LIBRARY_64 = "64 library ";
    private static final String LIBRARY = " library ";
    private static final String OS_ARCH = "os.arch";
    private static final String LINUX = "Linux";
    private static final String OS_NAME = "os.name";

    /**
     * Uses only the drivers listed for the current operating system. An unsupported system throws
     * ExcecaoSistemaOperacionalNaoSuportado before any library is tried.
     */
    public RepositorioPKCS11() throws ExcecaoX509Repositorio {
        this.carregarPadroes();
        adicionarDriver();
        if (ksDispositivo == null) {
            throw new ExcecaoX509Repositorio(
                    "excecao.x509.repositorio.nenhum.dispostivo");
        }
    }

    /**
     * Construtor do repositorio PKCS#11.
     *
     * @param configuracoes String com as bibliotecas a serem carregadas
     * @param incluirDispositivosPadroes informa se deseja incluir os drivers padrao do sistema.
     * @throws ExcecaoAcessandoDispositivo
     */
    public RepositorioPKCS11(String configuracoes, boolean incluirDispositivosPadroes)
            throws ExcecaoAcessandoDispositivo, ExcecaoX509Repositorio {
        // Default drivers are loaded first, so they come before the given configurations in the
        // list and are tried before them.
        if (incluirDispositivosPadroes) {
            this.carregarPadroes();
        }
        carregarListaDrivers(configuracoes);
        adicionarDriver();
        if (ksDispositivo == null) {
            throw new ExcecaoX509Repositorio(
                    "excecao.x509.repositorio.nenhum.dispostivo");
        }
    }

    /**
     * Verifica se o dispositivo esta conectado.
     *
     * @return true se algum dispositivo estiver conectado, false caso contrario.
     */
    public boolean isDispositivoConectado() throws ExcecaoAcessandoDispositivo {
        try {
            // pkcs11 is null when no library was loaded and after logout, so no device is reported
            // then.
            if (pkcs11 == null)
                return false;

            // Only slots with a token present are returned, so an empty reader counts as
            // disconnected.
            long[] slots = pkcs11.C_GetSlotList(true);
            if (slots.length != 0)
                return true;

        } catch (PKCS11Exception e) {
            tratarExcecao(new Exception(e));
            // Se tratarExcecao nao lancar excecao, considera o dispositivo conectado
            return true;
        }
        return false;

    }

    /**
     * Retorna um mapa contendo as informacoes e propriedades do dispositivo.
     */
    public Map<String, String> getInformacoesPropriedadesDispositivo() {
        return mapaPropriedadesDispositivo;
    }

    /**
     * 
     * Retorna uma instância do {@code RepositorioPKCS11}.
     * 
     * @return Própria instância.
     * @throws ExcecaoX509Repositorio
     */
    public static RepositorioPKCS11 getInstance() throws ExcecaoX509Repositorio {
        // Lazily builds the shared instance with the default drivers only. logout resets it to
        // null, so the next call reloads the drivers.
        if (repositorioPKCS11 == null) {
            repositorioPKCS11 = new RepositorioPKCS11();
        }
        return repositorioPKCS11;
    }

    /**
     * Permite adicionar um keystore ao repositorio de dispositivo.
     *
     * @param tipoRepositorioArquivo
     * @param repositorio Stream do keystore.
     * @param senha O pin ou senha de acesso ao keystore.
     * @throws ExcecaoSenhaInvalida Se o pin ou senha nao for correto lancara a exceção
     *         {@link ExcecaoSenhaInvalida}
     * @throws ExcecaoArquivoRepositorioInvalido Se o arquivo estiver corrompido lancara a exceção
     *         {@link ExcecaoArquivoRepositorioInvalido}
     * @throws ExcecaoX509Repositorio Lanca a exceção {@link ExcecaoX509Repositorio} se ocorrer
     *         algum erro na visualização do conteudo do repositorio.
     */
    public void adicionar(TipoRepositorioArquivo tipoRepositorioArquivo, InputStream repositorio,
            String senha) throws ExcecaoSenhaInvalida, ExcecaoX509Repositorio,
            ExcecaoArquivoRepositorioInvalido {
        RepositorioArquivo arquivo = new RepositorioArquivo(tipoRepositorioArquivo, repositorio,
                senha);
        List<String> aliases = arquivo.getTodosAlias();
        // Each alias is written straight into the device. If a later alias fails, the entries
        // already written stay there. Key entries are protected with the same senha used to open
        // the file, and trusted certificates get a null password.
        for (String alias : aliases) {
            Entry entrada;
            boolean isKeyEntry = arquivo.isKeyEntry(alias);
            if (isKeyEntry) {
                entrada = arquivo.getPrivateKeyEntry(alias, senha);
            } else {
                entrada = arquivo.getTrustedCertificateEntry(alias);
            }
            if (entrada == null) {
                throw new ExcecaoAliasNaoEncontrado();
            }
            try {
                ksDispositivo.setEntry(alias, entrada, new PasswordProtection(
                        (isKeyEntry ? senha.toCharArray() : null)));
            } catch (Exception e) {
                Object[] messageArguments = {alias};
                throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_ADICIONAR_CERTIFICADO, e,
                        messageArguments);
            }
        }
    }

    /**
     * Permite adicionar um keystore ao repositorio de dispositivo.
     * 
     * @param tipoRepositorioArquivo
     * @param repositorio Stream do keystore.
     * @param alias Alias da entrada a ser adicionada.
     * @param senha O pin ou senha de acesso ao keystore.
     * @throws ExcecaoSenhaInvalida Se o pin ou senha nao for correto lancara a exceção
     *         {@link ExcecaoSenhaInvalida}
     * @throws ExcecaoX509Repositorio Lanca a exceção {@link ExcecaoX509Repositorio} se ocorrer
     *         algum erro no acesso ou leitura dos certificados do repositorio.
     * @throws ExcecaoArquivoRepositorioInvalido Se o arquivo estiver corrompido lancara a exceção
     *         {@link ExcecaoArquivoRepositorioInvalido}
     */
    public void adicionar(TipoRepositorioArquivo tipoRepositorioArquivo, InputStream repositorio,
            String alias, String senha) throws ExcecaoSenhaInvalida, ExcecaoX509Repositorio,
            ExcecaoArquivoRepositorioInvalido {
        RepositorioArquivo arquivo = new RepositorioArquivo(tipoRepositorioArquivo, repositorio,
                senha);
        Entry entrada;
        boolean isKeyEntry = arquivo.isKeyEntry(alias);
        if (isKeyEntry) {
            entrada = arquivo.getPrivateKeyEntry(alias, senha);
        } else {
            entrada = arquivo.getTrustedCertificateEntry(alias);
        }
        if (entrada == null) {
            throw new ExcecaoAliasNaoEncontrado();
        }

        try {
            ksDispositivo.setEntry(alias, entrada, new PasswordProtection(
                    (isKeyEntry ? senha.toCharArray() : null)));
        } catch (Exception e) {
            Object[] messageArguments = {alias};
            throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_ADICIONAR_CERTIFICADO, e,
                    messageArguments);
        }
    }

    /**
     * Adiciona um certificado com sua cadeia de certificacao ao repositorio.
     * 
     * @param tipoRepositorioArquivo Tipo do repositorio de origem.
     * @param repositorio Stream do repositorio
     * @param novoAlias "chave de identificacao no repositorio" do certificado a ser adicionado. No
     *        OpenSSL ele eh conhecido como FriendlyName
     * @param senha senha de acesso ao repositorio
     * @param cadeia cadeia de certificacao do certificado.
     * @throws ExcecaoSenhaInvalida Lanca a excecao {@link ExcecaoSenhaInvalida} caso a senha seja invalida.
     * @throws ExcecaoX509Repositorio Lanca a excecao {@link ExcecaoX509Repositorio} caso haja
     *         algum erro inesperado.
     * @throws ExcecaoArquivoRepositorioInvalido Caso o reposito seja invalido e nao possa ser lido.
     * @throws ExcecaoAliasNaoEncontrado Lanca a exceção {@link ExcecaoAliasNaoEncontrado} se o novo
     *         alias nao for encontrado.
     */
    public void adicionarComCadeia(TipoRepositorioArquivo tipoRepositorioArquivo,
            InputStream repositorio, String novoAlias, String senha, X509Certificado[] cadeia)
            throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
            ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {
        RepositorioArquivo rep =
                new RepositorioArquivo(tipoRepositorioArquivo, repositorio, senha);
        Key key = rep.getKey(novoAlias);
        if (key == null) {
            throw new ExcecaoAliasNaoEncontrado();
        }
        // The chain is stored in the order given by cadeia, and the key comes from the file under
        // the same alias it gets on the device.
        Certificate cadeiaCert[] = new Certificate[cadeia.length];
        for (int i = 0; i < cadeia.length; i++) {
            cadeiaCert[i] = cadeia[i].getX509Certificate();
        }
        try {
            this.ksDispositivo.setKeyEntry(novoAlias, key, senha.toCharArray(), cadeiaCert);
        } catch (Exception e) {
            Object[] messageArguments = {novoAlias};
            throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_ADICIONAR_CERTIFICADO, e,
                    messageArguments);
        }
    }

    /**
     * Recupera o numero de certificados no repositorio. Este metodo acessa o repositorio para esta
     * contagem. Caso o parametro <code>filtrarCertificadosSemChavePrivada</code> for <code>true</code>, ou seja, foi
     * chamado o metodo <code>setFiltrarCertificadosSemChavePrivada(true)</code>, apenas serao contados os
     * certificados com chaves privadas.
     *
     * @return A quantidade de certificados contidos no repositorio.
     * @throws ExcecaoX509Repositorio Se ocorrer algum erro na visualização do conteudo do
     *         repositorio.
     */
    public int getNumeroCertificados() throws ExcecaoX509Repositorio {
        try {
            // With the filter on, only key entries are counted, which matches what getTodosAlias
            // and getCertificado expose.
            if (filtrarCertificadosSemChavePrivada) {
                int tamanho = 0;
                Enumeration<String> alises = ksDispositivo.aliases();
                while (alises.hasMoreElements()) {
                    String alias = alises.nextElement();
                    if (ksDispositivo.isKeyEntry(alias)) {
                        tamanho++;
                    }
                }
                return tamanho;
            } else {
                return ksDispositivo.size();
            }
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio("excecao.x509.repositorio.certificados",
                    e);
        }
    }

    /**
     * Recupera um certificado por seu alias.
     *
     * @param alias String com o apelido do certificado no repositorio.
     * @return Uma instancia do certificado, ou null se nao houver certificado para o alias. Caso o parametro
     *         filtrarCertificadosSemChavePrivada for setado para true, o certificado não será retornado caso
     *         ele não possua uma chave privada.
     * @throws ExcecaoX509Repositorio Se o alias nao existir ou se ocorrer algum erro na visualização do
     *         conteudo do repositorio.
     */
    public X509Certificado getCertificado(String alias) throws ExcecaoX509Repositorio {
        X509Certificado x509cert = null;
        try {
            // A missing alias is caught by the handler below and rethrown as the generic wrapper
            // with the alias as argument. An alias that exists but is hidden by the filter returns
            // null instead.
            if (!ksDispositivo.containsAlias(alias)) {
                throw new ExcecaoAliasNaoEncontrado();
            } else {
                if (!filtrarCertificadosSemChavePrivada || ksDispositivo.isKeyEntry(alias)) {
                    Certificate certificado = ksDispositivo.getCertificate(alias);
                    if (certificado != null) {
                        x509cert = new X509Certificado(certificado, alias);
                    }
                }
            }
        } catch (Exception e) {
            Object[] messageArguments = {alias};
            throw new ExcecaoX509Repositorio("excecao.x509.repositorio.certificado", e,
                    messageArguments);
        }
        return x509cert;
    }
    
    public X509Certificado getCertificadoPorEmissorSerial(String emissorDN, BigInteger serial) throws ExcecaoX509Repositorio
    {
        X509Certificado certificado = null;
        List<X509Certificado> certs = getTodosCertificados();
        try
        {
            for(X509Certificado cert: certs)
            {
                // The issuer DN is compared ignoring case and the serial exactly, and the first
                // match wins. With the filter on, only certificates that have a private key are
                // searched.
                if(emissorDN.equalsIgnoreCase(cert.getEmissorDN()) && serial.equals(cert.getNumeroSerial()))
                {
                    certificado = cert;
                    break;
                }
            }
        }
        catch(Exception e)
        {
            Object[] messageArguments = {emissorDN, serial};
            throw new ExcecaoX509Repositorio("excecao.x509.repositorio.certificado", e,
                    messageArguments);
        }
        if(certificado == null)
        {
            throw new ExcecaoAliasNaoEncontrado();
        }
        return certificado;
    }

    /**
     * Recupera a cadeia de certificacao de um certificado.
     * @param alias de identificacao do certificado.
     * @return A cadeia de certificacao em uma lista de certificados.
     * @throws ExcecaoX509Repositorio Lanca a excecao {@link ExcecaoX509Repositorio} se ocorrer 
     * algum erro na recuperacao da cadeia de certificacao.
     */
    public List<X509Certificado> getCadeiaCertificacao(String alias)
            throws ExcecaoX509Repositorio {
        List<X509Certificado> certList = new ArrayList<X509Certificado>();
        Certificate[] certChain = null;

        try {
            // getCertificateChain returns null for an alias without a key entry. That gives an
            // empty list, so the other overload can look the chain up by key identifier.
            certChain = ksDispositivo.getCertificateChain(alias);
            if (certChain == null) {
                return certList;
            }
            for (Certificate cert : certChain) {
                X509Certificado certificado =
                        new X509Certificado(cert, ksDispositivo.getCertificateAlias(cert));

                certList.add(certificado);
            }
            return ordenarCadeiaCertificacaoRepositorio(this.getCertificado(alias), certList);
        } catch (Exception e) {
            Object[] messageArguments = {alias};
            throw new ExcecaoX509Repositorio("excecao.x509.repositorio.cadeia", e,
                    messageArguments);
        }
    }

    /**
     * Recupera a cadeia de certificacao de um certificado.
     * 
     * @param cert Certificado de consulta
     * @return A cadeia de certificacao em uma lista de certificados, caso nenhum seja encontrado
     *         lista vazia.
     * @throws ExcecaoX509Repositorio Lanca a excecao {@link ExcecaoX509Repositorio} se ocorrer algum erro na recuperacao da cadeia de certificacao.
     */
    public List<X509Certificado> getCadeiaCertificacao(X509Certificado cert)
            throws ExcecaoX509Repositorio {
        X509Certificado temp = cert, certificado = null;
        List<X509Certificado> cadeia = getCadeiaCertificacao(getAlias(cert));
        boolean temCadeia = true;
        boolean temCertificados = true;
        // Fallback lookup: an issuer is found by matching this certificate's authority key
        // identifier against another entry's subject key identifier. A certificate without an
        // authority key identifier matches nothing.
        if (cadeia.isEmpty()) {
            try {
                while (!temp.isAutoAssinadoSimples() || temCadeia) {
                    if (temCertificados) {
                        temCadeia = false;
                        temCertificados = false;
                        // Each pass scans every alias on the device, not only the filtered ones,
                        // and takes the first match.
                        for (Enumeration<String> aliasesEnum = this.ksDispositivo
                                .aliases(); aliasesEnum.hasMoreElements();) {
                            String alias = aliasesEnum.nextElement();
                            Certificate certificate = this.ksDispositivo
                                    .getCertificate(alias);
                            certificado = new X509Certificado(certificate, alias);
                            String chaveDaAutoridade = temp.getChaveDaAutoridade();
                            if ((chaveDaAutoridade != null)
                                    && (chaveDaAutoridade.equals(certificado
                                            .getChaveDeEntidade()))) {
                                cadeia.add(certificado);
                                temp = certificado;
                                temCadeia = true;

                                break;
                            }
                        }
                    } else {

                        break;
                    }
                }
                return ordenarCadeiaCertificacaoRepositorio(cert, cadeia);
            } catch (ExcecaoCertificado e) {
                Object[] messageArguments = {cert.getAssuntoCNFormatado()};
                throw new ExcecaoX509Repositorio("excecao.x509.repositorio.cadeia", e,
                        messageArguments);
            } catch (Exception e) {
                Object[] messageArguments = {cert.getAssuntoCNFormatado()};
                throw new ExcecaoX509Repositorio("excecao.x509.repositorio.cadeia", e,
                        messageArguments);
            }
        }

        return cadeia;
    }

    /**
     * Recupera a lista de todos os certificados disponiveis no repositorio.
     * @return a lista de certificados. Caso nenhum certificado seja encontrando a lista eh vazia.
     * @throws ExcecaoX509Repositorio Lanca a exceção {@link ExcecaoX509Repositorio} se ocorrer algum erro 
     * na visualização dos certificados do repositorio.
     */
    public List<X509Certificado> getTodosCertificados() throws ExcecaoX509Repositorio {
        List<X509Certificado> certificados = new ArrayList<X509Certificado>();
        List<String> aliases = getTodosAlias();

        for (String alias : aliases) {
            try {
                certificados.add(getCertificado(alias));
            } catch (ExcecaoAliasNaoEncontrado e) {
            }
        }

        return certificados;
    }

    /**
     * Remove um certificado do repositorio com base em seu alias.
     * @param alias Alias do certificado no repositorio.
     * @throws ExcecaoX509Repositorio Lanca uma exceção {@link ExcecaoX509Repositorio} se ocorrer algum erro na remocao do certificado.
     */
    public void remover(String alias) throws ExcecaoX509Repositorio {
        try {
            ksDispositivo.deleteEntry(alias);
        } catch (Exception e) {
            Object[] messageArguments = {alias};
            throw new ExcecaoX509Repositorio(
                    "excecao.x509.repositorio.remover.certificado", e,
                    messageArguments);
        }
    }

    /**
     * Remove um certificado do repositorio.
     * @param certificado Certificado a ser removido.
     * @throws ExcecaoX509Repositorio Lanca uma exceção {@link ExcecaoX509Repositorio} se ocorrer algum erro na remoção do certificado.
     */
    public void remover(X509Certificado certificado) throws ExcecaoX509Repositorio {
        try {
            ksDispositivo.deleteEntry(ksDispositivo.getCertificateAlias(
                    certificado.getX509Certificate()));
        } catch (Exception e) {
            Object[] messageArguments = {certificado.getAssuntoCNFormatado()};
            throw new ExcecaoX509Repositorio(
                    "excecao.x509.repositorio.remover.certificado", e,
                    messageArguments);
        }
    }

    /**
     * Recupera uma chave privada do repositorio.
     * @param alias de identificacao da chave privada.
     * @param senha neste repositorio o parametro senha é desconsiderado
     * @return A chave privada encontrada, caso nao encontre retorna nula.
     * @throws ExcecaoChavePrivadaIrrecuperavel Lanca a exceção {@link ExcecaoChavePrivadaIrrecuperavel} se ocorrer 
     * algum erro na recuperacao da chave privada.
     */
    public PrivateKey getChavePrivada(String alias, String senha) throws ExcecaoChavePrivadaIrrecuperavel {
        try {
            // O PIN e obtido pelo callback do KeyStore; a senha passada aqui nao e usada
            Key k = ksDispositivo.getKey(alias, "a".toCharArray());
            return (PrivateKey) k;
        } catch (ProviderException e) {
            // Only the provider's exact "Token has been removed" message becomes an error. Any
            // other ProviderException yields a null key.
            if ("Token has been removed".equals(e.getMessage())) {
                throw new ExcecaoChavePrivadaIrrecuperavel(
                        "excecao.x509.pkcs11.dispositivo.removido", e);
            } else {
                return null;
            }

        } catch (Exception e) {
            throw new ExcecaoChavePrivadaIrrecuperavel(e);
        }
    }

    /**
     * Recupera a chave publica de um certificado do repositorio.
     * @param alias de identificacao da chave publica.
     * @return A chave publica.
     * @throws ExcecaoX509Repositorio Lanca a exceção {@link ExcecaoX509Repositorio} se ocorrer algum erro 
     * na leitura dos certificados.
     * 
     * @see PublicKey
     */
    public PublicKey getChavePublica(String alias) throws ExcecaoX509Repositorio {
        try {
            Certificate certificado = ksDispositivo.getCertificate(alias);
            if (certificado == null) {
                throw new ExcecaoAliasNaoEncontrado();
            }
            return certificado.getPublicKey();
        } catch (ProviderException e) {
            // As in getChavePrivada, a removed token is reported as a device access error, and
            // other provider failures return null.
            if ("Token has been removed".equals(e.getMessage())) {
                throw new ExcecaoAcessandoDispositivo(
                        "excecao.x509.pkcs11.dispositivo.removido", e);
            } else {
                return null;
            }
        } catch (KeyStoreException e) {
            Object[] messageArguments = {alias};
            throw new ExcecaoX509Repositorio(
                    "excecao.x509.repositorio.chave.publica", e, messageArguments);
        }
    }

    /**
     * Recupera o alias de um determinado certificado.
     * @param certificado de onde o alias eh obtido.
     * @return O alias do certificado.
     * @throws ExcecaoX509Repositorio Lanca a exceção {@link ExcecaoX509Repositorio} se ocorrer algum erro 
     * na leitura do certificado no repositorio.
     */
    public String getAlias(X509Certificado certificado) throws ExcecaoX509Repositorio {
        try {
            String alias = ksDispositivo.getCertificateAlias(certificado
                    .getX509Certificate());
            if (alias == null)
                throw new ExcecaoAliasNaoEncontrado();
            else
                return alias;
        } catch (KeyStoreException e) {
            Object[] messageArguments = {certificado.getAssuntoCNFormatado()};
            throw new ExcecaoX509Repositorio("excecao.x509.repositorio.alias", e,
                    messageArguments);
        }
    }

    /**
     * Recupera a lista de aliases de todos os certificados no repositorio.
     * 
     * @return List<{@link String}> Uma lista de aliases
     * @throws ExcecaoX509Repositorio Lanca a exceção {@link ExcecaoX509Repositorio} se ocorrer
     *         algum erro na visualização dos aliases do repositorio.
     */
    public List<String> getTodosAlias() throws ExcecaoX509Repositorio {
        List<String> aliases = new ArrayList<String>();
        try {
            Enumeration<String> aliasesEnum = ksDispositivo.aliases();
            String alias;
            while (aliasesEnum.hasMoreElements()) {
                alias = aliasesEnum.nextElement();
                // An alias whose key-entry check fails is skipped instead of failing the whole
                // listing. Only a failure to enumerate aliases raises the exception.
                try {
                    if (!filtrarCertificadosSemChavePrivada || ksDispositivo.isKeyEntry(alias))
                        aliases.add(alias);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio("excecao.x509.repositorio.aliases");
        }
        return aliases;
    }

    /**
     * Recupera o keyStore do repositorio.
     *
     * @return KeyStore
     * @throws ExcecaoCarregandoKeyStore
     */
    public KeyStore getKeyStore() throws ExcecaoCarregandoKeyStore {
        return ksDispositivo;
    }

    /**
     * Recupera provider de um certificado.
     * 
     * @param alias de identificacao do provider a ser recuperado.
     * @return Provider.
     * @throws ExcecaoX509Repositorio Lanca a exceção {@link ExcecaoX509Repositorio} se ocorrer
     *         algum erro na recuperacao do provider.
     */
    public Provider getProvider(String alias) throws ExcecaoX509Repositorio {
        // The alias is not used, because every entry belongs to the single provider of this
        // keystore. Any failure yields null.
        Provider provider = null;
        try {
            provider = this.ksDispositivo.getProvider();
        } catch (Exception e) {
        }
        return provider;
    }

    /**
     * Recupera provider de um certificado.
     * 
     * @param certificado de onde o alias de identificacao do provider eh obtido.
     * @return Provider.
     * @throws ExcecaoX509Repositorio Lanca a exceção {@link ExcecaoX509Repositorio} se ocorrer
     *         algum erro na recuperacao do alias do certificado.
     */
    public Provider getProvider(X509Certificado certificado) throws ExcecaoX509Repositorio {
        String alias = getAlias(certificado);
        return getProvider(alias);
    }

    /**
     * Verifica se existe uma chave com o apelido especificado dentro do repositorio
     * @param alias Alias do certificado
     * @return True se existir do contrario false.
     * @throws ExcecaoX509Repositorio Lanca a exceção {@link ExcecaoX509Repositorio} se ocorrer algum erro na verificação da existência do alias certificado no repositorio.
     */
    public boolean hasAlias(String alias) throws ExcecaoX509Repositorio {
        try {
            return ksDispositivo.containsAlias(alias);
        } catch (Exception e) {
            Object[] messageArguments = {alias};
            throw new ExcecaoX509Repositorio(
                    EXCECAO_X509_REPOSITORIO_VERIFICAR, e, messageArguments);
        }
    }

    /**
     * Verifica se existe o certificado dentro do repositorio.
     * @param cert Certificado a ser verificado a existência.
     * @return True se existir do contrario false.
     * @throws ExcecaoX509Repositorio Lancara a exceção {@link ExcecaoX509Repositorio} se ocorrer 
     * algum erro na verificacao do repositorio.
     */
    public boolean hasCertificado(X509Certificado cert) throws ExcecaoX509Repositorio {
        Object[] messageArguments;
        try {
            return ksDispositivo.containsAlias(ksDispositivo.
                    getCertificateAlias(cert.getX509Certificate()));
        } catch (Exception e) {
            messageArguments = new Object[]{cert.getAssuntoCNFormatado()};
            throw new ExcecaoX509Repositorio(
                    EXCECAO_X509_REPOSITORIO_VERIFICAR, e, messageArguments);
        }
    }

    /**
     * Inicializa o repositorio. 
     * Este metodo nao possui funcionalidade alguma, neste caso eh utilizado para 
     * realizar o polimorfismo com os demais repositorios. 
     * @throws ExcecaoX509Repositorio
     */
    @Override
    public void inicializa(String perfil) throws ExcecaoX509Repositorio {
    }

    /**
     * Recupera todos os certificados do repositorio. O tipo informado e desconsiderado.
     * @param tipoRepositorioEnum Tipo do repositorio.
     * @return A lista de todos os certificado no repositorio. Caso nao encontre
     * nenhum a lista eh vazia.
     * @throws ExcecaoX509Repositorio Lanca a exceção {@link ExcecaoX509Repositorio} se ocorrer algum erro na leitura dos certificados disponiveis no repositorio.
     */
    public List<X509Certificado> getTodosCertificados(TipoRepositorioEnum tipoRepositorioEnum)
            throws ExcecaoX509Repositorio {
        return getTodosCertificados();
    }

    /**
     * 
     * Recupera o provider .
     * 
     * @return Provider
     * @throws ExcecaoX509Repositorio
     */
    public Provider getProvider() throws ExcecaoX509Repositorio {
        return ksDispositivo.getProvider();
    }

    public void setFiltrarCertificadosSemChavePrivada(boolean filtrar) {
        filtrarCertificadosSemChavePrivada = filtrar;
    }

    public boolean isKeyEntry(String alias) throws ExcecaoX509Repositorio {
        try {
            return ksDispositivo.isKeyEntry(alias);
        } catch (Exception e) {
            Object[] messageArguments = {alias};
            throw new ExcecaoX509Repositorio(
                    EXCECAO_X509_REPOSITORIO_VERIFICAR, e, messageArguments);
        }
    }

    public boolean isKeyEntry(X509Certificado certificado) throws ExcecaoX509Repositorio {
        return isKeyEntry(getAlias(certificado));
    }

    public boolean isCertificateEntry(String alias) throws ExcecaoX509Repositorio {
        try {
            return ksDispositivo.isCertificateEntry(alias);
        } catch (Exception e) {
            Object[] messageArguments = {alias};
            throw new ExcecaoX509Repositorio(
                    EXCECAO_X509_REPOSITORIO_VERIFICAR, e, messageArguments);
        }
    }

    public boolean isCertificateEntry(X509Certificado certificado) throws ExcecaoX509Repositorio {
        return isCertificateEntry(getAlias(certificado));
    }

    public PrivateKeyEntry getPrivateKeyEntry(String alias, String senha)
            throws ExcecaoX509Repositorio {
        try {
            // A non-key entry fails the cast, and that failure is reported like an unrecoverable
            // private key.
            return (PrivateKeyEntry) ksDispositivo.getEntry(alias, new PasswordProtection(senha.toCharArray()));
        } catch (Exception e) {
            throw new ExcecaoChavePrivadaIrrecuperavel(e);
        }
    }

    public TrustedCertificateEntry getTrustedCertificateEntry(String alias)
            throws ExcecaoX509Repositorio {
        try {
            // No protection parameter is passed. An entry that is not a trusted certificate fails
            // the cast and is reported with the public-key message key.
            return (TrustedCertificateEntry) ksDispositivo.getEntry(alias, null);
        } catch (Exception e) {
            Object[] messageArguments = {alias};
            throw new ExcecaoX509Repositorio(
                    "excecao.x509.repositorio.chave.publica", e, messageArguments);
        }
    }

    public int getQuantidadeArquivosConf() {
        return quantidadeArquivosConfig;
    }

    /**
     * The provider is unregistered, and the shared instance and keystore are dropped before
     * logging out. After this, the instance has no keystore, and getInstance builds a new one. A
     * token that is already removed is not treated as a logout failure, and provider is cleared in
     * every case.
     */
    public void logout() throws ExcecaoX509Repositorio {
        Security.removeProvider(nomeProvider);
        this.ksDispositivo = null;
        this.pkcs11 = null;
        repositorioPKCS11 = null;
        try {
            provider.logout();
        } catch (Exception e) {
            if (!"Token has been removed".equals(e.getMessage())) {
                throw new ExcecaoX509Repositorio("excecao.x509.repositorio.logout", e);
            }
        }finally {
            provider = null;
        }
    }

    private void carregarPadroes() throws ExcecaoSistemaOperacionalNaoSuportado,
            ExcecaoX509Repositorio {
        String property = System.getProperty(OS_NAME);
        // The checks use substrings of os.name, and Mac is checked before Linux. Any other system
        // name is rejected.
        if (property.contains(WINDOWS)) {
            driversConf = "conf/windows.conf";
            logger.debug("Carregando drivers padrão para Windows");
        } else if (property.contains("Mac")) {
            driversConf = "conf/apple.conf";
            logger.debug("Carregando drivers padrão para Mac OS X");
        } else if (property.contains(LINUX)) {
            driversConf = "conf/linux.conf";
            logger.debug("Carregando drivers padrão para Linux");
        } else {
            throw new ExcecaoSistemaOperacionalNaoSuportado();
        }
        carregarListaDrivers();   
    }

    private void carregarListaDrivers() throws ExcecaoX509Repositorio {
        byte[] bConf;
        String arqConf;

        // A missing resource makes getResourceAsStream return null. The resulting failure is
        // wrapped by the catch below, like any read error.
        try {
            InputStream is = this.getClass().getClassLoader()
                    .getResourceAsStream(driversConf);
            bConf = IOUtils.toByteArray(is);
            arqConf = new String(bConf);
            String[] configs = arqConf.split("\n");
            for (String config : configs) {
                // Lines are split on "\n" only. trim() removes a trailing "\r", and blank lines
                // are skipped. quantidadeArquivosConfig always grows together with
                // listaArquivosConf, so it equals the list size.
                if (!"".equals(config.trim())) {
                    listaArquivosConf.add(config.trim());
                    quantidadeArquivosConfig++;
                    // On 64-bit Windows, a second variant of each line is added right after the
                    // original, so the original is always tried first. For example, "name = Foo
                    // library = C:\Windows\System32\foo.dll" adds "name = Foo64 library =
                    // C:\Windows\SysWOW64\foo.dll", which has a different provider name.
                    if (System.getProperty(OS_NAME).contains(WINDOWS) && isArquiteturaWindows()) {
                        config = config.replace("System32", "SysWOW64");
                        config = config.replace(LIBRARY, LIBRARY_64);
                        listaArquivosConf.add(config.trim());
                        quantidadeArquivosConfig++;
                    }
                    // On 64-bit Linux, "/usr/lib/libx.so" likewise gets a "/usr/lib64/libx.so"
                    // variant named with a "64" suffix.
                    if (System.getProperty(OS_NAME).contains(LINUX)
                            && System.getProperty(OS_ARCH).contains("64")) {
                        config = config.replace("/lib/", "/lib64/");
                        config = config.replace(LIBRARY, LIBRARY_64);
                        listaArquivosConf.add(config.trim());
                        quantidadeArquivosConfig++;
                    }
                }
            }
            is.close();
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio("Arquivo de configuraÃ§Ã£o padrÃ£o nÃ£o acessÃ­vel", e);
        }
    }

    private boolean isArquiteturaWindows() {

        if (System.getProperty(OS_NAME).contains(WINDOWS)) {
            // On Windows, a 64-bit system is recognised by the presence of the ProgramFiles(x86)
            // environment variable. Other systems fall back to os.arch containing "64".
            return (System.getenv("ProgramFiles(x86)") != null);
        } else {
            return (System.getProperty(OS_ARCH).indexOf("64") != -1);
        }
    }

    private void carregarListaDrivers(String configuracoes) {
        String[] configs = configuracoes.split("\n");
        for (String config : configs) {
            if (!"".equals(config.trim())) {
                listaArquivosConf.add(config.trim());
                quantidadeArquivosConfig++;
                if (System.getProperty(OS_NAME).contains(WINDOWS) && isArquiteturaWindows()) {
                    config = config.replace("System32", "SysWOW64");
                    config = config.replace(LIBRARY, LIBRARY_64);
                    listaArquivosConf.add(config.trim());
                    quantidadeArquivosConfig++;
                }
                if (System.getProperty(OS_NAME).contains(LINUX)
                        && System.getProperty(OS_ARCH).contains("64")) {
                    config = config.replace("/lib/", "/lib64/");
                    config = config.replace(LIBRARY, LIBRARY_64);
                    listaArquivosConf.add(config.trim());
                    quantidadeArquivosConfig++;
                }
            }
        }
    }

    /**
     * Tries each configuration in list order and stops at the first library that has a slot with a
     * token present. That configuration alone sets provider, nomeProvider, ksDispositivo and
     * pkcs11. If nothing succeeds, ksDispositivo stays null and both constructors throw.
     */
    private void adicionarDriver() throws ExcecaoAcessandoDispositivo {
        for (String config : listaArquivosConf) {
            // Nome da biblioteca: trecho entre o prefixo da linha e " library"
            String biblioteca = config.substring(7, config.indexOf(" library"));
            // The line is expected in the form "name = Token library = /usr/lib/libx.so". Skipping
            // the 7 characters of "name = " gives biblioteca "Token". Cutting after the last " = "
            // gives lib "/usr/lib/libx.so".
            logger.debug("Tentando carregar biblioteca: " + biblioteca);
            String lib = config.substring(config.lastIndexOf(" = ") + 3);
            try {
                PKCS11 p11 = PKCS11.getInstance(lib, "C_GetFunctionList", null, false);
                long[] slots = p11.C_GetSlotList(true);
                // Turns the single line into the two-line format the provider parses and pins it
                // to the first present slot. The example becomes "name = Token\nlibrary =
                // /usr/lib/libx.so\nslot=3".
                config = config.replace(" library", "\nlibrary");
                config = config + "\nslot=" + slots[0];
                InputStream is = new ByteArrayInputStream(config.getBytes());
                try {
                    // On Java 9 and later, the inline configuration is passed to configure with a
                    // "--" prefix. That prefix makes SunPKCS11 read the text itself as the
                    // configuration instead of a file name.
                    if (this.isJavaGreaterOrEquals9()) {
                        this.provider = (SunPKCS11) this.getProviderJavaGreaterOrEquals9(config);
                    } else {
                        this.provider = (SunPKCS11) this.getProviderJavaLowerThan9(config);
                    }
                } catch (ProviderException e) {
                    // 225 is the code that tratarExcecao maps to "dispositivo.nao.reconhecido".
                    // Here it only skips to the next library instead of raising an error.
                    if (e.getCause() instanceof PKCS11Exception
                            && ((PKCS11Exception) e.getCause()).getErrorCode() == 225) {
                        logger.debug(NAO_FOI_POSSIVEL_CONFIGURAR_A_BIBLIOTECA + biblioteca
                                + " pois o dispositivo conectado não é compatível");
                        continue;
                    }
                    throw e;
                }
                if (provider != null) {
                    nomeProvider = provider.getName();
                }

                // addProvider returns -1 when a provider with the same name is already installed.
                // The newly built instance is still used for the keystore below.
                int status = Security.addProvider(provider);
                if (status == -1) {
                    logger.debug("Biblioteca " + biblioteca + " já está carregada. Será ignorada.");
                }
                logger.debug("Biblioteca " + biblioteca + " carregada com sucesso");
                CallbackHandlerProtection callback = null;
                // The PIN is not taken from any method argument. It is asked for through the Swing
                // callback whenever the keystore needs a login, which is why getChavePrivada can
                // pass any password.
                callback = new CallbackHandlerProtection(new SwingPasswordCallbackHandler());
                Builder builder = null;
                builder = Builder.newInstance("PKCS11", provider, callback);
                ksDispositivo = builder.getKeyStore();
                registrarDadosDispositivo(p11, slots);
                is.close();
                this.pkcs11 = p11;
                break;
            } catch (ArrayIndexOutOfBoundsException e) {
                logger.debug(NAO_FOI_POSSIVEL_CONFIGURAR_A_BIBLIOTECA + biblioteca
                        + " pois nenhum dispositivo compatível está conectado");
                continue;
            } catch (IOException e) {
                logger.debug(NAO_FOI_POSSIVEL_CONFIGURAR_A_BIBLIOTECA + biblioteca
                        + " pois ela não foi encontrada em " + lib);
                continue;
            } catch (NullPointerException e) {
                logger.debug(NAO_FOI_POSSIVEL_CONFIGURAR_A_BIBLIOTECA + biblioteca);
                continue;
            } catch (Exception e) {
                // A PKCS11Exception that has a cause chain makes tratarExcecao throw, which ends
                // the whole library loop. An exception whose cause chain ends without a
                // PKCS11Exception lets the loop continue with the next library.
                tratarExcecao(e);
                logger.debug(NAO_FOI_POSSIVEL_CONFIGURAR_A_BIBLIOTECA + biblioteca
                        + " pois nenhum dispositivo compatível está conectado");
                continue;
            }
        }
    }

    /**
     * Uses reflection so that the InputStream constructor, which exists only on older runtimes, is
     * not bound at compile time.
     */
    private Provider getProviderJavaLowerThan9(String configString) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(configString.getBytes());
        Class<?> sunPkcs11ProviderClass = Class.forName("sun.security.pkcs11.SunPKCS11");
        Constructor<?> constructor = sunPkcs11ProviderClass.getConstructor(InputStream.class);
        return (Provider) constructor.newInstance(bais);
    }

    private Provider getProviderJavaGreaterOrEquals9(String configString) throws Exception {

        Provider provider = Security.getProvider("SunPKCS11");

        Method configureMethod = provider.getClass().getMethod("configure", String.class);

        // configure returns a newly configured provider instance, and the registered "SunPKCS11"
        // template is left as it was.
        return (Provider) configureMethod.invoke(provider, "--" + configString);
    }

    /**
     * Detects the newer API by feature rather than by version number. If no provider named
     * "SunPKCS11" is registered, the older constructor path is used.
     */
    private boolean isJavaGreaterOrEquals9() {
        try {

            Provider provider = Security.getProvider("SunPKCS11");

            if (provider == null) {
                return false;
            }

            Method configureMethod = provider.getClass().getMethod("configure", String.class);

            return configureMethod != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Looks only at the causes of the given exception, never the exception itself, and at most
     * five levels deep. If the cause chain ends before a PKCS11Exception is found, it returns
     * silently. In every other case it throws, including when five causes pass without a
     * PKCS11Exception; that case keeps the bare "excecao.x509.pkcs11" key with no code argument.
     * Before throwing, it unregisters the current provider.
     */
    private void tratarExcecao(Exception excecao) throws ExcecaoAcessandoDispositivo {
        String chave = "excecao.x509.pkcs11";
        PKCS11Exception ex = null;
        Throwable cause = excecao.getCause();
        for (int i = 0; i < 5; i++) {
            if (cause != null) {
                if (cause instanceof PKCS11Exception) {
                    ex = (PKCS11Exception) cause;
                    break;
                }
                cause = cause.getCause();
            } else {
                return;
            }
        }
        // A null first element means no PKCS#11 code was found. It selects the exception
        // constructor without message arguments below.
        Object[] args = {null};
        if (ex != null) {
            // Error codes are turned into an int so they can be matched against the decimal
            // PKCS#11 return values in the switch.
            int code = Integer.parseInt(Long.toString(ex.getErrorCode()));
            args[0] = code;
            switch (code) {
                case 224:
                    chave += ".dispositivo.ausente";
                    break;
                case 225:
                    chave += ".dispositivo.nao.reconhecido";
                    break;
                case 6:
                    chave += ".falha.operacao";
                    break;
                case 50:
                    chave += ".dispositivo.removido";
                    break;
                case 3:
                    chave += ".id.slot.invalido";
                    break;
                case 160:
                    chave += ".pin.incorreto";
                    break;
                case 161:
                    chave += ".pin.invalido";
                    break;
                case 164:
                    chave += ".pin.bloqueado";
                    break;
                case 163:
                    chave += ".pin.expirado";
                    break;
                case 162:
                    chave += ".pin.tamanho.incorreto";
                    break;
                case 96:
                    chave += ".contexto.chave.invalido";
                    break;
                case 80:
                    chave += ".operacao.cancelada";
                    break;
                case 48:
                    chave += ".erro.dispositivo";
                    break;
                default:
                    chave += ".erro.desconhecido";
            }
        }
        // Unregisters by name so that a later attempt can add a provider with the same name again.
        if (nomeProvider != null && !nomeProvider.isEmpty()) {
            Security.removeProvider(nomeProvider);
        }
        if (args[0] == null) {
            throw new ExcecaoAcessandoDispositivo(chave, excecao);
        }
        throw new ExcecaoAcessandoDispositivo(chave, excecao, args);
    }

    /**
     * Only the first slot that has a token is described. tokenSlotLength records how many such
     * slots were found.
     */
    private void registrarDadosDispositivo(PKCS11 pkcs11, long[] slots) throws PKCS11Exception {
        CK_TOKEN_INFO cGetTokenInfo = pkcs11.C_GetTokenInfo(slots[0]);
        if (cGetTokenInfo != null) {
            tratarTokenInfo(cGetTokenInfo);
        }
        CK_SLOT_INFO cGetSlotInfo = pkcs11.C_GetSlotInfo(slots[0]);
        if (cGetSlotInfo != null) {
            registrarDados("tokenSlotDescription", cGetSlotInfo.slotDescription);
        }
        try {
            mapaPropriedadesDispositivo.put("tokenSlotID", Long.toString(slots[0]));
        } catch (Exception e) {
        }
        try {
            mapaPropriedadesDispositivo.put("tokenSlotLength", Integer.toString(slots.length));
        } catch (Exception e) {
        }
        CK_INFO cGetInfo = pkcs11.C_GetInfo();
        if (cGetInfo != null) {
            tratarCKInfo(cGetInfo);
        }
    }
    
    private void registrarDados(String chave, char[] valor){
        try {
            // PKCS#11 text fields are fixed-width character arrays and are stored as returned,
            // including any padding. A failure on one field does not stop the others.
            String value = new String(valor);
            mapaPropriedadesDispositivo.put(chave, value);
            if ("libraryDescription".equals(chave)){
                logger.debug("libraryDescription " + value);
            }
            if ("tokenManufacturerID".equals(chave)){
                logger.debug("tokenManufacturerID " + value);
            }
            if ("tokenModel".equals(chave)){
                logger.debug("tokenModel " + value);
            }

        } catch (Exception e) {
        }
    }
    
    
    private void registrarDados(String chave, CK_VERSION valor){
        try {
            mapaPropriedadesDispositivo.put(chave, new String(valor.toString()));
        } catch (Exception e) {
        }
    }
    
    private void tratarCKInfo(CK_INFO cGetInfo) {
        registrarDados("libraryDescription", cGetInfo.libraryDescription);
        registrarDados("libraryManufacturerID", cGetInfo.manufacturerID);
        registrarDados("libraryVersion", cGetInfo.libraryVersion);
        registrarDados("libraryCryptokiVersion", cGetInfo.cryptokiVersion);
    }

    private void tratarTokenInfo(CK_TOKEN_INFO cGetTokenInfo) {
        registrarDados("tokenManufacturerID", cGetTokenInfo.manufacturerID);
        registrarDados("tokenModel", cGetTokenInfo.model);
        registrarDados("tokenSerialNumber", cGetTokenInfo.serialNumber);
        registrarDados("tokenLabel", cGetTokenInfo.label);
        registrarDados("tokenFirmwareVersion", cGetTokenInfo.firmwareVersion);
        registrarDados("tokenHardwareVersion", cGetTokenInfo.hardwareVersion);
    }

    /**
     * Path overloads open the file as a stream, and byte overloads wrap the array; both delegate
     * to the stream-based methods.
     */
    @Deprecated
    public void adicionar(TipoRepositorioArquivo tipoRepositorioArquivo, String repositorio,
            String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
            ExcecaoArquivoInexistente, ExcecaoX509Repositorio, FileNotFoundException {
        FileInputStream in = new FileInputStream(repositorio);
        try {
            this.adicionar(tipoRepositorioArquivo, in, senha);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    @Deprecated
    public void adicionar(TipoRepositorioArquivo tipoRepositorioArquivo, byte[] repositorio, String alias,
            String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
            ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
        this.adicionar(tipoRepositorioArquivo, new ByteArrayInputStream(repositorio), alias ,senha);
    }

    @Deprecated
    public void adicionar(TipoRepositorioArquivo tipoRepositorioArquivo,
            String repositorio, String alias, String senha)
            throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
            ExcecaoArquivoInexistente, ExcecaoX509Repositorio,
            FileNotFoundException {
        FileInputStream in = new FileInputStream(repositorio);
        try {
            this.adicionar(tipoRepositorioArquivo, in, alias, senha);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    @Deprecated
    public void adicionarComCadeia(TipoRepositorioArquivo tipoRepositorioArquivo,
            String repositorio, String novoAlias, String senha,
            X509Certificado[] cadeia) throws ExcecaoSenhaInvalida,
            ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado,
            ExcecaoArquivoInexistente, ExcecaoX509Repositorio, FileNotFoundException {
        FileInputStream in = new FileInputStream(repositorio);
        try {
            this.adicionarComCadeia(tipoRepositorioArquivo, in, novoAlias, senha, cadeia);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
    
    @Deprecated
    public void adicionar(TipoRepositorioArquivo tipoRepositorioArquivo, byte[] repositorio, String senha)
            throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
            ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
        this.adicionar(tipoRepositorioArquivo, new ByteArrayInputStream(repositorio), senha);
    }
    
    @Deprecated
    public void adicionarComCadeia(TipoRepositorioArquivo tipoRepositorioArquivo,
            byte[] repositorio, String novoAlias, String senha,
            X509Certificado[] cadeia) throws ExcecaoSenhaInvalida,
            ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado,
            ExcecaoX509Repositorio {
        this.adicionarComCadeia(tipoRepositorioArquivo,
                new ByteArrayInputStream(repositorio), novoAlias, senha, cadeia);    
    }
}

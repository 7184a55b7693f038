/*
 * Exposes two Windows certificate stores behind the library's repository interface: the personal
 * store and the trusted root authority store, both reached through the SunMSCAPI provider. The
 * constructor loads the provider and fetches both KeyStore instances. After that, getKeyStore and
 * getCAKeyStore fetch the store again on every call, while some methods read the ksWinMy or
 * ksWinCA fields directly and use whatever instance was fetched last. Entries from keystore files
 * are imported through RepositorioArquivo. A shared flag, on by default, hides personal entries
 * without a private key when counting, listing and searching. Failures are rethrown as the
 * library's own exception types, except in getCertStore, which returns null.
 */
package br.com.seldetra.x509.repositorios.windows.sunmscapi;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoArquivoInexistente;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoInvalido;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoSenhaInvalida;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.repositorios.api.FabricaDeKeyStoreLocator;
import br.com.seldetra.x509.repositorios.api.RepositorioAbstract;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.seldetra.x509.repositorios.api.TipoRepositorio;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoAcessandoKeyStore;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoAliasNaoEncontrado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoArquivoRepositorioInvalido;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoCertificadoNaoEncontrado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.repositorios.utils.TipoRepositorioEnum;
import br.com.seldetra.x509.repositorios.windows.MicrosoftApiKeyStore;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.TrustedCertificateEntry;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class RepositorioSunMSCAPI extends RepositorioAbstract implements IRepositorio {

    static {
        // Runs once per class load, before any constructor calls carregarProvider.
        // SunMSCAPI vem registrado pelo próprio JDK do Windows (módulo jdk.crypto.mscapi, não exportado):
        // o provider é procurado pelo nome em MicrosoftApiKeyStore.
    }

    /**
     * Instance cached by getInstance and handed to every later caller, so the private-key filter
     * flag and the loaded provider are shared by all users of the singleton.
     */
    private static RepositorioSunMSCAPI repositorioSUNMSCAPI;

    //KeyStore do Windows - Certificados Pessoais
    private final MicrosoftApiKeyStore msKeystore;
    /**
     * Reassigned by atualizaMyKeyStore on every getKeyStore call; methods that read this field
     * directly see whichever personal store instance was fetched most recently.
     */
    private KeyStore ksWinMy;


    //KeyStore do Windows - Autoridades Certificadoras Raiz Confiáveis
    private KeyStore ksWinCA;

    /**
     * When true, aliases that are not key entries are left out of getNumeroCertificados,
     * getTodosCertificados and getTodosAlias, and through them out of
     * getCertificadoPorEmissorSerial and the typed getTodosCertificados. Example: a store with
     * three aliases, two of them holding private keys, counts 2 with the flag on and 3 with it
     * off.
     */
    private boolean filtrarCertificadosSemChavePrivada = true;

    public RepositorioSunMSCAPI() throws ExcecaoX509Repositorio {
        super();
        // The cast requires the factory to return a MicrosoftApiKeyStore; any other locator fails
        // here with an unchecked ClassCastException, outside the try below.
        this.msKeystore = (MicrosoftApiKeyStore) FabricaDeKeyStoreLocator.getKeyStoreLocator();
        // The provider is loaded before the two fetches below, which ask msKeystore for stores by
        // the SunMSCAPI provider name.
        this.msKeystore.carregarProvider("sunmscapi");
        try {
            atualizaMyKeyStore();
            atualizaCAKeyStore();
        } catch (Exception e) {
            // A failure in either fetch becomes a message-key exception whose arguments are the
            // repository type and the original message, with the original exception kept as the
            // cause.
            Object[] args = {TipoRepositorio.WINDOWS, e.getMessage()};
            throw new ExcecaoX509Repositorio("excecao.x509.repositorio.carregando", e, args);
        }
    }

    public static RepositorioSunMSCAPI getInstance() throws ExcecaoX509Repositorio {
        // Lazy creation: the first call pays for loading the provider and both stores. If the
        // constructor throws, the field stays null, so the next call tries again.
        if (repositorioSUNMSCAPI == null) {
            repositorioSUNMSCAPI = new RepositorioSunMSCAPI();
        }
        return repositorioSUNMSCAPI;
    }

    @Override
    public void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String senha)
            throws ExcecaoSenhaInvalida,
                    ExcecaoAliasNaoEncontrado,
                    ExcecaoArquivoRepositorioInvalido, ExcecaoX509Repositorio {

        // The stream is read with the given password into RepositorioArquivo, and every alias it
        // reports is then copied into the personal store one at a time.
        RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha);
        List<String> aliases = arquivo.getTodosAlias();
        for (String alias : aliases) {
            // Key entries are read with the file password and stored under that same password;
            // certificate-only entries are read and stored with a null password.
            boolean keyEntry = arquivo.isKeyEntry(alias);

            Entry entry = null;
            if (keyEntry) {
                entry = arquivo.getPrivateKeyEntry(alias, senha);
            } else {
                entry = arquivo.getTrustedCertificateEntry(alias);
            }
            if (entry == null) {
                // Import stops at the first alias whose entry comes back null, and entries already
                // copied for earlier aliases stay in the store.
                throw new ExcecaoAliasNaoEncontrado();
            } else {
                try {
                    // getKeyStore re-fetches the store through msKeystore before each setEntry;
                    // any error from the write is wrapped without a message key.
                    this.getKeyStore().setEntry(alias, entry,
                            new PasswordProtection(keyEntry ? senha.toCharArray() : null));
                } catch (Exception e) {
                    throw new ExcecaoX509Repositorio(e);
                }
            }
        }
    }

    @Override
    public void adicionar(
            TipoRepositorioArquivo tipo,
            InputStream repositorio,
            String alias,
            String senha)
            throws ExcecaoSenhaInvalida,
                    ExcecaoAliasNaoEncontrado,
                    ExcecaoArquivoRepositorioInvalido,
                    ExcecaoX509Repositorio {

        // Single-alias form of the import above, using the same rule for choosing the entry type
        // and password.
        RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha);
        boolean keyEntry = arquivo.isKeyEntry(alias);
        Entry entry = null;
        if (keyEntry) {
            entry = arquivo.getPrivateKeyEntry(alias, senha);
        } else {
            entry = arquivo.getTrustedCertificateEntry(alias);
        }
        if (entry == null) {
            throw new ExcecaoAliasNaoEncontrado();
        } else {
            try {
                this.getKeyStore().setEntry(alias, entry,
                        new PasswordProtection(keyEntry ? senha.toCharArray() : null));
            } catch (Exception e) {
                throw new ExcecaoX509Repositorio(e);
            }
        }
    }

    @Override
    public void remover(String alias) throws ExcecaoX509Repositorio {
        try {
            // An alias that is not present is ignored rather than reported.
            if (this.getKeyStore().containsAlias(alias)) {
                this.getKeyStore().deleteEntry(alias);
            }
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio(e);
        }
    }

    @Override
    public void remover(X509Certificado certificado) throws ExcecaoX509Repositorio {
        try {
            // getCertificateAlias returns null when no entry holds this certificate, and in that
            // case nothing is deleted.
            final String alias = this.getKeyStore()
                    .getCertificateAlias(certificado.getX509Certificate());

            if (alias != null) {
                this.getKeyStore().deleteEntry(alias);
            }
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio(e);
        }
    }

    @Override
    public int getNumeroCertificados() throws ExcecaoX509Repositorio {
        try {
            // The filtered count walks every alias and keeps only key entries. Each isKeyEntry
            // call goes through getKeyStore, so the store is re-fetched once per alias, while the
            // enumeration comes from the first fetch.
            if (filtrarCertificadosSemChavePrivada) {
                int tamanho = 0;
                final Enumeration<String> alises = this.getKeyStore().aliases();
                while (alises.hasMoreElements()) {
                    final String alias = alises.nextElement();
                    if (this.getKeyStore().isKeyEntry(alias)) {
                        tamanho++;
                    }
                }
                return tamanho;
            } else {
                // The unfiltered count also includes certificate-only entries.
                return this.getKeyStore().size();
            }
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio(e);
        }
    }

    @Override
    public X509Certificado getCertificado(String alias) throws ExcecaoX509Repositorio {
        X509Certificado cc = null;
        Certificate c;
        try {
            // The containsAlias call through getKeyStore refreshes ksWinMy, so the direct field
            // read on the next line uses that same instance. An unknown alias yields null, and any
            // failure, including building X509Certificado, is reported as
            // ExcecaoAliasNaoEncontrado.
            if (this.getKeyStore().containsAlias(alias)) {
                c = this.ksWinMy.getCertificate(alias);
                cc = new X509Certificado(c, alias);
            }
        } catch (Exception e) {
            throw new ExcecaoAliasNaoEncontrado(e.getMessage(), e);
        }
        return cc;
    }

    @Override
    public X509Certificado getCertificadoPorEmissorSerial(String emissorDN, BigInteger serial)
            throws ExcecaoX509Repositorio {
        X509Certificado certificado = null;

        try {
            final List<X509Certificado> certs = this.getTodosCertificados();
            for (final X509Certificado cert : certs) {
                // The issuer DN is compared ignoring case and the serial with BigInteger.equals.
                // The first match in enumeration order is returned, and null means no match.
                // Because the list comes from getTodosCertificados, certificates without a private
                // key are not searched while the filter is on, and a null emissorDN fails here and
                // is wrapped.
                if (emissorDN.equalsIgnoreCase(cert.getEmissorDN())
                        && serial.equals(cert.getNumeroSerial())) {
                    return cert;
                }
            }
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio(e.getMessage(), e);
        }
        return certificado;
    }

    @Override
    public List<X509Certificado> getTodosCertificados() throws ExcecaoX509Repositorio {
        final List<X509Certificado> certificados = new ArrayList<X509Certificado>();
        try {
            // The aliases come from a refreshed store, and the per-alias reads below use the
            // ksWinMy field, which holds that same instance.
            final Enumeration<String> aliases = this.getKeyStore().aliases();

            while (aliases.hasMoreElements()) {
                final String alias = aliases.nextElement();

                try {
                    // Errors for a single alias are swallowed so that one unreadable certificate
                    // does not hide the rest; only a failure to list the aliases aborts the call.
                    // Aliases with no certificate are also skipped.
                    if (filtrarCertificadosSemChavePrivada && !ksWinMy.isKeyEntry(alias)) {
                        continue;
                    }

                    final Certificate certificado = ksWinMy.getCertificate(alias);
                    if (certificado != null) {
                        certificados.add(new X509Certificado(certificado, alias));
                    }
                } catch (Exception e) {
                    // Se ocorrer uma exceção ao recuperar as informações de um certificado, apenas ignoramos ele
                }
            }
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio(e);
        }
        return certificados;
    }

    @Override
    public List<String> getTodosAlias() throws ExcecaoX509Repositorio {
        final List<String> aliases = new ArrayList<String>();
        try {
            final Enumeration<String> aliasesEnum = this.getKeyStore().aliases();

            while (aliasesEnum.hasMoreElements()) {
                final String alias = aliasesEnum.nextElement();

                try {
                    // Unlike getTodosCertificados, this check re-fetches the store for every alias
                    // through getKeyStore.
                    if (filtrarCertificadosSemChavePrivada && !this.getKeyStore().isKeyEntry(alias)) {
                        continue;
                    }

                    aliases.add(alias);
                } catch (Exception e1) {
                    // Se ocorrer uma exceção ao recuperar o alias, apenas ignoramos
                }
            }
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio(e);
        }
        return aliases;
    }

    @Override
    public Provider getProvider(String alias) throws ExcecaoX509Repositorio {
        // The argument is not consulted: the result is always the provider of the freshly fetched
        // personal store, as in the other getProvider overloads.
        return this.getKeyStore().getProvider();
    }

    @Override
    public Provider getProvider(X509Certificado cer) throws ExcecaoX509Repositorio {
        return this.getKeyStore().getProvider();
    }

    @Override
    public List<X509Certificado> getCadeiaCertificacao(String alias) throws ExcecaoX509Repositorio {
        final List<X509Certificado> certList = new ArrayList<X509Certificado>();
        Certificate[] certChain = new Certificate[0];
        try {
            // Reads the field without a refresh. getCertificateChain returns null for an unknown
            // alias or one without a chain, which leaves the list empty.
            certChain = this.ksWinMy.getCertificateChain(alias);
            if (certChain != null) {
                for (final Certificate cert : certChain) {
                    final X509Certificado certificado = new X509Certificado(cert, alias);
                    certList.add(certificado);
                }
            }
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio(e.getMessage(), e);
        }

        // The collected chain is passed to the inherited ordenarCadeiaCertificacaoRepositorio
        // together with the alias's own certificate, looked up again through getCertificado, which
        // also refreshes ksWinMy.
        return ordenarCadeiaCertificacaoRepositorio(this.getCertificado(alias), certList);
    }

    @Override
    public List<X509Certificado> getCadeiaCertificacao(X509Certificado cert)
            throws ExcecaoX509Repositorio {
        // A certificate missing from the personal store gives a null alias, which is passed on
        // unchanged.
        return this.getCadeiaCertificacao(this.getAlias(cert));
    }

    @Override
    public String getAlias(X509Certificado certificado) throws ExcecaoX509Repositorio {
        String alias = null;
        try {
            // No refresh here: the lookup uses the last fetched personal store and returns null
            // when no entry holds the certificate.
            alias = this.ksWinMy.getCertificateAlias(certificado.getX509Certificate());
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio(e);
        }
        return alias;
    }

    @Override
    public boolean hasCertificado(X509Certificado cert) throws ExcecaoX509Repositorio {
        boolean contem = false;
        try {
            // Two steps on the last fetched store: find the alias holding the certificate, then
            // check that this alias exists.
            final String alias = this.ksWinMy.getCertificateAlias(cert.getX509Certificate());
            contem = this.ksWinMy.containsAlias(alias);
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio(e);
        }
        return contem;
    }

    @Override
    public boolean hasAlias(String alias) throws ExcecaoX509Repositorio {
        boolean contem = false;
        try {
            contem = this.ksWinMy.containsAlias(alias);
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio(e);
        }
        return contem;
    }

    @Override
    public void adicionarComCadeia(
            TipoRepositorioArquivo tipo,
            InputStream repositorio,
            String alias,
            String senha,
            X509Certificado[] cadeia)
            throws ExcecaoSenhaInvalida,
                    ExcecaoArquivoRepositorioInvalido,
                    ExcecaoX509Repositorio {
        // The file entry for the alias is added first; the chain is processed only after that
        // import succeeds.
        this.adicionar(tipo, repositorio, alias, senha);

        for (X509Certificado certificado : cadeia) {
            try {
                // End-entity certificates in the chain are skipped. Each remaining certificate
                // goes into the trusted root store under its formatted subject CN, and the first
                // failure stops the loop, keeping the additions made before it.
                if (!certificado.isEntidadeFinal()) {
                    this.adicionarAC(certificado, certificado.getAssuntoCNFormatado());
                }
            } catch (Exception e) {
                throw new ExcecaoX509Repositorio(e);
            }
        }
    }

    @Override
    public KeyStore getKeyStore() throws ExcecaoX509Repositorio {
        // The constructor and this method are the only callers of atualizaMyKeyStore, so going
        // through here is what refreshes ksWinMy before it is returned.
        this.atualizaMyKeyStore();
        return this.ksWinMy;
    }

    @Override
    public PrivateKey getChavePrivada(String alias, String senha)
            throws ExcecaoChavePrivadaIrrecuperavel {
        try {
            // An unknown alias returns null instead of throwing, and a null password is passed to
            // getKey as null. Any failure, including a key that is not a PrivateKey, becomes
            // ExcecaoChavePrivadaIrrecuperavel.
            if (!this.getKeyStore().containsAlias(alias)) {
                return null;
            }
            return (PrivateKey)
                    this.ksWinMy.getKey(alias, (senha != null) ? senha.toCharArray() : null);
        } catch (Exception e) {
            throw new ExcecaoChavePrivadaIrrecuperavel(e);
        }
    }

    @Override
    public PublicKey getChavePublica(String alias) throws ExcecaoX509Repositorio {
        try {
            final Certificate cer = this.getKeyStore().getCertificate(alias);
            // An alias with no certificate gives null rather than an exception.
            if (cer == null) {
                return null;
            }
            return cer.getPublicKey();
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio(e);
        }
    }

    /**
     * Nothing to set up: both stores are loaded by the constructor, and perfil is not used.
     */
    @Override
    public void inicializa(String perfil) throws ExcecaoX509Repositorio {
    }

    @Override
    public List<X509Certificado> getTodosCertificados(TipoRepositorioEnum tipo)
            throws ExcecaoX509Repositorio {
        return this.getTodosCertificados(); // o tipo é ignorado, apenas retorna a lista normal
    }

    @Override
    public Provider getProvider() throws ExcecaoX509Repositorio {
        return this.getKeyStore().getProvider();
    }

    @Override
    public void setFiltrarCertificadosSemChavePrivada(boolean filtrar) {
        this.filtrarCertificadosSemChavePrivada = filtrar;
    }

    public List<X509Certificado> getTodosCertificadosAC() throws ExcecaoX509Repositorio {
        final List<X509Certificado> certificados = new ArrayList<X509Certificado>();
        try {
            // Lists the trusted root store without applying the private-key filter; entries that
            // fail to convert to X509Certificado are skipped silently.
            final Enumeration<String> aliases = this.getCAKeyStore().aliases();
            while (aliases.hasMoreElements()) {
                final String alias = aliases.nextElement();
                try {
                    certificados.add(new X509Certificado(ksWinCA.getCertificate(alias), alias));
                } catch (Exception e1) {
                    // Se ocorrer uma exceção ao recuperar as informações de um certificado da lista de Autoridades
                    // Certificadoras Raiz Confiáveis, apenas ignoramos ele
                }
            }
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio(e);
        }
        return certificados;
    }

    public List<String> getTodosAliasAC() throws ExcecaoX509Repositorio {
        final List<String> aliases = new ArrayList<String>();
        try {
            // Only KeyStoreException is wrapped here; an ExcecaoX509Repositorio raised while
            // refreshing the CA store propagates as it is.
            final Enumeration<String> aliasesEnum = this.getCAKeyStore().aliases();
            while (aliasesEnum.hasMoreElements()) {
                aliases.add(aliasesEnum.nextElement());
            }
        } catch (KeyStoreException e) {
            throw new ExcecaoX509Repositorio(e);
        }
        return aliases;
    }

    public CertStore getCertStore(String alias) {
        final ArrayList<Certificate> certList = new ArrayList<Certificate>();
        Certificate[] certChain = new Certificate[0];
        try {
            // An unknown alias keeps the empty array and gives an empty CertStore. For a known
            // alias without a chain, getCertificateChain returns null and the loop below throws;
            // like any other failure here, that ends in a null return rather than an exception.
            if (this.getKeyStore().containsAlias(alias)) {
                certChain = this.ksWinMy.getCertificateChain(alias);
            }

            for (final Certificate cert : certChain) {
                certList.add(cert);
            }

            return CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));
        } catch (Exception e) {
            return null;
        }
    }

    public void adicionarAC(String certificado, String alias)
            throws ExcecaoCertificadoInvalido, ExcecaoAcessandoKeyStore, ExcecaoX509,
                    FileNotFoundException {

        final X509Certificado cert;
        // The stream is opened outside the try, so a missing file surfaces as
        // FileNotFoundException; it is closed quietly whether or not parsing succeeds.
        FileInputStream in = new FileInputStream(certificado);
        try {
            cert = new X509Certificado(in, alias);
        } finally {
            IOUtils.closeQuietly(in);
        }
        // With no alias given, the subject CN is used as the store alias; the certificate object
        // itself was already built with the null alias.
        if (alias == null) {
            alias = cert.getAssuntoCN();
        }
        try {
            // The end-entity rejection is thrown inside the try, so callers receive it as
            // ExcecaoAcessandoKeyStore with the generic message, not as
            // ExcecaoCertificadoInvalido.
            if (cert.isEntidadeFinal()) {
                throw new ExcecaoCertificadoInvalido(
                        "Não é possivel adicionar um certificado final no repositorio de Autoridades Certificadoras Confiáveis!");
            }

            this.getCAKeyStore().setCertificateEntry(alias, cert.getX509Certificate());
        } catch (Exception e) {
            throw new ExcecaoAcessandoKeyStore(
                    "Não foi possivel adicionar o certificado \""
                            + cert.getAssuntoCN()
                            + "\" no repositório do Windows!");
        }
    }

    public void adicionarAC(X509Certificado cert, String alias)
            throws ExcecaoCertificadoInvalido, ExcecaoAcessandoKeyStore, ExcecaoX509 {
        if (alias == null) {
            alias = cert.getAssuntoCN();
        }

        try {
            // This overload decides by the basic-constraints path length and rejects any negative
            // value. As in the path-based overload, the rejection is caught below and rethrown as
            // ExcecaoAcessandoKeyStore, here with the original exception as its cause.
            if (cert.getRestricoesBasicasLimiteCaminho() < 0) {
                throw new ExcecaoCertificadoInvalido(
                        "Não é possivel adicionar um certificado final no repositorio de Autoridades Certificadoras Confiáveis!");
            }

            this.getCAKeyStore().setCertificateEntry(alias, cert.getX509Certificate());
        } catch (Exception e) {
            throw new ExcecaoAcessandoKeyStore(
                    "Não foi possivel adicionar o certificado \""
                            + cert.getAssuntoCN()
                            + "\" no repositório do Windows!",
                    e);
        }
    }

    public void removerAC(X509Certificado certificado)
            throws ExcecaoCertificadoNaoEncontrado, ExcecaoX509Repositorio {
        try {
            // A certificate not in the trusted store is ignored. The store is re-fetched once for
            // the lookup and again for the delete.
            String alias = this.getCAKeyStore().getCertificateAlias(certificado.getX509Certificate());

            if (alias != null) {
                this.getCAKeyStore().deleteEntry(alias);
            }
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio(e);
        }
    }

    public X509Certificado getCertificadoAC(String alias) throws ExcecaoX509Repositorio {
        Certificate c = null;
        try {
            // Lookup failures become ExcecaoAliasNaoEncontrado without detail. When the alias is
            // absent, c stays null and is still passed to X509Certificado, and any exception from
            // that constructor is wrapped.
            if (this.getCAKeyStore().containsAlias(alias)) {
                c = this.ksWinCA.getCertificate(alias);
            }
        } catch (Exception e) {
            throw new ExcecaoAliasNaoEncontrado();
        }
        try {
            return new X509Certificado(c, alias);
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio(e);
        }
    }

    public X509Certificado getCertificadoAC(X509Certificado cert)
            throws ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {
        String alias;
        try {
            // A certificate not in the trusted store yields a null alias, which is passed straight
            // to the alias-based lookup.
            alias = this.getCAKeyStore().getCertificateAlias(cert.getX509Certificate());
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio(e);
        }
        return this.getCertificadoAC(alias);
    }

    public KeyStore getCAKeyStore() throws ExcecaoX509Repositorio {
        // Same re-fetch rule as getKeyStore, applied to the trusted root store; apart from this
        // method, only the constructor triggers atualizaCAKeyStore.
        this.atualizaCAKeyStore();
        return this.ksWinCA;
    }

    public boolean isKeyEntry(String alias) throws ExcecaoX509Repositorio {
        try {
            return this.getKeyStore().isKeyEntry(alias);
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio(e);
        }
    }

    public boolean isKeyEntry(X509Certificado certificado) throws ExcecaoX509Repositorio {
        // The alias comes from the last fetched personal store and is null when the certificate is
        // absent.
        return this.isKeyEntry(this.getAlias(certificado));
    }

    public boolean isCertificateEntry(String alias) throws ExcecaoX509Repositorio {
        try {
            return this.getKeyStore().isCertificateEntry(alias);
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio(e);
        }
    }

    public boolean isCertificateEntry(X509Certificado certificado) throws ExcecaoX509Repositorio {
        return this.isCertificateEntry(this.getAlias(certificado));
    }

    public PrivateKeyEntry getPrivateKeyEntry(String alias, String senha)
            throws ExcecaoX509Repositorio {
        try {
            // A null senha fails inside the try and is wrapped. An alias with no entry gives null,
            // and an entry of another kind fails the cast and is wrapped.
            return (PrivateKeyEntry)
                    this.getKeyStore()
                            .getEntry(alias, new PasswordProtection(senha.toCharArray()));
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio(e);
        }
    }

    public PrivateKeyEntry getPrivateKeyEntry(X509Certificado cer, String senha)
            throws ExcecaoX509Repositorio {
        return this.getPrivateKeyEntry(this.getAlias(cer), senha);
    }

    public TrustedCertificateEntry getTrustedCertificateEntry(String alias)
            throws ExcecaoX509Repositorio {
        try {
            // No protection parameter is passed because trusted certificate entries have no
            // password; a key entry at this alias fails the cast and is wrapped.
            return (TrustedCertificateEntry) this.getKeyStore().getEntry(alias, null);
        } catch (Exception e) {
            throw new ExcecaoX509Repositorio(e);
        }
    }

    // Método usado para atualizar o KeyStore do Windows referente ao repositório
    // de Certificados Pessoais
    private void atualizaMyKeyStore() throws ExcecaoX509Repositorio {
        if (msKeystore != null) {
            try {
                // Replaces the cached reference on each call. During construction, the constructor
                // wraps this exception again with its message key.
                ksWinMy = this.msKeystore.getKeyStore("SunMSCAPI");
            } catch (Exception e) {
                throw new ExcecaoX509Repositorio(e);
            }
        }
    }

    // Método usado para atualizar o KeyStore do Windows referente ao repositório
    // de Autoridades Certificadoras
    private void atualizaCAKeyStore() throws ExcecaoX509Repositorio {
        if (msKeystore != null) {
            try {
                // Same replacement as above, for the trusted root authority store.
                ksWinCA = this.msKeystore.getCAKeyStore("SunMSCAPI");
            } catch (Exception e) {
                throw new ExcecaoX509Repositorio(e);
            }
        }
    }

    // As chamadas abaixo delegam para o método correspondente com InputStream

    /**
     * @deprecated use
     *     adicionar(br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo,java.io.InputStream,java.lang.String)
     */
    @Override
    @Deprecated
    public void adicionar(TipoRepositorioArquivo tipo, String repositorio, String senha)
            throws ExcecaoSenhaInvalida,
                    ExcecaoAliasNaoEncontrado,
                    ExcecaoArquivoRepositorioInvalido,
                    ExcecaoArquivoInexistente,
                    ExcecaoX509Repositorio,
                    FileNotFoundException {
        // Opened before the try, so a missing path throws FileNotFoundException directly; the
        // stream is closed quietly once the stream overload returns or fails.
        FileInputStream in = new FileInputStream(repositorio);
        try {
            adicionar(tipo, in, senha);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * @deprecated use
     *     adicionar(br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo,java.io.InputStream,java.lang.String)
     */
    @Override
    @Deprecated
    public void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String senha)
            throws ExcecaoSenhaInvalida,
                    ExcecaoAliasNaoEncontrado,
                    ExcecaoArquivoRepositorioInvalido,
                    ExcecaoX509Repositorio {
        // The byte array is wrapped in a ByteArrayInputStream without copying, and such a stream
        // needs no closing.
        adicionar(tipo, new ByteArrayInputStream(repositorio), senha);
    }

    /**
     * @deprecated use
     *     adicionar(br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo,java.io.InputStream,java.lang.String,java.lang.String)
     */
    @Override
    @Deprecated
    public void adicionar(
            TipoRepositorioArquivo tipo,
            String repositorio,
            String alias,
            String senha)
            throws ExcecaoSenhaInvalida,
                    ExcecaoAliasNaoEncontrado,
                    ExcecaoArquivoRepositorioInvalido,
                    ExcecaoArquivoInexistente,
                    ExcecaoX509Repositorio,
                    FileNotFoundException {
        // Same open, delegate and quiet-close pattern as the path-based adicionar above, for the
        // single-alias form.
        FileInputStream in = new FileInputStream(repositorio);
        try {
            adicionar(tipo, in, alias, senha);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * @deprecated use
     *     adicionar(br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo,java.io.InputStream,java.lang.String,java.lang.String)
     */
    @Override
    @Deprecated
    public void adicionar(
            TipoRepositorioArquivo tipo,
            byte[] repositorio,
            String alias,
            String senha)
            throws ExcecaoSenhaInvalida,
                    ExcecaoAliasNaoEncontrado,
                    ExcecaoArquivoRepositorioInvalido,
                    ExcecaoX509Repositorio {
        adicionar(tipo, new ByteArrayInputStream(repositorio), alias, senha);
    }

    /**
     * @deprecated use
     *     adicionarComCadeia(br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo,java.io.InputStream,java.lang.String,java.lang.String,br.com.seldetra.x509.certificado.X509Certificado[])
     */
    @Override
    @Deprecated
    public void adicionarComCadeia(
            TipoRepositorioArquivo tipo,
            String repositorio,
            String alias,
            String senha,
            X509Certificado[] cadeia)
            throws ExcecaoSenhaInvalida,
                    ExcecaoArquivoRepositorioInvalido,
                    ExcecaoArquivoInexistente,
                    ExcecaoX509Repositorio,
                    FileNotFoundException {
        // Same open, delegate and quiet-close pattern, so the chain is handled entirely by the
        // stream-based adicionarComCadeia.
        FileInputStream in = new FileInputStream(repositorio);
        try {
            adicionarComCadeia(tipo, in, alias, senha, cadeia);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * @deprecated use
     *     adicionarComCadeia(br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo,java.io.InputStream,java.lang.String,java.lang.String,br.com.seldetra.x509.certificado.X509Certificado[])
     */
    @Override
    @Deprecated
    public void adicionarComCadeia(
            TipoRepositorioArquivo tipo,
            byte[] repositorio,
            String alias,
            String senha,
            X509Certificado[] cadeia)
            throws ExcecaoSenhaInvalida,
                    ExcecaoArquivoRepositorioInvalido,
                    ExcecaoX509Repositorio {
        // Byte-array form of adicionarComCadeia, delegating through an in-memory stream.
        adicionarComCadeia(tipo, new ByteArrayInputStream(repositorio), alias, senha, cadeia);
    }
}

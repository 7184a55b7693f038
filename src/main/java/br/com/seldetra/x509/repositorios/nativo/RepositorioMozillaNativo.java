/*
 * Exposes the NSS certificate database of a Mozilla profile on Linux as a repository, using a
 * SunPKCS11 provider and its PKCS11 KeyStore. getInstance hands out one shared object, and
 * inicializa must run before the query and removal methods that call verificarKeystore. inicializa
 * tries each NSS library directory in turn until a provider is configured and a keystore loads.
 * The adicionar overloads turn a path or byte array into a stream, read it with RepositorioArquivo
 * and copy its entries into the keystore. The lookup methods read aliases, certificates, keys and
 * chains back from that same keystore field, which all users of the singleton share.
 */
package br.com.seldetra.x509.repositorios.nativo;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoArquivoInexistente;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoSenhaInvalida;
import br.com.seldetra.x509.repositorios.api.RepositorioAbstract;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoAliasNaoEncontrado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.repositorios.utils.MozillaUtils;
import br.com.seldetra.x509.repositorios.utils.TipoRepositorioEnum;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sun.security.pkcs11.SunPKCS11;

/**
 * Implementação do repositório de certificados do Mozilla Nativo do sistema
 * operacional Linux.
 * 
 */

public class RepositorioMozillaNativo extends RepositorioAbstract implements IRepositorio {

    static {
        // Adiciona o provedor BC ao Security
        if (Security.getProvider("BC") == null) {
            // Looking the provider up by name first means a new BC instance is only created when
            // none is registered yet.
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Created lazily on the first getInstance call and kept for the life of the class.
     */
    private static RepositorioMozillaNativo repositorio; // Singleton
    /**
     * Built by inicializa from the NSS config text. When a load attempt fails, it is removed from
     * Security and reset to null.
     */
    private SunPKCS11 pkcs11Provider;
    /**
     * Stays null until inicializa succeeds. It doubles as the initialized flag that inicializa and
     * verificarKeystore test.
     */
    private KeyStore keystore;
    
    /**
     * Recupera a instância singleton do repositório.
     */
    public static RepositorioMozillaNativo getInstance() {
        
        if ( repositorio == null ) {
            repositorio = new RepositorioMozillaNativo();
        }
        
        return repositorio;
        
    }
    
    /**
     * Connects the repository once: while keystore is set, later calls return at once, even with a
     * different perfil. A null or empty perfil falls back to the default profile from
     * MozillaUtils. Each NSS library directory gets its own provider config, and the first one
     * that yields a loaded keystore wins. If the list is empty or every directory fails, an
     * ExcecaoX509Repositorio is thrown.
     */
    @Override
    public void inicializa(String perfil) throws ExcecaoX509Repositorio {
        
        if ( keystore != null ) {
            return;
        }
        
        // Any other system is rejected before any NSS library path is looked up.
        if ( ! System.getProperty("os.name").contains("Linux") ) {
            throw new ExcecaoX509Repositorio("Sistema operacional não suportado");
        }
        
        String p = perfil;
        
        if ( p == null || p.isEmpty() ) {
            p = MozillaUtils.getPerfilDefault();
        }
        
        List<String> caminhosLibNSS = MozillaUtils.getCaminhosLibNSS();
        
        if ( caminhosLibNSS.isEmpty() ) {
            throw new ExcecaoX509Repositorio("Biblioteca NSS3 não encontrada");
        }
        
        for ( String string : caminhosLibNSS ) {
            
            /* Configura as opções para carregar */
            String config = "name=NSSKeyStore\n";
            config += "nssModule=keystore\n";
            config += "nssDbMode=readWrite\n";
            // The directory changes on each pass, so each attempt looks for the NSS shared
            // libraries in a different place.
            config += "nssLibraryDirectory=" + string + "\n";
            // This is the last config line, so it has no trailing newline. It points NSS at the
            // profile directory; a current profile (cert9.db) is in the NSS "sql:" format.
            config += "nssSecmodDirectory=" + (new java.io.File(p, "cert9.db").exists() ? "sql:" + p : p);
    
            try {
    
                /* Carrega o provider pkcs11 nativo */
                if ( pkcs11Provider == null ) {
                    // The provider is built from the config of the library path of this pass; a
                    // pass that fails discards it, so the next pass builds its own.
                    pkcs11Provider = (SunPKCS11) Security.getProvider("SunPKCS11").configure("--" + config);
                }
                
                // Registering exposes the provider through Security lookups. If this pass fails,
                // the catch removes it by name so that a later pass can register its own.
                Security.addProvider(pkcs11Provider);
    
                /* Recupera o keystore de suporte a pkcs11 */
                keystore = KeyStore.getInstance("PKCS11", pkcs11Provider);
                // Loading with a null stream and password opens the token's current contents
                // rather than reading a file. A failure here, like one in configure, lands in the
                // catch and the loop moves on to the next path.
                keystore.load(null, null);
                
                /* Após o primeiro caminho habilitado, que funcione para o perfil, conecta o repositório */
                
                return;

            } catch(Exception e) {
                e.printStackTrace();
                // Undoes this pass: the provider may already be registered, so it is removed by
                // name and the field is cleared. The next pass then builds a provider from its own
                // config.
                if ( pkcs11Provider != null ) {
                    Security.removeProvider(pkcs11Provider.getName());
                    pkcs11Provider = null;
                }
            }
    
        }
        
        // Reached when paths were found but none of them produced a loaded keystore.
        throw new ExcecaoX509Repositorio("Erro ao carregar o repositório Mozilla Nativo");
        
    }

    /**
     * Opens the file and delegates to the stream overload, which imports every alias. The stream
     * is closed whether the import succeeds or throws. A missing or unreadable file becomes an
     * ExcecaoX509Repositorio whose message carries the path.
     */
    @Override
    public void adicionar(TipoRepositorioArquivo tipo, String repositorio, String senha) throws ExcecaoSenhaInvalida,
            ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
        
        InputStream arquivo = null;
        
        try {
            
            // The stream is handed to the InputStream overload and closed after it returns.
            arquivo = new FileInputStream(repositorio);
            
        } catch ( Exception e ) {
         
            // When the constructor throws, nothing was opened, so arquivo is still null and
            // closeQuietly ignores it.
            IOUtils.closeQuietly(arquivo);
            throw new ExcecaoX509Repositorio("Erro ao carregar repositorio em arquivo " + repositorio, e);
            
        }
        
        try {
            this.adicionar(tipo, arquivo, senha);
        } finally {
            IOUtils.closeQuietly(arquivo);
        }
        
    }

    /**
     * Wraps the bytes in a memory stream and imports every alias through the stream overload. A
     * null array makes the ByteArrayInputStream constructor throw, and that is reported as
     * ExcecaoX509Repositorio.
     */
    @Override
    public void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String senha)
            throws ExcecaoSenhaInvalida, ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
        
        InputStream arquivo = null;
        
        try {
            
            arquivo = new ByteArrayInputStream(repositorio);
            
        } catch ( Exception e ) {
         
            IOUtils.closeQuietly(arquivo);
            throw new ExcecaoX509Repositorio("Erro ao carregar repositorio em arquivo " + repositorio, e);
            
        }
        
        this.adicionar(tipo, arquivo, senha);
        
    }

    /**
     * Reads the stream as a file keystore of the given type, opened with senha, then copies each
     * of its aliases into the NSS keystore. Key entries are fetched with senha and stored under
     * it; other entries go in as trusted certificates. There is no verificarKeystore call here:
     * before inicializa, setEntry on the null keystore throws inside the try and surfaces as an
     * add error for the first alias.
     */
    @Override
    public void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String senha)
            throws ExcecaoSenhaInvalida, ExcecaoX509Repositorio {

        RepositorioArquivo repo = new RepositorioArquivo(tipo, repositorio, senha);
       
        for ( String alias : repo.getTodosAlias() ) {
            
            boolean keyEntry = repo.isKeyEntry(alias);
            KeyStore.Entry entry;
            
            if ( keyEntry ) {
                entry = repo.getPrivateKeyEntry(alias, senha);
            } else {
                entry = repo.getTrustedCertificateEntry(alias);
            }
            
            // A missing entry stops the loop with ExcecaoAliasNaoEncontrado. Aliases copied before
            // it stay in the keystore.
            if ( entry == null ) {
                throw new ExcecaoAliasNaoEncontrado();
            }
            
            try {
                // senha.toCharArray() needs a non-null senha for key entries, and a null one
                // throws inside this try. Example: a PKCS#12 file with one key alias and one CA
                // alias stores the first under senha and the second with null-password protection.
                keystore.setEntry(alias, entry, new KeyStore.PasswordProtection((keyEntry) ? senha.toCharArray() : null));
            } catch ( Exception e ) {
                throw new ExcecaoX509Repositorio("Erro ao adicionar certificado " + alias, e);
            }
            
        }
        
    }

    /**
     * Single-alias variant of the path overload: it opens the file, imports only the named alias
     * through the stream overload, and always closes the stream.
     */
    @Override
    public void adicionar(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha)
            throws ExcecaoSenhaInvalida, ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
        
        InputStream arquivo = null;
        
        try {
            
            arquivo = new FileInputStream(repositorio);
            
        } catch ( Exception e ) {
            
            IOUtils.closeQuietly(arquivo);
            throw new ExcecaoX509Repositorio("Erro ao carregar repositorio em arquivo " + repositorio, e);
            
        }
        
        try {
            this.adicionar(tipo, arquivo, alias, senha);
        } finally {
            IOUtils.closeQuietly(arquivo);
        }
        
    }

    /**
     * Single-alias variant of the byte overload: it wraps the array and imports only the named
     * alias through the stream overload.
     */
    @Override
    public void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha)
            throws ExcecaoSenhaInvalida, ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
      
        InputStream arquivo = null;
        
        try {
        
            arquivo = new ByteArrayInputStream(repositorio);
            
        } catch ( Exception e ) {
            
            IOUtils.closeQuietly(arquivo);
            throw new ExcecaoX509Repositorio("Erro ao carregar repositorio em arquivo " + repositorio, e);
            
        }
        
        this.adicionar(tipo, arquivo, alias, senha);
        
    }

    /**
     * Imports only the named alias. A null or empty alias returns before the stream is read, so
     * the caller gets no error. Otherwise it uses the same split between key entries and trusted
     * entries as the all-alias overload.
     */
    @Override
    public void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String alias, String senha)
            throws ExcecaoSenhaInvalida, ExcecaoX509Repositorio {
       
        if ( ! this.aliasValido(alias) ) {
            return;
        }
        
        RepositorioArquivo repo = new RepositorioArquivo(tipo, repositorio, senha);
        
        boolean keyEntry = repo.isKeyEntry(alias);
        KeyStore.Entry entry;
        
        if ( keyEntry ) {
            entry = repo.getPrivateKeyEntry(alias, senha);
        } else {
            entry = repo.getTrustedCertificateEntry(alias);
        }
        
        if ( entry == null ) {
            throw new ExcecaoAliasNaoEncontrado();
        }
        
        try {
            keystore.setEntry(alias, entry, new KeyStore.PasswordProtection((keyEntry) ? senha.toCharArray() : null));
        } catch ( Exception e ) {
            throw new ExcecaoX509Repositorio("Erro ao adicionar certificado " + alias, e);
        }
        
    }

    @Override
    public void adicionarComCadeia(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha,
            X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
        
        /* Método sem implementação */ 
        
    }

    @Override
    public void adicionarComCadeia(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha,
            X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoX509Repositorio {
      
        /* Método sem implementação */ 
        
    }

    @Override
    public void adicionarComCadeia(TipoRepositorioArquivo tipo, InputStream repositorio, String alias, String senha,
            X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoX509Repositorio {
    
        /* Método sem implementação */ 
        
    }

    /**
     * Returns an empty list for a null or empty alias. Otherwise it wraps each certificate of the
     * keystore's chain for the alias and passes the list, together with the alias's own
     * certificate, to the inherited ordenarCadeiaCertificacaoRepositorio for ordering.
     */
    @Override
    public List<X509Certificado> getCadeiaCertificacao(String alias) throws ExcecaoX509Repositorio {
        
        verificarKeystore();
        
        List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
        
        if ( this.aliasValido(alias) ) {
            
            try {
                
                // getCertificateChain returns null for an unknown alias or a trusted-certificate
                // entry. The loop then throws NullPointerException, which the catch turns into
                // ExcecaoX509Repositorio.
                Certificate[] certificateChain = keystore.getCertificateChain(alias);
                
                for ( Certificate certificate : certificateChain ) {
                    cadeia.add(new X509Certificado(certificate));
                }
                
            } catch ( Exception e ) {
                throw new ExcecaoX509Repositorio("Exceção ao recuperar a cadeia de certificação de " + alias, e);
            }
           
            return ordenarCadeiaCertificacaoRepositorio(getCertificado(alias), cadeia);
            
        }
        
        return cadeia;
        
    }

    /**
     * Resolves the certificate to its alias first. A certificate not in the keystore gives a null
     * alias, and the alias overload answers that with an empty list.
     */
    @Override
    public List<X509Certificado> getCadeiaCertificacao(X509Certificado cert) throws ExcecaoX509Repositorio {
        
        if ( cert != null ) {
            return getCadeiaCertificacao(this.getAlias(cert));
        }
        
        return new ArrayList<X509Certificado>();
        
    }

    /**
     * Deletes the entry for the alias. A null or empty alias is ignored with no error.
     */
    @Override
    public void remover(String alias) throws ExcecaoX509Repositorio {
     
        verificarKeystore();
        
        if ( this.aliasValido(alias) ) {
            
            try {
                keystore.deleteEntry(alias);
            } catch ( Exception e ) {
                throw new ExcecaoX509Repositorio("Erro ao excluir certificado de alias " + alias, e);
            }
            
        }
        
    }

    /**
     * A certificate that is not stored maps to a null alias, so nothing is deleted.
     */
    @Override
    public void remover(X509Certificado certificado) throws ExcecaoX509Repositorio {
        
        if ( certificado != null ) {
            this.remover(this.getAlias(certificado));
        }
        
    }

    /**
     * Counts every entry, key and trusted alike. getTodosCertificados and getTodosAlias list only
     * key entries, so this count can be larger than their sizes.
     */
    @Override
    public int getNumeroCertificados() throws ExcecaoX509Repositorio {
        
        verificarKeystore();
        
        try {
            return keystore.size();
        } catch ( Exception e ) {
            throw new ExcecaoX509Repositorio("Erro ao recuperar a quantidade de certificados do repositório", e);
        }
        
    }

    /**
     * Returns null both for an invalid alias and for an alias that has no certificate. The alias
     * is kept in the returned wrapper.
     */
    @Override
    public X509Certificado getCertificado(String alias) throws ExcecaoX509Repositorio {
        
        verificarKeystore();
        
        if ( this.aliasValido(alias) ) {
            
            try {
             
                Certificate certificate = keystore.getCertificate(alias);

                if ( certificate == null ) {
                    return null;
                }
                
                return new X509Certificado(certificate, alias);
                
            } catch ( Exception e ) {
                throw new ExcecaoX509Repositorio("Erro ao recuperar o certificado de alias " + alias, e);
            }
            
        }
        
        return null;
        
    }

    /**
     * A linear scan over getTodosCertificados, so only key entries are searched, and a trusted
     * certificate with a matching issuer and serial is not returned. The issuer DN is compared by
     * exact string equality, so a DN written in another form does not match.
     */
    @Override
    public X509Certificado getCertificadoPorEmissorSerial(String emissorDN, BigInteger serial)
            throws ExcecaoX509Repositorio {
       
        if ( this.aliasValido(emissorDN) && serial != null ) {
          
            List<X509Certificado> certificados = getTodosCertificados();
            
            for ( X509Certificado certificado : certificados ) {
            
                if ( emissorDN.equals(certificado.getEmissorDN()) &&
                     serial.equals(certificado.getNumeroSerial()) ) {
                    return certificado;
                }
                
            }
            
        }
       
        return null;
        
    }

    /**
     * The keystore's getCertificateAlias returns the first alias whose certificate equals the
     * given one, or null when there is none.
     */
    @Override
    public String getAlias(X509Certificado certificado) throws ExcecaoX509Repositorio {
      
        verificarKeystore();
        
        if ( certificado != null ) {
            
            try {
             
                return keystore.getCertificateAlias(certificado.getX509Certificate());
                
            } catch ( Exception e ) {
                throw new ExcecaoX509Repositorio("Erro ao recuperar o alias do certificado " + certificado.getAssuntoCN(), e);
            }
            
        }
        
        return null;
        
    }

    /**
     * Lists only key entries, each wrapped with its alias. An entry whose lookup throws is
     * skipped, so one bad entry does not fail the whole list. Only a failure of aliases() itself
     * raises the exception.
     */
    @Override
    public List<X509Certificado> getTodosCertificados() throws ExcecaoX509Repositorio {
    
        verificarKeystore();
        
        List<X509Certificado> certificados = new ArrayList<X509Certificado>();
        
        try {
            
            Enumeration<String> aliases = keystore.aliases();
            
            while ( aliases.hasMoreElements() ) {
                
                String alias = aliases.nextElement();
                
                try {
                                
                    if ( keystore.isKeyEntry(alias) ) {
                        certificados.add(new X509Certificado(keystore.getCertificate(alias), alias));
                    }
                    
                } catch ( Exception e ) {
                    /* Erro ao recuperar o certificado, certificado não será adicionado */
                }
                
            }
    
            return certificados;
            
        } catch ( Exception e ) {
            throw new ExcecaoX509Repositorio("Erro ao recuperar os certificados do repositório Mozilla Nativo", e); 
        }
        
    }

    @Override
    public List<X509Certificado> getTodosCertificados(TipoRepositorioEnum tipo) throws ExcecaoX509Repositorio {
        // tipo does not change the result: every call returns the same list as the no-argument
        // overload.
        return this.getTodosCertificados();
    }

    /**
     * Uses the same filter as getTodosCertificados: only key-entry aliases, in the keystore's
     * enumeration order, with failing entries skipped.
     */
    @Override
    public List<String> getTodosAlias() throws ExcecaoX509Repositorio {
      
        verificarKeystore();
        
        List<String> aliases = new ArrayList<String>();
        
        try {
            
            Enumeration<String> todosAliases = keystore.aliases();
            
            while( todosAliases.hasMoreElements() ) {
                
                String alias = todosAliases.nextElement();
                
                try {
                    
                    if ( keystore.isKeyEntry(alias) ) {
                        aliases.add(alias);
                    }
                    
                } catch ( Exception e ) {
                    /* Alias não será adicionado */
                }
                
            }
            
            return aliases;
            
        } catch ( Exception e ) {
            throw new ExcecaoX509Repositorio("Erro ao recuperar os aliases do repositório Mozilla Nativo", e); 
        }
        
    }

    /**
     * Checks initialization first and rewraps its failure so that ExcecaoChavePrivadaIrrecuperavel
     * remains the only exception thrown. The key is read with a null password, and senha is not
     * passed to the keystore. Returns null for a null or empty alias, and also when the alias
     * holds no key, because getKey returns null in that case.
     */
    @Override
    public PrivateKey getChavePrivada(String alias, String senha) throws ExcecaoChavePrivadaIrrecuperavel {
       
        try {         
            verificarKeystore();
        } catch ( Exception e ) {
            throw new ExcecaoChavePrivadaIrrecuperavel("Erro ao recuperar a chave privada de " + alias, e);
        }
        
        if ( this.aliasValido(alias) ) {
            
            try {
                   
                // A key that is not a PrivateKey fails this cast, and the catch reports it as an
                // unrecoverable key.
                return (PrivateKey) keystore.getKey(alias, null);
                
            } catch ( Exception e ) {
                throw new ExcecaoChavePrivadaIrrecuperavel("Erro ao recuperar a chave privada de " + alias, e);
            }    
            
        }
        
        return null;
        
    }

    /**
     * getCertificate returns null for an unknown alias, so getPublicKey throws
     * NullPointerException. The catch reports that as an exception instead of returning null.
     */
    @Override
    public PublicKey getChavePublica(String alias) throws ExcecaoX509Repositorio {
        
        verificarKeystore();
        
        if ( this.aliasValido(alias) ) {
            
            try {
               
                return keystore.getCertificate(alias).getPublicKey();
                
            } catch ( Exception e ) {
                throw new ExcecaoChavePrivadaIrrecuperavel("Erro ao recuperar a chave pública de " + alias, e);
            }
            
        }
      
        return null;
        
    }

    /**
     * The alias comes from getCertificateAlias, so it is non-null only when an equal certificate
     * is stored. A certificate that is not stored gives a null alias and false.
     */
    @Override
    public boolean hasCertificado(X509Certificado cert) throws ExcecaoX509Repositorio {
       
        verificarKeystore();
        
        if ( cert != null ) {
            
            try {
             
                String alias = keystore.getCertificateAlias(cert.getX509Certificate());
                
                if ( ! this.aliasValido(alias) ) {
                    return false;
                }
                
                return keystore.containsAlias(alias);
                
            } catch ( Exception e ) {
                throw new ExcecaoChavePrivadaIrrecuperavel("Erro ao verificar a existência de " + cert.getAssuntoCN(), e);
            }
            
        }
        
        return false;
        
    }

    /**
     * Returns false for a null or empty alias without consulting the keystore.
     */
    @Override
    public boolean hasAlias(String alias) throws ExcecaoX509Repositorio {
      
        verificarKeystore();
        
        if ( this.aliasValido(alias) ) {
            
            try {
                return keystore.containsAlias(alias);
            } catch ( Exception e ) {
                throw new ExcecaoChavePrivadaIrrecuperavel("Erro ao verificar a existência de " + alias, e);
            }
            
        }
        
        return false;
        
    }

    /**
     * Every entry shares the one PKCS11 provider. The alias only decides between that provider and
     * null for a null or empty alias; it is not looked up.
     */
    @Override
    public Provider getProvider(String alias) throws ExcecaoX509Repositorio {
      
        verificarKeystore();
        
        if ( this.aliasValido(alias) ) {
            return keystore.getProvider();
        }
        
        return null;
        
    }

    @Override
    public Provider getProvider(X509Certificado certificado) throws ExcecaoX509Repositorio {
        // A certificate that is not in the keystore yields a null alias and therefore a null
        // provider.
        return this.getProvider(this.getAlias(certificado));
    }

    @Override
    public Provider getProvider() throws ExcecaoX509Repositorio {
      
        verificarKeystore();
        
        return keystore.getProvider();
        
    }

    /**
     * Returns the field without calling verificarKeystore, so before inicializa it gives null
     * instead of throwing.
     */
    @Override
    public KeyStore getKeyStore() throws ExcecaoX509Repositorio {
        return this.keystore;
    }

    /**
     * The flag is not stored or read: the listings here already keep only key entries.
     */
    @Override
    public void setFiltrarCertificadosSemChavePrivada(boolean filtrar) {
    }
    
    /**
     * Shared guard for alias and DN arguments: null and empty strings are rejected, while
     * whitespace-only strings pass.
     */
    private boolean aliasValido(String alias) {
        return alias != null && ! alias.isEmpty();
    }
    
    /**
     * Called by the query and removal methods before they touch keystore. Because only inicializa
     * sets the field, this check is what makes inicializa a required first call.
     */
    private void verificarKeystore() throws ExcecaoX509Repositorio {
        
        if ( keystore == null ) {
            throw new ExcecaoX509Repositorio("Repositório não inicializado");
        }
        
    }

}

package br.com.seldetra.x509.repositorios.api;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoArquivoInexistente;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoSenhaInvalida;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoAliasNaoEncontrado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoArquivoRepositorioInvalido;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoCarregandoCertStore;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoCarregandoKeyStore;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoSalvandoArquivoRepositorio;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.repositorios.utils.TipoRepositorioEnum;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A classe RepositorioArquivo implementa a interface {@link br.com.seldetra.x509.repositorios.interfaces.IRepositorio IRepositorio} e tem por finalidade
 * tratar um arquivo de repositório de chaves de {@link KeyStore Keystore}.
 * 
 * @see KeyStore Keystore
 * 
 */

public class RepositorioArquivo extends RepositorioAbstract implements IRepositorio{
	
	/** Atributo EXCECAO_X509_REPOSITORIO_ADICIONAR_CERTIFICADO. */
	private static final String EXCECAO_X509_REPOSITORIO_ADICIONAR_CERTIFICADO =
			"excecao.x509.repositorio.adicionar.certificado";
	private static final String EXCECAO_X509_REPOSITORIO_VERIFICAR = "excecao.x509.repositorio.verificar";
	private static final String EXCECAO_X509_REPOSITORIO_CADEIA = "excecao.x509.repositorio.cadeia";
	
	static {
		// Registers BouncyCastle once per JVM, and only if it is absent, so an already installed
		// instance is not replaced. carregarKeyStore relies on this registration to resolve the
		// "BC" provider name for PKCS12.
		Provider provider = new BouncyCastleProvider();
		if(Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(provider);
		}
	}
	
	/** Atributo senha. */
	private String senha;
	
	/** Atributo keystore. */
	private KeyStore keystore;
	
	/** Atributo tipo repositório de cheves {@link TipoRepositorioArquivo tipo do repositório de chaves}. */
	private TipoRepositorioArquivo tipoRepositorio;
	
	/** Atributo que indica se o BouncyCastle é utilizado como provider do repositório de chaves. */
	private boolean providerBC = false;
	
	/** Atributo filtrarCertificadosSemChavePrivada. */
	private boolean filtrarCertificadosSemChavePrivada = true;
	

	/**
	 * Construtor da classe RepositorioArquivo.
	 *
	 * @param tipoKeystore {@link TipoRepositorioArquivo tipo do repositório de chaves}
	 * @param senha senha para proteção do arquivo repositório de chaves a ser criado.
	 * @throws ExcecaoCarregandoKeyStore ExcecaoCarregandoKeyStore
	 */
	public RepositorioArquivo(TipoRepositorioArquivo tipoKeystore, String senha) throws ExcecaoCarregandoKeyStore {
		this(tipoKeystore,senha,false);
	}
	
	/**
	 * Construtor da classe RepositorioArquivo.
	 *
	 * @param tipoKeystore {@link TipoRepositorioArquivo tipo do repositório de chaves}
	 * @param senha senha para proteção do arquivo repositório de chaves a ser criado.
	 * @param utilizaBC (boolean) define se o BouncyCastle deve ser usado como provider do repositório de chaves
	 * @throws ExcecaoCarregandoKeyStore ExcecaoCarregandoKeyStore
	 */
	public RepositorioArquivo(TipoRepositorioArquivo tipoKeystore, String senha, boolean utilizaBC) throws ExcecaoCarregandoKeyStore {
		try{
			carregarKeyStore(tipoKeystore, senha, utilizaBC);
			// A KeyStore cannot be used before load. Loading with null stream and null password
			// creates an empty store, so entries can be added and then written with salvar.
			keystore.load(null, null); //Inicializa o keystore
		}catch(Exception e){
			throw new ExcecaoCarregandoKeyStore(e);
		}
	}
	
	/**
	 * <p>Construtor da classe RepositorioArquivo.</p>
	 *
	 * @param tipoKeystore {@link TipoRepositorioArquivo tipo do repositório de chaves}
	 * @param arquivo correspondente ao repositório de chaves
	 * @param senha senha de proteção do repositório de chaves.
	 * @throws ExcecaoSenhaInvalida ExcecaoSenhaInvalida
	 * @throws ExcecaoArquivoRepositorioInvalido
	 * @throws ExcecaoCarregandoKeyStore
	 */
	public RepositorioArquivo(TipoRepositorioArquivo tipoKeystore, InputStream arquivo, String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoCarregandoKeyStore {
		this(tipoKeystore, arquivo, senha, false);
	}
	
	/**
	 * <p>Construtor da classe RepositorioArquivo.</p>
	 *
	 * @param tipoKeystore {@link TipoRepositorioArquivo tipo do repositório de chaves}
	 * @param arquivo correspondente ao repositório de chaves
	 * @param senha senha de proteção do repositório de chaves.
	 * @param utilizaBC define se a instacia de RepositorioArquivo deve utilizar o Bouncy Castle como provider padrão
	 * @throws ExcecaoSenhaInvalida ExcecaoSenhaInvalida
	 * @throws ExcecaoArquivoRepositorioInvalido
	 * @throws ExcecaoCarregandoKeyStore
	 */
	public RepositorioArquivo(TipoRepositorioArquivo tipoKeystore, InputStream arquivo, String senha, boolean utilizaBC) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoCarregandoKeyStore {
		try{
			carregarKeyStore(tipoKeystore, senha, utilizaBC);
			// A null or empty password is rejected before the stream is read. The same password is
			// later used for key entries and for salvar.
			if (senha == null || senha.isEmpty())
				throw new ExcecaoSenhaInvalida();
			keystore.load(arquivo, senha.toCharArray());
		} catch (IOException e) {
			// A wrong password is recognised only by matching the IOException message text against
			// known phrasings. Any other IOException, such as a corrupt stream or one in a
			// different format, is reported as an invalid file of type tipoKeystore. The wording
			// depends on the provider, so switching providers can turn a wrong password into an
			// invalid-file error.
			if (e.getMessage() != null && ("Keystore was tampered with, or password was incorrect".equals(e.getMessage()) ||
					e.getMessage().indexOf("failed to decrypt safe contents entry")!=-1 || e.getMessage().indexOf("wrong password")!=-1
					|| e.getMessage().indexOf("password was incorrect")!=-1)) {
				throw new ExcecaoSenhaInvalida(e);
			} else {
				Object[] args = { tipoKeystore.getValor() };
				throw new ExcecaoArquivoRepositorioInvalido("excecao.x509.repositorio.arquivo.tipo.invalido", e, args);
			}
		} catch (GeneralSecurityException e) {
			throw new ExcecaoCarregandoKeyStore(e);
		}
	}
	
	/**
	 * Construtor da classe RepositorioArquivo.
	 *
	 * @param tipoKeystore {@link TipoRepositorioArquivo tipo do repositório de chaves}
	 * @param caminho correspondente ao repositório de chaves
	 * @param senha senha de proteção do repositório de chaves.
	 * @throws ExcecaoSenhaInvalida ExcecaoSenhaInvalida
	 * @throws ExcecaoArquivoRepositorioInvalido
	 * @throws ExcecaoArquivoInexistente
	 * @throws ExcecaoCarregandoKeyStore
	 * @throws FileNotFoundException
	 * @deprecated Prefira a utilizaçăo do construtor com InputStream como parâmetro
	 */
	@Deprecated
	public RepositorioArquivo(TipoRepositorioArquivo tipoKeystore, String caminho, String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoCarregandoKeyStore, FileNotFoundException{ 
		// The file is opened before delegating, so a missing path surfaces as
		// FileNotFoundException rather than as a keystore exception.
		this(tipoKeystore, new ByteArrayInputStream(lerArquivo(caminho, tipoKeystore)), senha, false);
	}
	
	/**
	 * Construtor da classe RepositorioArquivo.
	 *
	 * @param tipoKeystore {@link TipoRepositorioArquivo tipo do repositório de chaves}
	 * @param caminho correspondente ao repositório de chaves
	 * @param senha senha de proteção do repositório de chaves.
	 * @param utilizaBC define se a instacia de RepositorioArquivo deve utilizar o Bouncy Castle como provider padrão
	 * @throws ExcecaoSenhaInvalida ExcecaoSenhaInvalida
	 * @throws ExcecaoArquivoRepositorioInvalido
	 * @throws ExcecaoCarregandoKeyStore
	 * @throws FileNotFoundException
	 * @deprecated Prefira a utilizaçăo do construtor com InputStream como parâmetro
	 */
	@Deprecated
	public RepositorioArquivo(TipoRepositorioArquivo tipoKeystore, String caminho, String senha, boolean utilizaBC) throws ExcecaoCarregandoKeyStore, ExcecaoArquivoRepositorioInvalido, ExcecaoSenhaInvalida, FileNotFoundException {
		// The file is opened before delegating, so a missing path surfaces as
		// FileNotFoundException.
		this(tipoKeystore, new ByteArrayInputStream(lerArquivo(caminho, tipoKeystore)), senha, utilizaBC);		
	}
	
	/**
	 * Construtor da classe RepositorioArquivo.
	 *
	 * @param tipoKeystore {@link TipoRepositorioArquivo tipo do repositório de chaves}
	 * @param arquivo correspondente ao repositório de chaves
	 * @param senha senha de proteção do repositório de chaves.
	 * @throws ExcecaoSenhaInvalida ExcecaoSenhaInvalida
	 * @throws ExcecaoArquivoRepositorioInvalido
	 * @throws ExcecaoCarregandoKeyStore
	 * @deprecated Prefira a utilizaçăo do construtor com InputStream como parâmetro
	 */
	@Deprecated
	public RepositorioArquivo(TipoRepositorioArquivo tipoKeystore, byte[] arquivo, String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoCarregandoKeyStore{
		this(tipoKeystore, new ByteArrayInputStream(arquivo), senha, false);
	}
	
	/**
	 * Construtor da classe RepositorioArquivo.
	 *
	 * @param tipoKeystore {@link TipoRepositorioArquivo tipo do repositório de chaves}
	 * @param arquivo correspondente ao repositório de chaves
	 * @param senha senha de proteção do repositório de chaves.
	 * @param utilizaBC define se a instacia de RepositorioArquivo deve utilizar o Bouncy Castle como provider padrão
	 * @throws ExcecaoSenhaInvalida ExcecaoSenhaInvalida
	 * @throws ExcecaoArquivoRepositorioInvalido
	 * @throws ExcecaoCarregandoKeyStore
	 * @deprecated Prefira a utilizaçăo do construtor com InputStream como parâmetro
	 */
	@Deprecated
	public RepositorioArquivo(TipoRepositorioArquivo tipoKeystore, byte[] arquivo, String senha, boolean utilizaBC) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoCarregandoKeyStore{
		this(tipoKeystore, new ByteArrayInputStream(arquivo), senha, utilizaBC);
	}
	
	/**
	 * Reads the whole file into memory and closes it. A missing path surfaces as
	 * FileNotFoundException; a read error is reported as an invalid file of the given type.
	 */
	private static byte[] lerArquivo(String caminho, TipoRepositorioArquivo tipo) throws FileNotFoundException, ExcecaoArquivoRepositorioInvalido {
		FileInputStream fis = new FileInputStream(caminho);
		try {
			return IOUtils.toByteArray(fis);
		} catch (IOException e) {
			Object[] args = { tipo.getValor() };
			throw new ExcecaoArquivoRepositorioInvalido("excecao.x509.repositorio.arquivo.tipo.invalido", e, args);
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				// Ignorado.
			}
		}
	}
	
	/**
	 * The provider flag, type and password are stored before the KeyStore instance is created, so
	 * they are set even when creation fails. JKS and JCEKS always use the default provider and
	 * ignore utilizaBC. For PKCS12, BC is used only when requested, and if it is not registered
	 * the default provider is used. Only these three types get an instance here.
	 */
	private void carregarKeyStore(TipoRepositorioArquivo tipoKeystore, String senha, boolean utilizaBC) throws KeyStoreException {
		this.providerBC = utilizaBC;
		this.tipoRepositorio = tipoKeystore;
		this.senha = senha;
		if (TipoRepositorioArquivo.JKS == tipoKeystore || TipoRepositorioArquivo.JCEKS == tipoKeystore){
			keystore = KeyStore.getInstance(tipoKeystore.getValor());
		} else if (TipoRepositorioArquivo.PKCS12 == tipoKeystore) {
			if (providerBC)
				try {
					keystore = KeyStore.getInstance(tipoKeystore.getValor(), BouncyCastleProvider.PROVIDER_NAME);
				} catch (NoSuchProviderException e) {
					keystore = KeyStore.getInstance(tipoKeystore.getValor());
				}
			else
				keystore = KeyStore.getInstance(tipoKeystore.getValor());
		}

	}
	
	/**
	 * Adicionar.
	 *
	 * @param tipo {@link TipoRepositorioArquivo tipo de repositório de chaves}
	 * @param repositorio InputStream correspondente ao repositório do tipo informado
	 * @param senha senha para abertura do repositório disponibilizado.
	 * @throws ExcecaoSenhaInvalida
	 * @throws ExcecaoArquivoRepositorioInvalido
	 * @throws ExcecaoX509Repositorio
	 */
	@Override
	public void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoX509Repositorio {
		// The source store is opened with the same provider choice as this one. All its listed
		// entries are then copied here.
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha, providerBC);
		adicionar(arquivo);
	}
	
	@Override
	public void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String alias, String senha) throws ExcecaoSenhaInvalida, ExcecaoAliasNaoEncontrado, ExcecaoArquivoRepositorioInvalido, ExcecaoX509Repositorio {
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha, providerBC);
		adicionar(arquivo, alias);
	}
	
	@Override
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, InputStream repositorio, String alias, String senha, X509Certificado[] cadeia)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha, providerBC);
		adicionarComCadeia(arquivo, alias, cadeia);
	}
	
	/**
	 * Retorna os Aliases do repositório de chaves.
	 *
	 * @return aliases do repositório de chaves
	 * @throws ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoX509Repositorio
	 * @see RepositorioArquivo#getTodosAlias()
	 */
	@Override
	public List<String> getTodosAlias() throws ExcecaoX509Repositorio {
		List<String> aliases = new ArrayList<String>();
		try {
			Enumeration<String> aliasesEnum = keystore.aliases();
			while(aliasesEnum.hasMoreElements()){
				String alias = aliasesEnum.nextElement();
				try {
					// When filtering, trusted certificate entries are skipped and only aliases
					// holding a key are listed. An error on a single alias skips that alias
					// instead of failing the whole listing.
					if (filtrarCertificadosSemChavePrivada && !keystore.isKeyEntry(alias))
						continue;
					aliases.add(alias);
				} catch (Exception e) {
					// Alias com problemas.
				}
			}
			return aliases;
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.aliases");
		}
	}
	
	/**
	 * Retorna a chave pública a partir do alias informado.
	 *
	 * @param alias correspondente a chave
	 * @return {@link Certificate}
	 * @throws ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoX509Repositorio
	 * @see RepositorioArquivo#getChavePublica(String)
	 */
	@Override
	public PublicKey getChavePublica(String alias) throws ExcecaoX509Repositorio{
		try{
			// A missing alias makes getCertificate return null. The call on it then fails and is
			// reported with the alias as argument.
			return keystore.getCertificate(alias).getPublicKey();
		}catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.chave.publica", e, args);
		}
	}
	
	/**
	 * Retornar a chave privada a partir do alias informado.
	 *
	 * @param alias correspondente ao registro do repositório de chaves que se pretende chave privada
	 * @param senha senha de proteção da chave privada.
	 * @return {@link PrivateKey}
	 * @throws ExcecaoChavePrivadaIrrecuperavel
	 * @see RepositorioArquivo#getChavePrivada(String, String)
	 */
	@Override
	public PrivateKey getChavePrivada(String alias, String senha) throws ExcecaoChavePrivadaIrrecuperavel{
		try{
			// A null senha falls back to the store password. This assumes the key was protected
			// with the same password as the store.
			PrivateKey chavePrivada = (PrivateKey)keystore.getKey(alias, senha == null? this.senha.toCharArray():senha.toCharArray());
			if(chavePrivada == null)
				throw new ExcecaoChavePrivadaIrrecuperavel("assinatura.assina.erro.certificadoSemChave");
			return chavePrivada;
		}catch (Exception e) {
			throw new ExcecaoChavePrivadaIrrecuperavel(e);
		}
	}
	
	/**
	 * Retornar o certificado do repositório via alias.
	 *
	 * @param alias correspondente ao certificado que se pretende no repositório de chaves
	 * @return {@link X509Certificado}
	 * @throws ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoX509Repositorio
	 * @see RepositorioArquivo#getCertificado(String)
	 */
	@Override
	public X509Certificado getCertificado(String alias) throws ExcecaoX509Repositorio{
		Certificate certificado = null;
		try{
			certificado = keystore.getCertificate(alias);
		}catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.certificado", e, args);
		}
		// A missing alias is reported separately as ExcecaoAliasNaoEncontrado. Errors while
		// reading the store are reported above with the alias as argument.
		if(certificado == null)
			throw new ExcecaoAliasNaoEncontrado();
		try{
			return new X509Certificado(certificado, alias);
		}catch(ExcecaoCertificado e){
			throw new ExcecaoX509Repositorio(e);
		}
	}
	
	/**
	 * Retornar o certificado do repositório via emissor/serial do certificado.
	 *
	 * @param emissorDN correspondende ao DN do emissor do certificado
	 * @param serial correspondente ao número serial do certificado
	 * @return {@link X509Certificado}
	 * @throws ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoX509Repositorio
	 * @see RepositorioArquivo#getCertificadoPorEmissorSerial(String, BigInteger)
	 */
	@Override
	public X509Certificado getCertificadoPorEmissorSerial(String emissorDN, BigInteger serial) throws ExcecaoX509Repositorio {
		// This is a linear scan over getTodosCertificados, so it sees only end-entity certificates
		// that pass the filter. The issuer is compared as a case-insensitive string, so the DN
		// must be formatted the same way. Returns null when nothing matches.
		List<X509Certificado> certs = getTodosCertificados();
		for(X509Certificado cert : certs){
			if(cert.getEmissorDN().equalsIgnoreCase(emissorDN) && cert.getNumeroSerial().equals(serial))
				return cert;
		}
		return null;
	}
	
	/**
	 * Nothing to initialize; the store is ready once constructed.
	 */
	@Override
	public void inicializa(String perfil) throws ExcecaoX509Repositorio {
	}

	@Override
	public List<X509Certificado> getTodosCertificados(TipoRepositorioEnum tipo) throws ExcecaoX509Repositorio {
		// Always returns an empty list, whatever tipo is.
		return new ArrayList<X509Certificado>();
	}

	@Override
	public Provider getProvider() throws ExcecaoX509Repositorio {
		// The provider is the keystore's own, which is the default provider for JKS and JCEKS.
		return getKeyStore().getProvider();
	}

	@Override
	public void setFiltrarCertificadosSemChavePrivada(boolean filtrar){
		// This flag affects only this instance's listing and counting methods. Stores opened
		// inside the adicionar methods are new instances and always start with filtering on.
		filtrarCertificadosSemChavePrivada = filtrar;
	}
	
	/**
	 * Remover.
	 *
	 * @param alias o registro que ter o certificado removido.
	 * @throws ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoX509Repositorio
	 * @see RepositorioArquivo#remover(String)
	 */
	@Override
	public void remover(String alias) throws ExcecaoX509Repositorio{
		try{
			// Removing an alias that is not present does nothing.
			if(getKeyStore().containsAlias(alias))
				getKeyStore().deleteEntry(alias);
		}catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.remover.certificado", e, args);
		}
	}
	
	/**
	 * Remover.
	 *
	 * @param certificado a ser removido do repositório não havendo a retorno de exceção se o mesmo năo existir no repositório
	 * @throws ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoX509Repositorio
	 * @see RepositorioArquivo#remover(X509Certificado)
	 */
	@Override
	public void remover(X509Certificado certificado) throws ExcecaoX509Repositorio{
		try{
			String alias = getKeyStore().getCertificateAlias(certificado.getX509Certificate());
			if (alias != null)
				getKeyStore().deleteEntry(alias);
		}catch (Exception e) {
			Object[] args = { certificado.getAssuntoCNFormatado() };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.remover.certificado", e, args);
		}
	}
	
	/**
	 * Retorna o alias do certificado informado.
	 *
	 * @param certificado alias associativo
	 * @return alias do certificado informado
	 * @see RepositorioArquivo#getAlias(X509Certificado)
	 */
	@Override
	public String getAlias(X509Certificado certificado)throws ExcecaoX509Repositorio {
		try{
			// Returns the first alias whose certificate equals the given one, or null when the
			// certificate is not in the store.
			return getKeyStore().getCertificateAlias(certificado.getX509Certificate());
		}catch (Exception e) {
			Object[] args = { certificado.getAssuntoCNFormatado() };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.alias", e, args);
		}
	}
	
	/**
	 * Metodo que devolve a Cadeia de CertificacaoX509 a partir do Alias.
	 *
	 * @param alias alias
	 * @return List<X509Certificado>
	 * @throws ExcecaoX509Repositorio ExcecaoX509Repositorio
	 * @see RepositorioArquivo#getCadeiaCertificacao(String)
	 */
	@Override
	public List<X509Certificado> getCadeiaCertificacao(String alias) throws ExcecaoX509Repositorio {
		X509Certificado cert = getCertificado(alias);
		if(alias == null || cert == null){
			return new ArrayList<X509Certificado>();
		} else {
			try {
				// A stored chain of length 1 holds only the certificate itself, and a null chain
				// means there is no stored chain. In both cases the chain is rebuilt from the
				// whole store by key identifiers. A longer stored chain is used as is. Either
				// result is then ordered by X509Util relative to cert.
				Certificate[] certChain = getKeyStore().getCertificateChain(alias);
				if (certChain == null || certChain.length == 1) {
					return X509Util.ordenarCadeiaCertificacaoRepositorio(cert, montarCadeia(cert));
				} else {
					return X509Util.ordenarCadeiaCertificacaoRepositorio(cert, montarCadeia(certChain));
				}
			} catch (Exception e) {
				throw new ExcecaoX509Repositorio(e.getMessage(), e);
			}
		}
	}

	/**
	 * Monta cadeia de certificados de certificação a partir deste
	 * @param cert
	 * @return
	 * @throws ExcecaoX509Repositorio
	 */
	private List<X509Certificado> montarCadeia(X509Certificado cert) throws ExcecaoX509Repositorio {
		// Walks up the issuers one level per pass. Each pass scans every alias for a certificate
		// whose entity key identifier equals the current certificate's authority key identifier.
		// The walk stops at a simple self-signed certificate or when a pass finds no issuer. The
		// starting certificate is never included. Example: for leaf, intermediate and root, pass
		// one adds the intermediate, pass two adds the root, and the loop ends because the root is
		// self-signed. A certificate without an authority key identifier yields an empty list.
		List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
		X509Certificado temp = cert;
		try {
			boolean temCadeia;
			do {
				temCadeia = false;
			    Enumeration<String> aliasesEnum = getKeyStore().aliases();
			    while(aliasesEnum.hasMoreElements()){
			        String aliasCadeia = aliasesEnum.nextElement();
					Certificate certificate = getKeyStore().getCertificate(aliasCadeia);
					X509Certificado certificado = new X509Certificado(certificate, aliasCadeia);
					String chaveDaAutoridade = temp.getChaveDaAutoridade();
					if(chaveDaAutoridade != null && chaveDaAutoridade.equals(certificado.getChaveDeEntidade())){
						cadeia.add(certificado);
						temp = certificado;
						temCadeia = true;
						break;
					}
				}
			} while (!temp.isAutoAssinadoSimples() && temCadeia);
			return cadeia;
		} catch (ExcecaoCertificado e) {
			throw new ExcecaoX509Repositorio(e);
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e);
		}
	}

	/**
	 * Monta cadeia apartir dos certificados obtidos no keystore.
	 * 
	 * @param certChain
	 * @return
	 * @throws KeyStoreException
	 * @throws ExcecaoCertificado
	 */
	private List<X509Certificado> montarCadeia(Certificate[] certChain) throws KeyStoreException, ExcecaoCertificado {
		List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
		for (Certificate certCadeia : certChain) {
			// End-entity certificates are dropped, so the list keeps only CA certificates from the
			// stored chain. A chain certificate that has no entry of its own in the store gets a
			// null alias.
			X509Certificado certificado = new X509Certificado(certCadeia, keystore.getCertificateAlias(certCadeia));
			// Caso seja entidade final năo adiciona na
			// cadeia de certificacao.
			if (!certificado.isEntidadeFinal()) {
				cadeia.add(certificado);
			}
		}
		return cadeia;
	}
	
	/**
	 * Metodo que devolve a Cadeia de CertificacaoX509 a partir do certificado.
	 *
	 * @param cert cert
	 * @return List<X509Certificado>
	 * @throws ExcecaoX509Repositorio ExcecaoX509Repositorio
	 * @see RepositorioArquivo#getCadeiaCertificacao(X509Certificado)
	 */
	@Override
	public List<X509Certificado> getCadeiaCertificacao(X509Certificado cert) throws ExcecaoX509Repositorio {
		// A simple self-signed certificate has no chain, so the list is returned empty without
		// looking up the store.
		if(cert == null || cert.isAutoAssinadoSimples()){
			return new ArrayList<X509Certificado>();
		} else {
			return getCadeiaCertificacao(getAlias(cert));
		}
	}
	
	/**
	 * Returna KeyStore.
	 *
	 * @return {@link KeyStore}
	 */
	@Override
	public KeyStore getKeyStore() {
		return keystore;
	}
	
	@Override
	public Provider getProvider(String alias) {
		// The alias does not matter; every entry shares the keystore's provider.
		return getKeyStore().getProvider();
	}

	@Override
	public Provider getProvider(X509Certificado certificado) {
		// The certificate does not matter; every entry shares the keystore's provider.
		return getKeyStore().getProvider();
	}
	
	/**
	 * Returna os certificados.
	 *
	 * @return List<X509Certificado>
	 * @throws ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoX509Repositorio
	 * @see RepositorioArquivo#getTodosCertificados()
	 */
	@Override
	public List<X509Certificado> getTodosCertificados() throws ExcecaoX509Repositorio{
		List<X509Certificado> certificados = new ArrayList<X509Certificado>();
		try{
			Enumeration<String> aliases = getKeyStore().aliases();
			while(aliases.hasMoreElements()){
				String alias = aliases.nextElement();
				try {
					// With the filter on, only key entries are considered. Only end-entity
					// certificates are returned, and aliases without a certificate are skipped. An
					// alias that fails is skipped, so one damaged entry does not empty the result.
					if (filtrarCertificadosSemChavePrivada && !getKeyStore().isKeyEntry(alias))
						continue;
					Certificate certificado = getKeyStore().getCertificate(alias);
					if(certificado != null){
						X509Certificado e = new X509Certificado(certificado, alias);
						if (e.isEntidadeFinal()) {
							certificados.add(e);
						}
					}
				} catch (Exception e1) {
					// Ignora um alias com problemas e passa para o prpximo.
				}
			}
			
			return certificados;
		}catch (Exception e) {
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.certificados", e);
		}
	}
	
	/**
	 * Verifica se há o alias no keystore.
	 *
	 * @param alias correspondente ao registro que se pretende verificar existęncia no repositório de chaves.
	 * @return boolean
	 * @throws ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoX509Repositorio
	 * @see RepositorioArquivo#hasAlias(String)
	 */
	@Override
	public boolean hasAlias(String alias) throws ExcecaoX509Repositorio{
		try{
			return keystore.containsAlias(alias);
		}catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_VERIFICAR, e, args);
		}
	}
	
	/**
	 * Verifica se utiliza BC.
	 *
	 * @return o tipo de provider se BC true, senăo false
	 * @see RepositorioArquivo#isProviderBC()
	 */
	public boolean isProviderBC() {
		return providerBC;
	}
	
	/**
	 * Verifica se o certificado está no keystore.
	 *
	 * @param cert o certificado que se pretende verificar existęncia
	 * @return boolean
	 * @throws ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoX509Repositorio
	 * @see RepositorioArquivo#hasCertificado(X509Certificado)
	 */
	@Override
	public boolean hasCertificado(X509Certificado cert) throws ExcecaoX509Repositorio{
		try{
			String alias = getKeyStore().getCertificateAlias(cert.getX509Certificate());
			return alias != null && getKeyStore().containsAlias(alias);
		}catch(Exception e){
			Object [] args = {cert.getAssuntoCNFormatado()};
			throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_VERIFICAR, e, args);
		}
	}
	
	/**
	 * Número de certificados.
	 * 
	 * @return o número de certificados.
	 * @throws ExcecaoX509Repositorio
	 * @see RepositorioArquivo#getNumeroCertificados()
	 */
	@Override
	public int getNumeroCertificados() throws ExcecaoX509Repositorio {
		try {
			// The filtered count includes every key entry, while getTodosCertificados also drops
			// non-end-entity certificates. The two numbers can therefore differ. Unfiltered,
			// size() also counts trusted certificate entries.
			if (filtrarCertificadosSemChavePrivada) {
				int total = 0;
				Enumeration<String> aliases = keystore.aliases();
				while(aliases.hasMoreElements()){
					String alias = aliases.nextElement();
					if (filtrarCertificadosSemChavePrivada && !keystore.isKeyEntry(alias))
						continue;
					total++;
				}
				return total;
			} else {
				return getKeyStore().size();
			}
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.certificados", e);
		}
	}
	
	/**
	 * Retorna a chave privada especificada pelo Alias no repositório.
	 *
	 * @param alias do certificado a ter a chave privada retornada
	 * @param senha senha para acesso a chave privada
	 * @return {@link PrivateKeyEntry}
	 * @throws ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoX509Repositorio
	 * @see RepositorioArquivo#getPrivateKeyEntry(String, String)
	 */
	public KeyStore.PrivateKeyEntry getPrivateKeyEntry(String alias, String senha) throws ExcecaoX509Repositorio{
		try{
			// A null senha falls back to the store password. A missing alias returns null rather
			// than throwing. Any other failure, including a failed cast, is reported as
			// ExcecaoChavePrivadaIrrecuperavel.
			String s = senha == null? this.senha:senha;
			return (KeyStore.PrivateKeyEntry)keystore.getEntry(alias, new KeyStore.PasswordProtection(s.toCharArray()));
		}catch(Exception e){
			throw new ExcecaoChavePrivadaIrrecuperavel(e);
		}
	}
	
	/**
	 * Retorna a chave pública especificada pelo Alias no repositório.
	 * 
	 * @param alias
	 *            do certificado a ter o certificado confiável retornado
	 * @return {@link TrustedCertificateEntry}
	 * @throws ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoX509Repositorio
	 */
	public KeyStore.TrustedCertificateEntry getTrustedCertificateEntry(String alias) throws ExcecaoX509Repositorio {
		try {
			// Trusted certificate entries are read without protection parameters, so null is
			// passed. A missing alias returns null.
			return (KeyStore.TrustedCertificateEntry) keystore.getEntry(alias, null);
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.chave.publica", e, args);
		}
	}
	
	/**
	 * Retorna tipo do repositório.
	 *
	 * @return {@link TipoRepositorioArquivo}
	 */
	public TipoRepositorioArquivo getTipoRepositorio() {
		return tipoRepositorio;
	}
	
	/**
	 * Retorna a chave Key especificada pelo Alias no repositório.
	 * 
	 * @param alias
	 * @return {@link Key}
	 * @throws ExcecaoX509Repositorio
	 */
	public Key getKey(String alias) throws ExcecaoX509Repositorio {
		try {
			// The key is read with the store password, so this works only for keys protected with
			// that same password.
			return keystore.getKey(alias, senha.toCharArray());
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.chave", e, args);
		}
	}
	
	/**
	 * Retornar o ISi do certificado a partir do alias informado.
	 *
	 * @param alias correspondente ‚ chave a ser pesquisada Retorna O SignerId {@link SignerId} para manipulaçăo do ISI do
	 * certificado.
	 * @throws ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoX509Repositorio
	 * @return {@link SignerId}
	 * @see RepositorioArquivo#getSignerId(String)
	 */
	public SignerId getSignerId(String alias) throws ExcecaoX509Repositorio {
		try {
			X509Certificate c = (X509Certificate) keystore.getCertificate(alias);
			// The issuer is rebuilt from the principal's RFC 2253 string as a BouncyCastle
			// X500Name. Together with the serial number it identifies the signer in CMS. A missing
			// alias fails here and is reported with the alias as argument.
			X500Name issuer = new X500Name(c.getIssuerX500Principal().getName());
			return new SignerId(issuer, c.getSerialNumber());
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.certificado", e, args);
		}
	}
	
	/**
	 * Salva o repositório.
	 *
	 * @param os OutputStream criado para o arquivo, criado pela camada superior do sistema.
	 * @throws ExcecaoSalvandoArquivoRepositorio
	 * @see RepositorioArquivo#salvar(OutputStream)
	 */
	public void salvar(OutputStream os) throws ExcecaoSalvandoArquivoRepositorio {
		try {
			// The password given at construction protects both the written file and the key
			// entries added by the adicionar methods.
			keystore.store(os, senha.toCharArray());
		} catch (Exception e) {
			throw new ExcecaoSalvandoArquivoRepositorio(e);
		}
	}
	
	/**
	 * Retorna um CertStore via alias.
	 *
	 * @param alias alias
	 * @return certstore
	 * @throws ExcecaoX509Repositorio ExcecaoX509Repositorio
	 */
	public CertStore getCertStore(String alias) throws ExcecaoX509Repositorio {
		Certificate[] certChain;
		try {
			certChain = keystore.getCertificateChain(alias);
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_CADEIA, e);
		}
		List<Certificate> certList = new ArrayList<Certificate>();
		// A null chain yields an empty CertStore instead of an error. This happens when the alias
		// is missing or is not a key entry.
		for (int i = 0; certChain != null && i < certChain.length; i++) {
			certList.add(certChain[i]);
		}
		try {
			// The provider "SUN" is named explicitly for the Collection store, independent of the
			// keystore provider.
			return CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "SUN");
		} catch (Exception e) {
			throw new ExcecaoCarregandoCertStore(e);
		}
	}
	
	/**
	 * Verifica se Ž uma entrada tipo {@link TrustedCertificateEntry}.
	 *
	 * @param alias correspondente ao registro a ser verificado quando ao tipo de entrada
	 * @return boolean
	 * @see RepositorioArquivo#isCertificateEntry(String)
	 */
	public boolean isCertificateEntry(String alias) throws ExcecaoX509Repositorio {
		try {
			return getKeyStore().isCertificateEntry(alias);
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_VERIFICAR, e, args);
		}
	}
	
	/**
	 * Verifica se Ž uma entrada tipo {@link TrustedCertificateEntry}.
	 *
	 * @param certificado correspondente ao registro a ser verificado quando a ser do tipo de entrada
	 * @see RepositorioArquivo#isCertificateEntry(X509Certificado)
	 * @return boolean
	 */
	public boolean isCertificateEntry(X509Certificado certificado) throws ExcecaoX509Repositorio {
		String alias = getAlias(certificado);
		return isCertificateEntry(alias);
	}
	
	/**
	 * Verifica se Ž uma entrada tipo {@link PrivateKeyEntry}.
	 *
	 * @param alias correspondente ao registro a ser verificado quando a ser do tipo
	 * @see RepositorioArquivo#isKeyEntry(String)
	 * @return boolean
	 */
	public boolean isKeyEntry(String alias) throws ExcecaoX509Repositorio {
		try {
			return getKeyStore().isKeyEntry(alias);
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_VERIFICAR, e, args);
		}
	}
	
	/**
	 * Verifica se Ž uma entrada tipo {@link PrivateKeyEntry}.
	 *
	 * @param certificado correspondente ao certificado a ser verificado quando a ser do tipo de entrada
	 * @see RepositorioArquivo#isKeyEntry(X509Certificado)
	 * @return boolean
	 */
	public boolean isKeyEntry(X509Certificado certificado) throws ExcecaoX509Repositorio {
		String alias = getAlias(certificado);
		return isKeyEntry(alias);
	}
	
	/**
	 * Adicionar.
	 *
	 * @param arquivo the arquivo
	 * @throws ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoX509Repositorio
	 * @see RepositorioArquivo#adicionar(RepositorioArquivo)
	 */
	private void adicionar(RepositorioArquivo arquivo) throws ExcecaoX509Repositorio{
		// The source is a fresh instance, so its filter is on and getTodosAlias lists only its key
		// entries. Each key entry is read with the source's store password and protected again
		// with this store's password. Because setEntry replaces an existing alias, an alias
		// already present here is overwritten.
		for(String alias : arquivo.getTodosAlias()){
			boolean keyEntry = arquivo.isKeyEntry(alias);
			KeyStore.Entry entry;
			if (keyEntry)
				entry = arquivo.getPrivateKeyEntry(alias, null);
			else
				entry = arquivo.getTrustedCertificateEntry(alias);
			
			// A null entry aborts the whole copy. Entries already copied in earlier iterations
			// stay in this store.
			if(entry == null)
				throw new ExcecaoAliasNaoEncontrado();
			
			try{
				if (keyEntry)
					getKeyStore().setEntry(alias, entry, new KeyStore.PasswordProtection(senha.toCharArray()));
				else
					getKeyStore().setCertificateEntry(alias, ((KeyStore.TrustedCertificateEntry)entry).getTrustedCertificate());
			}catch (Exception e) {
				Object[] args = { alias };
				throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_ADICIONAR_CERTIFICADO, e, args);
			}
		}
	}
	
	/**
	 * Adicionar.
	 *
	 * @param arquivo the arquivo
	 * @param alias the alias
	 * @throws ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoX509Repositorio
	 * @see RepositorioArquivo#adicionar(RepositorioArquivo)
	 */
	private void adicionar(RepositorioArquivo arquivo, String alias) throws ExcecaoX509Repositorio{
		boolean keyEntry = arquivo.isKeyEntry(alias);
		KeyStore.Entry entry = null;
		try {
			if (keyEntry) {
				String s = arquivo.senha;
				entry = arquivo.getKeyStore().getEntry(alias, new KeyStore.PasswordProtection(s.toCharArray()));
			} else {
				entry = arquivo.getKeyStore().getEntry(alias, null);
			}
		}
		catch (Exception t) {
			throw new ExcecaoX509Repositorio(t);
		}
		if (entry == null) {
			throw new ExcecaoAliasNaoEncontrado();
		}
		try {
			getKeyStore().setEntry(alias, entry, new KeyStore.PasswordProtection(keyEntry? senha.toCharArray():null));
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_ADICIONAR_CERTIFICADO, e, args);
		}
	}

	/**
	 * Adiciona a chave do alias informado, obtida do arquivo, com a cadeia de certificação fornecida.
	 * 
	 * @param arquivo
	 * @param alias
	 * @param cadeia
	 * @throws ExcecaoX509Repositorio
	 */
	private void adicionarComCadeia(RepositorioArquivo arquivo, String alias, X509Certificado[] cadeia) throws ExcecaoX509Repositorio {
		try {
			// The key is read from the source with the source's store password. The chain given by
			// the caller replaces the source's chain. It is passed in the given order, and
			// KeyStore requires the first element to be the certificate of this private key. The
			// key is protected with this store's password.
			Key key = arquivo.getKey(alias);
			if (key == null)
				throw new ExcecaoAliasNaoEncontrado();
			Certificate[] cadeiaCert = new Certificate[cadeia.length];
			for (int i = 0; i < cadeia.length; i++) {
				cadeiaCert[i] = cadeia[i].getX509Certificate();
			}
			keystore.setKeyEntry(alias, key, senha.toCharArray(), cadeiaCert);
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_ADICIONAR_CERTIFICADO, e, args);
		}
	}
	
	/**
	 * Adicionar.
	 *
	 * @param tipo {@link TipoRepositorioArquivo tipo de repositório de chaves}
	 * @param repositorio caminho do repositório
	 * @param alias aliados do certificado e chave a ser adicionado no repositório em uso
	 * @param senha senha do repositório solicitado.
	 * @throws ExcecaoSenhaInvalida
	 * @throws ExcecaoArquivoRepositorioInvalido
	 * @throws ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoX509Repositorio
	 * @throws ExcecaoArquivoInexistente
	 * @throws FileNotFoundException
	 */
	@Override
	@Deprecated
	public void adicionar(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha) throws ExcecaoSenhaInvalida, ExcecaoAliasNaoEncontrado, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio, FileNotFoundException {
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha, providerBC);
		adicionar(arquivo, alias);
	}
	
	@Override
	@Deprecated
	public void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha, providerBC);
		adicionar(arquivo);
	}
	
	@Override
	@Deprecated
	public void adicionar(TipoRepositorioArquivo tipo, String repositorio, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio, FileNotFoundException {
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha, providerBC);
		adicionar(arquivo);
	}
	
	@Override
	@Deprecated
	public void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha) throws ExcecaoSenhaInvalida, ExcecaoAliasNaoEncontrado, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha, providerBC);
		adicionar(arquivo, alias);
	}
	
	/**
	 * Adicionar com cadeia.
	 *
	 * @param tipo {@link TipoRepositorioArquivo tipo de repositório de chaves}
	 * @param repositorio caminho do repositório
	 * @param alias aliados do certificado e chave a ser adicionado no repositório em uso
	 * @param senha senha do repositório solicitado.
	 * @param cadeia cadeia {@link X509Certificado}
	 * @throws ExcecaoSenhaInvalida
	 * @throws ExcecaoArquivoRepositorioInvalido
	 * @throws ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoX509Repositorio
	 * @throws ExcecaoArquivoInexistente
	 * @throws FileNotFoundException
	 */
	@Override
	@Deprecated
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha,
			X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio, ExcecaoArquivoInexistente, FileNotFoundException {
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha, providerBC);
		adicionarComCadeia(arquivo, alias, cadeia);
	}
	
	@Override
	@Deprecated
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha, X509Certificado[] cadeia)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha, providerBC);
		adicionarComCadeia(arquivo, alias, cadeia);
	}
	
	/**
	 * <p>Salva o repositório.</p>
	 *
	 * @param caminho correspondente ao diretório de salvamento do repositório no sistema de arquivos.
	 * @param nome nome a ser aplicado para o arquivo repositório.
	 * @throws ExcecaoSalvandoArquivoRepositorio
	 */
	@Deprecated
	public void salvar(String caminho, String nome) throws ExcecaoSalvandoArquivoRepositorio {
		try {
			// The file name is the directory, the system separator, the name and the type's
			// default extension. Example: caminho "/tmp" and nome "loja" give "/tmp/loja."
			// followed by that extension on Unix.
			OutputStream os = new FileOutputStream(caminho + System.getProperty("file.separator") + nome + "." + tipoRepositorio.getExtencaoPadrao());
			try {
				salvar(os);
			} finally {
				os.close();
			}
		} catch (Exception e) {
			throw new ExcecaoSalvandoArquivoRepositorio(e.getMessage(), e);
		}
	}
	
}

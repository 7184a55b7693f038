/*
 * Exposes the certificate stores reached through the "bry-jce-msks" JCA provider as one lazily
 * built singleton repository. The personal store "MY" comes from a KeyStoreLocator and is fetched
 * again by getKeyStore on many calls, while "ADDRESSBOOK", "CA" and "ROOT" are opened once in the
 * constructor. Lookups, counts and listings work on the personal store, and while
 * filtrarCertificadosSemChavePrivada is true (the default) the counts and listings leave out
 * aliases without a private key. Entries read from a key store file through RepositorioArquivo are
 * written through a freshly loaded MSKeyStoreMYJNI rather than through a KeyStore object.
 * Certificate chains come from the personal store entry or, when it has none, from walking issuer
 * names through the CA and ROOT cert stores.
 */
package br.com.seldetra.x509.repositorios.windows;

import br.com.seldetra.jce.provider.ms.BRyJCEMSKSProvider;
import br.com.seldetra.jce.provider.ms.csp.CspInfo;
import br.com.seldetra.jce.provider.ms.excecoes.ExcecaoJCEMSKSCertStore;
import br.com.seldetra.jce.provider.ms.excecoes.ExcecaoJCEMSKSKeyStore;
import br.com.seldetra.jce.provider.ms.excecoes.ExcecaoJCEMSKSUnrecoverableKey;
import br.com.seldetra.jce.provider.ms.keyStore.MSKeyStoreMYJNI;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoArquivoInexistente;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoSenhaInvalida;
import br.com.seldetra.x509.repositorios.api.FabricaDeKeyStoreLocator;
import br.com.seldetra.x509.repositorios.api.KeyStoreLocator;
import br.com.seldetra.x509.repositorios.api.RepositorioAbstract;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.seldetra.x509.repositorios.api.TipoRepositorio;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoAliasNaoEncontrado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoArquivoRepositorioInvalido;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.repositorios.utils.TipoRepositorioEnum;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * Classe para realizar operações no repositório do sistema operacional
 * Windows. É uma classe singleton e para seu carregamento deve-se usar
 * o método getInstance.
 *
 */
public class RepositorioBRy extends RepositorioAbstract implements IRepositorio {

	/**
	 * Certificados relacionados a pessoa. Ex.: Certificados de equipamentos, servidores.
	 */
	public final static String PESSOAL = "MY";
	/**
	 * Certificados de outras pessoas. Ex.: Certificados de usuários externos, equipamentos, sites, etc
	 */
	public final static String OUTROS = "ADDRESSBOOK";
	/**
	 * Certificados de autoridades certificadoras
	 */
	public final static String AC = "CA";
	/**
	 * Certificados de autoridades certificadoras raiz
	 */
	public final static String AC_RAIZ = "ROOT";


	static {
		//se o provider não estiver carregado ainda
		if(Security.getProvider("bry-jce-msks") == null){
			// Registers the provider only when none is present under "bry-jce-msks"; the
			// constructor's KeyStore.getInstance calls name that provider and would throw
			// NoSuchProviderException if it were not registered first.
			Security.addProvider(new BRyJCEMSKSProvider());
		}		
	}
	/**
	 * Lazily created singleton; it stays null after a failed construction, so the next getInstance
	 * call tries again. getTodosCertificados(TipoRepositorioEnum) reads cert stores through this
	 * static reference.
	 */
	private static RepositorioBRy repositorio;
	/**
	 * Objeto para carregamento do repositório nativo do windows
	 */
	private KeyStoreLocator msKsLocator;
	/**
	 * Objeto JKS do repositório pessoal
	 */
	private KeyStore ksMY;
	/**
	 * Objeto JKS do repositório de certificados de terceiros
	 */
	private KeyStore ksADDRESSBOOK;
	/**
	 * Objeto JKS do repositório de certificados de autoridades certificadoras
	 */
	private KeyStore ksCA;
	/**
	 * Objeto JKS do repositório de certificados de autoridades certificadoras raizes
	 */
	private KeyStore ksROOT;
	/**
	 * Lista de objetos JKS para percorrer todos os repositórios.
	 */
	private List<KeyStore> keyStores;

	/**
	 * Source of device details for personal-store aliases, read by getInformacoesDispositivo.
	 */
	private CspInfo csp;

	/**
	 * Holds the store most recently created by getCertStore(); each call to it replaces this
	 * value.
	 */
	private CertStore certStore;

	/**
	 * While true, counts and listings of the personal store skip aliases that are not key entries;
	 * changed through setFiltrarCertificadosSemChavePrivada.
	 */
	private boolean filtrarCertificadosSemChavePrivada = true;


	/**
	 * Construtor privado para ser singleton.
	 * <br>
	 * @throws ExcecaoX509Repositorio Lançada em caso de erro carregando o repositório do sistema operacional Windows.
	 */
	private RepositorioBRy() throws ExcecaoX509Repositorio{
		try{
			// Only the personal store is obtained through the locator, which first has the
			// provider loaded; getKeyStore repeats the same lookup later.
			msKsLocator = FabricaDeKeyStoreLocator.getKeyStoreLocator();
			msKsLocator.carregarProvider("bry-jce-msks");
			ksMY = msKsLocator.getKeyStore("bry-jce-msks");

			ksADDRESSBOOK = KeyStore.getInstance(OUTROS, "bry-jce-msks");
			// load(null, null) initializes a KeyStore without an input stream; until a KeyStore is
			// loaded its other methods throw KeyStoreException.
			ksADDRESSBOOK.load(null,null);

			ksCA = KeyStore.getInstance(AC, "bry-jce-msks");
			ksCA.load(null, null);

			ksROOT = KeyStore.getInstance(AC_RAIZ, "bry-jce-msks");
			ksROOT.load(null,null);

			// The list keeps the four instances made here, including this first ksMY; later
			// getKeyStore calls replace ksMY but not its entry in this list.
			keyStores = new ArrayList<KeyStore>(3);
			keyStores.add(ksMY);
			keyStores.add(ksADDRESSBOOK);
			keyStores.add(ksCA);
			keyStores.add(ksROOT);

			csp = new CspInfo();
		}
		catch (Exception e) {
			// Any failure, checked or not, becomes ExcecaoX509Repositorio with message key
			// excecao.x509.repositorio.carregando and arguments (WINDOWS, cause message).
			Object[] args = {TipoRepositorio.WINDOWS, e.getMessage()};
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.carregando", e, args);
		}
	}

	/**
	 * Método pare recuperar o objeto RepositorioBRy. É uma classe singleton. 
	 * <br>
	 * @return RepositorioBRy Objeto singleton.
	 * @throws ExcecaoX509Repositorio Lançada em caso de erro carregando o repositório do sistema operacional Windows.
	 */
	public static RepositorioBRy getInstance() throws ExcecaoX509Repositorio{
		// The first call that completes construction stores the instance; later calls return it
		// without touching the provider again.
		if(repositorio == null){
			repositorio = new RepositorioBRy();		
		}
		return repositorio;
	}


	@Override
	public void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String senha)throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoX509Repositorio{
		// Reads the file store with senha, then copies each alias it holds: key entries are read
		// with senha as their password, others as trusted certificate entries.
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha);
		List<String> aliases = arquivo.getTodosAlias();
		for(String alias:aliases){
			boolean keyEntry = arquivo.isKeyEntry(alias);
			KeyStore.Entry entry = null;
			if(keyEntry)
				entry = arquivo.getPrivateKeyEntry(alias, senha);
			else
				entry = arquivo.getTrustedCertificateEntry(alias);
			// A missing entry stops the loop with ExcecaoAliasNaoEncontrado; entries copied in
			// earlier iterations stay in the personal store.
			if(entry == null)
				throw new ExcecaoAliasNaoEncontrado();
			try{
				// Each entry is written through a newly loaded MSKeyStoreMYJNI with a null alias
				// and an empty password, not through ksMY, so no alias from the file is passed on.
				getKeyStoreSpi().engineSetEntry(null, entry, new KeyStore.PasswordProtection(new char[0]));
			}
			catch (ExcecaoJCEMSKSKeyStore e) {
				// Provider store exceptions keep their message and getChave() value; any other
				// exception is wrapped as it is.
				throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
			} catch (Exception e) {
				throw new ExcecaoX509Repositorio(e);
			}
		}
	}
	@Override
	public void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String alias, String senha)throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio{
		// Opens the file store and copies only the named alias through the private adicionar.
		adicionar(new RepositorioArquivo(tipo, repositorio, senha), alias, senha);
	}
	@Override
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, InputStream repositorio, String alias, String senha, X509Certificado[] cadeia)throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio{
		// Opens the file store and copies the named key entry with cadeia in place of its
		// certificate chain.
		adicionarComCadeia(new RepositorioArquivo(tipo, repositorio, senha), alias, senha, cadeia);
	}
	@Override
	public String getAlias(X509Certificado certificado) throws ExcecaoX509Repositorio{
		try{
			// Searches only the personal store as last fetched; per KeyStore.getCertificateAlias
			// the result is null when no entry holds this certificate.
			return ksMY.getCertificateAlias(certificado.getX509Certificate());
		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
		} 
		catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}
	@Override
	public List<X509Certificado> getCadeiaCertificacao(String alias)throws ExcecaoX509Repositorio{
		// The HashSet drops repeated chain certificates but loses their order; ordering is left to
		// ordenarCadeiaCertificacaoRepositorio, which gets the alias's own certificate as its
		// starting point.
		Set<X509Certificado> certificados = new HashSet<X509Certificado>();
		Certificate[] certChain = null;
		try {
			// An alias absent from the personal store, or one without a chain, leaves the set
			// empty; the X509Certificado overload then builds the chain from the CA and ROOT
			// stores instead.
			if(ksMY.containsAlias(alias)){
				certChain = ksMY.getCertificateChain(alias);
				if(certChain != null){
					for(Certificate cert:certChain){
						// Each chain certificate is labelled with its alias in the CA store;
						// KeyStore.getCertificateAlias gives null when the CA store does not hold
						// it.
						X509Certificado certificado = new X509Certificado(cert, ksCA.getCertificateAlias(cert));
						certificados.add(certificado);
	}
				}
			}
		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
		} catch (ExcecaoCertificado e) {
			throw new ExcecaoX509Repositorio(e);
		} 
		catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}

		// getCertificado(alias) fetches the personal store again and returns null for an unknown
		// alias, so the starting certificate passed here can be null when the set is empty.
		return ordenarCadeiaCertificacaoRepositorio(getCertificado(alias), new ArrayList<X509Certificado>(certificados));
	}
	@Override
	public List<X509Certificado> getCadeiaCertificacao(X509Certificado x509Certificado)throws ExcecaoX509Repositorio{
		// The personal store's chain is tried first; only an empty result switches to walking
		// issuers.
		String alias = getAlias(x509Certificado);
		List<X509Certificado> cadeia = getCadeiaCertificacao(alias);
		if(cadeia.isEmpty()){
			Set<X509Certificado> retorno = new HashSet<X509Certificado>();
			// At each step CA is searched before ROOT; the walk adds issuers only, so
			// x509Certificado itself is passed separately to the ordering.
			getCadeiaCertificacao(x509Certificado, retorno, getCertStore(AC), getCertStore(AC_RAIZ));
			cadeia.addAll(retorno);
			return ordenarCadeiaCertificacaoRepositorio(x509Certificado, cadeia);
		}
		return cadeia;
	}

	@Override
	public X509Certificado getCertificado(String alias) throws ExcecaoX509Repositorio{
		X509Certificado cc = null;

		try{

			// getKeyStore refreshes ksMY, so the following getCertificate reads the same fresh
			// store; an unknown alias returns null rather than throwing.
			if(getKeyStore().containsAlias(alias)){
				Certificate c = ksMY.getCertificate(alias);
				cc = new X509Certificado(c, alias);
			}


			return cc;

		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			// Every failure in this method, including ones unrelated to the alias, surfaces as
			// ExcecaoAliasNaoEncontrado.
			throw new ExcecaoAliasNaoEncontrado(e.getMessage(), e.getChave(), e);
		} 
		catch (ExcecaoCertificado e) {
			throw new ExcecaoAliasNaoEncontrado(e);
		}
		catch (Exception e) {
			throw new ExcecaoAliasNaoEncontrado(e);
		}

	}
	
	@Override
	public X509Certificado getCertificadoPorEmissorSerial(
			String emissorDN, BigInteger serial) throws ExcecaoX509Repositorio {
		
		X509Certificado certificado = null;
		
		// A new personal cert store is created on each call; the selector requires serial and
		// issuer name to match together.
		CertStore cs = getCertStore(PESSOAL);
		
		X509CertSelector certSelector = new X509CertSelector();
		certSelector.setSerialNumber(serial);		
		
		try {
			// X509CertSelector.setIssuer(String) parses the DN and throws IOException for a
			// malformed name, which is wrapped below.
			certSelector.setIssuer(emissorDN);			
			
			Collection<? extends Certificate> cert = cs.getCertificates(certSelector);
			
			if(cert != null && !cert.isEmpty()){
				// Only the first match is kept; with no match the method returns null.
				certificado = new X509Certificado(cert.iterator().next());
			}
		}
		catch (ExcecaoJCEMSKSCertStore e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
		}
		catch (ExcecaoCertificado e) {
			throw new ExcecaoX509Repositorio(e);
		}
		catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
		
		return certificado;
	}

	@Override
	public PrivateKey getChavePrivada(String alias, String senha)throws ExcecaoChavePrivadaIrrecuperavel{
		try{
			// Uses ksMY as last fetched without refreshing it; an unknown alias gives null, not an
			// exception.
			if(!ksMY.containsAlias(alias))
				return null;

			// A null senha becomes a null password; an entry that is not a private key fails the
			// cast, and the ClassCastException is wrapped as ExcecaoChavePrivadaIrrecuperavel.
			return (PrivateKey)ksMY.getKey(alias, senha != null ? senha.toCharArray() : null);
		}
		catch (ExcecaoJCEMSKSUnrecoverableKey e) {
			// Both provider exception types keep their message and getChave() value; anything else
			// is wrapped without them.
			throw new ExcecaoChavePrivadaIrrecuperavel(e.getMessage(), e.getChave(), e);
		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			throw new ExcecaoChavePrivadaIrrecuperavel(e.getMessage(), e.getChave(), e);
		}
		catch (Exception e) {
			throw new ExcecaoChavePrivadaIrrecuperavel(e);
		}
	}
	@Override
	public PublicKey getChavePublica(String alias)throws ExcecaoX509Repositorio{
		try{
			// Looks in the refreshed personal store; an alias without a certificate gives null.
			Certificate cer = getKeyStore().getCertificate(alias);
			if(cer == null)
				return null;
			return cer.getPublicKey();
		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}
	@Override
	public KeyStore getKeyStore()throws ExcecaoX509Repositorio{
		// Each call asks the locator again and replaces ksMY, so methods that use ksMY directly
		// see whatever store the last call here returned.
		ksMY = msKsLocator.getKeyStore("bry-jce-msks");
		return ksMY;
	}
	@Override
	public int getNumeroCertificados()throws ExcecaoX509Repositorio{
		try {
			// Filtered count walks ksMY aliases and counts key entries only; for example, five
			// aliases of which three hold private keys give 3, or 5 when unfiltered.
			if(filtrarCertificadosSemChavePrivada){
				int total = 0;
				Enumeration<String> aliases = ksMY.aliases();
				while(aliases.hasMoreElements()){
					String alias = aliases.nextElement();
					if(ksMY.isKeyEntry(alias))
						total++;
				}
				return total;
			}
			else
				return getKeyStore().size();
		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}
	@Override
	public Provider getProvider(String alias)throws ExcecaoX509Repositorio{
		// The alias is not consulted; each getProvider overload returns the provider of the
		// freshly fetched personal store.
		return getKeyStore().getProvider();
	}
	@Override
	public Provider getProvider(X509Certificado alias)throws ExcecaoX509Repositorio{
		return getKeyStore().getProvider();
	}
	@Override
	public List<String> getTodosAlias() throws ExcecaoX509Repositorio{
		List<String> aliases = new ArrayList<String>();
		Enumeration<String> aliasesEnum;
		try {
			// Failure to list the aliases aborts the call, while failures for single aliases below
			// are swallowed and those aliases are left out.
			aliasesEnum = getKeyStore().aliases();
		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
		}
		catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
		while(aliasesEnum.hasMoreElements()){
			String alias = aliasesEnum.nextElement();
			try {
				// getKeyStore is called again for every alias, so the filter reads a freshly
				// fetched store each time.
				if(!filtrarCertificadosSemChavePrivada || getKeyStore().isKeyEntry(alias)){
					aliases.add(alias);
	}
			}catch (Exception e) {
			}
		}
		return aliases;
	}



	@Override
	public List<X509Certificado> getTodosCertificados()throws ExcecaoX509Repositorio{
		// Gathering into a HashSet makes equal X509Certificado objects collapse into one, and the
		// returned list has no fixed order.
		Set<X509Certificado> certificados = new HashSet<X509Certificado>();
		try{
			Enumeration<String> aliases = getKeyStore().aliases();
			while(aliases.hasMoreElements()){
				String alias = aliases.nextElement();
				try{
					// An exception for a single alias is ignored and that alias is skipped; an
					// alias without a certificate is skipped too.
					if(!filtrarCertificadosSemChavePrivada || ksMY.isKeyEntry(alias)){
						Certificate certificado = ksMY.getCertificate(alias);
						if(certificado != null){
							certificados.add(new X509Certificado(certificado, alias));
						}
					}
				}
				catch (Exception e) {
				}
			}
		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
		return new ArrayList<X509Certificado>(certificados);
	}
	@Override
	public List<X509Certificado> getTodosCertificados(TipoRepositorioEnum tipo) throws ExcecaoX509Repositorio{
		Set<X509Certificado> certificados = null;
		try{
			CertStore cs = null;

			// Maps the enum onto the store names; a null tipo throws NullPointerException at the
			// switch itself, and both that and the default case end up in the wrapped exception
			// below.
			switch (tipo) {
			case PESSOAL:
				cs = repositorio.getCertStore(PESSOAL);
				break;
			case OUTROS:
				cs = repositorio.getCertStore(OUTROS);
				break;
			case AC:
				cs = repositorio.getCertStore(AC);
				break;
			case RAIZ:
				cs = repositorio.getCertStore(AC_RAIZ);
				break;
			default:
				throw new NullPointerException("Tipo de Repositorio não deve ser nulo");
			}

			// Per CertStore.getCertificates, a null selector selects every certificate in the
			// store.
			Collection<? extends Certificate> certs = cs.getCertificates(null);

			certificados = new HashSet<X509Certificado>();

			for ( Certificate certificate: certs ) {
				try{
					if(certificate == null) continue;
					// Only the personal store applies the private-key filter, by mapping each
					// certificate back to its alias in ksMY.
					if(tipo != TipoRepositorioEnum.PESSOAL){
						certificados.add(new X509Certificado(certificate));
					}
					else{
						if(!filtrarCertificadosSemChavePrivada || ksMY.isKeyEntry(ksMY.getCertificateAlias(certificate)))
							certificados.add(new X509Certificado(certificate));
					}
				}
				catch (Exception e) {}
			}

		} catch ( Exception cpe ) {
			// Any failure in this method is reported with key
			// excecao.x509.repositorio.certificados.tipo and the requested type as its argument.
			Object[] args = {tipo};
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.certificados.tipo", cpe, args);
		}
		return new ArrayList<X509Certificado>(certificados);
	}
	@Override
	public boolean hasAlias(String alias)throws ExcecaoX509Repositorio{
		try {
			// Checks the freshly fetched personal store only.
			return getKeyStore().containsAlias(alias);
		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}
	@Override
	public boolean hasCertificado(X509Certificado cert)throws ExcecaoX509Repositorio{
		try {
			// The alias comes from ksMY and the check from the refreshed store; for a certificate
			// not held there, containsAlias receives null.
			return getKeyStore().containsAlias(ksMY.getCertificateAlias(cert.getX509Certificate()));
		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}
	@Override
	public void remover(String alias) throws ExcecaoX509Repositorio{
		try{
			// Both branches delete by alias from ksMY, so key entries and certificate entries are
			// removed alike.
			if(ksMY.isCertificateEntry(alias)){
				ksMY.deleteEntry(alias);
			}
			else{
				ksMY.deleteEntry(alias);
			}
		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}	
	@Override
	public void remover(X509Certificado certificado)throws ExcecaoX509Repositorio{
		// The alias is resolved through getAlias first; a certificate not in the personal store
		// yields a null alias for the checks below.
		String alias = getAlias(certificado);
		try{
			if(ksMY.isCertificateEntry(alias)){
				ksMY.deleteEntry(alias);
			}
			else{
				ksMY.deleteEntry(alias);
			}
		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}

	/**
	 * Accepts a profile but does nothing with it; all setup happens in the constructor.
	 */
	@Override
	public void inicializa(String perfil) throws ExcecaoX509Repositorio{

	}

	@Override
	public Provider getProvider() throws ExcecaoX509Repositorio {
		return getKeyStore().getProvider();
	}
	@Override
	public void setFiltrarCertificadosSemChavePrivada(boolean filtrar) {
		// Only affects counts and listings made after this call.
		filtrarCertificadosSemChavePrivada = filtrar;
	}

	public Map<String, String> getInformacoesDispositivo(String alias){
		// Always queries the personal store, whatever store the alias came from.
		return csp.getInformations(PESSOAL, alias);
	}

	public CertStore getCertStore(String tipo) throws ExcecaoX509Repositorio {
		try{ 
			// A new CertStore of type tipo is created on every call; tipo must be a store name the
			// provider accepts, such as the constants above, and any other value fails with a
			// wrapped exception.
			return CertStore.getInstance(tipo, new CollectionCertStoreParameters(), "bry-jce-msks");
		}catch(Exception e){
			throw new ExcecaoX509Repositorio(e);
		}
	}


	public CertStore getCertStore() throws ExcecaoX509Repositorio {
		try {
			// Unlike getCertStore(String), this passes null parameters and keeps the new instance
			// in certStore before returning it.
			certStore = CertStore.getInstance(PESSOAL, null, "bry-jce-msks");
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
		return certStore;
	}

	/**
	 * Método para pegar a implementação da classe KeyStoreSpi, ou seja, o objeto com a lógica do
	 * KeyStore independente dos artefatos de JKS.
	 * <br>
	 * @return Objeto KeyStoreSpi.
	 */
	public KeyStoreSpi getKeyStoreSpi(){
		// A new MSKeyStoreMYJNI per call, loaded with no stream and no password before it is used;
		// the adicionar methods write through this object rather than through ksMY.
		MSKeyStoreMYJNI msKsSPI = new MSKeyStoreMYJNI();
		msKsSPI.engineLoad(null, null);
		return msKsSPI;
	}

	/**
	 * Método para recuperar a entrada de chave privada de um certificado específigo.
	 * <br>
	 * @param alias String contendo a aliava do certificado.
	 * @param senha String contendo a senha do certificado.
	 * @return Objeto PrivateKeyEntry contendo chave privada e seu certificado independente dos artefatos de JKS.
	 * @throws ExcecaoX509Repositorio Lançado em caso de erro ao tentar recuperar a entrada de chave privada.
	 */
	public KeyStore.PrivateKeyEntry getPrivateKeyEntry(String alias, String senha)throws ExcecaoX509Repositorio{
		try {
			// senha must not be null, since toCharArray on null throws inside the try and is
			// wrapped; an entry that is not a private key entry fails the cast and is wrapped too.
			return (KeyStore.PrivateKeyEntry)getKeyStore().getEntry(alias, new KeyStore.PasswordProtection(senha.toCharArray()));
		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}



	/**
	 * Método para recuperar a entrada contendo um certificado confiável específico.
	 * <br>
	 * @param alias String alias do objeto X509Certificate.
	 * @return Objeto TrustedCertificateEntry independente dos artefatos de JKS.
	 * @throws ExcecaoX509Repositorio Lançado em caso de erro ao tentar recuperar a entrada do certificado confiável.
	 */
	public KeyStore.TrustedCertificateEntry getTrustedCertificateEntry(String alias) throws ExcecaoX509Repositorio{
		try{
			// No protection parameter is sent, as trusted certificate entries are read without a
			// password; a key entry at this alias fails the cast and is wrapped.
			return (KeyStore.TrustedCertificateEntry)getKeyStore().getEntry(alias, null);
		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}
	public boolean isCertificateEntry(String alias) throws ExcecaoX509Repositorio{
		try{
			// Checks the freshly fetched personal store.
			return getKeyStore().isCertificateEntry(alias);
		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}
	public boolean isCertificateEntry(X509Certificado certificado)throws ExcecaoX509Repositorio{
		try{
			// A certificate not in the personal store gives a null alias from getAlias, which is
			// then checked in the refreshed store.
			return getKeyStore().isCertificateEntry(getAlias(certificado));
		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
		} catch (Exception e){
			throw new ExcecaoX509Repositorio(e);
		}
	}
	public boolean isKeyEntry(String alias) throws ExcecaoX509Repositorio{
		try{
			// Checks the freshly fetched personal store.
			return getKeyStore().isKeyEntry(alias);
		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}
	public boolean isKeyEntry(X509Certificado certificado) throws ExcecaoX509Repositorio{
		try{
			// Same alias resolution as isCertificateEntry(X509Certificado), testing for a key
			// entry instead.
			return getKeyStore().isKeyEntry(getAlias(certificado));
		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}
	/**
	 * Copies one alias from the file store, reading it as a private key entry with senha when it
	 * is a key entry and as a trusted certificate entry otherwise.
	 */
	private void adicionar(RepositorioArquivo arquivo, String alias, String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio{
		KeyStore.Entry entry = null;
		boolean keyEntry = arquivo.isKeyEntry(alias);
		if(keyEntry)
			entry = arquivo.getPrivateKeyEntry(alias, senha);
		else
			entry = arquivo.getTrustedCertificateEntry(alias);
		// A missing entry throws ExcecaoAliasNaoEncontrado before anything is written.
		if(entry == null)
			throw new ExcecaoAliasNaoEncontrado();
		try{
			getKeyStoreSpi().engineSetEntry(null, entry, new KeyStore.PasswordProtection(new char[0]));
		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}
	/**
	 * Only key entries are accepted; a certificate-only alias leaves entry null and throws
	 * ExcecaoAliasNaoEncontrado.
	 */
	private void adicionarComCadeia(RepositorioArquivo arquivo, String alias, String senha, X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio{
		KeyStore.PrivateKeyEntry entry = null;
		boolean keyEntry = arquivo.isKeyEntry(alias);
		if(keyEntry)
			entry = arquivo.getPrivateKeyEntry(alias, senha);

		if(entry == null)
			throw new ExcecaoAliasNaoEncontrado();
		// cadeia keeps its given order, and KeyStore.PrivateKeyEntry treats element 0 as the
		// private key's certificate; an empty chain, or a first certificate whose key algorithm
		// differs from the private key's, makes that constructor throw IllegalArgumentException,
		// wrapped below.
		X509Certificate[] certsCadeia = new X509Certificate[cadeia.length];
		for(int i=0; i<cadeia.length;i++)
			certsCadeia[i] = cadeia[i].getX509Certificate();
		try{
			// The chain read from the file is dropped and replaced by cadeia before writing.
			entry = new KeyStore.PrivateKeyEntry(entry.getPrivateKey(), certsCadeia);
			getKeyStoreSpi().engineSetEntry(null, entry, new KeyStore.PasswordProtection(new char[0]));
		}
		catch (ExcecaoJCEMSKSKeyStore e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e);
		}
	}
	private void getCadeiaCertificacao(X509Certificado x509Certificado, Set<X509Certificado> retorno, CertStore... certStores) throws ExcecaoX509Repositorio {
		if(!x509Certificado.isAutoAssinadoSimples()){
			X509CertSelector certSelector = new X509CertSelector();
			// Candidates must have a subject equal to this certificate's issuer name; no key
			// identifiers are compared, so the first name match is taken.
			certSelector.setSubject(x509Certificado.getX509Certificate().getIssuerX500Principal());

			boolean encontrou = false;
			// encontrou ends the search at the first store holding the issuer, so CA wins over
			// ROOT when both hold it.
			for(int i = 0; !encontrou && i < certStores.length; i++){
				CertStore cs = certStores[i];		
				try {						
	
					Collection<? extends Certificate> cert = cs.getCertificates(certSelector);
	
					if(cert != null && !cert.isEmpty()){
						X509Certificado certificado = null;
	
						certificado = new X509Certificado(cert.iterator().next());
						retorno.add(certificado);
						// The recursion runs before encontrou is set, so the whole upward path
						// continues from the certificate found in the first store that answered.
						getCadeiaCertificacao(certificado, retorno, certStores);
							encontrou = true;
					}		
				}
				catch (ExcecaoJCEMSKSCertStore e) {
					throw new ExcecaoX509Repositorio(e.getMessage(), e.getChave(), e);
				}
				catch (ExcecaoCertificado e) {
					throw new ExcecaoX509Repositorio(e);
				}
				catch (Exception e) {
					throw new ExcecaoX509Repositorio(e);
				}
			}
			
		}
	}
	/**********************

	 **********************
	 **********************
	 * Método depreciados *
	 **********************
	 **********************

	 */
	@Deprecated
	@Override
	public void adicionar(TipoRepositorioArquivo tipo, String repositorio, String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio, FileNotFoundException{
		// A missing path throws FileNotFoundException here, before the try; once the file is open,
		// the finally block closes the stream even if adicionar fails.
		FileInputStream in = new FileInputStream(repositorio);
		try {
			adicionar(tipo, in, senha);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
	@Deprecated
	@Override
	public void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio{
		// Wraps the bytes in a stream; a ByteArrayInputStream needs no closing.
		adicionar(tipo, new ByteArrayInputStream(repositorio), senha);
	}
	@Deprecated
	@Override
	public void adicionar(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio, FileNotFoundException{
		// Same open-then-close-in-finally pattern as the path overload above, copying only the
		// named alias.
		FileInputStream in = new FileInputStream(repositorio);
		try {
			adicionar(tipo, in, alias, senha);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
	@Deprecated
	@Override
	public void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio{
		// Wraps the bytes in a stream for the single-alias overload.
		adicionar(tipo, new ByteArrayInputStream(repositorio), alias, senha);
	}
	@Deprecated
	@Override
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha, X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado, ExcecaoArquivoInexistente, ExcecaoX509Repositorio, FileNotFoundException{
		// Same open-then-close-in-finally pattern, copying the named key entry with cadeia as its
		// chain.
		FileInputStream in = new FileInputStream(repositorio);
		try {
			adicionarComCadeia(tipo, in, alias, senha, cadeia);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
	@Deprecated
	@Override
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha, X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio{
		// Wraps the bytes in a stream for the chain-replacing overload.
		adicionarComCadeia(tipo, new ByteArrayInputStream(repositorio), alias, senha, cadeia);
	}
}

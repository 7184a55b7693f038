/*
 * Adapts an NSS certificate database, reached through Mozilla JSS, to the IRepositorio contract,
 * with lookups by nickname (used as the alias) or by issuer DN plus serial number. The shared
 * instance from getInstance must have inicializa called on it first, because almost every method
 * dereferences the cryptoManager, cryptoStore and dispositivos fields that inicializa fills.
 * inicializa logs into the internal key storage token and then into each external token,
 * collecting their stores in dispositivos. The import methods read a private key and certificates
 * from a RepositorioArquivo, store the key in the internal store, and then import the certificates
 * as a package built by criaP7B. The listing methods only report certificates for which
 * findPrivKeyByCert returns a key.
 */
package br.com.seldetra.x509.repositorios.mozilla;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoArquivoInexistente;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoSenhaInvalida;
import br.com.seldetra.x509.repositorios.api.RepositorioAbstract;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.seldetra.x509.repositorios.api.TipoRepositorio;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoAliasNaoEncontrado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoArquivoRepositorioInvalido;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.repositorios.util.PopupPasswordCallback;
import br.com.seldetra.x509.repositorios.utils.MozillaUtils;
import br.com.seldetra.x509.repositorios.utils.TipoRepositorioEnum;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.mozilla.jss.CryptoManager;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.crypto.CryptoStore;
import org.mozilla.jss.crypto.CryptoToken;
import org.mozilla.jss.crypto.ObjectNotFoundException;
import org.mozilla.jss.crypto.X509Certificate;
import org.mozilla.jss.pkcs11.PK11Token;
import org.mozilla.jss.util.PasswordCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositorioMozilla extends RepositorioAbstract implements IRepositorio {

	/**
	 * Certificate type name passed to CertificateFactory.getInstance when JSS certificates are
	 * re-parsed from their encoded bytes into standard JCA certificates.
	 */
	private static final String X_509 = "X.509";
	/**
	 * Message key shared by all three getProvider variants, so their failures read the same to
	 * callers.
	 */
	private static final String EXCECAO_X509_REPOSITORIO_PROVIDER = "excecao.x509.repositorio.provider";
	private static Logger logger = LoggerFactory.getLogger(RepositorioMozilla.class);

	// Propriedade de sistema br.com.seldetra.debug contendo "x509" ou "all" habilita os logs
	protected static final String DEBUG = System.getProperty("br.com.seldetra.debug");
	/**
	 * Set once by the static block and never changed afterwards; most debug logging in this class
	 * is guarded by it.
	 */
	protected static boolean depurar = false;

	/** O gerenciador de criptografia da MozillaJSS */
	private CryptoManager cryptoManager;

	/** O JSS CryptoStore do token interno de armazenamento de chaves */
	private CryptoStore cryptoStore;

	/** Repositórios dos tokens externos. */
	private List<CryptoStore> dispositivos;

	/**
	 * Holds the instance that getInstance creates on its first call; creating it does not
	 * initialize it, so inicializa is still required.
	 */
	private static RepositorioMozilla repositorioMozilla;

	/**
	 * Prefix for the literal messages thrown by both public getCadeiaCertificacao overloads; the
	 * cause's message is appended to it.
	 */
	private static final String ERRO_OBTER_CADEIA = "Erro ao obter cadeia de certificação: ";

	static {
		// Matching is a plain case-sensitive substring test, so "x509,net" and "all" both enable
		// logging, while "ALL" does not.
		if (DEBUG != null) {
			depurar = (DEBUG.indexOf("x509") != -1);
			if (!depurar) {
				depurar = (DEBUG.indexOf("all") != -1);
			}
		}

		// Adds BouncyCastle only when no provider named "BC" is installed yet; getCertificados
		// explicitly requests a "BC" CertificateFactory and depends on this registration.
		if(Security.getProvider("BC") == null){
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * Lazily creates the shared repository on first use; it is uninitialized until inicializa
	 * runs.
	 */
	public static RepositorioMozilla getInstance() {
		if (repositorioMozilla == null) {
			repositorioMozilla = new RepositorioMozilla();
		}
		return repositorioMozilla;
	}

	/**
	 * Initializes JSS with the given profile, logs into the internal token and registers every
	 * external token that accepts a login. A failed CryptoManager.initialize is only logged, so
	 * the outcome is decided by CryptoManager.getInstance in the second block. Any failure there,
	 * or in the internal login, is wrapped in ExcecaoX509Repositorio. Per-token failures are
	 * swallowed, so a single bad token only drops that token.
	 */
	@Override
	public void inicializa(final String perfil) throws ExcecaoX509Repositorio {
		String p = perfil;
		try {
			// Caso o perfil não seja informado utilizar o perfil padrão
			if (p == null || "".equals(p.trim())) {
				// A null, empty or whitespace-only profile falls back to MozillaUtils' default
				// profile before initialization.
				p = MozillaUtils.getPerfilDefault();
			}

			if (depurar) {
				logger.debug("Acessando o perfil" + p);
			}
			// This call is placed in its own try so that a failure to initialize does not stop the
			// login steps below from running.
			CryptoManager.initialize(p);
		} catch (final Exception e) {
			if (depurar) {
				logger.warn(e.getMessage());
			}
		}

		try {
			cryptoManager = CryptoManager.getInstance();
			// JSS 5: o provider registrado antes da inicialização do CryptoManager fica sem serviços; registra-o de novo, já inicializado
			if (Security.getProvider("Mozilla-JSS") != null && Security.getProvider("Mozilla-JSS").getServices().isEmpty()) {
				// The stale provider is removed first because Security.addProvider does nothing
				// when a provider with the same name is already installed.
				Security.removeProvider("Mozilla-JSS");
				Security.addProvider(new org.mozilla.jss.JSSProvider());
			}

			// One callback instance serves the internal login and every external token's login and
			// initPassword call.
			final PasswordCallback pwCallback = new PopupPasswordCallback();

			// Get the internal key store token
			final CryptoToken tok = cryptoManager.getInternalKeyStorageToken();

			// Update the login if necessary
			tok.login(pwCallback);
			// cryptoStore is assigned only after the internal login succeeds; if the login throws,
			// the field keeps its previous value, which is null on the first call.
			cryptoStore = tok.getCryptoStore();

			// Procura por tokens externos e adiciona seus repositórios na lista
			this.dispositivos = null;
			// dispositivos was set to null just above, so calling inicializa again rebuilds the
			// external list instead of appending the same stores twice.
			final List<CryptoToken> tokens = this.getCryptoTokens();
			if(depurar){
				logger.debug("Possui Tokens externos? =  " + tokens.size());
			}

			// Each token gets its own try, so a token whose login fails is left out of
			// dispositivos while the loop goes on with the rest.
			for (final CryptoToken cryptoToken : tokens) {
				try {
					// Tokens ausentes ou com senha já inicializada recebem apenas login
					if (!cryptoToken.isPresent() || cryptoToken.passwordIsInitialized()) {
						if(depurar){
							logger.debug("[DEBUG] CryptoToken " + cryptoToken.getName() + " já está inicializado!");
						}
						cryptoToken.login(pwCallback);
						this.addDispositivo(cryptoToken.getCryptoStore());
					} else {
						// Ignoring Builtin Object Token
						if (!"Builtin Object Token".equals(cryptoToken.getName())) {
							if(depurar){
								logger.debug("CryptoToken " + cryptoToken.getName() + " não inicializado!");
							}
							// A present token with no password yet, other than the builtin one,
							// gets a password through the callback (used as both the old and the
							// new password), is logged into and then added.
							cryptoToken.initPassword(pwCallback, pwCallback);
							cryptoToken.login(pwCallback);
							cryptoToken.setLoginMode(0);
							this.addDispositivo(cryptoToken.getCryptoStore());
						}
					}
				} catch (final Exception e) {
					// Logged without checking depurar; the token is simply skipped.
					logger.debug("CryptoToken " + cryptoToken.getName() + " não inicializado!");
				}
			}
		} catch (final Exception e) {
			// Arguments for the message: the repository type and the cause's message.
			final Object[] args = { TipoRepositorio.MOZILLA, e.getMessage() };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.carregando", e, args);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void adicionar(final TipoRepositorioArquivo tipo, InputStream rep, final String senha) throws ExcecaoSenhaInvalida,
			ExcecaoArquivoRepositorioInvalido, ExcecaoX509Repositorio {

		// Wraps the stream in a file repository and imports the first entry whose private key
		// opens with senha.
		final RepositorioArquivo repositorio = new RepositorioArquivo(tipo, rep, senha);
		adicionar(repositorio, senha);
	}

	/** {@inheritDoc} */
	@Override
	public void adicionar(final TipoRepositorioArquivo tipo, InputStream rep, final String alias, final String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {

		// Same as above, but imports only the entry stored under alias.
		final RepositorioArquivo repositorio = new RepositorioArquivo(tipo, rep, senha);
		adicionar(repositorio, alias, senha);
	}

	/** {@inheritDoc} */
	@Override
	public void adicionarComCadeia(final TipoRepositorioArquivo tipo, InputStream rep, final String alias, final String senha,
			final X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado,
			ExcecaoX509Repositorio {

		// Imports the key under alias together with the caller's chain instead of the file's
		// certificates.
		final RepositorioArquivo repositorio = new RepositorioArquivo(tipo, rep, senha);
		adicionarComCadeia(repositorio, alias, senha, cadeia);
	}

	/** {@inheritDoc} */
	@Override
	public String getAlias(final X509Certificado cer) throws ExcecaoX509Repositorio {

		// The issuer DER bytes and the serial identify the certificate in NSS, and its nickname is
		// returned as the alias; any failure, including no match, is reported with the subject CN.
		try {
			final INTEGER serial = new INTEGER(cer.getNumeroSerial());
			final X509Certificate certJss = cryptoManager.findCertByIssuerAndSerialNumber(cer.getX509Certificate().getIssuerX500Principal()
					.getEncoded(), serial);

			return certJss.getNickname();
		} catch (final Exception e) {
			final Object[] args = { cer.getAssuntoCNFormatado() };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.alias", e, args);
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<X509Certificado> getCadeiaCertificacao(final String alias) throws ExcecaoX509Repositorio {

		try {
			final X509Certificate cer = cryptoManager.findCertByNickname(alias);
			// The certificate is looked up twice, once as a JSS object to build the chain and once
			// through getCertificado as the leaf for ordering. An ExcecaoAliasNaoEncontrado from
			// getCertificado is caught here and rewrapped with the ERRO_OBTER_CADEIA prefix.
			return ordenarCadeiaCertificacaoRepositorio(getCertificado(alias), getCadeiaCertificacao(cer));
		} catch (final Exception e) {
			throw new ExcecaoX509Repositorio(ERRO_OBTER_CADEIA + e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<X509Certificado> getCadeiaCertificacao(X509Certificado certificado) throws ExcecaoX509Repositorio {

		try {
			final X509Certificate cer = cryptoManager.findCertByIssuerAndSerialNumber(certificado.getX509Certificate()
					.getIssuerX500Principal().getEncoded(), new INTEGER(certificado.getNumeroSerial()));
			// Unlike the alias overload, the chain is ordered with X509Util's static helper, and
			// the caller's own object is used as the leaf.
			return X509Util.ordenarCadeiaCertificacaoRepositorio(certificado, getCadeiaCertificacao(cer));
		} catch (final Exception e) {
			throw new ExcecaoX509Repositorio(ERRO_OBTER_CADEIA + e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public X509Certificado getCertificado(final String alias) throws ExcecaoX509Repositorio {

		java.security.cert.X509Certificate certificado = null;
		try {
			// A missing nickname surfaces as ObjectNotFoundException, which is mapped to
			// ExcecaoAliasNaoEncontrado; every other error becomes the generic certificate
			// exception.
			final X509Certificate certJss = cryptoManager.findCertByNickname(alias);
			// This uses the default provider's factory, whereas getCertificados asks for
			// BouncyCastle explicitly.
			final CertificateFactory cf = CertificateFactory.getInstance(X_509);
			final ByteArrayInputStream bais = new ByteArrayInputStream(certJss.getEncoded());
			certificado = (java.security.cert.X509Certificate) cf.generateCertificate(bais);

			bais.close();

			return new X509Certificado(certificado, certJss.getNickname());
		} catch (final ObjectNotFoundException e) {
			throw new ExcecaoAliasNaoEncontrado(e);
		} catch (final Exception e) {
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.certificado", e);
		}
	}

	/**
	 * Finds a certificate by issuer DN string and serial, first with the DN as given and then with
	 * its RDN order reversed. It returns null, rather than throwing, when neither lookup works.
	 * Only a failure to convert a found certificate is thrown.
	 */
	@Override
	public X509Certificado getCertificadoPorEmissorSerial(final String emissorDN, final BigInteger serial) throws ExcecaoX509Repositorio {

		byte[] emissorDerEncoded;
		X509Certificate certJss = null;
		try {
			// An unparsable DN makes X500Principal throw, which also leads into the fallback
			// below; that fallback parses the same string again, fails again and returns null.
			emissorDerEncoded = new X500Principal(emissorDN).getEncoded();
			certJss = cryptoManager.findCertByIssuerAndSerialNumber(emissorDerEncoded, new INTEGER(serial));
		} catch (final Exception e) {
			try {
				// Example: if "CN=AC X, O=ICP, C=BR" is not found, the retry uses
				// "C=BR,O=ICP,CN=AC X" encoded as DER by BouncyCastle.
				emissorDerEncoded = inverterDN(emissorDN).getEncoded(ASN1Encoding.DER);
				certJss = cryptoManager.findCertByIssuerAndSerialNumber(emissorDerEncoded, new INTEGER(serial));
			} catch (final Exception e2) {
				// Null is the "not found" answer for both orderings and for malformed DNs.
				return null;
			}
		}

		try {
			final CertificateFactory cf = CertificateFactory.getInstance(X_509);
			final ByteArrayInputStream bais = new ByteArrayInputStream(certJss.getEncoded());

			final java.security.cert.X509Certificate certificate = (java.security.cert.X509Certificate) cf.generateCertificate(bais);

			bais.close();
			return new X509Certificado(certificate, certJss.getNickname());
		} catch (final Exception e) {
			// Both the DN and the serial go into the message, so the failing entry can be
			// identified.
			final Object[] args = { emissorDN, serial };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.certificado", e, args);
		}
	}

	/** {@inheritDoc} */
	@Override
	public java.security.PrivateKey getChavePrivada(final String alias, final String senha) throws ExcecaoChavePrivadaIrrecuperavel {
		// senha is not used because the tokens were logged into during inicializa; the JSS private
		// key is returned as a java.security.PrivateKey, and every lookup failure becomes
		// ExcecaoChavePrivadaIrrecuperavel.
		try {
			final X509Certificate certJss = cryptoManager.findCertByNickname(alias);
			return cryptoManager.findPrivKeyByCert(certJss);
		} catch (final Exception e) {
			throw new ExcecaoChavePrivadaIrrecuperavel(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public PublicKey getChavePublica(final String alias) throws ExcecaoX509Repositorio {

		// The public key comes directly from the certificate, so no private key lookup or token
		// login is involved.
		try {
			final X509Certificate certJss = cryptoManager.findCertByNickname(alias);
			return certJss.getPublicKey();
		} catch (final Exception e) {
			final Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.chave.publica", e, args);
		}
	}

	@Override
	public KeyStore getKeyStore() throws ExcecaoX509Repositorio {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public int getNumeroCertificados() throws ExcecaoX509Repositorio {
		// The count is the size of getTodosAlias' list, which only holds certificates with private
		// keys and is not deduplicated.
		return getTodosAlias().size();
	}

	/** {@inheritDoc} */
	@Override
	public Provider getProvider(final String alias) throws ExcecaoX509Repositorio {

		// Resolves the nickname and then picks the provider of the token that owns the matching
		// private key.
		try {
			final X509Certificate certJss = cryptoManager.findCertByNickname(alias);
			return getProvider(certJss);
		} catch (final Exception e) {
			final Object[] args = { alias };
			throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_PROVIDER, e, args);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Provider getProvider(final X509Certificado cer) throws ExcecaoX509Repositorio {

		// Same as the alias variant, but the certificate is located by its issuer DER and serial.
		try {
			final INTEGER serial = new INTEGER(cer.getNumeroSerial());
			final X509Certificate certJss = cryptoManager.findCertByIssuerAndSerialNumber(cer.getX509Certificate().getIssuerX500Principal()
					.getEncoded(), serial);

			return getProvider(certJss);
		} catch (final Exception e) {
			final Object[] args = { cer.getAssuntoCNFormatado() };
			throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_PROVIDER, e, args);
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getTodosAlias() throws ExcecaoX509Repositorio {
		// Collects nicknames from the external stores first, then from the internal store, keeping
		// only certificates with a findable private key. A nickname present in several stores
		// appears more than once. A store that cannot list its certificates aborts the whole call.
		final List<String> aliases = new ArrayList<String>();
		if (this.dispositivos != null && !this.dispositivos.isEmpty()) {
			for (final CryptoStore cs : this.dispositivos) {

				X509Certificate[] certs;
				try {
					certs = cs.getCertificates();
				} catch (final Exception e) {
					// This exception carries no cause, so the original error from the store is not
					// passed on.
					throw new ExcecaoX509Repositorio("excecao.x509.repositorio.aliases");
				}

				for (final X509Certificate certificate : certs) {
					PrivateKey chave = null;
					try {
						// A failed key lookup leaves chave null, which drops the certificate
						// without raising an error.
						chave = cryptoManager.findPrivKeyByCert(certificate);
					} catch (final Exception e) {

					}
					if (chave != null) {
						aliases.add(certificate.getNickname());
					}
				}
			}
		}

		try {
			// If inicializa never set cryptoStore, this dereference fails and comes out as the
			// aliases exception.
			final X509Certificate[] certs = cryptoStore.getCertificates();
			for (final X509Certificate certificate : certs) {
				PrivateKey chave = null;
				try {
					chave = cryptoManager.findPrivKeyByCert(certificate);
				} catch (final Exception e) {

				}
				if (chave != null) {
					aliases.add(certificate.getNickname());
				}
			}

			return aliases;
		} catch (final Exception e) {
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.aliases");
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<X509Certificado> getTodosCertificados() throws ExcecaoX509Repositorio {
		// The set removes entries only as far as X509Certificado's equals and hashCode count them
		// as equal; because HashSet is used, the returned list has no defined order.
		final Set<X509Certificado> certificados = new HashSet<X509Certificado>();
		if (this.dispositivos != null && !this.dispositivos.isEmpty()) {
			for (final CryptoStore cs : this.dispositivos) {
				certificados.addAll(getCertificados(cs));
			}
		}

		// The internal store is always read, so a null cryptoStore leads to ExcecaoX509Repositorio
		// from getCertificados.
		certificados.addAll(getCertificados(cryptoStore));
		return new ArrayList<X509Certificado>(certificados);
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasAlias(final String alias) throws ExcecaoX509Repositorio {

		try {
			// The answer covers every token the manager can search, not only the stores in
			// dispositivos; lookup errors are rethrown with the alias.
			return cryptoManager.findCertByNickname(alias) != null;
		} catch (final Exception e) {
			final Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.verificar", e, args);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasCertificado(final X509Certificado cert) throws ExcecaoX509Repositorio {

		try {
			// Checking works by importing the certificate, with its subject CN as nickname, and
			// then asking whether a matching private key exists; the import stays in the database.
			final X509Certificate cer = cryptoManager.importCertPackage(cert.getEncoded(), cert.getAssuntoCN());
			return cryptoManager.findPrivKeyByCert(cer) != null;
		} catch (final Exception e) {
			final Object[] args = { cert.getAssuntoCNFormatado() };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.verificar", e, args);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remover(final String alias) throws ExcecaoX509Repositorio {

		// Both the private key and the certificate are deleted through the internal cryptoStore,
		// the key first; a missing nickname or key aborts the removal before anything is deleted.
		try {
			final X509Certificate cert = cryptoManager.findCertByNickname(alias);
			final org.mozilla.jss.crypto.PrivateKey pk = cryptoManager.findPrivKeyByCert(cert);
			cryptoStore.deletePrivateKey(pk);
			cryptoStore.deleteCert(cert);

		} catch (final Exception e) {
			final Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.remover.certificado", e, args);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remover(final X509Certificado certificado) throws ExcecaoX509Repositorio {

		try {
			// Locates the entry by issuer DER and serial, then removes it exactly as the alias
			// variant does.
			final INTEGER serial = new INTEGER(certificado.getNumeroSerial());
			final X509Certificate cert = cryptoManager.findCertByIssuerAndSerialNumber(certificado.getX509Certificate().getIssuerX500Principal()
					.getEncoded(), serial);

			final org.mozilla.jss.crypto.PrivateKey pk = cryptoManager.findPrivKeyByCert(cert);
			cryptoStore.deletePrivateKey(pk);
			cryptoStore.deleteCert(cert);
		} catch (final Exception e) {
			final Object[] args = { certificado.getAssuntoCNFormatado() };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.remover.certificado", e, args);
		}
	}

	/**
	 * Obtém todos os certificados com chave privada do repositório Mozilla.
	 * O tipo informado é ignorado.
	 *
	 * @param tipo
	 * @return A lista com todos os certificados carregados.
	 * @throws ExcecaoX509Repositorio
	 *             ExcecaoX509Repositorio
	 */
	@Override
	public List<X509Certificado> getTodosCertificados(final TipoRepositorioEnum tipo) throws ExcecaoX509Repositorio {
		return getTodosCertificados();
	}

	@Override
	public Provider getProvider() throws ExcecaoX509Repositorio {
		// Returns whatever provider is registered under the JSS name, which is null if none is
		// installed.
		return Security.getProvider("Mozilla-JSS");
	}

	/**
	 * Sem efeito neste repositório.
	 *
	 * @param filtrar
	 *            Se os certificados sem chave privada devem ser filtrados.
	 */
	@Override
	public void setFiltrarCertificadosSemChavePrivada(boolean filtrar) {}

	public KeyStore.PrivateKeyEntry getPrivateKeyEntry(final String alias, final String senha) throws ExcecaoX509Repositorio {
		return null;
	}

	public KeyStore.TrustedCertificateEntry getTrustedCertificateEntry(final String alias) throws ExcecaoX509Repositorio {
		// Wraps the JCA certificate from getCertificado, so a missing alias surfaces as
		// ExcecaoAliasNaoEncontrado.
		return new KeyStore.TrustedCertificateEntry(this.getCertificado(alias).getX509Certificate());
	}

	/**
	 * Copies the manager's external tokens into a list, skipping any element that is not a
	 * CryptoToken; with no tokens the list is empty, never null.
	 */
	private List<CryptoToken> getCryptoTokens() {
		final Enumeration<?> tokensEnum = cryptoManager.getExternalTokens();
		final List<CryptoToken> tokens = new ArrayList<CryptoToken>();
		while (tokensEnum.hasMoreElements()) {
			final Object object = tokensEnum.nextElement();
			if (object instanceof CryptoToken) {
				tokens.add((CryptoToken) object);
			}
		}
		return tokens;
	}

	/**
	 * Converts each certificate in the store that has a findable private key into an
	 * X509Certificado named by its nickname. A certificate that fails key lookup or parsing is
	 * skipped silently; only a failure to list the store is thrown.
	 */
	private List<X509Certificado> getCertificados(final CryptoStore cs) throws ExcecaoX509Repositorio {
		try {
			final X509Certificate[] certs = cs.getCertificates();
			final List<X509Certificado> certificados = new ArrayList<X509Certificado>();
			for (final X509Certificate cert : certs) {
				PrivateKey chave = null;
				try {
					chave = cryptoManager.findPrivKeyByCert(cert);
				} catch (final Exception e) {
					// Has no private key found
				}
				if (chave != null) {
					try {
						// Requesting "BC" by name depends on the registration done in the static
						// block.
						CertificateFactory cf = CertificateFactory.getInstance(X_509, "BC");

						ByteArrayInputStream bais = new ByteArrayInputStream(cert.getEncoded());
						java.security.cert.X509Certificate certificate = (java.security.cert.X509Certificate) cf.generateCertificate(bais);
						bais.close();

						certificados.add(new X509Certificado(certificate, cert.getNickname()));
					} catch (final Exception e) {
						// Erro ao adicionar o certificado na lista
					}
				}
			}
			return certificados;
		} catch (final Exception e) {
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.certificados", e);
		}
	}

	/**
	 * Creates the list on first use; readers treat a null list and an empty one alike, as "no
	 * external tokens".
	 */
	private void addDispositivo(final CryptoStore cryptoStore) {
		if (this.dispositivos == null) {
			this.dispositivos = new ArrayList<CryptoStore>();
		}

		this.dispositivos.add(cryptoStore);
	}

	/**
	 * Imports the key of the first alias that opens with senha, plus every certificate in the
	 * file. Aliases whose key lookup throws or returns null are skipped. If none qualifies,
	 * chavePrivada stays null and the second try fails, raising ExcecaoX509Repositorio.
	 */
	private void adicionar(final RepositorioArquivo repositorio, final String senha) throws ExcecaoSenhaInvalida,
			ExcecaoArquivoRepositorioInvalido, ExcecaoX509Repositorio {

		PrivateKey chavePrivada = null;
		X509Certificado cer = null;

		for (final String alias : repositorio.getTodosAlias()) {
			try {
				chavePrivada = repositorio.getChavePrivada(alias, senha);
				if (chavePrivada != null) {
					cer = repositorio.getCertificado(alias);
					break;
				}
			} catch (final Exception e) {
				// Ignorar certificados não encontrados.
			}
		}

		try {
			final String assAlg = chavePrivada.getAlgorithm();
			org.mozilla.jss.crypto.PrivateKey.Type tipoAlgChavePrivada = null;
			// The order of the tests matters: "ECDSA" contains both "DSA" and "EC", so the extra
			// EC check keeps it out of the DSA branch and it maps to EC. A name matching none of
			// the tests leaves the type null.
			if (assAlg.indexOf("RSA") != -1) {
				tipoAlgChavePrivada = org.mozilla.jss.crypto.PrivateKey.Type.RSA;
			} else if (assAlg.indexOf("DSA") != -1 && assAlg.indexOf("EC") == -1) {
				tipoAlgChavePrivada = org.mozilla.jss.crypto.PrivateKey.Type.DSA;
			} else if (assAlg.indexOf("EC") != -1) {
				tipoAlgChavePrivada = org.mozilla.jss.crypto.PrivateKey.Type.EC;
			}

			// The key goes into the internal store before the certificates are imported, so the
			// imported leaf has a key to pair with.
			cryptoStore.importPrivateKey(chavePrivada.getEncoded(), tipoAlgChavePrivada);
			// The nickname is the issuer DN and the hex serial joined by "; ", for example "CN=AC
			// Raiz,C=BR; 1A2B".
			cryptoManager.importUserCACertPackage(this.criaP7B(repositorio.getTodosCertificados()), cer.getEmissorDN() + "; "
					+ cer.getNumeroSerialHexa());
		} catch (final Exception e) {
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.adicionar.certificados", e);
		}
	}

	/**
	 * Imports only the entry under alias. A failure reading the key is rethrown with a literal
	 * message, while a null key gives no error here and instead fails in the import block.
	 */
	private void adicionar(final RepositorioArquivo repositorio, final String alias, final String senha) throws ExcecaoSenhaInvalida,
			ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {

		PrivateKey chavePrivada = null;
		X509Certificado cer = null;
		try {
			chavePrivada = repositorio.getChavePrivada(alias, senha);
			if (chavePrivada != null) {
				cer = repositorio.getCertificado(alias);
			}
		} catch (final Exception e) {
			throw new ExcecaoX509Repositorio("Erro ao importar a chave privada: " + e.getMessage(), e);
		}

		try {
			final String assAlg = chavePrivada.getAlgorithm();
			org.mozilla.jss.crypto.PrivateKey.Type tipoAlgChavePrivada = null;
			if (assAlg.indexOf("RSA") != -1) {
				tipoAlgChavePrivada = org.mozilla.jss.crypto.PrivateKey.Type.RSA;
			} else if (assAlg.indexOf("DSA") != -1 && assAlg.indexOf("EC") == -1) {
				tipoAlgChavePrivada = org.mozilla.jss.crypto.PrivateKey.Type.DSA;
			} else if (assAlg.indexOf("EC") != -1) {
				tipoAlgChavePrivada = org.mozilla.jss.crypto.PrivateKey.Type.EC;
			}

			cryptoStore.importPrivateKey(chavePrivada.getEncoded(), tipoAlgChavePrivada);
			// As in the first-match variant, the whole file's certificate list is packaged, not
			// only the chain of alias.
			cryptoManager.importUserCACertPackage(this.criaP7B(repositorio.getTodosCertificados()), cer.getEmissorDN() + "; "
					+ cer.getNumeroSerialHexa());
		} catch (final Exception e) {
			final Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.adicionar.certificado", e, args);
		}
	}

	/**
	 * Imports the key under alias with a package made of the file's certificate for that alias
	 * followed by cadeia, in the caller's order. An empty cadeia imports only the leaf.
	 */
	private void adicionarComCadeia(final RepositorioArquivo repositorio, final String alias, final String senha,
			final X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado,
			ExcecaoX509Repositorio {

		PrivateKey chavePrivada = null;
		X509Certificado cer = null;
		try {
			chavePrivada = repositorio.getChavePrivada(alias, senha);
			if (chavePrivada != null) {
				cer = repositorio.getCertificado(alias);
			}
		} catch (final Exception e) {
			throw new ExcecaoX509Repositorio("Erro ao importar a chave privada: " + e.getMessage(), e);
		}

		try {
			final String assAlg = chavePrivada.getAlgorithm();
			org.mozilla.jss.crypto.PrivateKey.Type tipoAlgChavePrivada = null;
			if (assAlg.indexOf("RSA") != -1) {
				tipoAlgChavePrivada = org.mozilla.jss.crypto.PrivateKey.Type.RSA;
			} else if (assAlg.indexOf("DSA") != -1 && assAlg.indexOf("EC") == -1) {
				tipoAlgChavePrivada = org.mozilla.jss.crypto.PrivateKey.Type.DSA;
			} else if (assAlg.indexOf("EC") != -1) {
				tipoAlgChavePrivada = org.mozilla.jss.crypto.PrivateKey.Type.EC;
			}

			cryptoStore.importPrivateKey(chavePrivada.getEncoded(), tipoAlgChavePrivada);
			final List<X509Certificado> certs = new ArrayList<X509Certificado>();
			certs.add(repositorio.getCertificado(alias));
			for (final X509Certificado x509Certificado : cadeia) {
				certs.add(x509Certificado);
			}

			// This variant uses importCertPackage, while the two variants above use
			// importUserCACertPackage.
			cryptoManager.importCertPackage(this.criaP7B(certs), cer.getEmissorDN() + "; " + cer.getNumeroSerialHexa());

		} catch (final Exception e) {
			final Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.adicionar.certificado", e, args);
		}
	}

	/**
	 * Lets JSS build the chain, then re-parses each element into an X509Certificado under its
	 * nickname, keeping the order JSS returns.
	 */
	private List<X509Certificado> getCadeiaCertificacao(final X509Certificate cer) throws ExcecaoX509Repositorio {
		final List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
		try {
			final X509Certificate[] certs = cryptoManager.buildCertificateChain(cer);
			for (final X509Certificate cert : certs) {

				final X509Certificado x509Certificado = new X509Certificado(new ByteArrayInputStream(cert.getEncoded()), cert.getNickname());
				cadeia.add(x509Certificado);
			}
			return cadeia;
		} catch (final Exception e) {
			final Object[] args = { cer.getSubjectDN().getName() };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.cadeia", e, args);
		}
	}

	/**
	 * Starts with the global JSS provider and replaces it with the provider of the PK11Token that
	 * owns the certificate's private key, when that provider is non-null. Errors while reading the
	 * token's provider are ignored and the default is kept. A missing private key, however, is
	 * thrown.
	 */
	private java.security.Provider getProvider(final X509Certificate certificado) throws ExcecaoX509Repositorio {

		Provider provider = Security.getProvider("Mozilla-JSS");
		try {
			final org.mozilla.jss.crypto.PrivateKey jssChave = cryptoManager.findPrivKeyByCert(certificado);
			final CryptoToken token = jssChave.getOwningToken();
			if (token instanceof PK11Token) {
				try {
					final PK11Token pk11Token = (PK11Token) token;
					if (pk11Token.getProvider() != null) {
						provider = pk11Token.getProvider();
					}

				} catch (final Exception e) {}
			}
			return provider;
		} catch (final Exception e) {
			final Object[] args = { certificado.getSubjectDN().getName() };
			throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_PROVIDER, e, args);
		}
	}

	/**
	 * Reverses the order of the RDNs using the RFC 2253 string from X500Principal. For example,
	 * "CN=A, O=B, C=BR" normalizes to "CN=A,O=B,C=BR" and comes back as "C=BR,O=B,CN=A".
	 */
	private X500Name inverterDN(final String emissorDN) {
		final X500Principal principal = new X500Principal(emissorDN);
		final String name = principal.getName();
		// A plain comma split, so each piece is one RDN exactly as getName produced it.
		final String[] rdn = name.split(",");
		final StringBuilder buf = new StringBuilder(name.length());
		for (int i = rdn.length - 1; i >= 0; i--) {
			if (i != rdn.length - 1) {
				buf.append(',');
			}

			buf.append(rdn[i]);
		}

		return new X500Name(buf.toString());
	}

	/**
	 * Adiciona ao repositório Mozilla a chave privada e os certificados do
	 * arquivo informado.
	 *
	 * @param tipo
	 *            O tipo do repositório em arquivo.
	 * @param rep
	 *            Caminho do arquivo que contém o repositório de certificados.
	 * @param senha
	 *            A senha do repositório.
	 * @throws ExcecaoSenhaInvalida
	 *             ExcecaoSenhaInvalida
	 * @throws ExcecaoArquivoRepositorioInvalido
	 *             ExcecaoArquivoRepositorioInvalido
	 * @throws ExcecaoArquivoInexistente
	 *             ExcecaoArquivoInexistente
	 * @throws ExcecaoX509Repositorio
	 *             ExcecaoX509Repositorio
	 * @throws FileNotFoundException
	 *             FileNotFoundException
	 */
	@Override
	@Deprecated
	public void adicionar(final TipoRepositorioArquivo tipo, final String rep, final String senha) throws ExcecaoSenhaInvalida,
			ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio, FileNotFoundException {
		// Path-based form: the file is opened by RepositorioArquivo and imported through the
		// first-match variant.
		adicionar(new RepositorioArquivo(tipo, rep, senha), senha);
	}

	/**
	 * Adiciona ao repositório Mozilla a chave privada e os certificados do
	 * repositório informado.
	 *
	 * @param tipo
	 *            O tipo do repositório em arquivo.
	 * @param rep
	 *            Os bytes do repositório de certificados.
	 * @param senha
	 *            A senha do repositório.
	 * @throws ExcecaoSenhaInvalida
	 *             ExcecaoSenhaInvalida
	 * @throws ExcecaoArquivoRepositorioInvalido
	 *             ExcecaoArquivoRepositorioInvalido
	 * @throws ExcecaoArquivoInexistente
	 *             ExcecaoArquivoInexistente
	 * @throws ExcecaoX509Repositorio
	 *             ExcecaoX509Repositorio
	 */
	@Override
	@Deprecated
	public void adicionar(final TipoRepositorioArquivo tipo, final byte[] rep, final String senha) throws ExcecaoSenhaInvalida,
			ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
		// Byte-array form of the first-match import; the bytes are wrapped in a stream.
		adicionar(new RepositorioArquivo(tipo, new ByteArrayInputStream(rep), senha), senha);
	}

	/**
	 * Adiciona ao repositório Mozilla a chave privada e os certificados do
	 * alias informado no arquivo.
	 *
	 * @param tipo
	 *            O tipo do repositório em arquivo.
	 * @param rep
	 *            Caminho do arquivo que contém o repositório de certificados.
	 * @param alias
	 *            O alias do certificado.
	 * @param senha
	 *            A senha do repositório.
	 * @throws ExcecaoSenhaInvalida
	 *             ExcecaoSenhaInvalida
	 * @throws ExcecaoArquivoRepositorioInvalido
	 *             ExcecaoArquivoRepositorioInvalido
	 * @throws ExcecaoArquivoInexistente
	 *             ExcecaoArquivoInexistente
	 * @throws ExcecaoAliasNaoEncontrado
	 *             ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoX509Repositorio
	 *             ExcecaoX509Repositorio
	 * @throws FileNotFoundException
	 *             FileNotFoundException
	 */
	@Override
	@Deprecated
	public void adicionar(final TipoRepositorioArquivo tipo, final String rep, final String alias, final String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoAliasNaoEncontrado,
			ExcecaoX509Repositorio, FileNotFoundException {
		// Path-based import of a single alias.
		adicionar(new RepositorioArquivo(tipo, rep, senha), alias, senha);
	}

	/**
	 * Adiciona ao repositório Mozilla a chave privada e os certificados do
	 * alias informado no repositório.
	 *
	 * @param tipo
	 *            O tipo do repositório em arquivo.
	 * @param rep
	 *            Os bytes do repositório de certificados.
	 * @param alias
	 *            O alias do certificado.
	 * @param senha
	 *            A senha do repositório.
	 * @throws ExcecaoSenhaInvalida
	 *             ExcecaoSenhaInvalida
	 * @throws ExcecaoArquivoRepositorioInvalido
	 *             ExcecaoArquivoRepositorioInvalido
	 * @throws ExcecaoArquivoInexistente
	 *             ExcecaoArquivoInexistente
	 * @throws ExcecaoAliasNaoEncontrado
	 *             ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoX509Repositorio
	 *             ExcecaoX509Repositorio
	 */
	@Override
	@Deprecated
	public void adicionar(final TipoRepositorioArquivo tipo, final byte[] rep, final String alias, final String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoAliasNaoEncontrado,
			ExcecaoX509Repositorio {
		// Byte-array import of a single alias.
		adicionar(new RepositorioArquivo(tipo, new ByteArrayInputStream(rep), senha), alias, senha);
	}

	/**
	 * Adiciona ao repositório Mozilla a chave privada do alias informado no
	 * arquivo, junto com a cadeia de certificação informada.
	 *
	 * @param tipo
	 *            O tipo do repositório em arquivo.
	 * @param rep
	 *            Caminho do arquivo que contém o repositório de certificados.
	 * @param alias
	 *            O alias do certificado.
	 * @param senha
	 *            A senha do repositório.
	 * @param cadeia
	 *            A cadeia de certificação do certificado.
	 * @throws ExcecaoSenhaInvalida
	 *             ExcecaoSenhaInvalida
	 * @throws ExcecaoArquivoRepositorioInvalido
	 *             ExcecaoArquivoRepositorioInvalido
	 * @throws ExcecaoAliasNaoEncontrado
	 *             ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoArquivoInexistente
	 *             ExcecaoArquivoInexistente
	 * @throws ExcecaoX509Repositorio
	 *             ExcecaoX509Repositorio
	 * @throws FileNotFoundException
	 *             FileNotFoundException
	 */
	@Override
	@Deprecated
	public void adicionarComCadeia(final TipoRepositorioArquivo tipo, final String rep, final String alias, final String senha,
			final X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado,
			ExcecaoArquivoInexistente, ExcecaoX509Repositorio, FileNotFoundException {
		// Path-based import of an alias with the caller's chain.
		adicionarComCadeia(new RepositorioArquivo(tipo, rep, senha), alias, senha, cadeia);
	}

	/**
	 * Adiciona ao repositório Mozilla a chave privada do alias informado no
	 * repositório, junto com a cadeia de certificação informada.
	 *
	 * @param tipo
	 *            O tipo do repositório em arquivo.
	 * @param rep
	 *            Os bytes do repositório de certificados.
	 * @param alias
	 *            O alias do certificado.
	 * @param senha
	 *            A senha do repositório.
	 * @param cadeia
	 *            A cadeia de certificação do certificado.
	 * @throws ExcecaoSenhaInvalida
	 *             ExcecaoSenhaInvalida
	 * @throws ExcecaoArquivoRepositorioInvalido
	 *             ExcecaoArquivoRepositorioInvalido
	 * @throws ExcecaoAliasNaoEncontrado
	 *             ExcecaoAliasNaoEncontrado
	 * @throws ExcecaoX509Repositorio
	 *             ExcecaoX509Repositorio
	 */
	@Override
	@Deprecated
	public void adicionarComCadeia(final TipoRepositorioArquivo tipo, final byte[] rep, final String alias, final String senha,
			final X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado,
			ExcecaoX509Repositorio {
		// Byte-array import of an alias with the caller's chain.
		adicionarComCadeia(new RepositorioArquivo(tipo, new ByteArrayInputStream(rep), senha), alias, senha, cadeia);
	}
}

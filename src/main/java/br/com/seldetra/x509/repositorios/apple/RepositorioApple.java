/*
 * Exposes the macOS Keychain as a certificate repository through the platform KeyStore API: the
 * constructor loads the Keychain once, and every lookup, import and delete then works on that one
 * shared keystore. Imports read entries from a key-store file through RepositorioArquivo and write
 * them into the Keychain. Queries go through getTodosCertificados and getTodosAlias, whose results
 * depend on filtrarCertificadosSemChavePrivada: when it is true, only entries holding a private
 * key are returned. Chain building uses the chain stored with the entry when it has more than one
 * element, and otherwise matches authority and subject key identifiers across the whole keystore.
 */
package br.com.seldetra.x509.repositorios.apple;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoArquivoInexistente;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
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
import br.com.seldetra.x509.repositorios.utils.TipoRepositorioEnum;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

/**
 * Classe utilizada para encapsular as funcionalidades acesso ao repositorio Apple (Keychain).
 * 
 *
 */
public class RepositorioApple extends RepositorioAbstract implements IRepositorio, Serializable {

	/**
	 * Version UID SerialVersion
	 */
	private static final long serialVersionUID = 528200198157100534L;

	/**
	 * Message key shared by the three import paths when writing an entry into the Keychain fails;
	 * the failing alias is passed as its argument.
	 */
	private static final String EXCECAO_X509_REPOSITORIO_ADICIONAR_CERTIFICADO = "excecao.x509.repositorio.adicionar.certificado";

	/**
	 * Lista de alias a serem ignorados na importa&ccedil;&atilde;o.
	 */
	private final List<String> aliasesIgnorados = new ArrayList<String>();
	/**
	 * Used only to record a missing certificate in remover and failures to close a file stream in
	 * fechar.
	 */
	private static Logger logger = Logger.getLogger(RepositorioApple.class.getName());

	/** informaçao para filtrar apenas certificados com chave privada */
	private boolean filtrarCertificadosSemChavePrivada = true;

	/**
	 * Loaded in the constructor and never replaced, so every method works on the same Keychain
	 * view.
	 */
	private KeyStore keystore = null;

	/**
	 * Cached instance for getInstance; the constructor stays public, so other instances can still
	 * be created next to it.
	 */
	private static RepositorioApple repositorioApple;

	/**
	 * 
	 * @throws ExcecaoX509Repositorio
	 */
	public RepositorioApple() throws ExcecaoX509Repositorio {
		try {
			// Requesting the "KeychainStore" type from the "Apple" provider fails where that
			// provider is not installed; the catch below turns that into ExcecaoX509Repositorio.
			keystore = KeyStore.getInstance("KeychainStore", "Apple");
			// Loading with a null stream and null password reads the entries from the Keychain
			// rather than from a file.
			keystore.load(null, null);
			// This alias is skipped by the listing and counting methods only when the private-key
			// filter is turned off.
			aliasesIgnorados.add("com.apple.systemdefault");
		} catch (Exception e) {
			// Any failure to open or load the Keychain is reported with the repository type and
			// the cause's message as arguments.
			Object[] args = { TipoRepositorio.APPLE, e.getMessage() };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.carregando", e, args);
		}
	}

	/**
	 * M&eacute;todo utilizado para acessar a instancia do repositorio apple.
	 * 
	 * @return
	 * @throws ExcecaoX509Repositorio
	 */
	public static RepositorioApple getInstance() throws ExcecaoX509Repositorio {
		// Lazy creation with no synchronization; the first successful call fixes the instance, and
		// a failed construction leaves the field null so that the next call tries again.
		if (repositorioApple == null) {
			repositorioApple = new RepositorioApple();
		}
		return repositorioApple;
	}

	/**
	 * Nothing depends on the profile here, because the constructor has already loaded the
	 * keystore.
	 */
	@Override
	public void inicializa(String perfil) throws ExcecaoX509Repositorio {
	}

	@Override
	public void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoX509Repositorio {
		// Opens the source file with the same password that later protects key entries.
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha);
		List<String> aliases = arquivo.getTodosAlias();
		// Entries are written one at a time, so a failure partway leaves the entries already
		// written in the Keychain.
		for (String alias : aliases) {
			KeyStore.Entry entry;
			// Key entries are read with senha and keep their chain; other aliases are copied as
			// trusted certificates.
			boolean keyEntry = arquivo.isKeyEntry(alias);
			if (keyEntry) {
				entry = arquivo.getPrivateKeyEntry(alias, senha);
			} else {
				entry = arquivo.getTrustedCertificateEntry(alias);
			}

			// A null entry stops the whole import at that alias, and later aliases are not copied.
			if (entry == null) {
				throw new ExcecaoAliasNaoEncontrado();
			}
			try {
				// Key entries are stored under senha, and certificate entries get a null password,
				// so senha must not be null when any key entry is present.
				keystore.setEntry(alias, entry,
						new KeyStore.PasswordProtection((keyEntry ? senha.toCharArray() : null)));
			} catch (Exception e) {
				// The exception whose message is exactly this text is ignored, so a certificate
				// already in the Keychain does not abort the import; any other failure is wrapped
				// with the alias.
				if (!"Keychain does not support mulitple copies of same certificate.".equals(e.getMessage())) {
					Object[] args = { alias };
					throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_ADICIONAR_CERTIFICADO, e, args);
				}
			}
		}
	}

	@Override
	public void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String alias, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado,
			ExcecaoX509Repositorio {
		// Does the same work as the whole-file import, but for a single alias chosen by the
		// caller.
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha);
		KeyStore.Entry entry;
		boolean keyEntry = arquivo.isKeyEntry(alias);
		if (keyEntry) {
			entry = arquivo.getPrivateKeyEntry(alias, senha);
		} else {
			entry = arquivo.getTrustedCertificateEntry(alias);
		}
		// Raised when the alias is absent from the file or cannot be read as the kind of entry
		// expected.
		if (entry == null) {
			throw new ExcecaoAliasNaoEncontrado();
		}
		try {
			keystore.setEntry(alias, entry, new KeyStore.PasswordProtection((keyEntry ? senha.toCharArray() : null)));
		} catch (Exception e) {
			// The duplicate-certificate message is ignored here as well; any other failure is
			// wrapped with the alias.
			if (!"Keychain does not support mulitple copies of same certificate.".equals(e.getMessage())) {
				Object[] args = { alias };
				throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_ADICIONAR_CERTIFICADO, e, args);
			}
		}
	}

	@Override
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, InputStream repositorio, String alias, String senha,
			X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {
		// Only the key is taken from the file; the chain stored in it is replaced by the cadeia
		// argument.
		RepositorioArquivo rep = new RepositorioArquivo(tipo, repositorio, senha);
		Key key = rep.getKey(alias);
		if (key == null) {
			throw new ExcecaoAliasNaoEncontrado();
		}
		// The caller's cadeia order is passed unchanged to setKeyEntry, so it must be a non-null
		// array in the order the keystore expects for a chain.
		Certificate[] cadeiaCert = new Certificate[cadeia.length];
		for (int i = 0; i < cadeia.length; i++) {
			cadeiaCert[i] = cadeia[i].getX509Certificate();
		}
		try {
			// Unlike adicionar, there is no exception for duplicates here, so every failure to
			// write is wrapped with the alias.
			keystore.setKeyEntry(alias, key, senha.toCharArray(), cadeiaCert);
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_ADICIONAR_CERTIFICADO, e, args);
		}
	}

	@Override
	public List<X509Certificado> getCadeiaCertificacao(String alias) throws ExcecaoX509Repositorio {
		// getCertificado returns null for a null or unknown alias, so both cases end in an empty
		// list.
		X509Certificado cert = getCertificado(alias);
		if (alias == null || cert == null) {
			return new ArrayList<X509Certificado>();
		}
		Certificate[] certChain = null;
		try {
			certChain = keystore.getCertificateChain(alias);
			// A missing chain or a chain holding only the certificate itself is rebuilt by
			// searching key identifiers; a longer stored chain is used as it stands.
			if (certChain == null || certChain.length == 1) {
				return ordenarCadeiaCertificacaoRepositorio(cert, montarCadeia(cert));
			} else {
				return ordenarCadeiaCertificacaoRepositorio(cert, montarCadeia(certChain));
			}
		} catch (ExcecaoX509Repositorio e) {
			throw e;
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio(e.getMessage(), e);
		}
	}

	/**
	 * Cadeia de certificacao utilizada para certificados in-local
	 * @param cert
	 * @return
	 * @throws ExcecaoX509Repositorio
	 */
	private List<X509Certificado> montarCadeia(X509Certificado cert) throws ExcecaoX509Repositorio {
		List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
		X509Certificado temp = cert;
		try {
			boolean temCadeia;
			do {
				temCadeia = false;
				Enumeration<String> aliasesEnum = getKeyStore().aliases();
				while (aliasesEnum.hasMoreElements()) {
					String aliasCadeia = aliasesEnum.nextElement();
					Certificate certificate = getKeyStore().getCertificate(aliasCadeia);
					X509Certificado certificado = new X509Certificado(certificate, aliasCadeia);
					String chaveDaAutoridade = temp.getChaveDaAutoridade();
					if ((chaveDaAutoridade != null) && chaveDaAutoridade.equals(certificado.getChaveDeEntidade())) {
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
	 * @param certChain
	 * @return
	 * @throws KeyStoreException
	 * @throws ExcecaoCertificado
	 */
	private List<X509Certificado> montarCadeia(Certificate[] certChain) throws KeyStoreException, ExcecaoCertificado {
		List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
		for (Certificate certCadeia : certChain) {
			// Each element is labelled with the alias the keystore reports for it, which can be
			// null for a certificate stored only inside another entry's chain.
			X509Certificado certificado = new X509Certificado(certCadeia, keystore.getCertificateAlias(certCadeia));
			cadeia.add(certificado);
		}
		return cadeia;
	}

	/**
	 * O filtro utilizado para cadeias de certifica&ccedil;&atilde;o oriunda de
	 * alias de entidade final.
	 */
	@Override
	public List<X509Certificado> getCadeiaCertificacao(X509Certificado cert) throws ExcecaoX509Repositorio {
		// A null or self-signed certificate has no chain to return, so the result is an empty
		// list.
		if (cert == null || cert.isAutoAssinadoSimples()) {
			return new ArrayList<X509Certificado>();
		}

		// getAlias returns an empty string when no alias is found, and the string overload then
		// returns an empty list because no certificate has that alias.
		return getCadeiaCertificacao(getAlias(cert));
	}

	@Override
	public void remover(String alias) throws ExcecaoX509Repositorio {
		try {
			// Both branches delete the alias, and any keystore failure is reported with the alias
			// as argument.
			if (keystore.isCertificateEntry(alias)) {
				keystore.deleteEntry(alias);
			} else {
				keystore.deleteEntry(alias);
			}
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.remover.certificado", e, args);
		}
	}

	@Override
	public void remover(X509Certificado certificado) throws ExcecaoX509Repositorio {
		try {
			// getAlias can return an empty string; a NullPointerException raised here, for example
			// from a null certificado, is logged and the call returns normally instead of failing.
			String alias = getAlias(certificado);
			if (keystore.isCertificateEntry(alias)) {
				keystore.deleteEntry(alias);
			} else {
				keystore.deleteEntry(alias);
			}
		} catch (NullPointerException e) {
			logger.info("Certificado inexistente no repositório pessoal");
		} catch (Exception e) {
			// The error uses the certificate's formatted subject name rather than the alias, which
			// may be empty.
			Object[] args = { certificado.getAssuntoCNFormatado() };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.remover.certificado", e, args);
		}
	}

	@Override
	public int getNumeroCertificados() throws ExcecaoX509Repositorio {
		// With the filter on, this counts key entries; with it off, it counts end-entity
		// certificates stored as certificate-only entries outside aliasesIgnorados.
		int tamanho = 0;
		Enumeration<String> aliasesEnum = null;
		try {
			aliasesEnum = keystore.aliases();
			while (aliasesEnum.hasMoreElements()) {
				String alias = aliasesEnum.nextElement();
				if (!filtrarCertificadosSemChavePrivada) {
					if (aliasesIgnorados.contains(alias))
						continue;

					Certificate certificate = keystore.getCertificate(alias);
					if (certificate != null) {
						X509Certificado certificado = new X509Certificado(certificate, alias);
						if (certificado.isEntidadeFinal()) {
							if (keystore.isCertificateEntry(alias)) {
								tamanho++;
							}
						}
					}
				} else {
					if (keystore.isKeyEntry(alias)) {
						tamanho++;
					}
				}
			}
		} catch (ExcecaoCertificado e) {
			// Certificate parsing errors and keystore errors are both wrapped under the same
			// message key.
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.certificados", e);
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.certificados", e);
		}
		return tamanho;
	}

	@Override
	public X509Certificado getCertificado(String alias) throws ExcecaoX509Repositorio {
		if (alias == null) {
			return null;
		}
		X509Certificado cc = null;
		try {
			// An unknown alias gives null rather than an exception; only failures while reading or
			// parsing are wrapped.
			if (keystore.containsAlias(alias)) {
				Certificate c = keystore.getCertificate(alias);
				cc = new X509Certificado(c, alias);
			}
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.certificado", e, args);
		}
		return cc;
	}

	@Override
	public X509Certificado getCertificadoPorEmissorSerial(String emissorDN, BigInteger serial)
			throws ExcecaoX509Repositorio {
		if (emissorDN == null || serial == null) {
			return null;
		}
		X509Certificado certificado = null;
		// X500Principal compares DNs in canonical form, so spacing or case differences in
		// emissorDN still match; a malformed DN throws IllegalArgumentException here, before the
		// try.
		X500Principal dn = new X500Principal(emissorDN);
		try {
			// Searches only what getTodosCertificados returns, so with the filter on, certificates
			// without a private key are never found.
			List<X509Certificado> certs = getTodosCertificados();
			for (X509Certificado cert : certs) {
				if (dn.equals(cert.getX509Certificate().getIssuerX500Principal())) {
					if (serial.equals(cert.getNumeroSerial())) {
						return cert;
					}
				}
			}
		} catch (Exception e) {
			Object[] args = { dn, serial };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.certificado", e, args);
		}
		// Reached when no certificate matches, and the result is then null.
		return certificado;
	}

	@Override
	public String getAlias(X509Certificado certificado) throws ExcecaoX509Repositorio {
		try {
			// An alias already held by the certificate is returned without consulting the
			// keystore.
			String alias = certificado.getAlias();
			if (alias == null || alias.isEmpty()) {
				List<X509Certificado> certificados = getTodosCertificados();
				for (X509Certificado cert : certificados) {
					// Matches on X509Certificado equality and returns the first match that has a
					// non-empty alias; an empty string means none was found.
					if (cert.equals(certificado)) {
						if (cert.getAlias() != null && !cert.getAlias().isEmpty()) {
							return cert.getAlias();
						}
					}
				}
				return "";
			} else {
				return alias;
			}
		} catch (NullPointerException e) {
			return "";
		}
	}

	@Override
	public List<X509Certificado> getTodosCertificados() throws ExcecaoX509Repositorio {
		String alias;
		List<X509Certificado> certificados = new ArrayList<X509Certificado>();
		List<X509Certificado> certsPublicos = new ArrayList<X509Certificado>();
		List<X509Certificado> certsPrivados = new ArrayList<X509Certificado>();
		Enumeration<String> aliases = null;
		try {
			// Enumerates the Keychain; a failure to start the enumeration is wrapped, while
			// failures on single entries are skipped by the inner catch.
			aliases = getKeyStore().aliases();
			while (aliases.hasMoreElements()) {
				alias = aliases.nextElement();
				try {
					// When the filter is off, only end-entity certificates outside
					// aliasesIgnorados are kept, split into those with a private key and those
					// without.
					if (!filtrarCertificadosSemChavePrivada) {
						if (aliasesIgnorados.contains(alias)) {

							continue;
						}
						Certificate certificado = keystore.getCertificate(alias);
						if (certificado != null) {
							X509Certificado x509Certificado = new X509Certificado(certificado, alias);
							if (x509Certificado.isEntidadeFinal()) {
								if (keystore.isKeyEntry(alias)) {
									certificados.add(x509Certificado);
									certsPrivados.add(x509Certificado);
								} else {
									certsPublicos.add(x509Certificado);
								}
							}
						}
					} else {
						// When the filter is on, only key entries are listed, and the end-entity
						// check is skipped.
						if (keystore.isKeyEntry(alias)) {
							Certificate certificado = keystore.getCertificate(alias);
							if (certificado != null) {
								certificados.add(new X509Certificado(certificado, alias));
							}
						}
					}
				} catch (Exception e) {
					// Entradas que falham na leitura são ignoradas.
				}
			}
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.certificados", e);
		}
		// Certificates without a private key are appended after the key-backed ones unless an
		// equal certificate is already listed with a key, so a certificate stored both ways
		// appears once, under its key alias.
		for (X509Certificado certificado : certsPublicos) {
			if (!certsPrivados.contains(certificado)) {
				certificados.add(certificado);
			}
		}
		return certificados;
	}

	@Override
	public List<X509Certificado> getTodosCertificados(TipoRepositorioEnum tipo) throws ExcecaoX509Repositorio {
		// The repository type is not used, and the result is the same as the overload without
		// arguments.
		return getTodosCertificados();
	}

	@Override
	public List<String> getTodosAlias() throws ExcecaoX509Repositorio {
		List<String> aliases = new ArrayList<String>();
		// certsPublicos and aliasesPublicos are filled together, so index i in one matches index i
		// in the other when they are merged below.
		List<Certificate> certsPublicos = new ArrayList<Certificate>();
		List<Certificate> certsPrivados = new ArrayList<Certificate>();
		List<String> aliasesPublicos = new ArrayList<String>();
		Enumeration<String> aliasesEnum = null;
		try {
			aliasesEnum = keystore.aliases();

			while (aliasesEnum.hasMoreElements()) {
				String alias = aliasesEnum.nextElement();
				try {
					if (!filtrarCertificadosSemChavePrivada) {
						if (aliasesIgnorados.contains(alias))
							continue;

						Certificate certificate = keystore.getCertificate(alias);
						if (certificate != null) {
							X509Certificado certificado = new X509Certificado(certificate, alias);
							if (certificado.isEntidadeFinal()) {
								if (keystore.isKeyEntry(alias)) {
									aliases.add(alias);
									certsPrivados.add(certificate);
								} else {
									aliasesPublicos.add(alias);
									certsPublicos.add(certificate);
								}
							}
						}
					} else if (keystore.isKeyEntry(alias)) {
						aliases.add(alias);
					}
				} catch (Exception e) {
					// Entradas que falham na leitura são ignoradas.
				}
			}
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.aliases", e);
		}
		// A public alias is kept only if its certificate equals no certificate held by a key
		// entry, which mirrors the deduplication in getTodosCertificados.
		for (int i = 0; i < certsPublicos.size(); i++) {
			if (!certsPrivados.contains(certsPublicos.get(i))) {
				aliases.add(aliasesPublicos.get(i));
			}
		}
		return aliases;
	}

	@Override
	public PrivateKey getChavePrivada(String alias, String senha) throws ExcecaoChavePrivadaIrrecuperavel {
		PrivateKey chave = null;
		try {
			// The key is requested with a fixed one-character password, not with senha.
			if (keystore.containsAlias(alias)) {
				chave = (PrivateKey) keystore.getKey(alias, "a".toCharArray());
			}
			if (chave != null) {
				return chave;
			} else {
				// The exception thrown here for an alias without a key is caught below and wrapped
				// again in a new ExcecaoChavePrivadaIrrecuperavel.
				throw new ExcecaoChavePrivadaIrrecuperavel("assinatura.assina.erro.certificadoSemChave");
			}
		} catch (Exception e) {
			throw new ExcecaoChavePrivadaIrrecuperavel(e);
		}
	}

	@Override
	public PublicKey getChavePublica(String alias) throws ExcecaoX509Repositorio {
		PublicKey chavePublica = null;
		if (alias == null) {
			return chavePublica;
		}
		try {
			// getCertificate returns null for an unknown alias, which leaves the result null; only
			// keystore errors are wrapped.
			Certificate cer = keystore.getCertificate(alias);
			if (cer != null) {
				chavePublica = cer.getPublicKey();
			}
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.chave.publica", e, args);
		}
		return chavePublica;
	}

	@Override
	public boolean hasCertificado(X509Certificado cert) throws ExcecaoX509Repositorio {
		try {
			// Membership follows the same filtering as getTodosCertificados, so with the filter
			// on, a certificate present only as a trusted entry gives false.
			List<X509Certificado> certificados = getTodosCertificados();
			return certificados.contains(cert);
		} catch (NullPointerException e) {
			return false;
		}
	}

	@Override
	public boolean hasAlias(String alias) throws ExcecaoX509Repositorio {
		try {
			// A null alias ends in the NullPointerException branch and gives false; other keystore
			// errors are wrapped with the alias.
			if (keystore.containsAlias(alias)) {
				return true;
			}
		} catch (NullPointerException e) {
			return false;
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.verificar", e, args);
		}
		return false;
	}

	@Override
	public Provider getProvider(String alias) throws ExcecaoX509Repositorio {
		// The arguments of these overloads are not used; every call gives the Keychain keystore's
		// provider.
		return keystore.getProvider();
	}

	@Override
	public Provider getProvider(X509Certificado certificado) throws ExcecaoX509Repositorio {
		return keystore.getProvider();
	}

	@Override
	public Provider getProvider() throws ExcecaoX509Repositorio {
		return keystore.getProvider();
	}

	@Override
	public KeyStore getKeyStore() throws ExcecaoX509Repositorio {
		return keystore;
	}

	@Override
	public void setFiltrarCertificadosSemChavePrivada(boolean filtrar) {
		// Changes the results of the counting, listing and lookup methods that follow, because
		// they all read this flag on each call.
		filtrarCertificadosSemChavePrivada = filtrar;
	}

	/*************
	 * Métodos depreciados
	 **********************************/

	@Override
	@Deprecated
	public void adicionar(TipoRepositorioArquivo tipo, String repositorio, String senha) throws ExcecaoSenhaInvalida,
			ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio,
			FileNotFoundException {
		// The file is opened before the try, so a missing file raises FileNotFoundException with
		// nothing to close.
		FileInputStream in = new FileInputStream(repositorio);
		try {
			adicionar(tipo, in, senha);
		} finally {
			// Closing happens even when the import fails partway.
			fechar(in);
		}
	}

	@Override
	@Deprecated
	public void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String senha) throws ExcecaoSenhaInvalida,
			ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio {
		// A byte-array stream holds no external resource, so it is not closed.
		adicionar(tipo, new ByteArrayInputStream(repositorio), senha);
	}

	@Override
	@Deprecated
	public void adicionar(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio, FileNotFoundException {
		// Opening and closing follow the same pattern as the whole-file overload, around the
		// single-alias import.
		FileInputStream in = new FileInputStream(repositorio);
		try {
			adicionar(tipo, in, alias, senha);
		} finally {
			fechar(in);
		}
	}

	@Override
	@Deprecated
	public void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {
		adicionar(tipo, new ByteArrayInputStream(repositorio), alias, senha);
	}

	@Override
	@Deprecated
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha,
			X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
			ExcecaoAliasNaoEncontrado, ExcecaoArquivoInexistente, ExcecaoX509Repositorio, FileNotFoundException {
		// Only the key comes from the file; the chain comes from cadeia, as in the stream
		// overload.
		FileInputStream in = new FileInputStream(repositorio);
		try {
			adicionarComCadeia(tipo, in, alias, senha, cadeia);
		} finally {
			fechar(in);
		}
	}

	/**
	 * A failure to close is logged at fine level and not rethrown, so it never hides the outcome
	 * of the import.
	 */
	private static void fechar(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			logger.fine(e.getMessage());
		}
	}

	@Override
	@Deprecated
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha,
			X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {
		// Wraps the bytes in a stream and delegates to the stream overload.
		adicionarComCadeia(tipo, new ByteArrayInputStream(repositorio), alias, senha, cadeia);
	}

}

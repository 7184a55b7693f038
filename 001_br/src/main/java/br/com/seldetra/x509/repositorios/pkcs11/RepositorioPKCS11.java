/*
 * Exposes the certificates and keys on cryptographic tokens, reached through native PKCS#11
 * libraries, as a certificate repository. Construction first gathers configuration lines from an
 * OS-specific classpath file, from caller text, or from both, and adds 64-bit path variants. It
 * then tries each line in order: load the library, pick the first slot with a token, and build a
 * SunPKCS11 provider and a "PKCS11" KeyStore that uses a SwingPasswordCallbackHandler for its
 * password; the first line to get this far wins. Nearly every public method then works on that
 * single KeyStore, and filtrarCertificadosSemChavePrivada decides whether entries without a
 * private key are hidden. Token and library details are recorded in a map, native error codes
 * become message keys in tratarExcecao, and logout unregisters the provider and clears the shared
 * instance.
 */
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
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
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
 * 
 * Funcionalidades e métodos para manipular certificados X.509/v3 a partir de
 * dispositivos criptográficos, como smart cards e token usb, via PKCS#11.
 * Utiliza os recursos da Oracle presentes no pacote SunPKCS11.
 */
public class RepositorioPKCS11 extends RepositorioAbstract implements IRepositorio, Serializable {

	/**
	 * Prefix of the debug messages logged by adicionarDriver whenever a configuration line is
	 * skipped.
	 */
	private static final String NAO_FOI_POSSIVEL_CONFIGURAR_A_BIBLIOTECA = "N\u00e3o foi poss\u00edvel configurar a biblioteca: ";

	private static final String WINDOWS = "Windows";

	private static final String EXCECAO_X509_REPOSITORIO_ADICIONAR_CERTIFICADO = "excecao.x509.repositorio.adicionar.certificado";
	private static final String EXCECAO_X509_REPOSITORIO_VERIFICAR = "excecao.x509.repositorio.verificar";

	private static final long serialVersionUID = 6776949145915536615L;

	/**
	 * Log da classe
	 */
	private static Logger logger = LoggerFactory.getLogger(RepositorioPKCS11.class);

	/**
	 * Instância do repositório
	 */
	private static RepositorioPKCS11 repositorioPKCS11;

	/**
	 * Arquivo de configuração do driver utilizado
	 */
	private String driversConf;

	/**
	 * Instância do keystore para o dispositivo
	 */
	private KeyStore ksDispositivo;

	/**
	 * Quantidade de arquivos de configuração
	 */
	private int quantidadeArquivosConfig = 0;

	/**
	 * Lista de arquivos de configuração
	 */
	private final List<String> listaArquivosConf = new ArrayList<>();

	/**
	 * Informações sobre a slot atual selecionada
	 */
	private final Map<String, String> mapaPropriedadesDispositivo = new HashMap<>();

	/**
	 * When true, getTodosAlias, getNumeroCertificados and getCertificado only consider key
	 * entries, so certificates stored without a private key are not listed, counted or returned.
	 */
	private boolean filtrarCertificadosSemChavePrivada = true;

	/**
	 * Native wrapper of the library whose line succeeded in adicionarDriver; it stays null when
	 * none did, and isDispositivoConectado then reports false.
	 */
	private PKCS11 pkcs11;

	/**
	 * Provider name kept so that logout and tratarExcecao can remove the provider with
	 * Security.removeProvider.
	 */
	private String nomeProvider;

	private SunPKCS11 provider;

	/**
	 * LIBRARY and LIBRARY_64 rename the name part of a configuration line for its 64-bit variant,
	 * e.g. "name = X library = ..." becomes "name = X64 library = ...", so both variants can be
	 * registered as providers under different names.
	 */
	private static final String LIBRARY_64 = "64 library ";
	private static final String LIBRARY = " library ";
	private static final String OS_ARCH = "os.arch";
	private static final String LINUX = "Linux";
	private static final String OS_NAME = "os.name";

	/**
	 * Cria uma nova instancia de RepositorioPKCS11 late binding utilizando os
	 * dispositivos padrões do sistema operacional
	 * 
	 * @throws ExcecaoX509Repositorio
	 * @throws ExcecaoSistemaOperacionalNaoSuportado
	 * @throws ExcecaoAcessandoDispositivo
	 */
	public RepositorioPKCS11() throws ExcecaoX509Repositorio {
		// Defaults are loaded before the drivers are tried because adicionarDriver only walks
		// listaArquivosConf, which carregarPadroes fills.
		carregarPadroes();
		adicionarDriver();

		// adicionarDriver logs and skips every line that fails, so a null keystore here means no
		// configured library reached a connected token.
		if (this.ksDispositivo == null) {
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.nenhum.dispostivo");
		}
	}

	/**
	 * Cria uma nova instancia de RepositorioPKCS11 utilizando os drivers/bibliotecas
	 * de acesso a dispositivos, informados em seu parâmetro de configuração
	 * 
	 * @param configuracoes
	 *             - pode conter todas as linhas de configuração que foram
	 *             utilizadas para apontar para as bibliotecas de cada fabricante de
	 *             dispositivo criptográfica. Ou pode ser um único arquivo de
	 *             configuração apontando para apenas uma biblioteca específica.
	 * 
	 *             Ex.: 1. arquivo único de configuração: name = CNAuto1 library =
	 *             /usr/lib/libblacketoken.so 2. Vários arquivos de configuração
	 *             dentro da mesma string: name = CNAuto1 library =
	 *             /usr/lib/libblacketoken.so name = CNAuto1 library =
	 *             /usr/lib/libaetpkss.so
	 * 
	 * @param incluirDispositivosPadroes
	 *             - determina se serão carregadas as bibliotecas padroes do sistema
	 *             operacional
	 * 
	 * @throws ExcecaoAcessandoDispositivo
	 * @throws ExcecaoX509Repositorio
	 */
	public RepositorioPKCS11(String configuracoes, boolean incluirDispositivosPadroes)
			throws ExcecaoAcessandoDispositivo, ExcecaoX509Repositorio {

		// When defaults are included they are loaded first, so their lines come before the
		// caller's lines in listaArquivosConf and are tried first.
		if (incluirDispositivosPadroes) {
			carregarPadroes();
		}

		carregarListaDrivers(configuracoes);
		adicionarDriver();

		if (this.ksDispositivo == null) {
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.nenhum.dispostivo");
		}
	}

	/**
	 * Verifica se há um dispositivo conectado que possa ser utilizado
	 * 
	 * @throws ExcecaoAcessandoDispositivo
	 */
	public boolean isDispositivoConectado() throws ExcecaoAcessandoDispositivo {
		// pkcs11 is set only after adicionarDriver fully succeeds, and logout clears it, so both
		// cases report no device.
		if (this.pkcs11 == null) {
			return false;
		}

		try {
			// Passing true asks the library only for slots that currently hold a token, so an
			// empty array means the token was pulled out after connecting.
			long[] slots = this.pkcs11.C_GetSlotList(true);
			if (slots.length != 0) {
				return true;
			}
			return false;
		} catch (PKCS11Exception e) {
			// tratarExcecao looks only at the cause chain of e, so when e has no cause it returns
			// without throwing and this method reports false; otherwise it throws
			// ExcecaoAcessandoDispositivo.
			tratarExcecao(e);
			return false;
		}
	}

	/**
	 * Obtêm uma lista de propriedades e suas respectivas informações sobre o
	 * dispositivo conectado ao sistema operacional local.
	 * 
	 */
	public Map<String, String> getInformacoesPropriedadesDispositivo() {
		// The map is filled once by registrarDadosDispositivo when a library connects and is
		// returned without copying, so changes made by the caller alter the stored data.
		return this.mapaPropriedadesDispositivo;
	}

	/**
	 * Lazily builds one shared instance with the default OS drivers; logout sets it back to null,
	 * so the next call connects again.
	 */
	public static RepositorioPKCS11 getInstance() throws ExcecaoX509Repositorio {
		if (repositorioPKCS11 == null) {
			repositorioPKCS11 = new RepositorioPKCS11();
		}
		return repositorioPKCS11;
	}

	@Override
	public void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoX509Repositorio, ExcecaoArquivoRepositorioInvalido {

		// Every alias of the source file is copied to the token, and the first alias that has no
		// entry stops the copy, leaving the aliases already written on the device.
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha);
		List<String> aliases = arquivo.getTodosAlias();

		for (String alias : aliases) {
			boolean keyEntry = arquivo.isKeyEntry(alias);

			KeyStore.Entry entry;
			if (keyEntry) {
				// Private key entries are read from the file with the file password, and that same
				// password is then given as the entry protection on the token.
				entry = arquivo.getPrivateKeyEntry(alias, senha);
			} else {
				entry = arquivo.getTrustedCertificateEntry(alias);
			}

			if (entry == null) {
				throw new ExcecaoAliasNaoEncontrado();
			}
			try {
				// Trusted certificate entries are written with a PasswordProtection holding a null
				// password; only key entries carry senha.
				this.ksDispositivo.setEntry(alias, entry,
						new KeyStore.PasswordProtection(keyEntry ? senha.toCharArray() : null));
			} catch (Exception e) {
				Object[] args = { alias };
				throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_ADICIONAR_CERTIFICADO, e, args);
			}
		}
	}

	@Override
	public void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String alias, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoX509Repositorio, ExcecaoArquivoRepositorioInvalido {
		// Copies a single alias; apart from taking the alias from the caller, the steps match the
		// version that copies every alias.
		RepositorioArquivo arquivo = new RepositorioArquivo(tipo, repositorio, senha);

		boolean keyEntry = arquivo.isKeyEntry(alias);

		KeyStore.Entry entry;
		if (keyEntry) {
			entry = arquivo.getPrivateKeyEntry(alias, senha);
		} else {
			entry = arquivo.getTrustedCertificateEntry(alias);
		}

		if (entry == null) {
			throw new ExcecaoAliasNaoEncontrado();
		}

		try {
			this.ksDispositivo.setEntry(alias, entry,
					new KeyStore.PasswordProtection(keyEntry ? senha.toCharArray() : null));
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_ADICIONAR_CERTIFICADO, e, args);
		}
	}

	@Override
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, InputStream repositorio, String alias, String senha,
			X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {

		// The key is read from the file, but the certificate chain written next to it comes from
		// the cadeia argument, not from the file.
		RepositorioArquivo rep = new RepositorioArquivo(tipo, repositorio, senha);

		Key key = rep.getKey(alias);
		if (key == null) {
			throw new ExcecaoAliasNaoEncontrado();
		}

		// Each X509Certificado is unwrapped to its java.security certificate because
		// KeyStore.setKeyEntry takes a Certificate array.
		Certificate[] cadeiaCert = new Certificate[cadeia.length];
		for (int i = 0; i < cadeia.length; i++) {
			cadeiaCert[i] = cadeia[i].getX509Certificate();
		}

		try {
			this.ksDispositivo.setKeyEntry(alias, key, senha.toCharArray(), cadeiaCert);
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_ADICIONAR_CERTIFICADO, e, args);
		}

	}

	@Override
	public int getNumeroCertificados() throws ExcecaoX509Repositorio {
		try {
			// The count has to be made by hand, because KeyStore.size counts certificate-only
			// entries too; e.g. three aliases of which two hold keys give 2 here but 3 from size.
			if (filtrarCertificadosSemChavePrivada) {
				int tamanho = 0;
				Enumeration<String> alises = this.ksDispositivo.aliases();
				while (alises.hasMoreElements()) {
					String alias = alises.nextElement();
					if (this.ksDispositivo.isKeyEntry(alias)) {
						tamanho++;
					}
				}
				return tamanho;
			}
			return this.ksDispositivo.size();
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.certificados", e);
		}
	}

	@Override
	public X509Certificado getCertificado(String alias) throws ExcecaoX509Repositorio {
		X509Certificado x509cert = null;
		try {

			// An unknown alias ends in the catch below, so callers receive it wrapped in
			// ExcecaoX509Repositorio with the alias as argument.
			if (!this.ksDispositivo.containsAlias(alias)) {
				throw new ExcecaoAliasNaoEncontrado();
			}

			// With the filter on, a certificate-only alias returns null instead of throwing.
			if (!filtrarCertificadosSemChavePrivada || this.ksDispositivo.isKeyEntry(alias)) {
				Certificate certificado = this.ksDispositivo.getCertificate(alias);
				if (certificado != null) {
					x509cert = new X509Certificado(certificado, alias);
				}
			}

			return x509cert;
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.certificado", e, args);
		}
	}

	@Override
	public X509Certificado getCertificadoPorEmissorSerial(String emissorDN, BigInteger serial)
			throws ExcecaoX509Repositorio {
		X509Certificado certificado = null;

		// Builds every visible certificate first, so the filter on entries without a private key
		// also limits which certificates can be matched here.
		List<X509Certificado> certs = getTodosCertificados();

		try {
			for (X509Certificado cert : certs) {
				// The issuer DN is compared without regard to case and the serial by value; the
				// first match in alias order is returned.
				if (emissorDN.equalsIgnoreCase(cert.getEmissorDN()) && serial.equals(cert.getNumeroSerial())) {
					certificado = cert;
					break;
				}
			}
		} catch (Exception e) {
			Object[] args = { emissorDN, serial };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.certificado", e, args);
		}

		if (certificado == null) {
			throw new ExcecaoAliasNaoEncontrado();
		}

		return certificado;
	}

	@Override
	public List<X509Certificado> getCadeiaCertificacao(String alias) throws ExcecaoX509Repositorio {

		List<X509Certificado> certList = new ArrayList<>();

		Certificate certChain[] = null;

		try {
			// Returns an empty list for aliases without a chain, such as certificate-only entries
			// or unknown aliases, instead of throwing.
			certChain = this.ksDispositivo.getCertificateChain(alias);
			if (certChain == null) {
				return certList;
			}
			for (Certificate cert : certChain) {

				// Each chain member is labelled with the alias the keystore reports for it, which
				// can be null when that certificate is not stored under an alias of its own.
				X509Certificado certificado = new X509Certificado(cert, this.ksDispositivo.getCertificateAlias(cert));
				certList.add(certificado);
			}

			// The inherited ordering uses the certificate of the requested alias as the end of the
			// chain.
			return ordenarCadeiaCertificacaoRepositorio(getCertificado(alias), certList);

		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.cadeia", e, args);
		}
	}

	@Override
	public List<X509Certificado> getCadeiaCertificacao(X509Certificado cert) throws ExcecaoX509Repositorio {

		X509Certificado temp = cert;
		// getAlias throws when the certificate is not on the token, so the keystore search below
		// only runs for stored certificates that have no chain.
		List<X509Certificado> cadeia = getCadeiaCertificacao(getAlias(cert));
		boolean temCadeia = true;
		boolean temCertificados = true;

		if (cadeia.isEmpty()) {

			try {

				while ((temp.isAutoAssinadoSimples() == false || temCadeia) && temCertificados) {
					temCadeia = false;

					Enumeration<String> aliasesEnum = this.ksDispositivo.aliases();
					while (aliasesEnum.hasMoreElements()) {
						String alias = (String) aliasesEnum.nextElement();

						Certificate certificate = this.ksDispositivo.getCertificate(alias);
						X509Certificado certificado = new X509Certificado(certificate, alias);

						String chaveDaAutoridade = temp.getChaveDaAutoridade();
						// A keystore certificate is taken as the issuer of temp when its
						// getChaveDeEntidade value equals temp's getChaveDaAutoridade; the match
						// becomes the new temp.
						if (chaveDaAutoridade != null && chaveDaAutoridade.equals(certificado.getChaveDeEntidade())) {
							cadeia.add(certificado);
							temp = certificado;
							temCadeia = true;
							break;
						}
					}
					temCertificados = false;
				}
				return ordenarCadeiaCertificacaoRepositorio(cert, cadeia);

			} catch (ExcecaoCertificado e) {
				Object[] args = { cert.getAssuntoCNFormatado() };
				throw new ExcecaoX509Repositorio("excecao.x509.repositorio.cadeia", e, args);
			} catch (Exception e) {
				Object[] args = { cert.getAssuntoCNFormatado() };
				throw new ExcecaoX509Repositorio("excecao.x509.repositorio.cadeia", e, args);
			}
		}
		return cadeia;
	}

	@Override
	public List<X509Certificado> getTodosCertificados() throws ExcecaoX509Repositorio {
		List<X509Certificado> certificados = new ArrayList<>();
		// Goes through getTodosAlias, so the filter on entries without a private key applies here
		// too.
		List<String> aliases = getTodosAlias();
		for (String alias : aliases) {
			try {
				certificados.add(getCertificado(alias));
			} catch (ExcecaoAliasNaoEncontrado e) {
				// se não houver certificado a entrada é ignorada
			}
		}
		return certificados;
	}

	@Override
	public void remover(String alias) throws ExcecaoX509Repositorio {
		try {
			// Deletion happens directly on the device through the PKCS#11 keystore; the KeyStore
			// store method is not called anywhere in this class.
			this.ksDispositivo.deleteEntry(alias);
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.remover.certificado", e, args);
		}
	}

	@Override
	public void remover(X509Certificado certificado) throws ExcecaoX509Repositorio {
		try {
			// The alias is found by looking up the certificate in the keystore, so only a
			// certificate stored on the token can be removed this way.
			this.ksDispositivo.deleteEntry(this.ksDispositivo.getCertificateAlias(certificado.getX509Certificate()));
		} catch (Exception e) {
			Object[] args = { certificado.getAssuntoCNFormatado() };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.remover.certificado", e, args);
		}
	}

	@Override
	public PrivateKey getChavePrivada(String alias, String senha) throws ExcecaoChavePrivadaIrrecuperavel {
		try {
			return (PrivateKey) this.ksDispositivo.getKey(alias, "a".toCharArray());
		} catch (ProviderException e) {
			// The provider reports a pulled token only through this exact message text, so that
			// case gets its own message key; any other ProviderException yields null.
			if ("Token has been removed".equals(e.getMessage())) {
				throw new ExcecaoChavePrivadaIrrecuperavel("excecao.x509.pkcs11.dispositivo.removido", e);
			}
			return null;
		} catch (Exception e) {
			throw new ExcecaoChavePrivadaIrrecuperavel(e);
		}

	}

	@Override
	public PublicKey getChavePublica(String alias) throws ExcecaoX509Repositorio {
		try {
			Certificate certificado = this.ksDispositivo.getCertificate(alias);
			if (certificado == null) {
				throw new ExcecaoAliasNaoEncontrado();
			}
			return certificado.getPublicKey();
		} catch (ProviderException e) {
			// Same removed-token message check as getChavePrivada, but it throws
			// ExcecaoAcessandoDispositivo.
			if ("Token has been removed".equals(e.getMessage())) {
				throw new ExcecaoAcessandoDispositivo("excecao.x509.pkcs11.dispositivo.removido", e);
			}
			return null;
		} catch (KeyStoreException e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.chave.publica", e, args);
		}
	}

	@Override
	public String getAlias(X509Certificado certificado) throws ExcecaoX509Repositorio {
		try {
			// KeyStore.getCertificateAlias returns null when no entry holds an equal certificate,
			// which becomes ExcecaoAliasNaoEncontrado.
			String alias = this.ksDispositivo.getCertificateAlias(certificado.getX509Certificate());
			if (alias == null) {
				throw new ExcecaoAliasNaoEncontrado();
			}
			return alias;
		} catch (KeyStoreException e) {
			Object[] args = { certificado.getAssuntoCNFormatado() };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.alias", e, args);
		}
	}

	@Override
	public List<String> getTodosAlias() throws ExcecaoX509Repositorio {
		List<String> aliases = new ArrayList<>();
		try {
			Enumeration<String> aliasesEnum = this.ksDispositivo.aliases();
			while (aliasesEnum.hasMoreElements()) {
				String alias = (String) aliasesEnum.nextElement();
				try {
					// A failure while checking a single alias only drops that alias; a failure
					// while listing aliases throws below without keeping the cause.
					if (!filtrarCertificadosSemChavePrivada || this.ksDispositivo.isKeyEntry(alias)) {
						aliases.add(alias);
					}
				} catch (Exception e) {
					// se não houver certificado a entrada é ignorada
				}
			}
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.aliases");
		}
		return aliases;
	}

	@Override
	public void inicializa(String perfil) throws ExcecaoX509Repositorio {
		// não faz nada
	}

	@Override
	public KeyStore getKeyStore() throws ExcecaoCarregandoKeyStore {
		return this.ksDispositivo;
	}

	@Override
	public Provider getProvider(String alias) throws ExcecaoX509Repositorio {
		Provider provider = null;
		try {
			// Any argument is ignored: every alias shares the one provider backing the keystore,
			// and any failure yields null.
			provider = this.ksDispositivo.getProvider();
		} catch (Exception e) {
			return null;
		}

		return provider;
	}

	@Override
	public Provider getProvider(X509Certificado certificado) throws ExcecaoX509Repositorio {
		String alias = getAlias(certificado);
		return getProvider(alias);
	}

	@Override
	public boolean hasAlias(String alias) throws ExcecaoX509Repositorio {
		try {
			return this.ksDispositivo.containsAlias(alias);
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_VERIFICAR, e, args);
		}
	}

	@Override
	public boolean hasCertificado(X509Certificado cert) throws ExcecaoX509Repositorio {
		try {
			// getCertificateAlias returns null for a certificate that is not stored, so whether
			// that counts as false or as an error depends on how the keystore treats a null alias.
			return this.ksDispositivo.containsAlias(this.ksDispositivo.getCertificateAlias(cert.getX509Certificate()));
		} catch (Exception e) {
			Object[] args = { cert.getAssuntoCNFormatado() };
			throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_VERIFICAR, e, args);
		}
	}

	@Override
	public List<X509Certificado> getTodosCertificados(TipoRepositorioEnum tipo) throws ExcecaoX509Repositorio {
		// A single token keystore backs the repository, so the requested type makes no difference.
		return getTodosCertificados();
	}

	@Override
	public Provider getProvider() throws ExcecaoX509Repositorio {
		return this.ksDispositivo.getProvider();
	}

	@Override
	public void setFiltrarCertificadosSemChavePrivada(boolean filtrar) {
		this.filtrarCertificadosSemChavePrivada = filtrar;
	}

	public boolean isKeyEntry(String alias) throws ExcecaoX509Repositorio {
		try {
			return this.ksDispositivo.isKeyEntry(alias);
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_VERIFICAR, e, args);
		}
	}

	public boolean isKeyEntry(X509Certificado certificado) throws ExcecaoX509Repositorio {
		return isKeyEntry(getAlias(certificado));
	}

	public boolean isCertificateEntry(String alias) throws ExcecaoX509Repositorio {
		try {
			return this.ksDispositivo.isCertificateEntry(alias);
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio(EXCECAO_X509_REPOSITORIO_VERIFICAR, e, args);
		}
	}

	public boolean isCertificateEntry(X509Certificado certificado) throws ExcecaoX509Repositorio {
		return isCertificateEntry(getAlias(certificado));
	}

	public KeyStore.PrivateKeyEntry getPrivateKeyEntry(String alias, String senha) throws ExcecaoX509Repositorio {
		try {
			// The password reaches the keystore as entry protection; any failure, including a null
			// senha or an entry that is not a key entry, becomes ExcecaoChavePrivadaIrrecuperavel.
			return (KeyStore.PrivateKeyEntry) this.ksDispositivo.getEntry(alias,
					new KeyStore.PasswordProtection(senha.toCharArray()));
		} catch (Exception e) {
			throw new ExcecaoChavePrivadaIrrecuperavel(e);
		}
	}

	public KeyStore.TrustedCertificateEntry getTrustedCertificateEntry(String alias) throws ExcecaoX509Repositorio {
		try {
			// A null protection parameter is passed because certificate entries carry no password;
			// a key entry under this alias fails the cast and ends in the catch.
			return (KeyStore.TrustedCertificateEntry) this.ksDispositivo.getEntry(alias, null);
		} catch (Exception e) {
			Object[] args = { alias };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.chave.publica", e, args);
		}
	}

	/**
	 * Counts every configuration line queued so far, including the 64-bit variants, so it always
	 * equals the size of listaArquivosConf.
	 */
	public int getQuantidadeArquivosConf() {
		return this.quantidadeArquivosConfig;
	}

	public void logout() throws ExcecaoX509Repositorio {
		// The shared state is cleared before the provider logs out, so the instance is unusable
		// even when the logout below throws.
		Security.removeProvider(nomeProvider);
		this.ksDispositivo = null;
		this.pkcs11 = null;
		RepositorioPKCS11.repositorioPKCS11 = null;
		try {
			this.provider.logout();
		} catch (Exception e) {
			// A token already pulled out makes logout fail with this message, which is treated as
			// already logged out.
			if (!"Token has been removed".equals(e.getMessage())) {
				throw new ExcecaoX509Repositorio("excecao.x509.repositorio.logout", e);
			}
		} finally {
			this.provider = null;
		}
	}

	private void carregarPadroes() throws ExcecaoSistemaOperacionalNaoSuportado, ExcecaoX509Repositorio {
		String property = System.getProperty(OS_NAME);

		// Only Windows, Mac and Linux have default driver files; any other os.name throws before a
		// single driver is queued.
		if (property.contains(WINDOWS)) {
			this.driversConf = "conf/windows.conf";
			logger.debug("Carregando drivers padr\u00e3o para Windows");
		} else if (property.contains("Mac")) {
			this.driversConf = "conf/apple.conf";
			logger.debug("Carregando drivers padr\u00e3o para Mac OS X");
		} else if (property.contains(LINUX)) {
			this.driversConf = "conf/linux.conf";
			logger.debug("Carregando drivers padr\u00e3o para Linux");
		} else {
			throw new ExcecaoSistemaOperacionalNaoSuportado();
		}

		carregarListaDrivers();
	}

	private void carregarListaDrivers() throws ExcecaoX509Repositorio {
		try {
			// A missing resource gives a null stream, which fails at the next line and ends in the
			// catch as a configuration error.
			InputStream is = getClass().getClassLoader().getResourceAsStream(this.driversConf);
			byte[] bConf = is.readAllBytes();

			String arqConf = new String(bConf);
			// Each line holds one full "name = ... library = ..." configuration; trimming also
			// strips a trailing carriage return from files with CRLF line endings.
			String[] configs = arqConf.split("\n");
			for (String config : configs) {
				if (!"".equals(config.trim())) {
					this.listaArquivosConf.add(config.trim());
					this.quantidadeArquivosConfig++;
					// On 64-bit Windows each line is queued twice, e.g. "name = X library =
					// C:\Windows\System32\x.dll" plus "name = X64 library =
					// C:\Windows\SysWOW64\x.dll", and the original stays first so it is tried
					// first.
					if (System.getProperty(OS_NAME).contains(WINDOWS) && isArquiteturaWindows()) {
						// segundo arquivo para arquitetura 64 bits
						config = config.replace("System32", "SysWOW64");
						config = config.replace(RepositorioPKCS11.LIBRARY, RepositorioPKCS11.LIBRARY_64);
						this.listaArquivosConf.add(config.trim());
						this.quantidadeArquivosConfig++;
					}
					// On 64-bit Linux a variant with /lib/ changed to /lib64/ and the name
					// suffixed with 64 is queued after the original line.
					if (System.getProperty(OS_NAME).contains(RepositorioPKCS11.LINUX)
							&& System.getProperty(RepositorioPKCS11.OS_ARCH).contains("64")) {
						config = config.replace("/lib/", "/lib64/");
						config = config.replace(RepositorioPKCS11.LIBRARY, RepositorioPKCS11.LIBRARY_64);
						this.listaArquivosConf.add(config.trim());
						this.quantidadeArquivosConfig++;
					}

				}
			}
			is.close();
		} catch (Exception e) {
			throw new ExcecaoX509Repositorio("Arquivo de configura\u00c3\u00a7\u00c3\u00a3o padr\u00c3\u00a3o n\u00c3\u00a3o acess\u00c3\u00advel", e);
		}
	}

	private boolean isArquiteturaWindows() {

		if (System.getProperty(OS_NAME).contains(WINDOWS)) {
			// Inside Windows the os.arch of the JVM is not used; the presence of the
			// ProgramFiles(x86) environment variable is what marks a 64-bit system.
			return (System.getenv("ProgramFiles(x86)") != null);
		}
		return (System.getProperty(OS_ARCH).indexOf("64") != -1);
	}

	private void carregarListaDrivers(String configuracoes) {
		// Caller text follows the same rules as the default file: one configuration per non-blank
		// line, plus a 64-bit variant where the platform asks for one.
		String[] configs = configuracoes.split("\n");
		for (String config : configs) {
			if (!"".equals(config.trim())) {
				this.listaArquivosConf.add(config.trim());
				this.quantidadeArquivosConfig++;
				if (System.getProperty(OS_NAME).contains(WINDOWS) && isArquiteturaWindows()) {
					// segundo arquivo para arquitetura 64 bits
					config = config.replace("System32", "SysWOW64");
					config = config.replace(RepositorioPKCS11.LIBRARY, RepositorioPKCS11.LIBRARY_64);
					this.listaArquivosConf.add(config.trim());
					this.quantidadeArquivosConfig++;
				}
				if (System.getProperty(OS_NAME).contains(RepositorioPKCS11.LINUX)
						&& System.getProperty(RepositorioPKCS11.OS_ARCH).contains("64")) {
					config = config.replace("/lib/", "/lib64/");
					config = config.replace(RepositorioPKCS11.LIBRARY, RepositorioPKCS11.LIBRARY_64);
					this.listaArquivosConf.add(config.trim());
					this.quantidadeArquivosConfig++;
				}

			}
		}
	}

	private void adicionarDriver() throws ExcecaoAcessandoDispositivo {
		for (String config : this.listaArquivosConf) {
			// Assumes lines shaped like "name = CNAuto1 library = /usr/lib/libblacketoken.so":
			// "name = " is 7 characters, so biblioteca is "CNAuto1" and lib, the text after the
			// last " = ", is "/usr/lib/libblacketoken.so".
			String biblioteca = config.substring(7, config.indexOf(" library"));
			logger.debug("Tentando carregar biblioteca: " + biblioteca);

			String lib = config.substring(config.lastIndexOf(" = ") + 3);
			try {
				// Loads the native library directly so that its token slots can be listed before a
				// provider is built.
				PKCS11 p11 = PKCS11.getInstance(lib, "C_GetFunctionList", null, false);

				long[] slots = p11.C_GetSlotList(true);
				config = config.replace(" library", "\nlibrary");// dll
				// The single-line configuration is turned into the multi-line form SunPKCS11 reads
				// and pinned to the first slot with a token, e.g. "name = CNAuto1\nlibrary =
				// /usr/lib/libblacketoken.so\nslot=0".
				config = config + "\nslot=" + slots[0];// id da slot
				InputStream is = new ByteArrayInputStream(config.getBytes());

				try {
					this.provider = new SunPKCS11(is);
				} catch (ProviderException e) {
					// Error code 225 is 0xE1, the same code tratarExcecao maps to the
					// ".dispositivo.nao.reconhecido" key; for it this line is skipped and the next
					// one tried.
					if (e.getCause() instanceof PKCS11Exception
							&& ((PKCS11Exception) e.getCause()).getErrorCode() == 225L) {
						logger.debug(RepositorioPKCS11.NAO_FOI_POSSIVEL_CONFIGURAR_A_BIBLIOTECA
								+ biblioteca + " pois o dispositivo conectado n\u00e3o \u00e9 compat\u00edvel");
						continue;
					}
				}

				if (this.provider != null) {
					nomeProvider = this.provider.getName();
				}
				// Security.addProvider returns -1 when a provider with that name is already
				// installed; loading goes on in that case.
				int status = Security.addProvider(this.provider);

				if (status == -1) {
					logger.debug("Biblioteca " + biblioteca + " j\u00e1 est\u00e1 carregada. Ser\u00e1 ignorada.");
				}
				logger.debug("Biblioteca " + biblioteca + " carregada com sucesso");

				KeyStore.CallbackHandlerProtection callback = new KeyStore.CallbackHandlerProtection(
						new SwingPasswordCallbackHandler());
				KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11", this.provider, callback);
				// Creating the keystore through the builder is the step that logs in to the token,
				// so the password callback runs here.
				this.ksDispositivo = builder.getKeyStore();

				registrarDadosDispositivo(p11, slots);
				is.close();
				this.pkcs11 = p11;
			} catch (ArrayIndexOutOfBoundsException e) {
				logger.debug(RepositorioPKCS11.NAO_FOI_POSSIVEL_CONFIGURAR_A_BIBLIOTECA
						+ biblioteca + " pois nenhum dispositivo compat\u00edvel est\u00e1 conectado");
				continue;
			} catch (IOException e) {
				logger.debug(RepositorioPKCS11.NAO_FOI_POSSIVEL_CONFIGURAR_A_BIBLIOTECA
						+ biblioteca + " pois ela n\u00e3o foi encontrada em " + lib);
				continue;
			} catch (NullPointerException e) {
				logger.debug(RepositorioPKCS11.NAO_FOI_POSSIVEL_CONFIGURAR_A_BIBLIOTECA + biblioteca);
				continue;
			} catch (Exception e) {
				// tratarExcecao throws when it finds a cause chain, and that throw ends the whole
				// loop and leaves the constructor without trying the remaining lines.
				tratarExcecao(e);
				logger.debug(RepositorioPKCS11.NAO_FOI_POSSIVEL_CONFIGURAR_A_BIBLIOTECA
						+ biblioteca + " pois nenhum dispositivo compat\u00edvel est\u00e1 conectado");
				continue;
			}
			// Reached only when the try block completed, so the first line that produced a
			// keystore is kept and later lines are never loaded.
			break;
		}
	}

	private void tratarExcecao(Exception excecao) throws ExcecaoAcessandoDispositivo {
		String chave = "excecao.x509.pkcs11";
		PKCS11Exception ex = null;

		Throwable cause = excecao.getCause();
		// Checks at most five causes, starting at the cause and not the exception itself; a chain
		// that ends first returns without throwing.
		for (int i = 0; i < 5; i++) {
			if (cause == null) {
				return;
			}
			if (cause instanceof PKCS11Exception) {
				ex = (PKCS11Exception) cause;
				break;
			}
			cause = cause.getCause();
		}

		Object[] args = { null };
		if (ex != null) {

			// The native long code becomes an int for the switch and for the message argument,
			// e.g. 0xA0 (160) gives key "excecao.x509.pkcs11.pin.incorreto" with argument 160.
			int code = Integer.parseInt(Long.toString(ex.getErrorCode()));
			args[0] = code;

			switch (code) {
			case 0x3:
				chave += ".id.slot.invalido";
				break;
			case 0x6:
				chave += ".falha.operacao";
				break;
			case 0x30:
				chave += ".erro.dispositivo";
				break;
			case 0x32:
				chave += ".dispositivo.removido";
				break;
			case 0x60:
				chave += ".contexto.chave.invalido";
				break;
			case 0x50:
				chave += ".operacao.cancelada";
				break;
			case 0xA0:
				chave += ".pin.incorreto";
				break;
			case 0xA1:
				chave += ".pin.invalido";
				break;
			case 0xA2:
				chave += ".pin.tamanho.incorreto";
				break;
			case 0xA3:
				chave += ".pin.expirado";
				break;
			case 0xA4:
				chave += ".pin.bloqueado";
				break;
			case 0xE0:
				chave += ".dispositivo.ausente";
				break;
			case 0xE1:
				chave += ".dispositivo.nao.reconhecido";
				break;
			default:
				chave += ".erro.desconhecido";
				break;
			}
		}
		// The provider is removed before throwing, so the failed provider does not stay registered
		// in the JVM.
		if (this.nomeProvider != null && !this.nomeProvider.isEmpty()) {
			Security.removeProvider(this.nomeProvider);
		}
		// When no PKCS11Exception was found within five causes, the base key is thrown without
		// message arguments.
		if (args[0] == null) {
			throw new ExcecaoAcessandoDispositivo(chave, excecao);
		}
		throw new ExcecaoAcessandoDispositivo(chave, excecao, args);
	}

	/**
	 * Only the first slot with a token is described, which is the same slot written into the
	 * provider configuration.
	 */
	private void registrarDadosDispositivo(PKCS11 pkcs11, long[] slots) throws PKCS11Exception {
		/*
		 * Obtêm informações sobre o token conectado
		 */
		CK_TOKEN_INFO cGetTokenInfo = pkcs11.C_GetTokenInfo(slots[0]);
		if (cGetTokenInfo != null) {
			tratarTokenInfo(cGetTokenInfo);
		}

		/*
		 * Obtêm informações sobre a slot em uso
		 */
		CK_SLOT_INFO cGetSlotInfo = pkcs11.C_GetSlotInfo(slots[0]);
		if (cGetSlotInfo != null) {
			registrarDados("tokenSlotDescription", cGetSlotInfo.slotDescription);
		}

		/*
		 * registra o slotID em uso
		 */
		try {
			// Keeps the numeric id of the slot in use, under tokenSlotID.
			this.mapaPropriedadesDispositivo.put("tokenSlotID", Long.toString(slots[0]));
		} catch (Exception e) {
			// não faz nada
		}
		/*
		 * registra a quantidade de slots existentes
		 */
		try {
			// Records how many slots currently hold a token, not how many the library has.
			this.mapaPropriedadesDispositivo.put("tokenSlotLength", Integer.toString(slots.length));
		} catch (Exception e) {
			// não faz nada
		}

		/*
		 * Informações sobre a biblioteca carregada
		 */
		CK_INFO cGetInfo = pkcs11.C_GetInfo();
		if (cGetInfo != null) {
			tratarCKInfo(cGetInfo);
		}
	}

	private void registrarDados(String chave, char[] valor) {
		try {
			// Any failure, such as a null array, is swallowed so the key is just left out of the
			// map; padding the library put in the fixed-width field is kept as is.
			String value = new String(valor);
			this.mapaPropriedadesDispositivo.put(chave, value);
			if ("libraryDescription".equals(chave)) {
				logger.debug("libraryDescription " + value);
			}
			if ("tokenManufacturerID".equals(chave)) {
				logger.debug("tokenManufacturerID " + value);
			}
			if ("tokenModel".equals(chave)) {
				logger.debug("tokenModel " + value);
			}
		} catch (Exception e) {
			// não faz nada
		}
	}

	private void registrarDados(String chave, CK_VERSION valor) {
		try {
			// Stores the text form CK_VERSION gives for the version; a null version leaves the key
			// out.
			this.mapaPropriedadesDispositivo.put(chave, new String(valor.toString()));
		} catch (Exception e) {
			// não faz nada
		}
	}

	/**
	 * Stores the library-level details under keys starting with "library".
	 */
	private void tratarCKInfo(CK_INFO cGetInfo) {
		registrarDados("libraryDescription", cGetInfo.libraryDescription);
		registrarDados("libraryManufacturerID", cGetInfo.manufacturerID);
		registrarDados("libraryVersion", cGetInfo.libraryVersion);
		registrarDados("libraryCryptokiVersion", cGetInfo.cryptokiVersion);
	}

	/**
	 * Stores the token's details under keys starting with "token".
	 */
	private void tratarTokenInfo(CK_TOKEN_INFO cGetTokenInfo) {

		registrarDados("tokenManufacturerID", cGetTokenInfo.manufacturerID);
		registrarDados("tokenModel", cGetTokenInfo.model);
		registrarDados("tokenSerialNumber", cGetTokenInfo.serialNumber);
		registrarDados("tokenLabel", cGetTokenInfo.label);
		registrarDados("tokenFirmwareVersion", cGetTokenInfo.firmwareVersion);
		registrarDados("tokenHardwareVersion", cGetTokenInfo.hardwareVersion);
	}

	/*
	 * 
	 * Métodos descontinuados
	 * 
	 */
	@Override
	@Deprecated
	public void adicionar(TipoRepositorioArquivo tipo, String repositorio, String senha) throws ExcecaoSenhaInvalida,
			ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio, FileNotFoundException {

		// The deprecated forms only wrap their path or byte array in a stream and delegate; these
		// file streams are never closed here.
		adicionar(tipo, new FileInputStream(repositorio), senha);
	}

	@Override
	@Deprecated
	public void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente,
			ExcecaoX509Repositorio {

		adicionar(tipo, new ByteArrayInputStream(repositorio), alias, senha);
	}

	@Override
	@Deprecated
	public void adicionar(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente,
			ExcecaoX509Repositorio, FileNotFoundException {

		adicionar(tipo, new FileInputStream(repositorio), alias, senha);
	}
	
	@Override
	@Deprecated
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha,
			X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
			ExcecaoAliasNaoEncontrado, ExcecaoArquivoInexistente, ExcecaoX509Repositorio, FileNotFoundException {

		adicionarComCadeia(tipo, new FileInputStream(repositorio), alias, senha, cadeia);

	}

	@Override
	@Deprecated
	public void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String senha) throws ExcecaoSenhaInvalida,
			ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente, ExcecaoX509Repositorio {

		adicionar(tipo, new ByteArrayInputStream(repositorio), senha);
	}

	@Override
	@Deprecated
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha,
			X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {

		adicionarComCadeia(tipo, new ByteArrayInputStream(repositorio), alias, senha, cadeia);
	}
}

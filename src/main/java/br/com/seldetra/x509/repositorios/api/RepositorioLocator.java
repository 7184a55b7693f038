/*
 * Loads certificate repositories by class name through reflection and caches one instance per
 * repository type in static fields. The static initializer sets the debug flag and reads VERSAO
 * from x509repositorio.properties, and it runs before any method can be used. carregaRepositorio
 * chooses a repository by TipoRepositorio. The WINDOWS and MOZILLA types first need a JCE provider
 * registered through carregaProvider, and MOZILLA also loads the native libraries through
 * registraMozilla. After that, any initialization parameter is handed to the repository.
 */
package br.com.seldetra.x509.repositorios.api;

import br.com.seldetra.comuns.bibliotecaNativa.BibliotecaNativa;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;

import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe responsável por localizar os repositórios existentes.
 */
public class RepositorioLocator {

	protected static Logger logger = LoggerFactory.getLogger(RepositorioLocator.class);

	protected static final String DEBUG = System.getProperty("br.com.seldetra.debug");

	protected static boolean depurar = false;

	public static final String VERSAO;

	/**
	 * A null cache entry means the repository was never loaded or its last load failed, so the
	 * next carregaRepositorio call tries again.
	 */
	private static IRepositorio repositorioWindows = null;
	private static IRepositorio repositorioMozilla = null;
	private static IRepositorio repositorioMozillaNativo = null;
	private static IRepositorio repositorioApple = null;

	private static final String REPOSITORIO_WINDOWS_CLASS = "br.com.seldetra.x509.repositorios.windows.RepositorioWindows";
	private static final String REPOSITORIO_MOZILLA_CLASS = "br.com.seldetra.x509.repositorios.mozilla.RepositorioMozilla";
	private static final String REPOSITORIO_MOZILLA_NATIVO_CLASS = "br.com.seldetra.x509.repositorios.nativo.RepositorioMozillaNativo";
	private static final String REPOSITORIO_APPLE_CLASS = "br.com.seldetra.x509.repositorios.apple.RepositorioApple";

	private static final String BRY_JCE_MSKS_PROVIDER_CLASS = "br.com.seldetra.jce.provider.ms.BRyJCEMSKSProvider";
	private static final String JSS_PROVIDER_CLASS = "org.mozilla.jss.JSSProvider";

	/**
	 * Both lists name the same libraries in the same order, and the Linux names carry the "lib"
	 * prefix. registraMozilla passes one of them as given.
	 */
	private static final String[] DLLs_WIN = {"nspr4", "plc4", "plds4", "nssckbi", "sqlite3", "nssutil3", "nssdbm3", "freebl3", "nss3", "softokn3", "smime3", "ssl3", "jss4"};
	private static final String[] SOs_LINUX = {"libnspr4", "libplc4", "libplds4", "libnssckbi", "libsqlite3", "libnssutil3", "libnssdbm3", "libfreebl3", "libnss3", "libsoftokn3", "libsmime3", "libssl3", "libjss4"};

	static {
		// Debug output is enabled when the property contains "x509" or "all" anywhere, so a value
		// such as "ssl,x509" turns it on.
		if (DEBUG != null) {
			depurar = DEBUG.indexOf("x509") != -1;
			if (!depurar) {
				depurar = DEBUG.indexOf("all") != -1;
			}
		}

		Properties p = new Properties();
		InputStream in = null;

		try {
			in = RepositorioLocator.class.getClassLoader().getResourceAsStream("x509repositorio.properties");
			// getResourceAsStream returns null for a missing resource instead of throwing, so that
			// case is turned into an IOException and takes the same error path.
			if (in == null) {
				throw new IOException("x509repositorio.properties não encontrado");
			}
			p.load(in);
		} catch (IOException e) {
			logger.error("Erro ao obter arquivo de configuração!", e);

			// Throwing from the static initializer makes class initialization fail, so the class
			// is unusable if the properties file is missing or unreadable.
			throw new RuntimeException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.warn("Erro ao fechar arquivo de configuração: {}", e.getMessage());
				}
			}
		}

		// The default applies only when the key is absent from the loaded properties.
		VERSAO = p.getProperty("projeto.versao", "x.x.x.x-SNAPSHOT");
	}

	/**
	 * Realiza a instalação das bibliotecas nativas e faz o carregamento de uma instância de reposoitório conforme o tipo informado.
	 * 
	 * @param tipoRepositorio
	 * @return
	 * @throws ExcecaoX509Repositorio
	 */
	public static IRepositorio carregaRepositorio(TipoRepositorio tipoRepositorio) throws ExcecaoX509Repositorio {
		return carregaRepositorio(tipoRepositorio, null);
	}

	/**
	 * Realiza a instalação das bibliotecas nativas e faz o carregando repositórios conforme o tipo informado.
	 * 
	 * @param tipoRepositorio
	 * @param parametroInicializacao
	 * @return
	 * @throws ExcecaoX509Repositorio
	 */
	public static IRepositorio carregaRepositorio(TipoRepositorio tipoRepositorio, String parametroInicializacao) throws ExcecaoX509Repositorio {
		IRepositorio repositorio = null;
		try {
			switch (tipoRepositorio) {
			case WINDOWS:
				// The provider is attempted only while no instance is cached. If it cannot be
				// loaded, repositorioWindows stays null and null is returned without an exception.
				if ((repositorioWindows == null) && (carregaProvider(BRY_JCE_MSKS_PROVIDER_CLASS))) {
					repositorioWindows = getRepositorio(REPOSITORIO_WINDOWS_CLASS);
				}
				repositorio = repositorioWindows;
				break;

			case MOZILLA:
				if (repositorioMozilla == null) {
					// The native libraries are loaded again on every call while the Mozilla
					// repository is still null, including calls after a failed load.
					registraMozilla();

					if (carregaProvider(JSS_PROVIDER_CLASS)) {
						repositorioMozilla = getRepositorio(REPOSITORIO_MOZILLA_CLASS);
					}
				}
				repositorio = repositorioMozilla;
				break;

			case APPLE:
				if (repositorioApple == null) {
					// APPLE and MOZILLA_NATIVO need no provider and depend only on their class
					// being instantiable.
					repositorioApple = getRepositorio(REPOSITORIO_APPLE_CLASS);
				}
				repositorio = repositorioApple;
				break;

			case MOZILLA_NATIVO:
				if (repositorioMozillaNativo == null) {
					repositorioMozillaNativo = getRepositorio(REPOSITORIO_MOZILLA_NATIVO_CLASS);
				}
				repositorio = repositorioMozillaNativo;
				break;

			default:
				throw new ExcecaoX509Repositorio("Repositório " + tipoRepositorio + " não suportado.");
			}
		} catch (Exception erro) {
			// The unsupported-type exception is also caught here and rewrapped, so every failure
			// reaches the caller under the same message key, with the type and the cause message
			// as arguments.
			Object[] args = { tipoRepositorio, erro.getMessage() };
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.carregando", erro, args);
		}

		// Initialization runs on every call that passes a parameter, even when the instance comes
		// from the cache. A blank parameter is trimmed to "" and is still passed on.
		if (parametroInicializacao != null) {
			parametroInicializacao = parametroInicializacao.trim();
			if (repositorio != null) {
				repositorio.inicializa(parametroInicializacao);
			}
		}
		return repositorio;
	}

	/**
	 * Obtem um objeto do tipo {@link IRepositorio} caso o Java consiga instanciar a classe.
	 * 
	 * @param repositorioClass
	 * @return
	 */
	public static IRepositorio getRepositorio(String repositorioClass) {
		IRepositorio repositorio = null;
		try {
			Class<?> c = Class.forName(repositorioClass);

			// Any failure, whether the class is missing, cannot be instantiated or is not an
			// IRepositorio, yields null. It is logged only when debug output is on.
			repositorio = (IRepositorio) c.newInstance();
		} catch (Exception e) {
			if (depurar) {
				logger.warn("Erro ao obter {}: {}", repositorioClass, e.getMessage());
			}
		}

		return repositorio;
	}

	/**
	 * Tenta carregar um {@link Provider} na JRE.
	 * 
	 * @param providerClass
	 * @return Indica se foi possível carregar ou não um provider
	 */
	public static boolean carregaProvider(String providerClass) {
		boolean carregou = false;
		try {
			Class<?> c = Class.forName(providerClass);
			Provider provider = (Provider) c.newInstance();

			// Only one provider per name is added. The method returns true whether the provider
			// was newly added or already present, so true means only that the class could be
			// instantiated.
			if (Security.getProvider(provider.getName()) == null) {
				Security.addProvider(provider);
				if (depurar) {
					logger.debug("[DEBUG] " + providerClass + " foi carregado com sucesso.");
				}
			} else {
				if (depurar) {
					logger.debug("[DEBUG] " + providerClass + " já estava carregado.");
				}
			}

			carregou = true;
		} catch (Exception e) {
			if (depurar) {
				logger.warn("Erro ao carregar {}: {}", providerClass, e.getMessage());
			}
		}

		return carregou;
	}

	/**
	 * Registra o mozilla na máquina do utilizador.
	 * 
	 * @throws Exception
	 */
	private static void registraMozilla() throws Exception {
		String so = System.getProperty("os.name");
		logger.debug("SO utilizado: " + so);

		// On operating systems whose name matches neither Windows nor Linux, nothing is loaded and
		// no error is raised.
		if (so.indexOf("Windows") != -1) {
			BibliotecaNativa.carregarBibliotecas("mozilla", VERSAO, null, DLLs_WIN);
		} else if (so.indexOf("Linux") != -1) {
			BibliotecaNativa.carregarBibliotecas("mozilla", VERSAO, null, SOs_LINUX);
		}
	}
}

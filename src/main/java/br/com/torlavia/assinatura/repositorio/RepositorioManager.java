/*
 * Supplies certificate repositories from three sources: the operating system's personal store, a
 * PKCS#11 token, and PKCS#12 files given as a path or bytes. The personal and token repositories
 * are cached on a shared instance created on first use. File repositories come from static methods
 * and are not cached. Failures with the OS store and the token are logged as warnings and yield
 * null, while file loading turns known library errors into Exception with Portuguese messages.
 */
package br.com.torlavia.assinatura.repositorio;

import br.com.seldetra.x509.certificado.excecoes.ExcecaoSenhaInvalida;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.seldetra.x509.repositorios.api.RepositorioLocator;
import br.com.seldetra.x509.repositorios.api.TipoRepositorio;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoAcessandoDispositivo;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoArquivoRepositorioInvalido;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoCarregandoKeyStore;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.repositorios.pkcs11.RepositorioPKCS11;
import br.com.seldetra.x509.repositorios.utils.MozillaUtils;
import br.com.torlavia.assinatura.enums.IPMRepositorioEnum;
import br.com.torlavia.assinatura.util.SystemLog;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.logging.Level;

public class RepositorioManager {
	
	private IRepositorio repositorioPessoal;
	private IRepositorio repositorioUser;
	
	/**
	 * Shared instance, created by the first getInstance call.
	 */
	private static RepositorioManager repositorioManager;
	
	public static RepositorioManager getInstance() {
		if (RepositorioManager.repositorioManager==null) {
			RepositorioManager.repositorioManager = new RepositorioManager();
		}
		return RepositorioManager.repositorioManager;
	}
	
	public IRepositorio getRepositorio(IPMRepositorioEnum tipoRepositorio) {
		IRepositorio repositorio = null;
		// Any value other than PESSOAL, null included, selects the token repository.
		if (tipoRepositorio == IPMRepositorioEnum.PESSOAL) {
			repositorio = this.getRepositorioPessoal();
		} else {
			repositorio = this.getRepositorioUser();
		} 
		return repositorio;
	}
	
	public IRepositorio getRepositorioPessoal() {
		if (this.repositorioPessoal==null) {
			// os.name is lower-cased and matched by substring, for example "Windows 10" becomes
			// "windows 10" and selects the WINDOWS store. A name that matches none of the three
			// leaves the field null, so the lookup runs again on the next call.
			String osName = System.getProperties().getProperty("os.name").toLowerCase();
			try {
				if (osName.contains("windows")) {
					this.repositorioPessoal = RepositorioLocator.carregaRepositorio(TipoRepositorio.WINDOWS);
				} else if (osName.contains("linux")) {
					// On Linux the Mozilla store is initialised with the default profile before it
					// is cached, so callers get it ready to use.
					IRepositorio repositorioMozilla = RepositorioLocator.carregaRepositorio(TipoRepositorio.MOZILLA_NATIVO);
					SystemLog.log("Inicializando o repositório do mozilla: " + MozillaUtils.getPerfilDefault(), Level.INFO);
					repositorioMozilla.inicializa(MozillaUtils.getPerfilDefault());
					this.repositorioPessoal = repositorioMozilla;
				} else if (osName.contains("mac")) {
					this.repositorioPessoal = RepositorioLocator.carregaRepositorio(TipoRepositorio.APPLE);
				}
			} catch (ExcecaoX509Repositorio ex) {
				SystemLog.log("Erro ao buscar repositório local: " + ex.getMessage(), Level.WARNING);
			}
		}
		return this.repositorioPessoal;
	}
	
	/**
	 * Builds a fresh PKCS#11 repository on every call, with no caching and no connected-device
	 * check, and returns null if construction throws.
	 */
	public IRepositorio getNewRepositorioUser() {
		IRepositorio newRepositorioUser = null;
		try {
			newRepositorioUser = new RepositorioPKCS11();
		} catch (Exception ex) {
			SystemLog.log("Erro ao buscar repositório do usuário: " + ex.getMessage(), Level.WARNING);
		}
		
		return newRepositorioUser;
	}
	
	/**
	 * The PKCS#11 singleton is cached once, but the device is checked on every call. With no
	 * device connected, or an error while asking, it returns null and keeps the cached field.
	 */
	public IRepositorio getRepositorioUser() {
		if (this.repositorioUser == null) {
			try {
				this.repositorioUser = RepositorioPKCS11.getInstance();
			} catch (Exception ex) {
				SystemLog.log("Erro ao buscar repositório do usuário: " + ex.getMessage(), Level.WARNING);
			}
		}
		
		if (this.repositorioUser != null) {
			boolean connect = false;
			try {
				// The cast holds because this field is only ever assigned from
				// RepositorioPKCS11.getInstance().
				connect = ((RepositorioPKCS11) this.repositorioUser).isDispositivoConectado();
			} catch (ExcecaoAcessandoDispositivo ex) {
				SystemLog.log("Erro ao acessar o dispositivo conectado: " + ex.getMessage(), Level.WARNING);
			}
			
			if (!connect) {
				return null;
			}
		}
		
		return this.repositorioUser;
	}
	
	/**
	 * caminho is the PKCS#12 file path. Password, invalid store, key loading and missing file errors
	 * become an Exception with a Portuguese message; other exceptions pass through unchanged.
	 */
	public static IRepositorio getRepositorioArquivo(String caminho, String senha) throws Exception {
		IRepositorio repositorio = null;
		try {
			// try-with-resources closes the file right after the repository is built, whether or
			// not construction throws.
			try (FileInputStream is =  new FileInputStream(caminho)) {
				repositorio =  new RepositorioArquivo(TipoRepositorioArquivo.PKCS12, is, senha);
			}
			return repositorio;
		} catch (ExcecaoSenhaInvalida e) {
			throw new Exception("Senha do certificado inválida");
		} catch (ExcecaoArquivoRepositorioInvalido e) {
			throw new Exception("Repositório inválido");
		} catch (ExcecaoCarregandoKeyStore e) {
			throw new Exception("Erro ao carregar chave");
		} catch (FileNotFoundException e) {
			throw new Exception("Arquivo não encontrado");
		}
	}
	
	/**
	 * Unlike the path variant, password errors and invalid-store errors share one message, and
	 * false is passed as a fourth constructor argument. Other exceptions pass through, and the
	 * byte stream is closed in finally either way.
	 */
	public static IRepositorio getRepositorioArquivo(byte[] conteudo, String senha) throws Exception {
		ByteArrayInputStream ba = new ByteArrayInputStream(conteudo);
		IRepositorio repositorio = null;
		try {
			repositorio =  new RepositorioArquivo(TipoRepositorioArquivo.PKCS12, ba, senha, false);
		} catch (ExcecaoSenhaInvalida | ExcecaoArquivoRepositorioInvalido e) {
			throw new Exception("Senha/Repositório do certificado inválido");
		} catch (ExcecaoCarregandoKeyStore e) {
			throw new Exception("Erro ao carregar chave");
		} finally {
			ba.close();
		}
		return repositorio;
	}
}

/*
 * Provides one certificate-store interface on Windows by choosing a backend from a provider name,
 * either RepositorioBRy or RepositorioSunMSCAPI, and forwarding almost every IRepositorio call to
 * it. Wrappers are cached per provider string in a static map, so getInstance hands back the same
 * wrapper for repeated names while the public constructor builds a fresh one. The deprecated path
 * and byte-array overloads turn their input into an InputStream and then call the stream-based
 * backend methods. Only getInformacoesPropriedadesDispositivo behaves differently by backend, and
 * inicializa does nothing.
 */
package br.com.seldetra.x509.repositorios.windows;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoArquivoInexistente;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoSenhaInvalida;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoAliasNaoEncontrado;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoArquivoRepositorioInvalido;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoChavePrivadaIrrecuperavel;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.repositorios.utils.TipoRepositorioEnum;
import br.com.seldetra.x509.repositorios.windows.sunmscapi.RepositorioSunMSCAPI;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class RepositorioWindows implements IRepositorio {

	/**
	 * Default provider name, used by the no-argument constructor and getInstance(), and compared
	 * in the constructor to select RepositorioBRy.
	 */
	private static final String BRY_JCE_MSKS = "bry-jce-msks";

	/**
	 * Keyed by the exact string given to getInstance, while the constructor compares ignoring
	 * case, so "SunMSCAPI" and "sunmscapi" create two separate cached wrappers, both holding
	 * RepositorioSunMSCAPI.getInstance().
	 */
	private static Map<String, RepositorioWindows> repositoriosWindows = new HashMap<String, RepositorioWindows>();

	/**
	 * Backend that receives the forwarded calls; the constructor either assigns it or throws, so
	 * any wrapper that was actually built has it set.
	 */
	private IRepositorio repositorio = null;

	/**
	 * This creates a new object each time, separate from the instances that getInstance keeps, and
	 * it always uses BRY_JCE_MSKS.
	 */
	public RepositorioWindows() throws ExcecaoX509Repositorio {
		this(BRY_JCE_MSKS);
	}

	/**
	 * The provider name is matched ignoring case, so "sunmscapi" selects RepositorioSunMSCAPI. Any
	 * other name is refused with ExcecaoX509Repositorio.
	 */
	private RepositorioWindows(String provider) throws ExcecaoX509Repositorio {
		if (BRY_JCE_MSKS.equalsIgnoreCase(provider)) {
			this.repositorio = RepositorioBRy.getInstance();
		} else if ("SunMSCAPI".equalsIgnoreCase(provider)) {
			this.repositorio = RepositorioSunMSCAPI.getInstance();
		} else {
			throw new ExcecaoX509Repositorio("excecao.x509.repositorio.provider");
		}
	}

	/**
	 * Goes through the cache under the key "bry-jce-msks", so it returns the same object on each
	 * call, but never the one made by new RepositorioWindows().
	 */
	public static RepositorioWindows getInstance() throws ExcecaoX509Repositorio {

		return getInstance(BRY_JCE_MSKS);

	}

	/**
	 * The first call for a provider name creates the instance shared under that name; later calls
	 * with the same name return it, so getInstance("SunMSCAPI") after getInstance() returns the
	 * SunMSCAPI instance.
	 */
	public static RepositorioWindows getInstance(String provider) throws ExcecaoX509Repositorio {

		// The entry is added only after the constructor returns, so an unknown name throws, caches
		// nothing, and fails again on the next call; a null name also fails, because
		// equalsIgnoreCase(null) is false for both branches.
		if (!RepositorioWindows.repositoriosWindows.containsKey(provider)) {

			RepositorioWindows.repositoriosWindows.put(provider, new RepositorioWindows(provider));

		}

		return RepositorioWindows.repositoriosWindows.get(provider);

	}

	/**
	 * Here and in the overrides below, arguments, results and exceptions pass through unchanged to
	 * the backend chosen at construction.
	 */
	@Override
	public void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoX509Repositorio {

		this.repositorio.adicionar(tipo, repositorio, senha);

	}

	@Override
	public void adicionar(TipoRepositorioArquivo tipo, InputStream repositorio, String alias, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoAliasNaoEncontrado,
			ExcecaoX509Repositorio {

		this.repositorio.adicionar(tipo, repositorio, alias, senha);

	}

	@Override
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, InputStream repositorio, String alias, String senha,
			X509Certificado[] cadeia) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {

		this.repositorio.adicionarComCadeia(tipo, repositorio, alias, senha, cadeia);

	}

	@Override
	public String getAlias(X509Certificado certificado) throws ExcecaoX509Repositorio {

		return this.repositorio.getAlias(certificado);

	}

	@Override
	public List<X509Certificado> getCadeiaCertificacao(String alias) throws ExcecaoX509Repositorio {

		return this.repositorio.getCadeiaCertificacao(alias);

	}

	@Override
	public List<X509Certificado> getCadeiaCertificacao(X509Certificado cert) throws ExcecaoX509Repositorio {

		return this.repositorio.getCadeiaCertificacao(cert);

	}

	@Override
	public X509Certificado getCertificado(String alias) throws ExcecaoX509Repositorio {

		return this.repositorio.getCertificado(alias);

	}

	@Override
	public X509Certificado getCertificadoPorEmissorSerial(String emissorDN, BigInteger serial)
			throws ExcecaoX509Repositorio {

		return this.repositorio.getCertificadoPorEmissorSerial(emissorDN, serial);

	}

	@Override
	public PrivateKey getChavePrivada(String alias, String senha) throws ExcecaoChavePrivadaIrrecuperavel {

		return this.repositorio.getChavePrivada(alias, senha);

	}

	@Override
	public PublicKey getChavePublica(String alias) throws ExcecaoX509Repositorio {

		return this.repositorio.getChavePublica(alias);

	}

	@Override
	public KeyStore getKeyStore() throws ExcecaoX509Repositorio {

		return this.repositorio.getKeyStore();

	}

	@Override
	public int getNumeroCertificados() throws ExcecaoX509Repositorio {

		return this.repositorio.getNumeroCertificados();

	}

	@Override
	public Provider getProvider(String alias) throws ExcecaoX509Repositorio {

		return this.repositorio.getProvider(alias);

	}

	@Override
	public Provider getProvider(X509Certificado cer) throws ExcecaoX509Repositorio {

		return this.repositorio.getProvider(cer);

	}

	@Override
	public List<String> getTodosAlias() throws ExcecaoX509Repositorio {

		return this.repositorio.getTodosAlias();

	}

	@Override
	public List<X509Certificado> getTodosCertificados() throws ExcecaoX509Repositorio {

		return this.repositorio.getTodosCertificados();

	}

	@Override
	public boolean hasAlias(String alias) throws ExcecaoX509Repositorio {

		return this.repositorio.hasAlias(alias);

	}

	@Override
	public boolean hasCertificado(X509Certificado cert) throws ExcecaoX509Repositorio {

		return this.repositorio.hasCertificado(cert);

	}

	@Override
	public void remover(String alias) throws ExcecaoX509Repositorio {

		this.repositorio.remover(alias);

	}

	@Override
	public void remover(X509Certificado certificado) throws ExcecaoX509Repositorio {

		this.repositorio.remover(certificado);

	}

	@Override
	public void inicializa(String perfil) throws ExcecaoX509Repositorio {

		// Não se aplica.

	}

	@Override
	public List<X509Certificado> getTodosCertificados(TipoRepositorioEnum tipo) throws ExcecaoX509Repositorio {

		return this.repositorio.getTodosCertificados(tipo);

	}

	@Override
	public Provider getProvider() throws ExcecaoX509Repositorio {

		return this.repositorio.getProvider();

	}

	@Override
	public void setFiltrarCertificadosSemChavePrivada(boolean filtrar) {

		this.repositorio.setFiltrarCertificadosSemChavePrivada(filtrar);

	}
	
	/**
	 * For a RepositorioBRy backend the map comes from its getInformacoesDispositivo; for SunMSCAPI
	 * the result is the new empty HashMap, not null, so callers can test isEmpty() without a null
	 * check.
	 */
	public Map<String, String> getInformacoesPropriedadesDispositivo(String alias) {
		Map<String, String> mapa = new HashMap<String, String>();
		
		if(this.repositorio instanceof RepositorioBRy) {
			mapa = ((RepositorioBRy) this.repositorio).getInformacoesDispositivo(alias);
		}
		
		return mapa;
	}

	// #####################################################################
	// #------------------------DEPRECATED ABAIXO------------------------ #
	// #---------Utilizar métodos com InputStream como parâmetro---------- #
	// #####################################################################

	/**
	 * Utilizar o método {@linkplain #adicionar(TipoRepositorioArquivo, InputStream, String)} 
	 * @param tipo
	 * @param repositorio
	 * @param senha
	 * @throws ExcecaoSenhaInvalida
	 * @throws ExcecaoArquivoRepositorioInvalido
	 * @throws ExcecaoX509Repositorio
	 * @throws ExcecaoArquivoInexistente 
	 * @throws FileNotFoundException 
	 */
	@Override
	@Deprecated
	public void adicionar(TipoRepositorioArquivo tipo, String repositorio, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente,
			ExcecaoX509Repositorio, FileNotFoundException {

		// The stream is opened outside try, so a missing file raises FileNotFoundException before
		// there is anything to close; once opened, finally closes it after the backend returns or
		// throws, and closeQuietly keeps a close error from replacing the backend's exception.
		FileInputStream in = new FileInputStream(repositorio);
		try {
			this.repositorio.adicionar(tipo, in, senha);
		} finally {
			IOUtils.closeQuietly(in);
		}

	}

	@Override
	@Deprecated
	public void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente,
			ExcecaoX509Repositorio {

		// ByteArrayInputStream reads the caller's array directly and needs no closing; a null
		// array fails with NullPointerException here, before the backend is reached.
		this.repositorio.adicionar(tipo, new ByteArrayInputStream(repositorio), senha);

	}


	@Override
	@Deprecated
	public void adicionar(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio, FileNotFoundException {

		// Same open-outside-try, close-in-finally pattern as the three-argument path overload,
		// with the alias passed through.
		FileInputStream in = new FileInputStream(repositorio);
		try {
			this.repositorio.adicionar(tipo, in, alias, senha);
		} finally {
			IOUtils.closeQuietly(in);
		}

	}

	@Override
	@Deprecated
	public void adicionar(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha)
			throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido, ExcecaoArquivoInexistente,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {

		// Wraps the bytes as in the three-argument byte overload; the backend receives the stream
		// positioned at the first byte, with the alias added.
		this.repositorio.adicionar(tipo, new ByteArrayInputStream(repositorio), alias, senha);

	}


	@Override
	@Deprecated
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, String repositorio, String alias, String senha,
			X509Certificado[] cadeiaCertificacao) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio, ExcecaoArquivoInexistente, FileNotFoundException {

		// The file is closed only after adicionarComCadeia returns, so the backend may read the
		// whole stream while it stores the given chain; an exception from it still reaches the
		// caller after the close.
		FileInputStream in = new FileInputStream(repositorio);
		try {
			this.repositorio.adicionarComCadeia(tipo, in, alias, senha, cadeiaCertificacao);
		} finally {
			IOUtils.closeQuietly(in);
		}

	}

	@Override
	@Deprecated
	public void adicionarComCadeia(TipoRepositorioArquivo tipo, byte[] repositorio, String alias, String senha,
			X509Certificado[] cadeiaCertificacao) throws ExcecaoSenhaInvalida, ExcecaoArquivoRepositorioInvalido,
			ExcecaoAliasNaoEncontrado, ExcecaoX509Repositorio {

		// The chain array reaches the backend as the same reference the caller passed; only the
		// store bytes are wrapped in a stream.
		this.repositorio.adicionarComCadeia(tipo, new ByteArrayInputStream(repositorio), alias, senha,
				cadeiaCertificacao);

	}
}

package br.com.seldetra.comuns.net;

import br.com.seldetra.comuns.BRyNET.AcceptAllHostnameVerifier;
import br.com.seldetra.comuns.BRyNET.Base64Coder;
import br.com.seldetra.comuns.BRyNET.TrustAllManager;
import br.com.seldetra.comuns.net.excecoes.ExcecaoAbrirConexao;
import br.com.seldetra.comuns.net.excecoes.ExcecaoComunicacao;
import br.com.seldetra.comuns.net.excecoes.ExcecaoEstouroDeTempo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;

/**
 * Comunicação HTTP(S) simples: envio de um corpo por POST ({@link #trocarArquivos}) e download
 * por GET ({@link #baixarArquivo}, {@link #baixarArquivoStream}), com tempo limite, proxy,
 * autenticação básica e parâmetros SSL. O tipo de conteúdo e o tamanho da última resposta ficam
 * disponíveis após cada troca.
 */
public class ComunicacaoHTTP {

	private int timeOut = 0;
	private Proxy proxy;
	private String autorizacaoProxy;
	private String autorizacao;
	private boolean ignorarValidacaoSSL = false;
	private SSLSocketFactory fabricaSSL;

	private String contentType;
	private int tamanhoDadosASeremRecebidos = -1;

	public ComunicacaoHTTP() {
	}

	/**
	 * Cria uma comunicação cujas conexões SSL confiam nos certificados do trust store dado. Se o
	 * alias indicar uma chave do mesmo repositório, ela é usada como certificado do cliente.
	 *
	 * @param trustStore repositório (PKCS#12 ou JKS).
	 * @param senha senha do repositório e da chave.
	 * @param alias alias da chave do cliente; pode ser nulo.
	 */
	public ComunicacaoHTTP(InputStream trustStore, String senha, String alias) throws Exception {
		char[] senhaRepositorio = senha == null ? null : senha.toCharArray();
		KeyStore repositorio = KeyStore.getInstance(KeyStore.getDefaultType());
		repositorio.load(trustStore, senhaRepositorio);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(repositorio);
		KeyManager[] chaves = null;
		if (alias != null && repositorio.isKeyEntry(alias)) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(repositorio, senhaRepositorio);
			chaves = kmf.getKeyManagers();
		}
		SSLContext contexto = SSLContext.getInstance("TLS");
		contexto.init(chaves, tmf.getTrustManagers(), new SecureRandom());
		this.fabricaSSL = contexto.getSocketFactory();
	}

	/**
	 * Envia o corpo por POST com o tipo de conteúdo dado e retorna o corpo da resposta.
	 *
	 * @throws ExcecaoAbrirConexao se a conexão não abrir ou o servidor responder com código de erro
	 *             (o código vai na mensagem).
	 * @throws ExcecaoEstouroDeTempo se o tempo limite estourar.
	 */
	public InputStream trocarArquivos(URL url, InputStream corpo, String tipoConteudo) throws ExcecaoComunicacao {
		HttpURLConnection conexao = abrirConexao(url);
		try {
			conexao.setRequestMethod("POST");
			conexao.setDoOutput(true);
			if (tipoConteudo != null) {
				conexao.setRequestProperty("Content-Type", tipoConteudo);
			}
			byte[] dados = IOUtils.toByteArray(corpo);
			conexao.setFixedLengthStreamingMode(dados.length);
			try (OutputStream saida = conexao.getOutputStream()) {
				saida.write(dados);
			}
		} catch (IOException e) {
			throw traduzir(url, e, true);
		}
		return new ByteArrayInputStream(lerResposta(url, conexao));
	}

	/**
	 * Baixa o conteúdo da URL por GET.
	 */
	public byte[] baixarArquivo(URL url) throws ExcecaoComunicacao {
		HttpURLConnection conexao = abrirConexao(url);
		return lerResposta(url, conexao);
	}

	/**
	 * Baixa o conteúdo da URL por GET; o stream retornado já tem todos os dados em memória.
	 */
	public InputStream baixarArquivoStream(URL url) throws ExcecaoComunicacao {
		return new ByteArrayInputStream(baixarArquivo(url));
	}

	private HttpURLConnection abrirConexao(URL url) throws ExcecaoComunicacao {
		HttpURLConnection conexao;
		try {
			conexao = (HttpURLConnection) (proxy != null ? url.openConnection(proxy) : url.openConnection());
		} catch (IOException e) {
			throw new ExcecaoAbrirConexao("Não foi possível abrir a conexão com " + url + ": " + e.getMessage(), e);
		} catch (ClassCastException e) {
			throw new ExcecaoAbrirConexao("Protocolo não suportado: " + url, e);
		}
		contentType = null;
		tamanhoDadosASeremRecebidos = -1;
		conexao.setConnectTimeout(timeOut);
		conexao.setReadTimeout(timeOut);
		conexao.setUseCaches(false);
		if (autorizacao != null) {
			conexao.setRequestProperty("Authorization", autorizacao);
		}
		if (autorizacaoProxy != null) {
			conexao.setRequestProperty("Proxy-Authorization", autorizacaoProxy);
		}
		if (conexao instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) conexao;
			if (ignorarValidacaoSSL) {
				try {
					SSLContext contexto = SSLContext.getInstance("TLS");
					contexto.init(null, new TrustManager[] { new TrustAllManager() }, new SecureRandom());
					https.setSSLSocketFactory(contexto.getSocketFactory());
					https.setHostnameVerifier(new AcceptAllHostnameVerifier());
				} catch (Exception e) {
					throw new ExcecaoAbrirConexao("Não foi possível iniciar o SSL: " + e.getMessage(), e);
				}
			} else if (fabricaSSL != null) {
				https.setSSLSocketFactory(fabricaSSL);
			}
		}
		return conexao;
	}

	private byte[] lerResposta(URL url, HttpURLConnection conexao) throws ExcecaoComunicacao {
		try {
			int codigo = conexao.getResponseCode();
			if (codigo < 200 || codigo > 299) {
				conexao.disconnect();
				throw new ExcecaoAbrirConexao("O servidor " + url + " respondeu com o código HTTP " + codigo
						+ (conexao.getResponseMessage() != null ? " (" + conexao.getResponseMessage() + ")" : ""));
			}
			contentType = conexao.getContentType();
			ByteArrayOutputStream dados = new ByteArrayOutputStream();
			try (InputStream entrada = conexao.getInputStream()) {
				IOUtils.copy(entrada, dados);
			}
			tamanhoDadosASeremRecebidos = dados.size();
			return dados.toByteArray();
		} catch (IOException e) {
			throw traduzir(url, e, false);
		}
	}

	private ExcecaoComunicacao traduzir(URL url, IOException e, boolean abrindo) {
		if (e instanceof SocketTimeoutException) {
			return new ExcecaoEstouroDeTempo("Tempo limite (" + timeOut + " ms) esgotado na comunicação com " + url, e);
		}
		if (abrindo) {
			return new ExcecaoAbrirConexao("Não foi possível abrir a conexão com " + url + ": " + e.getMessage(), e);
		}
		return new ExcecaoComunicacao("Erro na comunicação com " + url + ": " + e.getMessage(), e);
	}

	/**
	 * @return tipo de conteúdo da última resposta (nulo se o servidor não o informou).
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @return tamanho, em bytes, do corpo da última resposta.
	 */
	public int getTamanhoDadosASeremRecebidos() {
		return tamanhoDadosASeremRecebidos;
	}

	/**
	 * @param timeOut tempo limite de conexão e de leitura, em milissegundos (0 = sem limite).
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * Usa um proxy HTTP, com autenticação básica quando o usuário for informado.
	 */
	public void setProxy(String host, int porta, String dominio, String usuario, String senha) {
		this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, porta));
		this.autorizacaoProxy = usuario == null || usuario.isEmpty() ? null
				: "Basic " + codificar(nomeUsuario(dominio, usuario) + ":" + (senha == null ? "" : senha));
	}

	/**
	 * Configura o proxy para toda a JVM (propriedades http/https.proxyHost e proxyPort e o
	 * autenticador padrão).
	 */
	public void setProxyGlobal(String host, String porta, String dominio, String usuario, String senha) {
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", porta);
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", porta);
		if (usuario != null && !usuario.isEmpty()) {
			final String nome = nomeUsuario(dominio, usuario);
			final char[] chave = senha == null ? new char[0] : senha.toCharArray();
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					if (getRequestorType() == RequestorType.PROXY) {
						return new PasswordAuthentication(nome, chave);
					}
					return null;
				}
			});
		}
	}

	/**
	 * Autenticação HTTP básica para as próximas requisições.
	 */
	public void setParametrosAutenticacao(String usuario, String senha) {
		this.autorizacao = "Basic " + codificar(usuario + ":" + senha);
	}

	public void setIgnorarValidacaoSSL(boolean ignorarValidacaoSSL) {
		this.ignorarValidacaoSSL = ignorarValidacaoSSL;
	}

	private static String nomeUsuario(String dominio, String usuario) {
		return dominio == null || dominio.isEmpty() ? usuario : dominio + "\\" + usuario;
	}

	private static String codificar(String texto) {
		try {
			ByteArrayOutputStream saida = new ByteArrayOutputStream();
			byte[] dados = texto.getBytes(StandardCharsets.UTF_8);
			new Base64Coder().encodeBytes(dados, dados.length, saida);
			return new String(saida.toByteArray(), StandardCharsets.US_ASCII).replaceAll("\\s", "");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}

package br.com.torlavia;

/**
 * Dados do proxy das requisições, lidos das propriedades de sistema da JVM (http.proxyHost,
 * http.proxyPort, http.auth.ntlm.domain, http.proxyUser e http.proxyPassword).
 */
public class IRQRequisicaoProxy {

	private String host;
	private int port;
	private String domain;
	private String user;
	private String pass;

	/**
	 * Retorna o proxy configurado na JVM, ou null quando não há proxy.
	 */
	public static IRQRequisicaoProxy getProxyConfigurado() {
		String host = System.getProperty("http.proxyHost", "");
		if (host.isEmpty()) {
			return null;
		}
		IRQRequisicaoProxy proxy = new IRQRequisicaoProxy();
		proxy.host = host;
		proxy.port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
		proxy.domain = System.getProperty("http.auth.ntlm.domain", "");
		proxy.user = System.getProperty("http.proxyUser", "");
		proxy.pass = System.getProperty("http.proxyPassword", "");
		return proxy;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getDomain() {
		return domain;
	}

	public String getUser() {
		return user;
	}

	public String getPass() {
		return pass;
	}
}

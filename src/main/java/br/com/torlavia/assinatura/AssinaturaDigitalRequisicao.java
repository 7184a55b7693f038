package br.com.torlavia.assinatura;

import br.com.seldetra.comuns.net.ComunicacaoHTTP;
import br.com.torlavia.IRQRequisicaoProxy;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Classe para package de requisicao da assinatura digital, consultas, ...
 * 
 * @package br.com.torlavia.assinatura
 * 
 */
public class AssinaturaDigitalRequisicao {

	/**
	 * Proxy para comunicacao
	 */
	private IRQRequisicaoProxy proxy;

	/**
	 * Define os dados de proxy para comunicacao
	 * 
	 * @param proxy
	 */
	public void setProxy(IRQRequisicaoProxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * Retorna o proxy
	 * 
	 * @return
	 */
	public IRQRequisicaoProxy getProxy() {
		return this.proxy;
	}

	/**
	 * Retorna o proxy para a comunicacao http
	 * 
	 * @return
	 */
	protected java.net.Proxy getNetProxy() {

		if (this.proxy == null) {
			return null;
		}
		if (this.proxy.getHost() == null || this.proxy.getHost().isEmpty()) {
			return null;
		}
		return new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(this.proxy.getHost(), proxy.getPort()));
	}

	/**
	 * Efetua a configuracao HTTP com informacoes do proxy
	 * 
	 * @return
	 */
	protected ComunicacaoHTTP getComunicacaoHTTP() {

		if (this.proxy == null) {
			return null;
		}
		if (this.proxy.getHost() == null || this.proxy.getHost().isEmpty()) {
			return null;
		}

		String host = this.proxy.getHost();
		int port = this.proxy.getPort();
		String domain = "";
		String user = "";
		String pass = "";

		if (this.proxy.getDomain() != null && !this.proxy.getDomain().isEmpty()) {
			domain = this.proxy.getDomain();
		}
		if (this.proxy.getUser() != null && !this.proxy.getUser().isEmpty()) {
			user = this.proxy.getUser();
		}
		if (this.proxy.getPass() != null && !this.proxy.getPass().isEmpty()) {
			pass = this.proxy.getPass();
		}
		ComunicacaoHTTP comunicacao = new ComunicacaoHTTP();
		comunicacao.setProxy(host, port, domain, user, pass);
		comunicacao.setProxyGlobal(host, String.valueOf(port), domain, user, pass);
		return comunicacao;
	}
}

/*
 * Abstract base for timestamp clients. Subclasses supply carimbar, setServidor and getClone, and
 * this class holds the server, timeout, proxy, policy and certReq settings along with shared
 * helpers. getRequisicaoBase builds a template request from those settings and the context's hash
 * algorithm. getRequisicaoEspecifica derives one request per item index from that template. ler
 * and verificarResposta read and check the replies.
 */
package br.com.seldetra.ts.base;

import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.ts.enums.FormatoDados;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.carimbo.Requisicao;
import br.com.seldetra.x509.carimbo.Resposta;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;
import br.com.seldetra.x509.verificador.carimbo.VerificadorCarimbo;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class Carimbador {
	static {
		// The provider is added only when none named "BC" is registered, so loading this class
		// never adds a second copy.
		if(Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}
	/**
	 * A null result means no nonce, because getRequisicaoEspecifica skips the nonce when the
	 * generator is null.
	 */
	public static Random getGerador(boolean incluirNonce) {
		if(incluirNonce)
			return new SecureRandom();
		return null;
	}
	private static void validarFormatoDados(final ContextoRequisicao contexto) throws ExcecaoTS {
		// Only the list that matches the chosen format is checked. For example, a HASH context
		// that holds documents but no hashes fails here. A null format passes all three checks.
		if(contexto.getFormatoDados() == FormatoDados.DOCUMENTO && contexto.getConteudoFileHandler().isEmpty())
			throw new ExcecaoTS("excecao.ts.documento.vazio");
		if(contexto.getFormatoDados() == FormatoDados.HASH && contexto.getHashes().isEmpty())
			throw new ExcecaoTS("excecao.ts.hash.vazio");
		if(contexto.getFormatoDados() == FormatoDados.REQUISICAO && contexto.getRequisicoes().isEmpty())
			throw new ExcecaoTS("excecao.ts.requisicao.vazio");
	}
	public int timeOut = 3500;
	public String servidor;
	public Proxy proxy;
	public String politica = "1.3.6.1.4.1.14975.2.1.0";
	public boolean certReq = true;
	public Proxy getProxy() {
		return proxy;
	}
	public final Requisicao getRequisicaoBase(final ContextoRequisicao contexto){
		final Requisicao requisicao = new Requisicao();
		requisicao.setReqPolicy(this.politica);
		requisicao.setAlgoritmoHash(contexto.getAlgoritmoHash());
		requisicao.setCertReq(this.certReq);
		return requisicao;
	}
	public abstract List<Carimbo> carimbar(ContextoRequisicao contexto) throws ExcecaoTS;
	public abstract List<Resposta> carimbar(ContextoRequisicao contexto, boolean verificar) throws ExcecaoTS;
	/**
	 * With REQUISICAO the stored request at the index is returned unchanged, with no nonce, and it
	 * is not added to the context again. Otherwise a copy of the base request gets the item's
	 * hash, either given directly or computed from the content stream.
	 */
	public static Requisicao getRequisicaoEspecifica(final ContextoRequisicao contexto, final Requisicao requisicaoBase, Random gerador, int index) throws ExcecaoTS {
		if(contexto.getFormatoDados() == FormatoDados.REQUISICAO)
			return contexto.getRequisicao(index);
		Requisicao requisicao = new Requisicao(requisicaoBase);
		if(contexto.getFormatoDados() == FormatoDados.HASH)
			requisicao.setHash(contexto.getHash(index));
		else {
			try{
				final InputStream inputStream = contexto.getConteudo(index);
				try{
					// The content stream is closed in the finally block even when hashing throws.
					byte[] hash = X509Util.calcularHash(requisicaoBase.getAlgoritmoHash(), inputStream);
					requisicao.setHash(hash);
				} finally {
					IOUtils.closeQuietly(inputStream);
				}
			} catch(ExcecaoX509UtilCalcularHash e){
				throw new ExcecaoTS("excecao.ts.requisicao.hash.calculo", e);
			}
		}
		//Adiciona nonce, caso seja passado.
		if(gerador != null)
			requisicao.setNonce(BigInteger.valueOf(gerador.nextLong()));
		// The generated request is appended to the context's request list, so the context ends up
		// holding every request built for DOCUMENTO or HASH items.
		contexto.addRequisicao(requisicao);
		return requisicao;
	}
	public String getPoliticaRequisicao() {
		return this.politica;
	}
	public String getServidor() {
		return servidor;
	}
	public int getTimeOut() {
		return timeOut;
	}
	public boolean isCertReq() {
		return certReq;
	}
	/**
	 * The loop is needed because one read may return fewer bytes than asked. For example, with
	 * length 100 and reads of 60 and 40, lidos goes 0, 60, 100. Reaching end of stream first
	 * raises EOFException, which is reported as a read error.
	 */
	public final byte[] ler(InputStream inputStream, final int length) throws ExcecaoTS {
		int lidos = 0;
		byte[] data = new byte[length];
		while(lidos < length){
			try{
				int lido = inputStream.read(data, lidos, length - lidos);
				if(lido < 0)
					throw new EOFException();
				lidos += lido;
			} catch(SocketTimeoutException e){
				// This catch comes before the general IOException because SocketTimeoutException
				// is a subclass of it. As a result, timeouts carry the server and the timeout
				// value as message arguments.
				final Object[] args = {this.servidor, this.timeOut};
				throw new ExcecaoTS("excecao.ts.comunicacao.timeout", e, args);
			} catch(IOException e){
				throw new ExcecaoTS("excecao.ts.resposta.leitura", e);
			}
		}
		return data;
	}
	public void setProxy(final Proxy proxy) {
		this.proxy = proxy;
	}
	public abstract void setServidor(String servidor) throws ExcecaoTS;
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}
	/**
	* Seta a política de requisição. É recomendado deixar o valor default.
	* @param politica String
	*/
	public void setPoliticaRequisicao(String politica) {
		// A null policy leaves the current value in place.
		if(politica != null)
			this.politica = politica;
	}
	public void setCertReq(boolean certReq) {
		this.certReq = certReq;
	}
	public abstract Carimbador getClone() throws ExcecaoTS;
	public void validarContexto(ContextoRequisicao contexto) throws ExcecaoTS {
		validarFormatoDados(contexto);
		// The server is checked after the data, so a context error is reported first.
		if(this.servidor == null || "".equals(servidor))
			throw new ExcecaoTS("excecao.ts.servidor.vazio");
	}
	public static void verificarResposta(final Requisicao requisicao, final Resposta resposta, boolean verificar) throws ExcecaoTS{
		final VerificadorCarimbo verificador = new VerificadorCarimbo();
		StatusVerificacaoEnum verificacao = StatusVerificacaoEnum.VALIDO;
		// Status ordinals 0 and 1 count as granted, and only then, when verificar is set, is the
		// token checked against the request. If verificar is false, a granted reply passes because
		// verificacao stays VALIDO, and a refused reply returns without error. If verificar is
		// true, a refusal throws, using the failure-info key in preference to the status key.
		if(resposta.getStatus().ordinal() <= 1 && verificar) //status concedido
			verificacao = verificador.verificarCarimboRequisicao(resposta.getCarimbo(), requisicao).getStatusVerificacao();
		if(resposta.getStatus().ordinal() <= 1){ //status concedido
			if(!StatusVerificacaoEnum.VALIDO.equals(verificacao))
				throw new ExcecaoTS("excecao.ts.requisicao.resposta");
		} else if(verificar){
			if(resposta.getInformacaoFalha() != null)
				throw new ExcecaoTS(resposta.getInformacaoFalha().getChave());
			throw new ExcecaoTS(resposta.getStatus().getChave());
		}
	}
}

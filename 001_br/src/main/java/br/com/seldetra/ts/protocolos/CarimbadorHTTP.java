package br.com.seldetra.ts.protocolos;

import br.com.seldetra.comuns.net.ComunicacaoHTTP;
import br.com.seldetra.comuns.net.excecoes.ExcecaoComunicacao;
import br.com.seldetra.ts.base.Carimbador;
import br.com.seldetra.ts.base.ContextoRequisicao;
import br.com.seldetra.ts.base.TipoRetorno;
import br.com.seldetra.ts.enums.FormatoDados;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.carimbo.Requisicao;
import br.com.seldetra.x509.carimbo.Resposta;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoResposta;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.IOUtils;

/**
 * Implementação de um carimbador TSA HTTP.
 * 
 * @see Carimbador
 */
public class CarimbadorHTTP extends Carimbador {

	private String mimetypeRequisicao;
	private String mimetypeResposta;
	private String usuario;
	private String senha;
	private URL endereco;
	private byte[] truststore;
	private String senhaTruststore;
	private String senhaChave;
	private boolean ignorarSSL = false;

	@Override
	public List<Carimbo> carimbar(final ContextoRequisicao requisicao) throws ExcecaoTS {
		validarContexto(requisicao);

		return carimbarArquivos(requisicao, TipoRetorno.CARIMBO, true);
	}

	@Override
	public List<Resposta> carimbar(final ContextoRequisicao requisicao, final boolean verificarResposta) throws ExcecaoTS {
		validarContexto(requisicao);

		return carimbarArquivos(requisicao, TipoRetorno.RESPOSTA, verificarResposta);
	}

	/**
	 * Retorna endereço do servidor de TSA.
	 * 
	 * @return URL de aplicação do servidor.
	 * @see java.net.URL
	 */
	public URL getEndereco() {
		return endereco;
	}

	/**
	 * Retorna a senha de autenticação do servidor de TSA.
	 * 
	 * @return Senha de autenticação do servidor TSA.
	 */
	public String getSenha() {
		return senha;
	}

	/**
	 * Retorna o usuário de autenticação do servidor de TSA.
	 * 
	 * @return Usuário de autenticação do servidor de TSA.
	 */
	public String getUsuario() {
		return usuario;
	}

	/**
	 * Indica se irá ignorar certificados inválidos de TSA.
	 *
	 * @return <tt>true</tt> se a validação SSL for ignorada, <tt>false</tt> caso contrário.
	 */
	public boolean isIgnorarSSL() {
		return ignorarSSL;
	}

	/**
	 * Ignora verificação de certificado inválido de TSA.
	 *
	 * @param ignorarSSL <tt>true</tt> para ignorar a validação SSL.
	 */
	public void setIgnorarSSL(final boolean ignorarSSL) {
		this.ignorarSSL = ignorarSSL;
	}

	/**
	 * Define servidor TSA.
	 * 
	 * @param servidor Endereço do servidor TSA.
	 * @throws ExcecaoTS Se o endereço do servidor não for válido.
	 */
	@Override
	public void setServidor(final String servidor) throws ExcecaoTS {
		this.servidor = servidor;

		final String endereco;
		if (!servidor.startsWith("http://") && !servidor.startsWith("https://")) {
			endereco = "http://" + servidor;

		} else {
			endereco = servidor;
		}

		try {
			this.endereco = new URL(endereco);

		} catch (MalformedURLException excecao) {
			throw new ExcecaoTS("excecao.ts.http.endereco", excecao, new Object[] { servidor });
		}
	}

	/**
	 * Configura parâmetros de autenticação de conexão HTTP.
	 * 
	 * @param usuario Usuário de autenticação de conexão HTTP do servidor TSA.
	 * @param senha Senha de autenticação de conexão HTTP do servidor TSA.
	 */
	public void setParametrosAutenticacao(final String usuario, final String senha) {
		if (usuario != null && !"".equals(usuario)) {
			this.usuario = usuario;
		}

		if (senha != null && !"".equals(senha)) {
			this.senha = senha;
		}
	}

	/**
	 * Configura parâmetros customizados de SSL.
	 * 
	 * @param truststore Truststore de validação da autenticidade do servidor TSA.
	 * @param senhaTruststore Senha do truststore de validação da autenticidade do servidor TSA.
	 * @param senhaChave Senha da chave do truststore de validação da autenticidade do servidor TSA.
	 * @throws ExcecaoTS Se ocorrer algum erro na configuração de SSL.
	 */
	public void setParametrosSSL(final InputStream truststore, final String senhaTruststore, final String senhaChave) throws ExcecaoTS {
		try {
			this.truststore = IOUtils.toByteArray(truststore);

		} catch (Exception excecao) {
			throw new ExcecaoTS("excecao.ts.http.inicializar.truststore", excecao);
		}

		this.senhaTruststore = senhaTruststore;
		this.senhaChave = senhaChave;
	}

	/**
	 * Configura parâmetros customizados de SSL.
	 * 
	 * @param truststore Truststore de validação da autenticidade do servidor TSA.
	 * @param senhaTruststore Senha do truststore de validação da autenticidade do servidor TSA.
	 * @param senhaChave Senha da chave do truststore de validação da autenticidade do servidor TSA.
	 * @throws ExcecaoTS Se ocorrer algum erro na configuração de SSL.
	 */
	public void setParametrosSSL(final String truststore, final String senhaTruststore, final String senhaChave) throws ExcecaoTS {
		FileInputStream entrada = null;
		try {
			entrada = new FileInputStream(truststore);
			this.truststore = IOUtils.toByteArray(entrada);

		} catch (Exception excecao) {
			throw new ExcecaoTS("excecao.ts.http.inicializar.truststore", excecao);

		} finally {
			IOUtils.closeQuietly(entrada);
		}

		this.senhaTruststore = senhaTruststore;
		this.senhaChave = senhaChave;
	}

	@Override
	public void validarContexto(final ContextoRequisicao requisicao) throws ExcecaoTS {
		super.validarContexto(requisicao);

		if (usuario == null && senha != null) {
			throw new ExcecaoTS("excecao.ts.http.usuario");

		} else if (senha == null && usuario != null) {
			throw new ExcecaoTS("excecao.ts.http.senha");

		} else if (proxy != null && !Proxy.Type.HTTP.equals(proxy.type())) {
			throw new ExcecaoTS("excecao.ts.proxy", new Object[] { Proxy.Type.HTTP, proxy.type() });
		}
	}

	@Override
	public Carimbador getClone() throws ExcecaoTS {
		final CarimbadorHTTP clone = new CarimbadorHTTP();

		clone.certReq = certReq;
		clone.endereco = endereco;
		clone.ignorarSSL = ignorarSSL;
		clone.politica = politica;
		clone.proxy = proxy;
		clone.senha = senha;
		clone.senhaTruststore = senhaTruststore;
		clone.servidor = servidor;
		clone.timeOut = timeOut;
		clone.senhaChave = senhaChave;
		clone.truststore = truststore;
		clone.usuario = usuario;

		return clone;
	}

	private <T> List<T> carimbarArquivos(final ContextoRequisicao requisicao, final TipoRetorno tipoRetorno,
		final boolean verificarResposta) throws ExcecaoTS {

		final List<T> respostas = new ArrayList<T>();
		final ComunicacaoHTTP comunicacao = criarComunicacao();
		final Requisicao base = (requisicao.getFormatoDados() == FormatoDados.REQUISICAO) ? null : getRequisicaoBase(requisicao);
		final Random gerador = getGerador(requisicao.isIncluirNonce());
		byte[] bytes;

		for (int indice = 0; indice < requisicao.getQuantidadeArquivos(); indice++) {
			final Requisicao parametros = getRequisicaoEspecifica(requisicao, base, gerador, indice);

			bytes = parametros.getRequisicao();
			InputStream saida = enviarRequisicao(comunicacao, bytes);

			validarContentType(comunicacao.getContentType());
			final Resposta resposta = lerResposta(comunicacao.getTamanhoDadosASeremRecebidos(), parametros, saida, verificarResposta);

			if (TipoRetorno.CARIMBO.equals(tipoRetorno)) {
				respostas.add((T) resposta.getCarimbo());

			} else {
				respostas.add((T) resposta);
			}
		}

		return respostas;
	}

	private ComunicacaoHTTP criarComunicacao() throws ExcecaoTS {
		ComunicacaoHTTP comunicacao;

		try {
			comunicacao = new ComunicacaoHTTP();

			if (truststore != null && senhaTruststore != null && senhaChave != null) {
				final InputStream entrada = new ByteArrayInputStream(truststore);

				comunicacao = new ComunicacaoHTTP(entrada, senhaTruststore, senhaChave);

			} else {
				comunicacao = new ComunicacaoHTTP();
			}

			if (usuario != null) {
				comunicacao.setParametrosAutenticacao(usuario, senha);
			}

			comunicacao.setProxy(proxy);
			comunicacao.setTimeOut(timeOut);
			comunicacao.setIgnorarValidacaoSSL(ignorarSSL);

		} catch (Exception excecao) {
			throw new ExcecaoTS("excecao.ts.http.inicializar.ssl", excecao);
		}

		return comunicacao;
	}

	private InputStream enviarRequisicao(final ComunicacaoHTTP comunicacao, final byte[] bytes) throws ExcecaoTS {
		InputStream resposta = null;

		try {
			resposta = comunicacao.trocarArquivos(endereco, new ByteArrayInputStream(bytes), "application/timestamp-query");

		} catch (ExcecaoComunicacao excecao) {
			if (excecao.getCause() != null) {

				if (excecao.getCause() instanceof SocketTimeoutException) {
					throw new ExcecaoTS("excecao.ts.comunicacao.timeout", excecao, new Object[] { servidor, timeOut });
				}
			}

			throw new ExcecaoTS("excecao.ts.http.comunicacao", excecao, new Object[] { endereco });
		}

		return resposta;
	}

	private <T> T lerResposta(final int tamanhoResposta, final Requisicao base, final InputStream entradaFinal,
		final boolean verificarResposta) throws ExcecaoTS {

		final byte[] bytesEntrada = ler(entradaFinal, tamanhoResposta);

		try {
			final Resposta resposta = new Resposta(new ByteArrayInputStream(bytesEntrada));

			verificarResposta(base, resposta, verificarResposta);

			return (T) resposta;

		} catch (ExcecaoResposta excecao) {
			throw new ExcecaoTS("excecao.ts.resposta", excecao);
		}
	}

	private void validarContentType(final String contentType) throws ExcecaoTS {
		if (contentType != null && !contentType.contains("application/timestamp-reply")) {
			throw new ExcecaoTS("excecao.ts.http.mimetype", new Object[] { contentType });
		}
	}
}

package br.com.torlavia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base das requisições HTTP do servidor local: url, parâmetros e a resposta recebida.
 */
public abstract class IRQRequisicaoBase {

	private String url = "";
	private final Map<String, String> parametros = new LinkedHashMap<String, String>();
	private boolean usaProxy = true;

	private int responseCode = -1;
	private long responseLength = -1;
	private String contentDisposition = "";
	private byte[] responseEntity = new byte[0];

	/**
	 * Executa a requisição.
	 *
	 * @return true quando o servidor respondeu com sucesso (2xx)
	 */
	public abstract boolean doRequest();

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void addParametro(String nome, String valor) {
		parametros.put(nome, valor);
	}

	public Map<String, String> getParametros() {
		return parametros;
	}

	public void setUsaProxy(boolean usaProxy) {
		this.usaProxy = usaProxy;
	}

	/**
	 * Proxy configurado para as requisições, ou null.
	 */
	public IRQRequisicaoProxy getProxy() {
		return IRQRequisicaoProxy.getProxyConfigurado();
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Tamanho informado no cabeçalho Content-Length, ou -1.
	 */
	public long getResponseLength() {
		return responseLength;
	}

	public byte[] getResponseEntityAsByteArray() {
		return responseEntity;
	}

	public String getResponseEntityAsString() {
		return new String(responseEntity, StandardCharsets.UTF_8);
	}

	/**
	 * Mensagem de erro enviada pelo servidor num corpo JSON ("mensagem", "message", "erro" ou
	 * "error"); "" quando não há.
	 */
	public String getErrorMessageJson() {
		if (responseCode >= 200 && responseCode < 300) {
			return "";
		}
		try {
			JSONObject json = new JSONObject(getResponseEntityAsString());
			for (String chave : new String[] { "mensagem", "message", "erro", "error" }) {
				if (json.has(chave)) {
					return json.get(chave).toString();
				}
			}
		} catch (Exception e) {
			// corpo vazio ou que não é JSON
		}
		return "";
	}

	protected String getContentDisposition() {
		return contentDisposition;
	}

	protected static String encode(String valor) {
		try {
			return URLEncoder.encode(valor == null ? "" : valor, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Os parâmetros codificados como "a=1&b=2".
	 */
	protected String getParametrosCodificados() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> parametro : parametros.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(encode(parametro.getKey())).append('=').append(encode(parametro.getValue()));
		}
		return sb.toString();
	}

	protected HttpURLConnection getConexao(String endereco) throws IOException {
		URL u = new URL(endereco);
		HttpURLConnection conexao = (HttpURLConnection) (usaProxy ? u.openConnection() : u.openConnection(Proxy.NO_PROXY));
		conexao.setConnectTimeout(30000);
		conexao.setReadTimeout(120000);
		return conexao;
	}

	/**
	 * Lê a resposta da conexão. O corpo de sucesso vai para destino (ou para a memória quando
	 * destino é null); o corpo de erro fica sempre em memória.
	 */
	protected boolean doLeResposta(HttpURLConnection conexao, OutputStream destino) throws IOException {
		responseCode = conexao.getResponseCode();
		responseLength = conexao.getContentLengthLong();
		String disposition = conexao.getHeaderField("Content-Disposition");
		contentDisposition = (disposition == null ? "" : disposition);
		boolean sucesso = responseCode >= 200 && responseCode < 300;

		InputStream is = sucesso ? conexao.getInputStream() : conexao.getErrorStream();
		ByteArrayOutputStream memoria = new ByteArrayOutputStream();
		OutputStream saida = (sucesso && destino != null) ? destino : memoria;
		if (is != null) {
			try {
				is.transferTo(saida);
			} finally {
				is.close();
			}
		}
		responseEntity = memoria.toByteArray();
		conexao.disconnect();
		return sucesso;
	}

	protected void doLimpaResposta() {
		responseCode = -1;
		responseLength = -1;
		contentDisposition = "";
		responseEntity = new byte[0];
	}
}

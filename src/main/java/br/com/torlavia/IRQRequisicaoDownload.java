package br.com.torlavia;

import br.com.torlavia.util.LSGSystemLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Download (GET) de um arquivo. Os parâmetros vão na query da url; o corpo é gravado em filePath,
 * ou mantido em memória quando filePath é null ou vazio.
 */
public class IRQRequisicaoDownload extends IRQRequisicaoBase {

	private static final Pattern FILENAME = Pattern.compile("filename(\\*)?=\\s*(?:UTF-8'')?\"?([^\";]*)\"?",
			Pattern.CASE_INSENSITIVE);

	private String filePath = "";

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Define ou substitui parâmetros na query da url.
	 */
	public void replaceParametroUrl(JSONObject parametrosUrl) throws Exception {
		String endereco = getUrl();
		int inicioQuery = endereco.indexOf('?');
		String base = inicioQuery < 0 ? endereco : endereco.substring(0, inicioQuery);
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (inicioQuery >= 0) {
			for (String par : endereco.substring(inicioQuery + 1).split("&")) {
				if (par.isEmpty()) {
					continue;
				}
				int igual = par.indexOf('=');
				String nome = URLDecoder.decode(igual < 0 ? par : par.substring(0, igual), "UTF-8");
				String valor = igual < 0 ? "" : URLDecoder.decode(par.substring(igual + 1), "UTF-8");
				query.put(nome, valor);
			}
		}
		for (String nome : parametrosUrl.keySet()) {
			query.put(nome, parametrosUrl.get(nome).toString());
		}
		StringBuilder sb = new StringBuilder(base);
		char separador = '?';
		for (Map.Entry<String, String> par : query.entrySet()) {
			sb.append(separador).append(encode(par.getKey())).append('=').append(encode(par.getValue()));
			separador = '&';
		}
		setUrl(sb.toString());
	}

	private String getUrlComParametros() {
		String parametros = getParametrosCodificados();
		if (parametros.isEmpty()) {
			return getUrl();
		}
		return getUrl() + (getUrl().contains("?") ? "&" : "?") + parametros;
	}

	public boolean doDownloadFile() {
		doLimpaResposta();
		try {
			HttpURLConnection conexao = getConexao(getUrlComParametros());
			conexao.setRequestMethod("GET");
			if (filePath == null || filePath.isEmpty()) {
				return doLeResposta(conexao, null);
			}
			File destino = new File(filePath).getAbsoluteFile();
			File temporario = File.createTempFile("download", ".tmp", destino.getParentFile());
			try {
				boolean ok;
				try (OutputStream os = new FileOutputStream(temporario)) {
					ok = doLeResposta(conexao, os);
				}
				if (ok) {
					Files.move(temporario.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				return ok;
			} finally {
				Files.deleteIfExists(temporario.toPath());
			}
		} catch (Exception e) {
			LSGSystemLog.log("Falha no download de " + getUrl() + ": " + e.getMessage(), Level.WARNING);
			return false;
		}
	}

	@Override
	public boolean doRequest() {
		return doDownloadFile();
	}

	/**
	 * Nome do arquivo no cabeçalho Content-Disposition, ou "".
	 */
	public String getFileNameFromHeaderContent() {
		Matcher m = FILENAME.matcher(getContentDisposition());
		if (m.find()) {
			String nome = m.group(2).trim();
			return m.group(1) == null ? nome : URLDecoder.decode(nome.replace("+", "%2B"), StandardCharsets.UTF_8);
		}
		return "";
	}

	/**
	 * Nome do arquivo: o do cabeçalho, senão o último segmento do caminho da url.
	 */
	public String getFileName() {
		String nome = getFileNameFromHeaderContent();
		if (!nome.isEmpty()) {
			return nome;
		}
		try {
			String caminho = new URL(getUrl()).getPath();
			return URLDecoder.decode(caminho.substring(caminho.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	public boolean isFileAttachment() {
		return getContentDisposition().trim().toLowerCase().startsWith("attachment");
	}
}

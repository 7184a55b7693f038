package br.com.torlavia;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import br.com.torlavia.util.LSGSystemLog;

import java.util.logging.Level;

/**
 * Requisição POST com os parâmetros como formulário (application/x-www-form-urlencoded); a
 * resposta fica em memória.
 */
public class IRQRequisicaoPost extends IRQRequisicaoBase {

	@Override
	public boolean doRequest() {
		doLimpaResposta();
		try {
			HttpURLConnection conexao = getConexao(getUrl());
			conexao.setRequestMethod("POST");
			conexao.setDoOutput(true);
			conexao.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			byte[] corpo = getParametrosCodificados().getBytes(StandardCharsets.UTF_8);
			conexao.setFixedLengthStreamingMode(corpo.length);
			try (OutputStream os = conexao.getOutputStream()) {
				os.write(corpo);
			}
			return doLeResposta(conexao, null);
		} catch (Exception e) {
			LSGSystemLog.log("Falha na requisição " + getUrl() + ": " + e.getMessage(), Level.WARNING);
			return false;
		}
	}
}

package br.com.torlavia;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mensagem trocada entre o javascript do navegador e o servidor local: identificador, processo,
 * parâmetros de entrada, o principal que a atende e o retorno (sucesso, mensagem e dados).
 */
public class LSGMessage {

	private String id;
	private String process;
	private JSONObject params = new JSONObject();
	private LSGPrincipal principal;
	private Boolean success;
	private String message = "";
	private JSONArray data = new JSONArray();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public JSONObject getParams() {
		return params;
	}

	public void setParams(JSONObject params) {
		this.params = params;
	}

	/**
	 * Retorna um parâmetro como texto, ou null quando ele não foi informado.
	 */
	public String getParam(String key) {
		if (params == null || !params.has(key) || params.isNull(key)) {
			return null;
		}
		return params.get(key).toString();
	}

	public LSGPrincipal getPrincipal() {
		return principal;
	}

	public void setPrincipal(LSGPrincipal principal) {
		this.principal = principal;
	}

	public Boolean getSuccess() {
		return success;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public JSONArray getData() {
		return data;
	}

	public void setData(JSONArray data) {
		this.data = data;
	}
}

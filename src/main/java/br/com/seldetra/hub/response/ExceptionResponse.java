package br.com.seldetra.hub.response;

/**
 * Corpo de resposta de erro: código HTTP, mensagem e chave da mensagem no bundle.
 */
public class ExceptionResponse {

	private int status;

	private String mensagem;

	private String chave;

	public ExceptionResponse() {
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMensagem() {
		return mensagem;
	}

	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

}

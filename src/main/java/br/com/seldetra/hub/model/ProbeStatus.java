package br.com.seldetra.hub.model;

/**
 * Responsável por retornar o status da condição em que o sistema se encontra.
 */
public class ProbeStatus {

	private String message;
	private String statusCode;
	private String timestamp;

	public ProbeStatus() {
	}

	public ProbeStatus(int statusCode, String message) {
		this.statusCode = Integer.toString(statusCode);
		this.message = message;
		this.timestamp = Long.toString(System.currentTimeMillis());
	}

	public String getMessage() {
		return message;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getTimestamp() {
		return timestamp;
	}

}

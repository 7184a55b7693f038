package br.com.seldetra.hub.exception;

/**
 * Falha na verificação de saúde do serviço (liveness/readiness).
 */
public class HealthCheckException extends HubException {

	private static final long serialVersionUID = 1L;

	public HealthCheckException(String chave) {
		super(chave);
	}

}

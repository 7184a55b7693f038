package br.com.seldetra.x509.certificado;

import br.com.seldetra.x509.lcr.StatusRevogacao;

/**
 * Resultado da verificação de um certificado: o estado ({@link StatusCertificadoEnum}) e, para um certificado
 * revogado, os dados da revogação.
 */
public class StatusCertificado {

	private final StatusCertificadoEnum statusCertificado;

	private final StatusRevogacao statusRevogacao;

	public StatusCertificado(StatusCertificadoEnum statusCertificado) {
		this.statusCertificado = statusCertificado;
		this.statusRevogacao = null;
	}

	/**
	 * Certificado revogado.
	 * 
	 * @param statusRevogacao data e motivo da revogação
	 */
	public StatusCertificado(StatusRevogacao statusRevogacao) {
		this.statusCertificado = StatusCertificadoEnum.CERTIFICADO_REVOGADO;
		this.statusRevogacao = statusRevogacao;
	}

	public StatusCertificadoEnum getStatusCertificado() {
		return statusCertificado;
	}

	public StatusRevogacao getStatusRevogacao() {
		return statusRevogacao;
	}

	public boolean isValido() {
		return statusCertificado.isValido();
	}

	public String getDescricao() {
		return statusCertificado.getDescricao();
	}
}

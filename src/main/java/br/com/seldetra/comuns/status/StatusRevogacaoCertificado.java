package br.com.seldetra.comuns.status;

import br.com.seldetra.x509.lcr.MotivoRevogacaoEnum;
import br.com.seldetra.x509.lcr.StatusRevogacao;

import java.util.Date;

/**
 * Dados da revogação de um certificado (data e motivo), obtidos da LCR ou da resposta OCSP.
 */
public class StatusRevogacaoCertificado {

	private Date dataRevogacao;
	private MotivoRevogacaoEnum motivoRevogacao;

	public StatusRevogacaoCertificado(StatusRevogacao statusRevogacao) {
		this.dataRevogacao = statusRevogacao.getDataRevogacao();
		this.motivoRevogacao = statusRevogacao.getMotivoRevogacao();
	}

	public Date getDataRevogacao() {
		return dataRevogacao;
	}

	public MotivoRevogacaoEnum getMotivoRevogacao() {
		return motivoRevogacao;
	}
}

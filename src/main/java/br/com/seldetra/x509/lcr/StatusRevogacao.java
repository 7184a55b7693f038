/*
 * Records why and when a certificate was revoked, along with the source of that finding. The
 * source is an X509LCR for the list-based constructor or a RespostaOCSPBasica for the OCSP one.
 * The two-argument constructor leaves both sources null, and reason, date and list stay changeable
 * through setters.
 */
package br.com.seldetra.x509.lcr;

import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;

import java.util.Date;

public class StatusRevogacao {
	
	private MotivoRevogacaoEnum motivo;
	private Date data;
	private X509LCR lcr;
	private RespostaOCSPBasica ocsp;
	
	public StatusRevogacao(final MotivoRevogacaoEnum motivo, final Date data) {
		this.motivo = motivo;
		this.data = data;
	}
	
	public StatusRevogacao(final Date dataRevogacao, final MotivoRevogacaoEnum motivoRevogacao, final X509LCR lcrRevogacao) {
		this(motivoRevogacao, dataRevogacao);
		this.setLCRRevogacao(lcrRevogacao);
	}
	
	/**
	 * No setter exists for the OCSP response, so only this constructor can set it.
	 */
	public StatusRevogacao(final Date dataRevogacao, final MotivoRevogacaoEnum motivoRevogacao, final RespostaOCSPBasica ocspBasica) {
		this(motivoRevogacao, dataRevogacao);
		this.ocsp = ocspBasica;
	}
	
	public MotivoRevogacaoEnum getMotivoRevogacao() {
		return motivo;
	}
	
	public Date getDataRevogacao() {
		return data;
	}
	
	public X509LCR getLCRRevogacao() {
		return lcr;
	}

	public RespostaOCSPBasica getOcsp() {
		return ocsp;
	}
	
	
	
	public void setLCRRevogacao(X509LCR lcr) {
		this.lcr = lcr;
	}

	public void setMotivoRevogacao(MotivoRevogacaoEnum motivo) {
		this.motivo = motivo;
	}

	public void setDataRevogacao(Date data) {
		this.data = data;
	}
}

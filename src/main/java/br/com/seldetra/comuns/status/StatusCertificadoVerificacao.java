/*
 * Records the outcome of checking one certificate: the constructor sets only the inherited
 * verification status, and setters fill in the certificate, OCSP and CRL data, revocation status,
 * reference date, its kind, the ICP-Brasil flag and the certificate type. getStatusCertificado is
 * the only derived value; it combines the verification status with whether a revocation status was
 * set.
 */
package br.com.seldetra.comuns.status;

import br.com.seldetra.comuns.status.base.DadosLCR;
import br.com.seldetra.comuns.status.base.DadosOCSP;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.comuns.status.enums.TipoCertificadoEnum;
import br.com.seldetra.comuns.status.enums.TipoDataReferenciaEnum;
import br.com.seldetra.comuns.status.enums.TipoStatusEnum;
import br.com.seldetra.x509.certificado.StatusCertificadoEnum;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.util.Date;

/**
 * Representa o status da verificação de um certificado da cadeia: o certificado, a data de
 * referência usada, os dados de revogação (LCR/OCSP) e as mensagens da verificação.
 */
public class StatusCertificadoVerificacao extends StatusAbstract {

	/**
	 * Object fields stay null until their setter is called; icpBrasil starts false.
	 */
	private X509Certificado certificado;
	private DadosOCSP dadosOCSP;
	private DadosLCR dadosLCR;
	private StatusRevogacaoCertificado statusRevogacao;
	private Date dataReferenciaVerificacao;
	private TipoDataReferenciaEnum tipoDataReferenciaVerificacao;
	private boolean icpBrasil;
	private TipoCertificadoEnum tipoCertificado;

	public StatusCertificadoVerificacao(StatusVerificacaoEnum statusVerificacao) {
		this.statusVerificacao = statusVerificacao;
	}

	@Override
	public TipoStatusEnum getTipoStatus() {
		return TipoStatusEnum.CERTIFICADO;
	}

	/**
	 * Resume o status: válido, revogado (quando há dados de revogação) ou inválido.
	 */
	public StatusCertificadoEnum getStatusCertificado() {
		// The check order matters: VALIDO or VALIDO_COM_ALERTA gives CERTIFICADO_VALIDO even when
		// a revocation status has been set.
		if (statusVerificacao == StatusVerificacaoEnum.VALIDO || statusVerificacao == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
			return StatusCertificadoEnum.CERTIFICADO_VALIDO;
		}
		// Only the presence of a revocation status is tested, not its content; for example, any
		// other verification status after setStatusRevogacao was called with a non-null value
		// gives CERTIFICADO_REVOGADO.
		if (statusRevogacao != null) {
			return StatusCertificadoEnum.CERTIFICADO_REVOGADO;
		}
		// Reached for any other verification status, including null, when no revocation status was
		// set; the OCSP and CRL data are not consulted.
		return StatusCertificadoEnum.CERTIFICADO_INVALIDO;
	}

	public X509Certificado getCertificado() {
		return certificado;
	}

	public void setCertificado(X509Certificado certificado) {
		this.certificado = certificado;
	}

	public DadosOCSP getDadosOCSP() {
		return dadosOCSP;
	}

	public void setDadosOCSP(DadosOCSP dadosOCSP) {
		this.dadosOCSP = dadosOCSP;
	}

	public DadosLCR getDadosLCR() {
		return dadosLCR;
	}

	public void setDadosLCR(DadosLCR dadosLCR) {
		this.dadosLCR = dadosLCR;
	}

	public StatusRevogacaoCertificado getStatusRevogacao() {
		return statusRevogacao;
	}

	/**
	 * Setting a non-null value turns a non-valid result of getStatusCertificado from
	 * CERTIFICADO_INVALIDO into CERTIFICADO_REVOGADO; passing null turns it back.
	 */
	public void setStatusRevogacao(StatusRevogacaoCertificado statusRevogacao) {
		this.statusRevogacao = statusRevogacao;
	}

	public Date getDataReferenciaVerificacao() {
		return dataReferenciaVerificacao;
	}

	public void setDataReferenciaVerificacao(Date dataReferenciaVerificacao) {
		this.dataReferenciaVerificacao = dataReferenciaVerificacao;
	}

	public TipoDataReferenciaEnum getTipoDataReferenciaVerificacao() {
		return tipoDataReferenciaVerificacao;
	}

	public void setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum tipoDataReferenciaVerificacao) {
		this.tipoDataReferenciaVerificacao = tipoDataReferenciaVerificacao;
	}

	public boolean isICPBrasil() {
		return icpBrasil;
	}

	public void setICPBrasil(boolean icpBrasil) {
		this.icpBrasil = icpBrasil;
	}

	public TipoCertificadoEnum getTipoCertificado() {
		return tipoCertificado;
	}

	public void setTipoCertificado(TipoCertificadoEnum tipoCertificado) {
		this.tipoCertificado = tipoCertificado;
	}
}

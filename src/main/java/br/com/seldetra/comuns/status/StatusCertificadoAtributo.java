/*
 * Records the outcome of checking an attribute certificate. Only the verification status is set by
 * the constructor; the certificate, CRL data, revocation status, issuer chain status, reference
 * date, its kind, the ICP-Brasil flag and the certificate type are filled in by setters and read
 * back by getters, with no checks or derived values. Object fields start null and the ICP-Brasil
 * flag starts false.
 */
package br.com.seldetra.comuns.status;

import br.com.seldetra.comuns.status.base.DadosLCR;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.comuns.status.enums.TipoDataReferenciaEnum;
import br.com.seldetra.comuns.status.enums.TipoStatusEnum;
import br.com.seldetra.x509.certificado.atributo.TipoCertificadoAtributo;
import br.com.seldetra.x509.certificado.atributo.X509CertificadoAtributo;

import java.util.Date;

/**
 * Representa o status da verificação de um certificado de atributo e da cadeia do seu emissor.
 */
public class StatusCertificadoAtributo extends StatusAbstract {

	private X509CertificadoAtributo certificado;
	private DadosLCR dadosLCR;
	private StatusRevogacaoCertificado statusRevogacao;
	private StatusCadeiaVerificacao statusCadeia;
	private Date dataReferenciaVerificacao;
	private TipoDataReferenciaEnum tipoDataReferenciaVerificacao;
	private boolean icpBrasil;
	private TipoCertificadoAtributo tipoCertificado;

	public StatusCertificadoAtributo(StatusVerificacaoEnum statusVerificacao) {
		// Assigns the verification status field inherited from StatusAbstract; no certificate is
		// taken here, so getCertificado returns null until setCertificado is called.
		this.statusVerificacao = statusVerificacao;
	}

	@Override
	public TipoStatusEnum getTipoStatus() {
		// Fixed for the class, unlike the verification status, which the caller chooses.
		return TipoStatusEnum.CERTIFICADO_ATRIBUTO;
	}

	public X509CertificadoAtributo getCertificado() {
		return certificado;
	}

	public void setCertificado(X509CertificadoAtributo certificado) {
		this.certificado = certificado;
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

	public void setStatusRevogacao(StatusRevogacaoCertificado statusRevogacao) {
		this.statusRevogacao = statusRevogacao;
	}

	public StatusCadeiaVerificacao getStatusCadeia() {
		return statusCadeia;
	}

	public void setStatusCadeia(StatusCadeiaVerificacao statusCadeia) {
		this.statusCadeia = statusCadeia;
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

	/**
	 * False unless setICPBrasil(true) was called, since a boolean field defaults to false.
	 */
	public boolean isICPBrasil() {
		return icpBrasil;
	}

	public void setICPBrasil(boolean icpBrasil) {
		this.icpBrasil = icpBrasil;
	}

	/**
	 * Typed as TipoCertificadoAtributo, unlike StatusCertificadoVerificacao, which uses
	 * TipoCertificadoEnum.
	 */
	public TipoCertificadoAtributo getTipoCertificado() {
		return tipoCertificado;
	}

	public void setTipoCertificado(TipoCertificadoAtributo tipoCertificado) {
		this.tipoCertificado = tipoCertificado;
	}
}

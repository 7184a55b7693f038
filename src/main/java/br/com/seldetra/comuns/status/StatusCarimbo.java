/*
 * Records the outcome of checking a timestamp: the constructor fixes the inherited verification
 * status and the timestamp, while the chain status, reference date and its kind are filled in
 * afterwards through setters and stay null until then. getTipoStatus always reports CARIMBO.
 */
package br.com.seldetra.comuns.status;

import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.comuns.status.enums.TipoDataReferenciaEnum;
import br.com.seldetra.comuns.status.enums.TipoStatusEnum;
import br.com.seldetra.x509.carimbo.Carimbo;

import java.util.Date;

/**
 * Representa o status da verificação de um carimbo do tempo e da cadeia do seu certificado.
 */
public class StatusCarimbo extends StatusAbstract {

	private Carimbo carimbo;
	private StatusCadeiaVerificacao statusCadeiaCarimbo;
	private Date dataReferenciaVerificacao;
	private TipoDataReferenciaEnum tipoDataReferenciaVerificacao;

	/**
	 * @param carimbo carimbo verificado; pode ser nulo.
	 */
	public StatusCarimbo(StatusVerificacaoEnum statusVerificacao, Carimbo carimbo) {
		// statusVerificacao is not declared here; it is a field inherited from StatusAbstract,
		// assigned directly.
		this.statusVerificacao = statusVerificacao;
		this.carimbo = carimbo;
	}

	@Override
	public TipoStatusEnum getTipoStatus() {
		return TipoStatusEnum.CARIMBO;
	}

	public Carimbo getCarimbo() {
		return carimbo;
	}

	public StatusCadeiaVerificacao getStatusCadeiaCarimbo() {
		return statusCadeiaCarimbo;
	}

	/**
	 * Nothing ties this value to the timestamp given to the constructor; a later call replaces the
	 * earlier value.
	 */
	public void setStatusCadeiaCarimbo(StatusCadeiaVerificacao statusCadeiaCarimbo) {
		this.statusCadeiaCarimbo = statusCadeiaCarimbo;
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
}

package br.com.seldetra.comuns.status;

import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.comuns.status.enums.TipoCompromissoEnum;

public class StatusAssinaturaPAdES extends StatusAssinaturaPDF{

	private static final long serialVersionUID = -6921212328525029958L;
	
	/** 
	 * Status da verificação da Política da Assinatura e atributos que compõem a política.
	 */
	private StatusPoliticaAssinatura statusPoliticaAssinatura;
	/** Compromisso do assinado no processo de assinatura */
	private TipoCompromissoEnum tipoCompromisso;
	
	 public StatusAssinaturaPAdES(StatusVerificacaoEnum statusVerificacao) {
		super(statusVerificacao);
	}

	public StatusPoliticaAssinatura getStatusPoliticaAssinatura() {
		return statusPoliticaAssinatura;
	}

	public void setStatusPoliticaAssinatura(StatusPoliticaAssinatura statusPoliticaAssinatura) {
		this.statusPoliticaAssinatura = statusPoliticaAssinatura;
	}
	/** 
	 * Informa o compromisso do assinado no processo de assinatura. 
	 * Possiveis valores são informativos na especificação {@link TipoCompromissoEnum}
	 * @return Compromisso do assinado no processo de assinatura. Pode ser nulo
	 */
	public TipoCompromissoEnum getTipoCompromisso() {
		return tipoCompromisso;
	}
	public void setTipoCompromisso(TipoCompromissoEnum tipoCompromisso) {
		this.tipoCompromisso = tipoCompromisso;
	}
	
	/**
	 * Copies verification status, messages, chain, countersignatures, timestamps, both algorithms
	 * and the original hash from the given status. Lists and the hash array are shared, not
	 * copied. Dates and file name are not taken over here.
	 */
	@Override
	public void tratarStatusAssinatura(StatusAssinaturaAbstract statusCAdES) {
		this.setStatusVerificacao(statusCAdES.getStatusVerificacao());
		this.setRetornoInfos(statusCAdES.getRetornoInfos());
		this.setRetornoAlertas(statusCAdES.getRetornoAlertas());
		this.setRetornoErros(statusCAdES.getRetornoErros());
		this.setStatusCadeiaAssinatura(statusCAdES.getStatusCadeiaAssinatura());
		this.setStatusContraAssinaturas(statusCAdES.getStatusContraAssinaturas());
		this.setStatusCarimbosAssinatura(statusCAdES.getStatusCarimbosAssinatura());
		this.setAlgoritmoHash(statusCAdES.getAlgoritmoHash());
		this.setAlgoritmoAssinatura(statusCAdES.getAlgoritmoAssinatura());
		this.setHashDocumentoOriginal(statusCAdES.getHashDocumentoOriginal());
		
		// The argument must be a StatusAssinaturaAvancado, or the cast throws ClassCastException.
		// Only the policy status is taken from it; the commitment type is not.
		this.setStatusPoliticaAssinatura(((StatusAssinaturaAvancado) statusCAdES).getStatusPoliticaAssinatura());
	}

}

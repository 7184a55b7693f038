package br.com.seldetra.comuns.status;

import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.comuns.status.enums.TipoCompromissoEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Signature status with policy, commitment type and two extra timestamp lists, one for reference
 * and one for archive timestamps. Both lists start empty, not null.
 */
public class StatusAssinaturaAvancado extends StatusAssinaturaAbstract{
	
	private static final long serialVersionUID = 4167734349071496099L;

	/** Conjunto de {@link StatusCarimbo} da assinatura que reference uma assinatura anterior. */
	private List<StatusCarimbo> statusCarimbosReferencia = new ArrayList<>();
	/** Conjunto de {@link StatusCarimbo} da assinatura no seu arquivamento. */
	private List<StatusCarimbo> statusCarimbosArquivamento= new ArrayList<>();
	/** Status da política de assinatura */
	private StatusPoliticaAssinatura statusPoliticaAssinatura;
	/** Compromisso do assinado no processo de assinatura */
	private TipoCompromissoEnum tipoCompromisso;
	/** Comentário que o assinante pode adicionar ao assinar o arquivo **/
	private String informacaoArquivo;

	/**
	 * Policy status, commitment type and file information start as null until set.
	 */
	public StatusAssinaturaAvancado(StatusVerificacaoEnum statusVerificacao) {
		super(statusVerificacao);
	}
	/**
	 * @return the statusCarimbosReferencia
	 */
	public List<StatusCarimbo> getStatusCarimbosReferencia() {
		return statusCarimbosReferencia;
	}
	/**
	 * @param statusCarimbosAssinatura the statusCarimbosReferencia to set
	 */
	public void setStatusCarimbosReferencia(List<StatusCarimbo> statusCarimbosAssinatura) {
		this.statusCarimbosReferencia = statusCarimbosAssinatura;
	}
	/**
	 * An empty list, including one passed to setStatusCarimbosReferencia, is replaced by a new
	 * list before adding, so the caller's empty list is left unchanged. A non-empty list is
	 * modified in place.
	 */
	public void addStatusCarimboReferencia(StatusCarimbo statusCarimboReferencia){
		if(this.statusCarimbosReferencia.isEmpty()){
			this.statusCarimbosReferencia = new ArrayList<>();
		}
		this.statusCarimbosReferencia.add(statusCarimboReferencia);
	}
	/**
	 * @return the statusCarimbosArquivamento
	 */
	public List<StatusCarimbo> getStatusCarimbosArquivamento() {
		return statusCarimbosArquivamento;
	}
	/**
	 * @param statusCarimbosArquivado the statusCarimbosArquivamento to set
	 */
	public void setStatusCarimbosArquivamento(List<StatusCarimbo> statusCarimbosArquivado) {
		this.statusCarimbosArquivamento = statusCarimbosArquivado;
	}
	/**
	 * Same rule as addStatusCarimboReferencia, applied to the archive timestamp list.
	 */
	public void addStatusCarimboArquivamento(StatusCarimbo statusCarimboArquivamento){
		if(this.statusCarimbosArquivamento.isEmpty()){
			this.statusCarimbosArquivamento = new ArrayList<>();
		}
		this.statusCarimbosArquivamento.add(statusCarimboArquivamento);
	}
	/**
	 * @return the statusPoliticaAssinatura
	 */
	public StatusPoliticaAssinatura getStatusPoliticaAssinatura() {
		return statusPoliticaAssinatura;
	}
	/**
	 * @param statusPoliticaAssinatura the statusPoliticaAssinatura to set
	 */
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
	public String getInformacaoArquivo() {
		return informacaoArquivo;
	}
	public void setInformacaoArquivo(String informacaoArquivo) {
		this.informacaoArquivo = informacaoArquivo;
	}
}

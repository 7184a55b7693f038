package br.com.seldetra.comuns.status;

import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.comuns.status.enums.TipoCertificacaoEnum;
import br.com.seldetra.comuns.status.enums.TipoRestricaoEnum;

/**
 * Status of a signature inside a PDF. Adds the signature dictionary fields (filter, subfilter,
 * reason, contact, location), revision, field name, page count and restriction type.
 */
public class StatusAssinaturaPDF extends StatusAssinaturaAbstract {

	private static final long serialVersionUID = -2805815396821320781L;

	/** Filtro do objeto PDF, que é obtido no dicionário PDF de assinatura. */
	private String filtro;
	/** SubFiltro do objeto PDF, que é obtido no dicionário PDF de assinatura. */
	private String subFiltro;
	/** Campo usado para preencher as informações de assinatura na interface gráfica do arquivo pdf. */
	private String razao;
	/** Campo usado para preencher as informações de assinatura na interface gráfica do arquivo pdf. */
	private String contato;
	/** Campo usado para preencher as informações de assinatura na interface gráfica do arquivo pdf. */
	private String local;
	/** Revisão do PDF. O valor representa a parte do PDF que foi assinada. */
	private int revisao;
	/** Nome do campo de assinatura. Este campo irá ser usado para localizar a assinatura específica dentro da lista de assinaturas do pdf. */
	private String campoAssinatura;
	/** Número de páginas do documento pdf. */
	private int numeroDePaginas;
	/** Tipo de restrição de assinatura do PDF */
	private TipoRestricaoEnum tipoDeRestricao;

	public StatusAssinaturaPDF(StatusVerificacaoEnum statusVerificacao) {
		super(statusVerificacao);
	}
	
	public String getFiltro() {
		return filtro;
	}
	public void setFiltro(String filtro) {
		this.filtro = filtro;
	}
	public String getSubFiltro() {
		return subFiltro;
	}
	public void setSubFiltro(String subFiltro) {
		this.subFiltro = subFiltro;
	}
	public String getRazao() {
		return razao;
	}
	public void setRazao(String razao) {
		this.razao = razao;
	}
	public String getContato() {
		return contato;
	}
	public void setContato(String contato) {
		this.contato = contato;
	}
	public String getLocal() {
		return local;
	}
	public void setLocal(String local) {
		this.local = local;
	}
	public int getRevisao() {
		return revisao;
	}
	public void setRevisao(int revisao) {
		this.revisao = revisao;
	}
	public String getCampoAssinatura() {
		return campoAssinatura;
	}
	public void setCampoAssinatura(String campoAssinatura) {
		this.campoAssinatura = campoAssinatura;
	}
	public int getNumeroDePaginas() {
		return numeroDePaginas;
	}
	public void setNumeroDePaginas(int numeroDePaginas) {
		this.numeroDePaginas = numeroDePaginas;
	}
	/** 
	 * @return Tipo de certificação de assinatura do PDF
	 * @deprecated Somente para compatibilidade. Substituído por {@link #getTipoDeRestricao()} 
	 */
	@Deprecated
	public TipoCertificacaoEnum getTipoDeCertificacao() {
		// Maps by ordinal into TipoCertificacaoEnum, so both enums must list their constants in
		// the same order. Requires tipoDeRestricao to be set.
		return TipoCertificacaoEnum.values()[tipoDeRestricao.ordinal()];
	}
	/**
	 * @deprecated Somente para compatibilidade. Substituído por {@link #setTipoDeRestricao(TipoRestricaoEnum)} 
	 */
	@Deprecated
	public void setTipoDeCertificacao(TipoCertificacaoEnum tipoDeCertificacao) {
		// Inverse mapping, by ordinal, into TipoRestricaoEnum.
		this.tipoDeRestricao = TipoRestricaoEnum.values()[tipoDeCertificacao.ordinal()];
	}
	/** 
	 * @return Tipo de restrição de assinatura do PDF
	 */
	public TipoRestricaoEnum getTipoDeRestricao() {
		return tipoDeRestricao;
	}
	
	public void setTipoDeRestricao(TipoRestricaoEnum tipoDeRestricao) {
		this.tipoDeRestricao = tipoDeRestricao;
	}
	
	/**
	 * Este método insere todos os dados status da assinatura CMS encontrado na verificação
	 */
	public void tratarStatusAssinatura(StatusAssinaturaAbstract statusCMS)  {
		
		// Copies the CMS verification results into this object. statusVerificacao,
		// algoritmoAssinatura and padraoAssinatura are not taken from statusCMS and keep their
		// current values. Lists and the hash array are shared with statusCMS, not copied.
		this.setRetornoAlertas(statusCMS.getRetornoAlertas());
		this.setRetornoErros(statusCMS.getRetornoErros());
		this.setRetornoInfos(statusCMS.getRetornoInfos());

		this.setStatusCadeiaAssinatura(statusCMS.getStatusCadeiaAssinatura());
		this.setStatusContraAssinaturas(statusCMS.getStatusContraAssinaturas());
		this.setStatusCarimbosAssinatura(statusCMS.getStatusCarimbosAssinatura());
		// Dates are copied together with their reference type, so getDataAssinaturaCarimbo gives
		// the same result here as on statusCMS.
		this.setDataInstanteAssinatura(statusCMS.getDataInstanteAssinatura());
		this.setDataReferenciaVerificacao(statusCMS.getDataReferenciaVerificacao());
		this.setTipoDataReferenciaVerificacao(statusCMS.getTipoDataReferenciaVerificacao());
		this.setAlgoritmoHash(statusCMS.getAlgoritmoHash());
		this.setHashDocumentoOriginal(statusCMS.getHashDocumentoOriginal());
		this.setNomeArquivo(statusCMS.getNomeArquivo());		
	}

}

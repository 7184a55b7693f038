package br.com.seldetra.comuns.status;

import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.comuns.status.enums.TipoDataReferenciaEnum;
import br.com.seldetra.comuns.status.enums.TipoStatusEnum;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.AlgoritmoCifragem;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Abstração que representa o status de uma assinatura de um documento.
 *
 */
public abstract class StatusAssinaturaAbstract extends StatusAbstract implements Serializable {

	/**
	 * Fixed serial version. Changing it makes instances of this class that were serialized earlier
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 4327481039232934514L;

	/** Padrão de assinatura utilizado para realizar a assinatura */
	private PadraoAssinaturaEnum padraoAssinatura;
	
	/** Descrição do objeto com alguma informação adicional */
	@Deprecated
	private String descricao;
	/** Conjunto de status que de cada certificado verificado até a entidade final. */
	private StatusCadeiaVerificacao statusCadeiaAssinatura;
	/** Conjunto de contra assinaturas */
	private List<StatusAssinaturaAbstract> statusContraAssinaturas = new ArrayList<>();
	/**
	 * Timestamp statuses attached to the signature. The list starts empty, not null.
	 */
	private List<StatusCarimbo> statusCarimbosAssinatura = new ArrayList<>();
	/** Data indicada pela assinatura CAdES ou data obtida no campo CMS, caso a assinatura seja CMS */
	private Date dataInstanteAssinatura;
	/** 
	 * Data de referencia ao validar a assinatura. Esta data pode ser: data de instância de assinatura, data de carimbos de tempo, data de verificação 
	 */
	private Date dataReferenciaVerificacao;
	/** 
	 * Tipo da data de referência ao validar a assinatura. Esta data pode ser: data de instância de assinatura, data de carimbos de tempo, data de verificação 
	 */
	private TipoDataReferenciaEnum tipoDataReferenciaVerificacao;
	/** Algoritmo HASH que foi usado para criptografar os dados para a assinatura. */
	private AlgoritmoHash algoritmoHash;
	/** Algoritmo de assinatura que foi usado para criptografar os dados para a assinatura. */
	private AlgoritmoAssinatura algoritmoAssinatura;
	/** Hash do documento original que foi assinado. */
	private byte[] hashDocumentoOriginal;
	/** Nome do arquivo, caso realize a validação de um documento AD-RA. */
	private String nomeArquivo;

	/**
	 * Stores the status in the field inherited from StatusAbstract. isValida and toString read it,
	 * so toString needs a non-null value.
	 */
	public StatusAssinaturaAbstract(StatusVerificacaoEnum statusVerificacao){
		this.statusVerificacao = statusVerificacao;
	}
	
	/**
	 * Retorna o conjunto de status que de cada certificado verificado da cadeia do certificado até a entidade final. 
	 */
	public StatusCadeiaVerificacao getStatusCadeiaAssinatura() {
		return statusCadeiaAssinatura;
	}
	/**
	 * Define o conjunto de status que de cada certificado verificado da cadeia do certificado até a entidade final.
	 */
	public void setStatusCadeiaAssinatura(StatusCadeiaVerificacao statusCadeiaAssinatura) {
		this.statusCadeiaAssinatura = statusCadeiaAssinatura;
	}
	
	public List<StatusAssinaturaAbstract> getStatusContraAssinaturas() {
		return statusContraAssinaturas;
	}
	public void setStatusContraAssinaturas(List<StatusAssinaturaAbstract> statusCMSContra) {
		this.statusContraAssinaturas = statusCMSContra;
	}
	/**
	 * An empty list, including an empty one passed to the setter, is swapped for a new list before
	 * the add, so that caller's list stays untouched. A non-empty list is appended to in place and
	 * stays shared with whoever set it.
	 */
	public void addStatusContraAssinatura(StatusAssinaturaAbstract statusCMSContraAssinatura) {
		if(statusContraAssinaturas.isEmpty()) {
			statusContraAssinaturas = new ArrayList<>();
		}
		statusContraAssinaturas.add(statusCMSContraAssinatura);
	}
	public List<StatusCarimbo> getStatusCarimbosAssinatura() {
		return statusCarimbosAssinatura;
	}
	public void setStatusCarimbosAssinatura(List<StatusCarimbo> statusCarimbosAssinatura) {
		this.statusCarimbosAssinatura = statusCarimbosAssinatura;
	}
	/**
	 * Same rule as addStatusContraAssinatura: an empty list is replaced, and a non-empty one is
	 * modified in place.
	 */
	public void addStatusCarimboAssinatura(StatusCarimbo statusCarimboAssinatura) {
		if(statusCarimbosAssinatura.isEmpty()) {
			statusCarimbosAssinatura = new ArrayList<>();
		}
		statusCarimbosAssinatura.add(statusCarimboAssinatura);
	}
	public Date getDataInstanteAssinatura() {
		return dataInstanteAssinatura;
	}
	public void setDataInstanteAssinatura(Date dataInstanteAssinatura) {
		this.dataInstanteAssinatura = dataInstanteAssinatura;
	}
	/**
	 * Data da instancia da assinatura  do documento
	 * @deprecated Somente para compatibilidade. Substituído por {@link #getDataInstanteAssinatura()}
	 */
	@Deprecated
	public Date getDataAssinaturaLocal() {
		return this.dataInstanteAssinatura;
	}
	/**
	 * @deprecated Somente para compatibilidade. Substituído por {@link #setDataInstanteAssinatura(Date)}
	 */
	@Deprecated
	public void setDataAssinaturaLocal(Date dataAssinaturaLocal) {
		this.dataInstanteAssinatura = dataAssinaturaLocal;
	}
	/** 
	 * Informa a data de referência ao validar a assinatura. Esta data pode ser: data da instância da assinatura, data do carimbo do tempo, data de verificação.
	 * Para saber o tipo da data use {@link #getTipoDataReferenciaVerificacao()}
	 * @return Data de referência ao validar a assinatura
	 */
	public Date getDataReferenciaVerificacao() {
		return dataReferenciaVerificacao;
	}
	public void setDataReferenciaVerificacao(Date dataReferenciaVerificacao) {
		this.dataReferenciaVerificacao = dataReferenciaVerificacao;
	}
	/** 
	 * Informa o tipo da data de referência ao validar a assinatura. Esta data pode ser: data da instância da assinatura, data do carimbo do tempo, data de verificação. 
	 * @return Tipo de data de referência ao validar a assinatura. Outros tipos de data pode ser obtido por outros métodos;
	 */
	public TipoDataReferenciaEnum getTipoDataReferenciaVerificacao() {
		return tipoDataReferenciaVerificacao;
	}
	public void setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum tipoDataReferenciaVerificacao) {
		this.tipoDataReferenciaVerificacao = tipoDataReferenciaVerificacao;
	}
	
	/**
	 * @deprecated Data do carimbo do tempo da assinatura.
	 */
	@Deprecated
	public Date getDataAssinaturaCarimbo() {
		// Yields the reference date only when its type is CERTIFICADA. For any other type, or for
		// no type, the result is null.
		return tipoDataReferenciaVerificacao == TipoDataReferenciaEnum.CERTIFICADA ? dataReferenciaVerificacao : null;
	}
	/** 
	 * @deprecated Somente para compatibilidade. Substituído por {@link #setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum)} {@link #setDataReferenciaVerificacao(Date)}
	 */
	@Deprecated
	public void setDataAssinaturaCarimbo(Date dataAssinaturaCarimbo) {
		//Método depreciado mantido para compatibilidade; não altera nenhum campo.
	}
	
	public AlgoritmoHash getAlgoritmoHash() {
		return algoritmoHash;
	}
	/**
	 * setAlgoritmoHashAssinatura and getAlgoritmoHashAssinatura use this same field.
	 */
	public void setAlgoritmoHash(AlgoritmoHash algoritmoHashAssinatura) {
		this.algoritmoHash = algoritmoHashAssinatura;
	}
	
	/** 
	 * @return Algoritmo de assinatura do documento original.
	 * @deprecated Somente para compatibilidade. Substituído por {@link #getAlgoritmoAssinatura()}
	 */
	@Deprecated
	public AlgoritmoCifragem getAlgoritmoCifragem() {
		// Maps by position: the AlgoritmoCifragem constant at the same ordinal is returned, so
		// both enums must keep their constants in the same order. Requires algoritmoAssinatura to
		// be set.
		return AlgoritmoCifragem.values()[algoritmoAssinatura.ordinal()];
	}
	/**
	 * @param algoritmoAssinatura Algoritmo de assinatura do documento original
	 * @deprecated Somente para compatibilidade. Substituído por {@link #setAlgoritmoAssinatura(AlgoritmoAssinatura)}
	 */
	@Deprecated
	public void setAlgoritmoAssinatura(AlgoritmoCifragem algoritmoAssinatura) {
		// Inverse of getAlgoritmoCifragem, also by ordinal. An AlgoritmoCifragem whose ordinal
		// lies beyond the last AlgoritmoAssinatura constant throws ArrayIndexOutOfBoundsException.
		this.algoritmoAssinatura = AlgoritmoAssinatura.values()[algoritmoAssinatura.ordinal()];
	}
	/** 
	 * @return Algoritmo de assinatura do documento original.
	 */
	public AlgoritmoAssinatura getAlgoritmoAssinatura() {
		return algoritmoAssinatura;
	}
	/**
	 * @param algoritmoAssinatura Algoritmo de assinatura do documento original
	 */
	public void setAlgoritmoAssinatura(AlgoritmoAssinatura algoritmoAssinatura) {
		this.algoritmoAssinatura = algoritmoAssinatura;
	}	
	
	/**
	 * The array is stored and returned without copying, so later changes to it by a caller show up
	 * here.
	 */
	public byte[] getHashDocumentoOriginal() {
		return hashDocumentoOriginal;
	}
	public void setHashDocumentoOriginal(byte[] hashDocumentoOriginal) {
		this.hashDocumentoOriginal = hashDocumentoOriginal;
	}
	
	/**
	 * @return true se o status da verificação da assinatura é VALIDO; false caso contrário.
	 */
	public boolean isValida(){
		// Only VALIDO counts. VALIDO_COM_ALERTA and every other status give false.
		return statusVerificacao == StatusVerificacaoEnum.VALIDO;
	}

	/** 
	 * Informa o certificado utilizado no signatário do documento 
	 * @return Certificado do signatário da assinatura
	 */
	public X509Certificado getCertificadoSignatario(){
		// Null when no chain status was set. Otherwise this is the last certificate in the chain
		// list, which is null when that list is empty.
		return this.statusCadeiaAssinatura !=null ? this.statusCadeiaAssinatura.getCertificadoVerificado() : null;
	}

	/** 
	 * Obtém o nome do documento verificado. <br>
	 * Este campo é utilizado quando o documento a ser verificado é do formato AD-RA.
	 * @return Nome do documento
	 */
	public String getNomeArquivo() {
		return nomeArquivo;
	}
	public void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}
	public PadraoAssinaturaEnum getPadraoAssinatura() {
		return padraoAssinatura;
	}
	public void setPadraoAssinatura(PadraoAssinaturaEnum padraoAssinatura) {
		this.padraoAssinatura = padraoAssinatura;
	}
	/**
	 * Obtem a descrição do status de verificação
	 * @return Descrição do status de verificação
	 */
	@Override
	public String toString(){
		// Text of the verification status enum.
		return this.statusVerificacao.toString(); 
	}
	@Override
	public TipoStatusEnum getTipoStatus() {
		return TipoStatusEnum.ASSINATURA;
	}


	/** 
	 * @deprecated Somente para compatibilidade. Não tem nenhuma função
	 */
	@Deprecated
	public String getDescricao() {
		return descricao;
	}

	/** 
	 * @deprecated Somente para compatibilidade. Não tem nenhuma função
	 */
	@Deprecated
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	/**
	 * @deprecated Somente para compatibilidade. Foi substituído por {@link #getAlgoritmoHash()}
	 */
	@Deprecated
	public AlgoritmoHash getAlgoritmoHashAssinatura() {
		return this.algoritmoHash;
	}
	/**
	 * @deprecated Somente para compatibilidade. Foi substituído por {@link #setAlgoritmoHash(AlgoritmoHash)}
	 */
	@Deprecated
	public void setAlgoritmoHashAssinatura(AlgoritmoHash algoritmoHashAssinatura) {
		this.algoritmoHash = algoritmoHashAssinatura;

	}

}

package br.com.seldetra.comuns.status;

import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.comuns.status.enums.TipoStatusEnum;
import br.com.seldetra.x509.certificado.StatusCertificadoEnum;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.util.ArrayList;
import java.util.List;

/**
 * Representa o status da verifação de uma cadeia e certificado.<br>
 * 
 *
 */
public class StatusCadeiaVerificacao  extends StatusAbstract{
	
	// Conjunto de status de cada certificado obtido em toda a cadeia
	private final List<StatusCertificadoVerificacao> status;
	/**
	 * Always CADEIA, as returned by getTipoStatus.
	 */
	private final TipoStatusEnum tipo = TipoStatusEnum.CADEIA;

	/**
	 * The list reference is final and starts empty; only its contents change.
	 */
	public StatusCadeiaVerificacao(StatusVerificacaoEnum statusCadeia){
		this.statusVerificacao = statusCadeia;
		this.status = new ArrayList<>();
	}
	

	/**
	 * Returns the live list, so changes made through it alter this chain.
	 */
	public List<StatusCertificadoVerificacao> getStatus() {
		return status;
	}
	
	/**
	 *  Adiciona o status do certificado verificado até a entidade final.
	 */
	public void adicionarStatusCertificado(StatusCertificadoVerificacao status){
		// Order matters: the last status added is the one treated as the end-entity certificate by
		// getStatusCertificadoVerificado and getCertificadoVerificado.
		this.status.add(status);
	}
	/**
	 * Procura o certificado verificado e substitui pelo seu respectivo demais informações.
	 */
	public void substituirStatusCertificado(StatusCertificadoVerificacao status){
		// Every entry whose certificate equals the new one's is replaced at its own position.
		// Removing and then adding at the same index keeps size and order, so the loop index stays
		// valid. With no match, nothing is added. The new status must carry a non-null
		// certificate.
		for (int posicao = 0; posicao < this.status.size(); posicao++) {
			StatusCertificadoVerificacao statusCertificado = this.status.get(posicao);
			if(status.getCertificado().equals(statusCertificado.getCertificado())){
				this.status.remove(posicao);
				this.status.add(posicao, status);
			}
		}
		
	}
	/**
	 * Procura o certificado verificado e retorna seu status
	 * @param certificado certificado procurado
	 * @return Status do certificado. Se não achar um certificado correspondente retornará nulo.
	 */
	public StatusCertificadoVerificacao getStatusCertificado(X509Certificado certificado){
		// When the same certificate appears more than once, the first match wins. certificado must
		// not be null.
		for (StatusCertificadoVerificacao statusCertificado : this.status) {
			if(certificado.equals(statusCertificado.getCertificado())){
				return statusCertificado;
			}
		}
		return null;
	}
	/** 
	 * Retorna o status do certificado da entidade final analisada
	 * @return Status do certificado da entidade final. Se a lista de status estiver vazia retornará nulo.
	 */
	public StatusCertificadoVerificacao getStatusCertificadoVerificado(){
		if(!this.status.isEmpty()){
			return this.status.get(this.status.size()-1); 
		} else {
			return null;
		}
	}
	/** 
	 * Retorna o certificado verificado da entidade final
	 * @return Certificado verificado da entidade final.
	 */
	public X509Certificado getCertificadoVerificado(){
		X509Certificado certificadoVerificado = null;
		if(!this.status.isEmpty()){
			certificadoVerificado = this.status.get(this.status.size()-1).getCertificado(); 
		}
		return certificadoVerificado;
	}
	@Override
	public String toString() {
		// An empty list gives an empty string. For example, entries A (VALIDO) then B (INVALID)
		// give "A está válido!; B não está válido!;".
		String statusString ="";
		if(!this.status.isEmpty()){
			for (StatusCertificadoVerificacao statusCertificado : this.status) {
				// Each entry needs a non-null certificate here.
				String assuntoCN = statusCertificado.getCertificado().getAssuntoCN();
				if(statusCertificado.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO){
					statusString += assuntoCN + " est\u00e1 v\u00e1lido!; ";
				} else if(statusCertificado.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO_COM_ALERTA){
					statusString += assuntoCN + " est\u00e1 v\u00e1lido com alerta!; ";
				} else {
					statusString += assuntoCN + " n\u00e3o est\u00e1 v\u00e1lido!;";
				}
			}
		}
		return statusString;
	}
	
	@Override
	public TipoStatusEnum getTipoStatus() {
		return tipo;
	}
	
	/**
	 * Retorna o status do último certificado (da entidade final) da lista de status.
	 * @return Status do último certificado da lista ou nulo se a lista estiver vazia.
	 * @deprecated Somente para compatibilidade. Substituído por {@link #getStatusCertificadoVerificado()}
	 */
	@Deprecated
	public StatusCertificadoVerificacao getStatusEntidadeFinal(){
		if(!this.status.isEmpty()){
			return this.status.get(this.status.size()-1); 
		} else {
			return null;
		}
	}
	/** 
	 * Descobre o status do certificado final conforme o objeto status.
	 * @return Status do certificado pelo enum do status ou null caso a consulta à lista de status não encontre o ultimo status.
	 * @deprecated Somente para compatibilidade. Substituído por {@link #getStatusEntidadeFinal()}
	 */
	@Deprecated  
	public StatusCertificadoEnum getStatusEntidadeFinalEnum(){
		// Null when the list is empty. Otherwise this is the status enum of the last entry.
		StatusCertificadoVerificacao statusEntidadeFinal = getStatusEntidadeFinal();
		if(statusEntidadeFinal != null){
			return statusEntidadeFinal.getStatusCertificado();
		} else {
			return null;
		}
	}
	/** 
	 * Retorna o certificado com status final.
	 * @return Certificado final ou null caso não ache este certificado. 
	 * @deprecated Somente para compatibilidade. Substituído por {@link #getCertificadoVerificado()}
	 */
	@Deprecated
	public X509Certificado getCertificadoEntidadeFinal(){
		X509Certificado certificadFinal = null;
		if(!this.status.isEmpty()){
			certificadFinal = this.status.get(this.status.size()-1).getCertificado(); 
		}
		return certificadFinal;
	}
	/** 
	 * Retorna a lista de certificados da cadeia, na ordem em que seus status foram adicionados. 
	 * @return Lista de certificados da cadeia. 
	 * @deprecated Somente para compatibilidade. 
	 */
	@Deprecated
	public List<X509Certificado> getCertificados() {
		List<X509Certificado> certificados = new ArrayList<>();
		for (StatusCertificadoVerificacao statusCertificado : this.status) {
			certificados.add(statusCertificado.getCertificado());
		}
		return certificados;
	}
	/**
	 * Método mantido para compatibilidade.
	 * @deprecated Obsoleto. Manter compatibilidade
	 */
	@Deprecated
	public void addStatusCertificado(X509Certificado certificadoDesejado, StatusCertificadoVerificacao statusCertificado){
		// The given certificate overwrites the one in statusCertificado before it is appended as
		// the new last entry.
		statusCertificado.setCertificado(certificadoDesejado);
		this.status.add(statusCertificado);
	}
	/** 
	 * Procura o certificado desejado e substitui pelo certificado encontrado.
	 * @param certificadoDesejado Certificado referencia a ser substituido.
	 * @param status Status encontrado.
	 * @deprecated Método mantido para compatibilidade. Use {@link #substituirStatusCertificado(StatusCertificadoVerificacao)} em vez disso
	 */
	@Deprecated
	public void replaceStatusCertificado(X509Certificado certificadoDesejado, StatusCertificadoVerificacao status){
		for (int posicao = 0; posicao < this.status.size(); posicao++) {
			StatusCertificadoVerificacao statusCertificado = this.status.get(posicao);
			if(certificadoDesejado.equals(statusCertificado.getCertificado())){
				// The same status object is placed at every matching position, with
				// certificadoDesejado set on it.
				status.setCertificado(certificadoDesejado);
				this.status.remove(posicao);
				this.status.add(posicao, status);
			}
		}
		
	}
}

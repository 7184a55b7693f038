package br.com.seldetra.x509.cadeia;

import br.com.seldetra.x509.certificado.StatusCertificado;
import br.com.seldetra.x509.certificado.StatusCertificadoEnum;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.atributo.TipoCertificadoAtributo;
import br.com.seldetra.x509.certificado.atributo.X509CertificadoAtributo;

import java.util.ArrayList;
import java.util.List;

/**
 * Define o status de uma cadeia de certifica&ccedil;&atilde;o X.509.
 */
public class StatusCadeia {	
	/**
	 * Cadeia de certificados.
	 */
	private final List<X509Certificado> certificados = new ArrayList<X509Certificado>();

	/**
	 * Status da cadeia de certificados.
	 */
	private final List<StatusCertificado> statusList = new ArrayList<StatusCertificado>();
	
	/**
	 * Certificado de Atributos.
	 */
	private X509CertificadoAtributo certificadoAtributo;
	
	/**
	 * Status do certificado de atributos.
	 */
	private StatusCertificado statusCertificadoAtributo;
	
	/**
	 * Tipo de certificado de atributos.
	 */
	private TipoCertificadoAtributo tipoCertificadoAtributo;
	
	/**
	 * Define o status dos certificados.
	 * 
	 * @param cert {@link X509Certificado}
	 * @param status {@link StatusCertificado}
	 */
	public void addStatusCertificado(X509Certificado cert, StatusCertificado status) {
		// Keep both appends together: every lookup pairs index i of certificados with index i of
		// statusList, so the two lists must always have the same length and order.
		this.certificados.add(cert);
		this.statusList.add(status);
	}
	
	/**
	 * Substitui o status do certificado.
	 * 
	 * @param cert {@link X509Certificado}
	 * @param status {@link StatusCertificado}
	 */
	public void replaceStatusCertificado(X509Certificado cert, StatusCertificado status) {
		// indexOf compares with equals and finds only the first match, so if the same certificate
		// was added twice, only its first status is replaced. Nothing changes when the certificate
		// is absent.
		int idx = certificados.indexOf(cert);
		if(idx != -1) {
			// Removing and re-inserting at the same index keeps the certificate's position, so the
			// pairing with certificados is preserved.
			statusList.remove(idx);
			statusList.add(idx, status);
		}
	}
	
	/**
	 * Obt&eacute;m o status de um certificado.
	 * 
	 * @param certificado {@link X509Certificado}
	 * 
	 * @return {@link StatusCertificado}
	 */
	public StatusCertificado getStatusCertificado(X509Certificado certificado) {
		// Returns null for a certificate that was never added. For duplicates it returns the
		// status of the first occurrence.
		int idx = certificados.indexOf(certificado);
		if(idx != -1) {
			return statusList.get(idx);
		}
		return null;
	}
	
	/**
	 * Obt&eacute;m o status da entidade final.
	 * 
	 * @return {@link StatusCertificado}
	 */
	public StatusCertificado getStatusEntidadeFinal() {
		StatusCertificado statusEntidadeFinal = null;
		
		if(!statusList.isEmpty()) {
			// VerificadorCadeia adds certificates from the root down to the end entity, so the
			// last entry is the end entity. An empty cadeia gives null.
			statusEntidadeFinal = statusList.get(statusList.size() - 1);
		}
		
		return statusEntidadeFinal;
	}
	
	
	/**
	 * Obt&eacute;m o status da entidade final em formato {@link StatusCertificadoEnum}.
	 * 
	 * @return {@link StatusCertificadoEnum}
	 */
	public StatusCertificadoEnum getStatusEntidadeFinalEnum() {
		StatusCertificadoEnum erro = null;
		StatusCertificado status = getStatusEntidadeFinal();
		if(status != null) {
			erro = status.getStatusCertificado();
		}
		return erro;
	}
	
	/**
	 * Cadeia de status dos certificados.
	 * 
	 * @return {@link List} de {@link StatusCertificado}
	 */
	public List<StatusCertificado> getStatus() {
		// This is the live list, not a copy. Any change made through it must be matched in
		// certificados.
		return this.statusList;
	}
	
	/**
	 * Certificado da entidade final.
	 *  
	 * @return {@link X509Certificado}
	 */
	public X509Certificado getCertificadoEntidadeFinal() {
		X509Certificado certificadoEntidadeFinal = null;
		
		if(!certificados.isEmpty()) {
			certificadoEntidadeFinal = certificados.get(certificados.size() - 1);
		}
		
		return certificadoEntidadeFinal;
	}

	/**
	 * Cadeia de certificados.
	 * 
	 * @return {@link List} de  {@link X509Certificado}
	 */
	public List<X509Certificado> getCertificados() {
		// This is the live list. Adding or removing here without doing the same in statusList
		// breaks the index pairing.
		return certificados;
	}

	/**
	 * Certificado de Atributos.
	 * 
	 * @return the certificadoAtributo
	 */
	public X509CertificadoAtributo getCertificadoAtributo() {
		return certificadoAtributo;
	}

	/**
	 * Define o certificado de atributos.
	 * 
	 * @param certificadoAtributo the certificadoAtributo to set
	 */
	public void setCertificadoAtributo(X509CertificadoAtributo certificadoAtributo) {
		this.certificadoAtributo = certificadoAtributo;
	}
	
	/**
	 * Status do certificado de atributos.
	 * 
	 * @return the statusCertificadoAtributo
	 */
	public StatusCertificado getStatusCertificadoAtributo() {
		return statusCertificadoAtributo;
	}

	/**
	 * Define o status do certificado de atributos.
	 * 
	 * @param statusCertificadoAtributo the statusCertificadoAtributo to set
	 */
	public void setStatusCertificadoAtributo(StatusCertificado statusCertificadoAtributo) {
		this.statusCertificadoAtributo = statusCertificadoAtributo;
	}

	/**
	 * Tipo de certificado de atributos.
	 * 
	 * @return the tipoCertificadoAtributo
	 */
	public TipoCertificadoAtributo getTipoCertificadoAtributo() {
		return tipoCertificadoAtributo;
	}

	/**
	 * Define o tipo de certificado de atributos.
	 * 
	 * @param tipoCertificadoAtributo the tipoCertificadoAtributo to set
	 */
	public void setTipoCertificadoAtributo(TipoCertificadoAtributo tipoCertificadoAtributo) {
		this.tipoCertificadoAtributo = tipoCertificadoAtributo;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if(!certificados.isEmpty()) {
			for (X509Certificado certificado : certificados) {
				// Each certificate is looked up by equality, so a duplicate certificate prints the
				// first status recorded for it.
				StatusCertificado status = getStatusCertificado(certificado);
				sb.append(certificado.getAssuntoCN());
				if(status.isValido())
					sb.append(" est\u00E1 v\u00E1lido!; ");
				else {
					sb.append(" n\u00E3o est\u00E1 v\u00E1lido: ");
					sb.append(status.getDescricao());
					sb.append("; ");
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Erro da cadeia.
	 * <p>
	 * Retorna apenas o estado do último certificado.
	 * </p>
	 *
	 * @return {@link StatusCertificado}
	 */
	public StatusCertificado getErroCadeia() {
		// Only the last entry is returned. When an upper certificate fails, the end entity carries
		// CADEIA_CERTIFICACAO_INVALIDA, so this still reports a failure.
		return getStatusEntidadeFinal();
	}

}

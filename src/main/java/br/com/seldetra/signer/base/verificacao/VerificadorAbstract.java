package br.com.seldetra.signer.base.verificacao;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaSimples;
import br.com.seldetra.comuns.status.StatusCadeiaVerificacao;
import br.com.seldetra.comuns.status.StatusCertificadoVerificacao;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.lpa.GerenciadorLPA;
import br.com.seldetra.signer.base.lpa.LPA;
import br.com.seldetra.signer.base.lpa.excecoes.ExcecaoLPA;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.Mensagens;
import br.com.seldetra.signer.base.verificacao.framework.VerificadorFrameworkAbstract;
import br.com.seldetra.x509.certificado.KeyUsage;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.ocsp.ClienteOCSP;
import br.com.seldetra.x509.ocsp.cache.CacheRespostaOCSPEmMemoria;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.verificador.cadeia.VerificadorCadeia;

import java.io.InputStream;
import java.util.List;

public abstract class VerificadorAbstract {
	protected Padrao padrao;
	protected Mensagens mensagens = Mensagens.getInstance();
	protected VerificadorCadeia verificadorCadeia;
	protected VerificadorFrameworkAbstract verificadorFramework;
	/**
	 * Holds the LPA status from the most recent verificarLPA. Each run overwrites it, and
	 * tratarErrosLPA reads it.
	 */
	private StatusAssinaturaAbstract statusAssinatura;
	
	/**
	 * Define o modo como será verificado o certificado, atendendo ou não os padrões do ICP Brasil, conforme o PKI 
	 * sendo validado (ICP Brasil ou outras Pkis). 
	 * @param modoICPBrasil
	 */
	public void setModoICPBrasil(boolean modoICPBrasil) {
		this.verificadorFramework.setModoICPBrasil(modoICPBrasil);
	}

	/**
	 * <p>Seta os certificados confiáveis (ancoras de confiança) para a assinatura digital.</p>
	 */
	public void setConfiaveis(List<X509Certificado> confiaveis) {
		// Both verifiers receive the same anchors, so the framework check and the chain check
		// trust the same roots.
		this.verificadorFramework.setConfiaveis(confiaveis);
		this.verificadorCadeia.setConfiaveis(confiaveis);
	}
	
	/** 
	 * <p>Passa o caminho completo até os arquivos que representam os certificados confiaveis.</p>
	 */
	public void setConfiaveis(String[] arquivosConfiaveis) {
		this.verificadorFramework.setConfiaveis(arquivosConfiaveis);
		this.verificadorCadeia.setConfiaveis(arquivosConfiaveis);
	}
	
	/** 
	 * <p>Passa o caminho completo até os arquivos que representam os certificados ACs confiaveis.</p>
	 */
	public void setACsConfiaveis(String[] arquivosConfiaveis) {
		this.verificadorFramework.setACsConfiaveis(arquivosConfiaveis);
		this.verificadorCadeia.setACsConfiaveis(arquivosConfiaveis);
	}
	
	public void setACsNaoConfiaveis(List<X509Certificado> certificados) {
		this.verificadorFramework.setACsNaoConfiaveis(certificados);
		this.verificadorCadeia.setACsNaoConfiaveis(certificados);
	}
	
	public void setACsNaoConfiaveis(String[] arquivosNaoConfiaveis) {
		this.verificadorFramework.setACsNaoConfiaveis(arquivosNaoConfiaveis);
		this.verificadorCadeia.setACsNaoConfiaveis(arquivosNaoConfiaveis);
	}
	
	/**
	 * <p>Seta o novo repositório que será utilizado para todas as operações de obtenção das cadeias de certificação.</p>
	 * @param novoRepositorio - O novo repositorio para o verificador.
	 */
	public void setRepositorio(IRepositorio novoRepositorio){
		// Only the framework verifier uses this repository. The chain verifier keeps its own
		// source.
		this.verificadorFramework.setRepositorio(novoRepositorio);
	}

	
	/**
	 * Define se a cadeia de certificação será obtida online.
	 * @param valor define se a cadeia será obtida online
	 */
	public void setObterCadeiaOnline(boolean valor) {
		// For the chain verifier, online chain retrieval means fetching issuer certificates
		// through AIA.
		verificadorFramework.setObterCadeiaOnline(valor);
		verificadorCadeia.setObterCertificadosPorAIA(valor);
	}

	/** Determina se o verificador baixará LCRs online */
	public void setObterLCROnline(boolean baixarLCROnline) {
		// Only the framework verifier is affected. The chain verifier's CRL behaviour depends only
		// on setBaixador.
		verificadorFramework.setObterLCROnline(baixarLCROnline);
	}
	
	/**
	 * Define o baixador a ser usado para baixar CRLs para conferência de status de revogação.
	 * @param baixador
	 */
	public void setBaixador(BaixadorDeLCR baixador) {
		verificadorFramework.setBaixador(baixador);
		verificadorCadeia.setBaixador(baixador);
	}

	/**
	 * Indica se o verificador deve consultar OCSPs online.
	 * @param baixarOCSP define se o verificador deve consultar OCSPs online
	 */
	public void setBaixarOCSP(boolean baixarOCSP) {
		verificadorFramework.setBaixarOCSP(baixarOCSP);
	}

	/**
	 * Define se serão efetuadas as verificações das cadeias de certificação.
	 * @param verificar
	 */
	public void setVerificarCadeia(boolean verificar) {
		verificadorFramework.setVerificarCadeia(verificar);
	}

	/**
	 * Define se serão efetuadas as verificações de revogação (CRLs/OCSPs) dos 
	 * certificados encontrados.
	 * @param verificar define se serão efetuadas as verificações de revogação 
	 */
	public void setVerificarRevogacao(boolean verificar) {
		verificadorFramework.setVerificarRevogacao(verificar);
	}

	/**
	 * Define a LPA utilizada na verificação.
	 * @param lpa LPA a ser utilizada
	 */
	public void setLPA(LPA lpa) {
		verificadorFramework.setLPA(lpa);
	}
	
	/**
	 * Permite que seja definida qual é a Política de Assinaturas de uma PKI específica.
	 * @param inputStreamPolitica
	 * @throws ExcecaoSigner
	 */
	public void setPoliticaAssinaturaPadrao(InputStream inputStreamPolitica) throws ExcecaoSigner {
		verificadorFramework.setPoliticaAssinaturaPadrao(inputStreamPolitica);
	}

	/**
	 * Permite que seja definida qual é a Política de Assinaturas de uma PKI específica.
	 * @param politicaAssinatura
	 */
	public void setPoliticaAssinaturaPadrao(PoliticaAssinatura politicaAssinatura) {
		verificadorFramework.setPoliticaAssinaturaPadrao(politicaAssinatura);
	}

	/**
	 * Retorna cache de respostas OCSP utilizado atualmente.
	 * @return Cache de respostas OCSP
	 */
	public CacheRespostaOCSPEmMemoria getCacheOCSP() {
		return verificadorFramework.getCacheOCSP();
	}

	/**
	 * Define cache de respostas OCSP a ser utilizado
	 * @param cacheOCSP cache de respostas OCSP a ser utilizado
	 */
	public void setCacheOCSP(CacheRespostaOCSPEmMemoria cacheOCSP) {
		verificadorFramework.setCacheOCSP(cacheOCSP);
	}

	/**
	 * Retorna o cliente OCSP utilizado atualmente.
	 * @return Cliente OCSP
	 */
	public ClienteOCSP getClienteOCSP() {
		return verificadorFramework.getClienteOCSP();
	}

	/**
	 * Define o cliente OCSP a ser utilizado
	 * @param clienteOCSP cliente OCSP a ser utilizado
	 */
	public void setClienteOCSP(ClienteOCSP clienteOCSP) {
		verificadorFramework.setClienteOCSP(clienteOCSP);
	}

	/**
	 * Verifica uma assinatura a partir do arquivo com a assinatura.
	 * @param fisAssinatura - Arquivo com a assinatura.
	 */
	public StatusVerificacao verificarAssinatura(FileHandlerOutputStream fisAssinatura) {
		return verificadorFramework.verificarAssinatura(fisAssinatura);
	}
	
	
	/**
	 * Realiza a verificação do LPA
	 */
	protected void verificarLPA() {
		obterStatusLPA();
		
		// A non-VALIDO LPA is removed from the manager and then looked up again, so the status
		// below comes from that second lookup.
		if(statusAssinatura.getStatusVerificacao() != StatusVerificacaoEnum.VALIDO){
			try {
				GerenciadorLPA.getInstance(padrao).removerLPA(padrao);
			
			} catch (Exception e) {
				statusAssinatura = new StatusAssinaturaSimples(StatusVerificacaoEnum.VALIDO);
				this.setStatus("alerta.assinatura.lpa.obter", statusAssinatura, e, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			}
			obterStatusLPA();
		}
		
		// This always forces ICP-Brasil mode on the chain verifier. setModoICPBrasil only reaches
		// the framework verifier.
		this.verificadorCadeia.setModoICPBrasil(true);
		StatusCadeiaVerificacao cadeiaVerificada = this.verificadorCadeia.verificarCadeia(statusAssinatura.getCertificadoSignatario());
		
		StatusCertificadoVerificacao certificadoVerificado = cadeiaVerificada.getStatusCertificadoVerificado();
		X509Certificado certificado = certificadoVerificado.getCertificado();
	
		// Lists each missing key usage. For example, a certificate with neither usage gives
		// "DIGITAL_SIGNATURE, NON_REPUDIATION". A null certificate skips the check entirely.
		String ocorrencia = "";
		if(certificado != null){
			if(!certificado.existeUsoChave(KeyUsage.DIGITAL_SIGNATURE)){
				ocorrencia = "DIGITAL_SIGNATURE";
			}
			if(!certificado.existeUsoChave(KeyUsage.NON_REPUDIATION)){
				if(ocorrencia.length() > 0){
					ocorrencia = ocorrencia +", ";
				}
				ocorrencia = ocorrencia + "NON_REPUDIATION";
			}

			if(!ocorrencia.isEmpty()){
				// The alert goes on the certificate status, not on the LPA status.
				this.setStatus("alerta.certificado.proposito.invalido", certificadoVerificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA, ocorrencia);
			}
		}
		// The chain result is kept on the LPA status, where possuiErroCertificado and the callers
		// read it.
		statusAssinatura.setStatusCadeiaAssinatura(cadeiaVerificada);
	}

//	region TrataProposito
	private void verificarProposito(StatusCertificadoVerificacao certificadoVerificado) {
		X509Certificado certificado = certificadoVerificado.getCertificado();
	
		String ocorrencia = "";
		if(certificado != null){
			if(!certificado.existeUsoChave(KeyUsage.DIGITAL_SIGNATURE)){
				ocorrencia = "DIGITAL_SIGNATURE";
			}
			if(!certificado.existeUsoChave(KeyUsage.NON_REPUDIATION)){
				if(ocorrencia.length() > 0){
					ocorrencia = ocorrencia +", ";
				}
				ocorrencia = ocorrencia + "NON_REPUDIATION";
			}

			if(!ocorrencia.isEmpty()){
				this.setStatus("alerta.certificado.proposito.invalido", certificadoVerificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA, ocorrencia);
			}
		}
	}
	
//	endregion

	private void obterStatusLPA() {
		GerenciadorLPA gerenciadorLPA = GerenciadorLPA.getInstance(padrao);
		
		LPA lpa = null;
		try {
			lpa = gerenciadorLPA.getLPA(padrao);	
			
		} catch (ExcecaoLPA e) {
			//Não impede a verificação; o status fica como alerta.
			statusAssinatura = new StatusAssinaturaSimples(StatusVerificacaoEnum.VALIDO);
			this.setStatus("alerta.assinatura.lpa.obter", statusAssinatura, e, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			return;
		}
		
		// Integrity is checked only once. After that, the status stored in the LPA is reused.
		if(!lpa.isIntegridadeVerificada()){
			byte[] dadosLpa = null;
			try {
				dadosLpa = gerenciadorLPA.getAssinaturaLPA(padrao);
			} catch (ExcecaoLPA e) {
				//Não impede a verificação; o status fica como alerta.
				statusAssinatura = new StatusAssinaturaSimples(StatusVerificacaoEnum.VALIDO);
				this.setStatus("alerta.assinatura.lpa.assinatura.obter", statusAssinatura, e, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
				return;
			}
			statusAssinatura = lpa.verificarIntegridade(dadosLpa);	
		
		}else{
			statusAssinatura = lpa.getStatus();
		}
	}
	
	protected void tratarErrosLPA(StatusVerificacao statusVerificacao){
		boolean verificadaLPA = false;
		
		// Signatures of any other standard are left untouched.
		for(StatusAssinaturaAbstract assinatura: statusVerificacao.getStatusAssinaturas()){
			if(assinatura.getPadraoAssinatura() == PadraoAssinaturaEnum.CADES || assinatura.getPadraoAssinatura() == PadraoAssinaturaEnum.PADES || assinatura.getPadraoAssinatura() == PadraoAssinaturaEnum.XADES){					

				// Done lazily, so verificarLPA never runs when no signature uses one of these
				// three standards.
				if(!verificadaLPA){
					verificadaLPA = true;				
					this.verificarLPA();
				}
				
				// The LPA is verified once per call, so every CAdES, PAdES or XAdES signature is
				// judged against the same LPA status. Checks run in a fixed order: LPA could not
				// be obtained, then LPA signature not intact, then signer certificate, then any
				// other non-VALIDO verdict. Only the first match adds an alert.
				boolean houveFalhaLpa = this.statusAssinatura.getRetornoAlertas().getListaDeChaves().contains("alerta.assinatura.lpa.obter") ||
										this.statusAssinatura.getRetornoAlertas().getListaDeChaves().contains("alerta.assinatura.lpa.assinatura.obter");
				if(houveFalhaLpa){
					// Copies the first alert message of the LPA status, which need not be the one
					// whose key matched above. Inserting at index 0 makes the LPA alert lead the
					// signature's alerts.
					assinatura.getRetornoAlertas().getListaDeMensagens().add(0, this.statusAssinatura.getRetornoAlertas().getListaDeMensagens().get(0));
					assinatura.setStatusVerificacao(StatusVerificacaoEnum.VALIDO_COM_ALERTA);

				}else{
					
					//Houve falha na integridade da assinatura
					boolean houveErroAssinatura = possuiErroAssinatura();
					// An LPA whose own signature is structurally broken or not intact takes
					// precedence over certificate problems.
					if(houveErroAssinatura){
						assinatura.getRetornoAlertas().getListaDeMensagens().add(0, getChaveDescricao("alerta.assinatura.lpa.assinatura.invalida.nao.integra"));
						assinatura.setStatusVerificacao(StatusVerificacaoEnum.VALIDO_COM_ALERTA);
						
					}else{										
						boolean houveErroCertificado = possuiErroCertificado();	
						
						if(houveErroCertificado){
							assinatura.getRetornoAlertas().getListaDeMensagens().add(0, getChaveDescricao("alerta.assinatura.lpa.certificado.signatario.invalido"));
							assinatura.setStatusVerificacao(StatusVerificacaoEnum.VALIDO_COM_ALERTA);	
						}else{
												
							if(this.statusAssinatura.getStatusVerificacao() != StatusVerificacaoEnum.VALIDO){
								//Assinatura LPA inválida
								assinatura.getRetornoAlertas().getListaDeMensagens().add(0, getChaveDescricao("alerta.assinatura.lpa.invalida"));
								assinatura.setStatusVerificacao(StatusVerificacaoEnum.VALIDO_COM_ALERTA);	
							}
						}
					}				

				}			
			}
		}
	}

	/**
	 * Certificate errors count whether they were recorded as errors or as the general certificate
	 * alert.
	 */
	private boolean possuiErroCertificado() {
		List<String> chaves = this.statusAssinatura.getRetornoErros().getListaDeChaves();
		List<String> chavesAlerta = this.statusAssinatura.getRetornoAlertas().getListaDeChaves();
		
		return chaves.contains("erro.assinatura.certificado") ||
			   chaves.contains("erro.assinatura.integridade.certificado.ausente") ||
			   chavesAlerta.contains("alerta.assinatura.certificado");
	}

	private boolean possuiErroAssinatura() {
		List<String> chaves = this.statusAssinatura.getRetornoErros().getListaDeChaves();
		
		return chaves.contains("erro.estrutura.assinatura") ||
			   chaves.contains("erro.assinatura.calcular.hash.documento") ||
			   chaves.contains("erro.assinatura.invalida.nao.integra") ||
			   chaves.contains("erro.assinatura.invalida.nao.integra.conteudo.alterado");
	}
	
	/**
	 * Método Utilizado Para Adicionar um Status
	 * @param chaveMensagem 
	 * @param statusAbstract Serão adcionado mensagens de Erro, de Alerta ou de Informação
	 * Caso não seja informado StatusVerificacao, o ChaveDesrição será adicionado na lista de Informação.
	 * @param statusVerificacao Quando informado, o ChaveDescrição será adicionado na lista de Alerta (VALIDO_COM_ALERTA) ou na lista de Erro
	 * @param parametrosMensagem 
	 */
	protected void setStatus(String chaveMensagem,StatusAbstract statusAbstract,Exception e,StatusVerificacaoEnum statusVerificacao,Object ... parametrosMensagem) {
		
		// The verdict is overwritten even when the key is already present. A later alert therefore
		// replaces an earlier error verdict.
		if(statusVerificacao != null){
			statusAbstract.setStatusVerificacao(statusVerificacao);
		}
		
		ChaveDescricao chaveDescricao = this.getChaveDescricao(chaveMensagem, parametrosMensagem);

		//Informa
		if(statusVerificacao == null){
			// A key is added at most once per list. Repeating a call does not duplicate messages.
			if(!statusAbstract.getRetornoInfos().getListaDeChaves().contains(chaveMensagem)){
				statusAbstract.getListaInfos().add(chaveDescricao);
			}

		}else {
			//Alerta
			if(statusVerificacao == StatusVerificacaoEnum.VALIDO_COM_ALERTA){
				if(!statusAbstract.getRetornoAlertas().getListaDeChaves().contains(chaveMensagem)){
					statusAbstract.getListaAlertas().add(chaveDescricao);
				}

				//Erro
			}else{
				if(!statusAbstract.getRetornoErros().getListaDeChaves().contains(chaveMensagem)){
					statusAbstract.getListaErros().add(chaveDescricao);
				}
			}
		}
		// If the key was already present, this ChaveDescricao was never added, so the exception is
		// attached only to an entry that is not kept.
		chaveDescricao.setExcecao(e);
	}

	/**
	 * Responsável por Obter ChaveDescrição com uma Mensagem parametrizável
	 */
	protected ChaveDescricao getChaveDescricao(String chaveMensagem,Object ... parametrosMensagem){

		// A call without extra arguments passes an empty array, not null, so the parameterised
		// lookup runs. The plain lookup is used only when a null array is passed explicitly.
		if(parametrosMensagem != null){
			return new ChaveDescricao(chaveMensagem, this.mensagens.getString(chaveMensagem, parametrosMensagem));

		}else{
			return new ChaveDescricao(chaveMensagem, this.mensagens.getString(chaveMensagem));
		}		
	}
}

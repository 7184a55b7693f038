package br.com.seldetra.signer.base.verificacao.framework;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;
import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.StatusAssinaturaSimples;
import br.com.seldetra.comuns.status.StatusCadeiaVerificacao;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.StatusCertificadoVerificacao;
import br.com.seldetra.comuns.status.StatusPoliticaAssinatura;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.PerfilEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.comuns.status.enums.TipoDataReferenciaEnum;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.lpa.GerenciadorLPA;
import br.com.seldetra.signer.base.lpa.InformacoesPolitica;
import br.com.seldetra.signer.base.lpa.LPA;
import br.com.seldetra.signer.base.lpa.excecoes.ExcecaoLPA;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.util.Mensagens;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import br.com.seldetra.signer.base.verificacao.atributos.VerificacaoCadeia;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmArquivo;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmMemoria;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmArquivo;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmMemoria;
import br.com.seldetra.x509.ocsp.ClienteOCSP;
import br.com.seldetra.x509.ocsp.cache.CacheRespostaOCSPEmMemoria;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.SuiteAssinatura;

import java.io.InputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Classe abstrata para os verificadores dos blocos do Framework
 *
 */
public abstract class VerificadorFrameworkAbstract {

	protected GerenciadorCadeiaCertificacao gerenciadorCadeia;
	protected EstrategiaDeCacheAbstract<String, X509LCR> cacheLCRs;
	protected GerenciadorDeCadeiaELCR gerenciadorDeCadeiaELCR;
	protected IRepositorio	repositorio;
	protected Date dataDeReferencia;
	protected Date dataCertificada;
	protected Mensagens	mensagens = Mensagens.getInstance();
	protected LPA lpa;
	protected StatusVerificacao	statusVerificacao;
	protected VerificacaoCadeia verificadorCadeia;
	protected ContextoVerificacao contextoVerificacao = new ContextoVerificacao();
	protected PoliticaAssinatura politicaAssinaturaBasica;
	protected PoliticaAssinatura politicaAssinaturaPBAD;
	protected PoliticaAssinatura politicaAssinaturaETSI;
	protected boolean isContra = false;
	private	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	/**
	 * Without arguments, both certificate and CRL caches live in memory only; nothing is written
	 * to disk.
	 */
	public VerificadorFrameworkAbstract() {
		this(new CacheX509CertificadoEmMemoria(), new CacheX509LCREmMemoria());
	}
	
	
	/**
	 * A null cache argument means a file-backed cache is tried first. If creating it throws
	 * ExcecaoCache, an in-memory cache is used instead, so the verifier is always built with both
	 * caches.
	 */
	public VerificadorFrameworkAbstract(EstrategiaDeCacheAbstract<String, X509Certificado> estrategiaCacheCertificados, EstrategiaDeCacheAbstract<String, X509LCR> estrategiaCacheLCR) {
		EstrategiaDeCacheAbstract<String, X509Certificado>	cacheCertificado	= estrategiaCacheCertificados;
		if (estrategiaCacheCertificados == null) {
			try { cacheCertificado = new CacheX509CertificadoEmArquivo(); } catch (ExcecaoCache excecao) { cacheCertificado = new CacheX509CertificadoEmMemoria(); }
		}
		
		cacheLCRs = estrategiaCacheLCR;
		if (estrategiaCacheLCR == null) {
			try { cacheLCRs = new CacheX509LCREmArquivo(); } catch (ExcecaoCache excecao) { cacheLCRs = new CacheX509LCREmMemoria(); }
		}
		
		// The chain manager has to exist before GerenciadorDeCadeiaELCR, which receives it
		// together with the CRL cache.
		this.gerenciadorCadeia = new GerenciadorCadeiaCertificacao(cacheCertificado);
		this.gerenciadorDeCadeiaELCR = new GerenciadorDeCadeiaELCR(gerenciadorCadeia, cacheLCRs);
	}
	

	/**
	 * The given chain manager is used as is, so its certificate cache is whatever it already
	 * holds. Only the CRL cache gets the null fallback.
	 */
	public VerificadorFrameworkAbstract(GerenciadorCadeiaCertificacao gerenciadorCadeia, EstrategiaDeCacheAbstract<String, X509LCR> estrategiaCacheLCR) {
		cacheLCRs = estrategiaCacheLCR;
		if (estrategiaCacheLCR == null) {
			try { cacheLCRs = new CacheX509LCREmArquivo(); } catch (ExcecaoCache excecao) { cacheLCRs = new CacheX509LCREmMemoria(); }
		}
		
		this.gerenciadorCadeia = gerenciadorCadeia;
		this.gerenciadorDeCadeiaELCR = new GerenciadorDeCadeiaELCR(gerenciadorCadeia, cacheLCRs);
	}

	/**
	 * Define se a cadeia de certificação deve ser verificada seguindo padrões da ICP-Brasil. 
	 * 
	 * @param habilitar 	<code>true</code> caso as validações devem seguir os padrões ICP-Brasil.
	 * 						<code>false</code> caso as validações sejam realizadas de forma genérica.
	 */
	public void setModoICPBrasil(boolean habilitar) {
		contextoVerificacao.setModoICPBrasil(habilitar);
	}
	
	/**
	 * Define os certificados que serão tratados como AC raiz confiável
	 */
	public void setConfiaveis(List<X509Certificado> certificados) {
		contextoVerificacao.setConfiaveis(certificados);
	}
	
	/**
	 * Define os certificados que serão tratados como AC raiz confiável através dos nomes
	 */
	public void setConfiaveis(String[] nomes) {
		contextoVerificacao.setConfiaveis(nomes);
	}
	
	/**
	 * Define os certificados que serão tratados como AC confiável através dos nomes
	 */
	public void setACsConfiaveis(String[] nomes) {
		contextoVerificacao.setACsConfiaveis(nomes);
	}
	
	/**
	 * Define a lista de ACs não confiáveis
	 */
	public void setACsNaoConfiaveis(List<X509Certificado> certificados) {
		contextoVerificacao.setACsNaoConfiaveis(certificados);
	}
	
	/**
	 * Define os certificados que serão tratados como AC não confiáveis através dos nomes
	 */
	public void setACsNaoConfiaveis(String [] nomes) {
		contextoVerificacao.setAcNaoConfiaveis(nomes);
	}
	
	/**
	 * Define a implementação de comunicação com o repositório.
	 * 
	 * @param repositorio Implementação do repositório.
	 */
	public void setRepositorio(IRepositorio repositorio) {
		this.repositorio = repositorio;
		// The repository is kept here and also handed to the chain/CRL manager, which does the
		// chain and CRL lookups.
		this.gerenciadorDeCadeiaELCR.setRepositorio(repositorio);
	}

	/**
	 * Define se a cadeia de certificação poderá ser obtida online, quando necessário
	 */
	public void setObterCadeiaOnline(boolean habilitar) {
		this.gerenciadorDeCadeiaELCR.setBaixarCadeia(habilitar);
	}
	
	/**
	 * Define se as LCR poderão ser obtidas online, quando necessário
	 */
	public void setObterLCROnline(boolean habilitar) {
		this.gerenciadorDeCadeiaELCR.setBaixarLCR(habilitar);
	}
	
	/**
	 * Define qual o baixador de LCR será utilizada para a obtenção da LCR de um certificado 
	 */
	public void setBaixador(BaixadorDeLCR baixadorLCR) {
		this.gerenciadorDeCadeiaELCR.setBaixadorLCR(baixadorLCR);
	}
	
	/**
	 * Setando a verificação da cadeia de certificação.  
	 */
	public void setVerificarCadeia(boolean verificarCadeia) {
		this.contextoVerificacao.setVerificarCadeia(verificarCadeia);
	}
	
	/**
	 * Setando a verificação de Revogação dos certificados.  
	 */
	public void setVerificarRevogacao(boolean verificarRevogacao) {
		this.contextoVerificacao.setVerificarRevogacao(verificarRevogacao);
	}
	
	/**
	 * Define para o verificador a implementação da Lista de Políticas de Assinatura.
	 * 
	 * @param lista Implementação da Lista de Políticas de Assinatura
	 */
	public void setLPA(LPA lista) {
		this.lpa = lista;
	}
	
	/**
	 * Informa o status de verificação de uma assinatura.
	 * 
	 * @return Status de verificação de uma assinatura
	 */
	public StatusVerificacao getStatusVerificacao() {
		return statusVerificacao;
	}

	/**
	 * Obtém a instância do cache de respostas OCSP.
	 * 
	 * @return CacheResposta instancia do cache da resposta OCSP
	 */
	public CacheRespostaOCSPEmMemoria getCacheOCSP() {
		return gerenciadorDeCadeiaELCR.getCacheOCSP();
	}
	
	/**
	 * Define uma instancia do cache.
	 * 
	 * @param cacheRespostaOCSP instancia do cache de respostas OCSP
	 */
	public void setCacheOCSP(CacheRespostaOCSPEmMemoria cacheRespostaOCSP) {
		gerenciadorDeCadeiaELCR.setCacheOCSP(cacheRespostaOCSP);
	}
	
	/**
	 * Obtém a instancia do Cliente OCSP.
	 * 
	 * @return ClienteOCSP instancia Cliente OCSP
	 */
	public ClienteOCSP getClienteOCSP() {
		return gerenciadorDeCadeiaELCR.getClienteOCSP();
	}
	
	/**
	 * Define uma instancia do Cliente OCSP.
	 * 
	 * @param clienteOCSP instancia do Cliente OCSP
	 */
	public void setClienteOCSP(ClienteOCSP clienteOCSP) {
		gerenciadorDeCadeiaELCR.setClienteOCSP(clienteOCSP);
	}
	
	/**
	 * Define se o status dos certificados deverão ser obtidos online através do OCSP.
	 * 
	 * @param obterOCSPOnline <code>true</code> para obter o status via OCSP
	 */
	public void setBaixarOCSP(boolean obterOCSPOnline) {
		gerenciadorDeCadeiaELCR.setBaixarOCSP(obterOCSPOnline);
	}
	
	/**
	 * Método que define o fluxo de verificação de assinaturas definido para cada padrão 
	 * 
	 * @param arquivo - arquivo assinado.
	 * @return StatusVerificacao - status da assinatura.
	 * @see StatusVerificacao
	 */
	public abstract StatusVerificacao verificarAssinatura (FileHandlerOutputStream arquivo);
	
	/**
	 * Método que define as propriedades de status de assinatura para cadeia ausente para assinaturas e contra-assinaturas
	 * 
	 * @param statusAssinatura - status da assinatura ou contra-assinatura
	 * @param chaveErro - chave do erro a ser definido
	 * @param isEstrutura - caso seja uma das validações realizada após o parsing do arquivo
	 */
	protected void setStatusCadeiaAusente(StatusAssinaturaAbstract statusAssinatura,String chaveErro, boolean isEstrutura) {
		StatusCadeiaVerificacao				statusCadeia			= new StatusCadeiaVerificacao(StatusVerificacaoEnum.INVALIDO);
		setStatus(chaveErro, statusCadeia, null, StatusVerificacaoEnum.INVALIDO);
		
		StatusCertificadoVerificacao	statusCertificado	= new StatusCertificadoVerificacao(StatusVerificacaoEnum.INVALIDO);
		if (isEstrutura){
			setStatus("erro.certificado.ausente.estrutura", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
		}else{
			setStatus("erro.certificado.ausente", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
		}
		statusCadeia.adicionarStatusCertificado(statusCertificado);
		statusAssinatura.setStatusCadeiaAssinatura(statusCadeia);
		setStatus("erro.assinatura.integridade.certificado.ausente", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
		setStatus("erro.assinatura.cadeia", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
		setStatus("erro.assinatura.certificado", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
	}

	/**
	 * Método que verifica se as restrições de algoritmos foram atendidas
	 * @param statusTemporario - status da assinatura que recebe os alertas
	 */
	protected void verificarRestricoesAlgoritmos(StatusAssinaturaAvancado statusTemporario, PoliticaAssinatura politicaUtilizada, X509Certificado certificadoSignatario) {
		List<SuiteAssinatura> listaRestricoes = politicaUtilizada.getAlgoritmosRestritos();
		
		AlgoritmoAssinatura	algoritmoAssinatura	= statusTemporario.getAlgoritmoAssinatura();
		// RSA_ENCRYPTION names only the key algorithm, while the restriction suites name
		// hash-with-RSA pairs. It is combined with the signature's hash before comparing; a hash
		// outside SHA-1/224/256/384/512 is treated as SHA-1 with RSA.
		if (algoritmoAssinatura == AlgoritmoAssinatura.RSA_ENCRYPTION) {
			switch (statusTemporario.getAlgoritmoHash()) {
				case SHA1:
					algoritmoAssinatura = AlgoritmoAssinatura.SHA1_WITH_RSA_ENCRYPTION;
					break;
				case SHA224:
					algoritmoAssinatura = AlgoritmoAssinatura.SHA224_WITH_RSA_ENCRYPTION;
					break;
				case SHA256:
					algoritmoAssinatura = AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION;
					break;
				case SHA384:
					algoritmoAssinatura = AlgoritmoAssinatura.SHA384_WITH_RSA_ENCRYPTION;
					break;
				case SHA512:
					algoritmoAssinatura = AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION;
					break;
				default:
					algoritmoAssinatura = AlgoritmoAssinatura.SHA1_WITH_RSA_ENCRYPTION;
					break;
			}
		}
		
		// Without a signer certificate or without restrictions in the policy, no algorithm or
		// key-size alert is ever raised.
		if ((certificadoSignatario != null) && !listaRestricoes.isEmpty()) {
			BigInteger	tamanhoCertificado	= BigInteger.valueOf(certificadoSignatario.getTamanhoChave());
			boolean		tamanhoValido		= false;
			boolean		algoritmoValido		= false;
			for (SuiteAssinatura suiteAssinatura : listaRestricoes) {
				//verifica se a suíte está correta
				boolean	algoritmoOK	= suiteAssinatura.getAlgoritmoAssinatura().equals(algoritmoAssinatura);
				// A suite's key size is a minimum. compareTo < 1 means suite size <= certificate
				// size, so a 2048 suite accepts a 4096 key and rejects a 1024 key.
				boolean	tamanhoOK	= (suiteAssinatura.getTamanhoChave().compareTo(tamanhoCertificado) < 1);

				// Only a suite matching both algorithm and size stops the search. Otherwise each
				// flag is OR-ed across suites, so algorithm and size may be satisfied by different
				// suites. Example: suites {SHA256withRSA/2048, SHA1withRSA/4096} and a SHA1withRSA
				// 2048-bit key raise no alert.
				if (algoritmoOK && tamanhoOK) {
					algoritmoValido	= true;
					tamanhoValido	= true;
					break;
				} else {
					tamanhoValido	|= tamanhoOK;
					algoritmoValido	|= algoritmoOK;
				}
			}

			// The two alerts are independent; a signature can get both, one or none.
			if (!tamanhoValido) {
				AlgoritmoAssinatura algoritmoAssinaturaFinal = algoritmoAssinatura;
				BigInteger			tamanhoChaveFinal = tamanhoCertificado;
				setStatus("alerta.assinatura.politica.tamanho.chave", statusTemporario, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA, statusTemporario.getStatusPoliticaAssinatura(), tamanhoChaveFinal, algoritmoAssinaturaFinal);
			}
			if (!algoritmoValido) {
				AlgoritmoAssinatura algoritmoAssinaturaFinal = algoritmoAssinatura;
				BigInteger			tamanhoChaveFinal = tamanhoCertificado;
				setStatus("alerta.assinatura.politica.suite.assinatura", statusTemporario, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA, statusTemporario.getStatusPoliticaAssinatura(), tamanhoChaveFinal, algoritmoAssinaturaFinal);
			}
		}
	}


	/**
	 * Seta a data de verificação de uma assinatura, após as verificações de data certificada.
	 * 
	 * @param  Status de assinatura
	 * @see StatusAssinaturaAbstract
	 * @param  Política de assinatura
	 * @see PoliticaAssinatura
	 * @param  Flag para ignorar o arquivamento
	 */
	protected void getDataDeReferencia(StatusAssinaturaAbstract politicaUtilizada, PoliticaAssinatura politicaAssinatura, boolean ignorarCarimbosDoArquivamento) {
		
		// assume data inicial  a data atual
		dataDeReferencia = new Date();
		// Cleared on every call so a stamp date from an earlier signature never carries over.
		dataCertificada = null;
		// The current time is stored first, so the status always has a reference date even when no
		// usable stamp exists.
		politicaUtilizada.setDataReferenciaVerificacao(dataDeReferencia);
		politicaUtilizada.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.ATUAL);
			
		// The else branch runs only for an ADRA profile that is not ETSI. It casts the status to
		// StatusAssinaturaAvancado, so callers must pass that type for such policies.
		if ((politicaAssinatura.getPerfil() != Perfil.ADRA) || politicaAssinatura.getPerfil().isETSI()){

			//Se tiver carimbo válido, a data de verificação deve ser a data do carimbo
			List<StatusCarimbo> listaStatusCarimbos;
			
			// Only the first signature stamp in the list is looked at. It counts when its status
			// has ordinal 0 or 1, so this test depends on the declaration order of
			// StatusVerificacaoEnum.
			if (!politicaUtilizada.getStatusCarimbosAssinatura().isEmpty() && (listaStatusCarimbos = politicaUtilizada.getStatusCarimbosAssinatura()).get(0).getStatusVerificacao().ordinal() <= 1) {
				dataDeReferencia = listaStatusCarimbos.get(0).getCarimbo().getDataCarimbo();
				dataCertificada=listaStatusCarimbos.get(0).getCarimbo().getDataCarimbo();
				politicaUtilizada.setDataReferenciaVerificacao(dataDeReferencia);
				politicaUtilizada.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.CERTIFICADA);
			}
		} else {

			//Se tiver carimbo válido, a data de verificação deve ser a data do carimbo
			List<StatusCarimbo> listaStatusCarimbos;
			
			// Same rule applied to the first archive stamp. Setting ignorarCarimbosDoArquivamento
			// keeps the current date for this profile.
			if (!ignorarCarimbosDoArquivamento && !((StatusAssinaturaAvancado)politicaUtilizada).getStatusCarimbosArquivamento().isEmpty() && (listaStatusCarimbos = ((StatusAssinaturaAvancado)politicaUtilizada).getStatusCarimbosArquivamento()).get(0).getStatusVerificacao().ordinal() <= 1) {
				dataDeReferencia = listaStatusCarimbos.get(0).getCarimbo().getDataCarimbo();
				dataCertificada=listaStatusCarimbos.get(0).getCarimbo().getDataCarimbo();
				politicaUtilizada.setDataReferenciaVerificacao(dataDeReferencia);
				politicaUtilizada.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.CERTIFICADA);
			}
		}
		// The chosen date is passed on so that later chain and revocation checks run at the same
		// instant recorded in the status.
		gerenciadorDeCadeiaELCR.setDataDeVerificacao(dataDeReferencia);
	}

	/**
	 * Obtém a Política de Assinatura de acordo com o OID recebido.
	 * 
	 * @param  identificador - identificador que representa a política de assinatura.
	 * @param  padrao -  Padrão de assinatura do arquivo.
	 * @param  status - status da assinatura que recebe os alertas.
	 * @return A política de assinatura correspondente ao OID passado
	 * @see PoliticaAssinatura
	 */
	protected PoliticaAssinatura getPoliticaAssinatura(String identificador, String padrao, StatusAssinaturaAbstract status) {
		// The LPA is loaded lazily on first need and kept for later calls. If loading fails, an
		// alert is recorded, lpa stays null and this method returns null without the unknown-OID
		// alert.
		if (lpa == null) {
			try {
				// PadraoAssinaturaEnum is mapped to Padrao by constant name, so both enums need a
				// constant with the same name. Any exception here becomes the alert below.
				Padrao					padraoObtido	= Padrao.valueOf(status.getPadraoAssinatura().toString());
				GerenciadorLPA			gerenciador		= GerenciadorLPA.getInstance(padraoObtido);
				lpa = gerenciador.getLPA(padraoObtido);
			} catch (Exception excecao) {
				setStatus("alerta.assinatura.lpa.obter", status, excecao, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			}
		}
		

		//Obtém a política de assinatura.
		PoliticaAssinatura	politicaAssinatura	= null;
		if (lpa != null && (politicaAssinatura = lpa.getPoliticaAssinatura(identificador)) == null) {
			setStatus("alerta.assinatura.politica.assinatura.oid.desconhecido", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}
		
		return politicaAssinatura;
	}
	

	/**
	 * Método que valida a política de assinatura de acordo com a data
	 * 
	 * @param  statusTemporario - status de assinatura.
	 * @see  StatusAssinaturaAbstract.
	 * @param  politicaAssinatura - política de assinatura.
	 * @see  PoliticaAssinatura.
	 */
	protected void validarPoliticaAssinatura(StatusAssinaturaAvancado statusTemporario, PoliticaAssinatura politicaAssinatura) {
		
		// Verificar se a Política de assinatura é a genérica
		if (Float.compare(politicaAssinatura.getVersao(), 0F) == 0){
			// Version 0 marks the generic policy, which has no validity period in the LPA, so no
			// date checks apply.
			return;
		}
		
		if (this.lpa == null) {
			// Only ExcecaoLPA is turned into an alert here; other exceptions, such as a name
			// mismatch in Padrao.valueOf, propagate to the caller.
			try {
				Padrao padrao             =Padrao.valueOf( statusTemporario.getPadraoAssinatura().toString()); 
				GerenciadorLPA gerenciadorLPA= GerenciadorLPA.getInstance(padrao);
				this.lpa = gerenciadorLPA.getLPA(padrao);
			} catch ( ExcecaoLPA excecao) {
				setStatus("alerta.assinatura.lpa.obter", statusTemporario, excecao, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			}
		} 
		
		InformacoesPolitica informacoesPolitica;
		
		// sem a LPA, ou sem informações da política nela, não é necessário validar
		if (lpa == null || (informacoesPolitica = lpa.getInformacoesPolitica(politicaAssinatura.getOid())) == null) {
			return;
		}
		
		boolean isDataReferenciaVerificacao = false;
		
		//Se tiver carimbo, a data de verificação deve ser a data do carimbo
		Date dataAssinatura;
		// Verifica se as datas de revogação e/ou vencimento da política são inférioresa a data do carimbo.
		if (statusTemporario.getTipoDataReferenciaVerificacao() == TipoDataReferenciaEnum.CERTIFICADA) {
			dataAssinatura = statusTemporario.getDataReferenciaVerificacao();
		} else if (statusTemporario.getDataInstanteAssinatura() != null) {  
			dataAssinatura = statusTemporario.getDataInstanteAssinatura();
		} else {
			isDataReferenciaVerificacao = true;
			dataAssinatura = statusTemporario.getDataReferenciaVerificacao();
		}
		
		// dateFormat is shared per instance and SimpleDateFormat keeps state, so one verifier must
		// not format from several threads at once. Dates in messages are always shown in UTC.
		dateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		// after() is strict, so signing exactly at the revocation instant is not flagged.
		// Revocation and expiry are checked separately and both errors can be recorded.
		if ((informacoesPolitica.getDataRevogacao() != null) && dataAssinatura.after(informacoesPolitica.getDataRevogacao())) {
			if (isDataReferenciaVerificacao ){
				setStatus("erro.assinatura.politica.assinatura.revogada.data.atual", statusTemporario, null, StatusVerificacaoEnum.INVALIDO, dateFormat.format(dataAssinatura));
			}else{
				setStatus("erro.assinatura.politica.assinatura.revogada", statusTemporario, null, StatusVerificacaoEnum.INVALIDO, dateFormat.format(dataAssinatura), dateFormat.format(informacoesPolitica.getDataRevogacao()));
			}
		}
		// Unlike the revocation date, the end of validity is used without a null check.
		if (dataAssinatura.after(informacoesPolitica.getFimValidade())) {
			if (isDataReferenciaVerificacao ){
				setStatus("erro.assinatura.politica.assinatura.expirada.data.atual", statusTemporario, null, StatusVerificacaoEnum.INVALIDO, dateFormat.format(dataAssinatura));
				return;
			}
			setStatus("erro.assinatura.politica.assinatura.expirada", statusTemporario, null, StatusVerificacaoEnum.INVALIDO, dateFormat.format(dataAssinatura), dateFormat.format(informacoesPolitica.getFimValidade()));
		}
	}
	
	
	/**
	 * Retorna o StatusPoliticaAssinatura de acordo com a Política de Assinatura Obtida.
	 * 
	 * @param  politicaObtida  - política de assinatura que foi obtida.
	 * @return retorna o status da política de assinatura.
	 * @see PoliticaAssinatura
	 * 
	 */
	protected StatusPoliticaAssinatura getStatusPoliticaAssinatura(PoliticaAssinatura politicaObtida) {
		
		//cria uma política de assinatura com os dados da política obtida pela lista de políticas de assinatura
		StatusPoliticaAssinatura politicaAssinaturaUtilizada = new StatusPoliticaAssinatura(StatusVerificacaoEnum.VALIDO);
		politicaAssinaturaUtilizada.setAlgoritmoHashPolitica(politicaObtida.getAlgoritmoHashPolitica());
		politicaAssinaturaUtilizada.setDataEmissao(politicaObtida.getDataEmissao());
		politicaAssinaturaUtilizada.setFimPeriodoAssinatura(politicaObtida.getDataFimValidade());
		politicaAssinaturaUtilizada.setHashPolitica(politicaObtida.getHashPoltica());
		politicaAssinaturaUtilizada.setInicioPeriodoAssinatura(politicaObtida.getDataInicioValidade());
		politicaAssinaturaUtilizada.setOid(politicaObtida.getOid());
		// Perfil is mapped to PerfilEnum by constant name; a name missing from PerfilEnum throws
		// IllegalArgumentException.
		politicaAssinaturaUtilizada.setPerfil(PerfilEnum.valueOf(politicaObtida.getPerfil().toString()));
		politicaAssinaturaUtilizada.setVersao(politicaObtida.getVersao());
		return politicaAssinaturaUtilizada;
	}

	/**
	 * Analisa o status de todas as contra-assinaturas retornando o primeiro status diferente de válido
	 * 
	 * @param status Lista com os status das contra-assinaturas
	 * @return O primeiro status não válido das contra-assinaturas, ou válido se todas forem válidas
	 */
	protected StatusVerificacaoEnum analisarStatusContras(List<StatusAssinaturaAbstract> status) {
		// Returns the first non-valid status in list order, not the worst one. An empty list
		// yields VALIDO.
		for (StatusAssinaturaAbstract statusAssinatura : status) {
			if (statusAssinatura.getStatusVerificacao() != StatusVerificacaoEnum.VALIDO) {
				return statusAssinatura.getStatusVerificacao();
			}
		}
		
		return StatusVerificacaoEnum.VALIDO;
	}

	/**
	 * Retorna o StatusVerificacao para erros relacionados a estrutura
	 * 
	 * @return O StatusVerificacao para erros relacionados a estrutura
	 */
	protected StatusVerificacao getStatusErroEstrutura(PadraoAssinaturaEnum padrao) {
		// setStatus overwrites the status on every call, so the result ends as INVALIDO from the
		// last calls in setStatusCadeiaAusente. The structure error stays in the error list.
		StatusAssinaturaSimples	assinatura	= new StatusAssinaturaSimples(StatusVerificacaoEnum.VALIDO);
		assinatura.setPadraoAssinatura(padrao);
		setStatus("erro.estrutura.assinatura", assinatura, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
		setStatusCadeiaAusente(assinatura,"erro.cadeia.invalida.ausente.estrutura",true);
		// Replaces the instance field, so getStatusVerificacao returns this structure-error result
		// afterwards.
		statusVerificacao	= new StatusVerificacao (padrao);	
		statusVerificacao.addStatusAssinatura(assinatura);
		return statusVerificacao;
	}

	/**
	 * Adiciona uma mensagem ao status da validação
	 * 
	 * @param chave Chave da mensagem a ser adicionada
	 * @param status Status que sofrerá a alteração
	 * @param excecao Excecao que comprometeu o resultado
	 * @param statusVerificacao Status da validação
	 * @param argumentos Valores dos possíveis argumentos a serem passados ao adicionar a mensagem
	 */
	protected void setStatus(String chave, StatusAbstract status, Exception excecao, StatusVerificacaoEnum statusVerificacao, Object... argumentos) {
		// The status is overwritten, not combined with the previous one, so a later alert replaces
		// an earlier INVALIDO. A null value leaves the status unchanged and files the message as
		// information.
		if (statusVerificacao != null) {
			//define o status para a geração do status geral
			status.setStatusVerificacao(statusVerificacao);
		}
		ChaveDescricao chaveDescricao = getChaveDescricao(chave, argumentos);
		
		if (statusVerificacao == null) {
			// Each list keeps at most one entry per key; a repeated key is dropped even when its
			// arguments differ.
			if (!status.getRetornoInfos().getListaDeChaves().contains(chave)) {
				status.getListaInfos().add(chaveDescricao);
			}
		} else if (statusVerificacao == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
			if (!status.getRetornoAlertas().getListaDeChaves().contains(chave)) {
				status.getListaAlertas().add(chaveDescricao);
			}
		} else {
			if (!status.getRetornoErros().getListaDeChaves().contains(chave)) {
				status.getListaErros().add(chaveDescricao);
			}
		}
		
		// When the key was already present, the exception goes to a ChaveDescricao that was never
		// added and is lost.
		chaveDescricao.setExcecao(excecao);
	}

	/**
	 * Cria uma estrutura ChaveDescricao com a mensagem relativa a chave passada
	 * 
	 * @param chave Chave da mensagem a ser recuperada
	 * @param argumentos Valores dos possíveis argumentos
	 * @return A ChaveDescricao com a mensagem traduzida
	 */
	protected ChaveDescricao getChaveDescricao(String chave, Object... argumentos) {
		// A varargs call with no arguments passes an empty array, not null, so the second branch
		// runs only when null is passed explicitly.
		if (argumentos != null) {
			return new ChaveDescricao(chave, mensagens.getString(chave, argumentos));
		} else {
			return new ChaveDescricao(chave, mensagens.getString(chave));
		}
	}

	/**
	 * Adds a single alert to the parent at the first non-valid counter-signature, however many
	 * there are.
	 */
	protected void analisarContras(StatusAssinaturaAbstract status) {
		for (StatusAssinaturaAbstract contra : status.getStatusContraAssinaturas()) {
			if (contra.getStatusVerificacao() != StatusVerificacaoEnum.VALIDO) {
				setStatus("alerta.assinatura.contra.assinaturas", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
				return;
			}
		}
		
	}

	public abstract void setPoliticaAssinaturaPadrao(InputStream contextoPolitica) throws ExcecaoSigner;

	/**
	 * Only the PBAD policy field is set by this overload; the basic and ETSI fields are untouched.
	 */
	public void setPoliticaAssinaturaPadrao(PoliticaAssinatura politica) {
		this.politicaAssinaturaPBAD = politica;
	}
	
}

package br.com.seldetra.x509.verificador.cadeia;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.status.StatusCadeiaVerificacao;
import br.com.seldetra.comuns.status.StatusCertificadoVerificacao;
import br.com.seldetra.comuns.status.StatusRevogacaoCertificado;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.base.DadosLCR;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.comuns.status.enums.TipoCertificadoEnum;
import br.com.seldetra.comuns.status.enums.TipoDataReferenciaEnum;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.certificado.KeyUsage;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509Tipo;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoAindaNaoValido;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoExpirado;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.StatusRevogacao;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmMemoria;
import br.com.seldetra.x509.lcr.cache.ICacheX509LCR;
import br.com.seldetra.x509.lcr.cache.UteisCache;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCR;
import br.com.seldetra.x509.ocsp.StatusCertificadoOCSP;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.Mensagens;
import br.com.seldetra.x509.verificador.ocsp.VerificadorOCSP;

import java.io.InputStream;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.bouncycastle.asn1.x509.Extension;

public class VerificadorCadeia {
	
	/** Chaves de mensagens de erro usadas na verificação. */
	private static final String CHAVE_ERRO_NAO_CONFIAVEL = "erro.certificado.nao.confiavel";
	private static final String CHAVE_ERRO_ASSINATURA_INVALIDA = "erro.certificado.assinatura.invalida";
	
	/**
	 * Período de tolerância, em milisegundos, entre a data de publicação da LCR e a data de referência da verificação.
	 * Dentro desse período, o status do certificado recebe uma informação de grace period.
	 */
	private long gracePeriod = 12*60*60*1000;
	
	private final GerenciadorCadeiaCertificacao gerenciadorCadeia;
	
	private EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR;
	private BaixadorDeLCR baixadorLCR;

	private List<String> confiaveis = new ArrayList<>(); 
	private List<String> acsConfiaveis = new ArrayList<>();
	
	/** Indica se o verificador de cadeia deve verificar a revogação dos certificados da cadeia. */
	private boolean validarRevogacao = true;
	
	/** Certificados não confiáveis podem ser definidos tanto pela chave de entidade quanto diretamente pelo objeto de certificado X509Certificado */
	private List<String> acsNaoConfiaveis = new ArrayList<>();
		
	/**
	 * Quando configurado, o verificador OCSP é utilizado para verificar se certificados de entidade final são revogados. 
	 * Se a resposta OCSP não for conclusiva, a verificação recorre à LCR.
	 * Por padrão, o verificador OCSP não está configurado.
	 */
	private VerificadorOCSP verificadorOCSP;
	
	private StatusCadeiaVerificacao statusCadeia;
	private StatusCertificadoVerificacao statusCertificado;
	
	/** Indica se a raiz da cadeia é uma raiz da ICP Brasil */
	private boolean raizICPBrasil;
	
	/** Certificado não confiável é marcado com erro */
	private boolean certificadoNaoConfiavel;
	
	/** Cadeia com alerta é marcada com alerta */
	private boolean cadeiaComAlerta;
	
	/** Cadeia inválida é marcada com erro */
	private boolean cadeiaInvalida;
	
	private final Set<String> chavesExcecaoIncompleta = new HashSet<>();
	private final Set<String> chavesExcecaoVazia = new HashSet<>();
	private final Set<String> errosICPBrasil = new HashSet<>();
	private String[] certificadosRaizes = new String[0];
	
	/** Utilizado para definir se a cadeia deve ser rigorosamente validada
	 * com os requisitos de um certificado em conformidade com a ICP Brasil. */
	private boolean modoICPBrasil;
	
	/** Indica que não foi possível obter a cadeia completa do certificado */
	private boolean cadeiaIncompleta;
	
	public VerificadorCadeia() {
		gerenciadorCadeia = new GerenciadorCadeiaCertificacao();
		inicializar();
	}
	public VerificadorCadeia(EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR, EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificados) {
		this.cacheLCR = cacheLCR;
		gerenciadorCadeia = new GerenciadorCadeiaCertificacao(cacheCertificados);
		inicializar();
	}
	public VerificadorCadeia(EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR, GerenciadorCadeiaCertificacao gerenciadorCadeia) {
		this.cacheLCR = cacheLCR;
		this.gerenciadorCadeia = gerenciadorCadeia;
		inicializar();
	}
	
	public void addCertificados(List<X509Certificado> certificados) {
		gerenciadorCadeia.carregarCertificados(certificados);
	}
	
	public void addCertificados(InputStream is) {
		List<X509Certificado> chain = lerCertificados(is);
		gerenciadorCadeia.carregarCertificados(chain);
	}
	
	public void addLCRs(List<X509LCR> lcrs) {
		if(lcrs == null || lcrs.isEmpty())
			return;
		for (X509LCR lcr : lcrs) {
			X509LCR x509 = null;
			if((x509 = lcr)!=null) {
				this.cacheLCR.put(UteisCache.getChaveLCR(x509), x509);
			}
		}
		
	}
	
	public void setBaixador(BaixadorDeLCR baixador) {
		this.baixadorLCR = baixador;
	}
	
	public void setConfiaveis(List<X509Certificado> confiaveis) {
		if(confiaveis==null || confiaveis.isEmpty())
			return;
		this.acsConfiaveis = new ArrayList<>();
		for (X509Certificado x509Certificado : confiaveis) {
			this.acsConfiaveis.add(x509Certificado.getChaveDeEntidade());
		}
		
	}
	
	public void setConfiaveis(String[] hashsConfiaveis) {
		if(hashsConfiaveis==null || hashsConfiaveis.length == 0)
			return;
		this.confiaveis = new ArrayList<String>();
		for (String hash : hashsConfiaveis) {
			confiaveis.add(hash);
		}		
	}
	
	public void setACsConfiaveis(String[] nomesACConfiaveis) {
		if(nomesACConfiaveis==null || nomesACConfiaveis.length == 0)
			return;
		this.acsConfiaveis = new ArrayList<>();
		for (String cn : nomesACConfiaveis) {
			acsConfiaveis.add(cn);
		}
	}
	
	public List<String> getConfiaveis(){
		return confiaveis;
	}
	
	public List<String> getACsConfiaveis(){
		return acsConfiaveis;
	}
	
	public boolean isValidarRevogacao() {
		return validarRevogacao;
	}
	
	public void setValidarRevogacao(boolean validarRevogacao) {
		this.validarRevogacao = validarRevogacao;
	}
	
	public void setACsNaoConfiaveis(String[] notAllowedCAs) {
		if(notAllowedCAs==null)
			return;
		this.acsNaoConfiaveis = Arrays.asList(notAllowedCAs);
	}
	
	public void setACsNaoConfiaveis(List<X509Certificado> acsNaoConfiaveis) {
		if(acsNaoConfiaveis==null)
			return;
		this.acsNaoConfiaveis = new ArrayList<>();
		for (X509Certificado x509Certificado : acsNaoConfiaveis) {
			this.acsNaoConfiaveis.add(x509Certificado.getChaveDeEntidade());
		}
	}
	
	public List<String> getAcsNaoConfiaveis(){
		return acsNaoConfiaveis;
	}
	
	public void setObterCertificadosPorAIA(boolean obterCertificadosPorAIA) {
		this.gerenciadorCadeia.setObterCertificadosPorAIA(obterCertificadosPorAIA);
	}
	
	public boolean isObterCertificadosPorAIA() {
		return this.gerenciadorCadeia.isObterCertificadosPorAIA();
	}
	
	/**
	 * Define o tamanho do período de tolerância em milisegundos entre a data de publicação da LCR e a data de referência
	 * da verificação. Quando a LCR foi publicada dentro desse período, o status do certificado recebe uma informação de grace period.
	 * @param timeInMillis Período de tolerância entre a data de publicação da LCR e a data de referência da verificação. 
	 */
	public void setGracePeriod(long timeInMillis) {
		this.gracePeriod = timeInMillis;
	}
	
	/** @return O período de tolerância entre a data de publicação da LCR e a data de referência da verificação */
	public long getGracePeriod() {
		return gracePeriod;
	}
	
	public void setModoICPBrasil(boolean icpBrasil) {
		this.modoICPBrasil = icpBrasil;
	}
	
	public boolean isModoICPBrasil() {
		return modoICPBrasil;
	}
	
	public void setVerificadorOCSP(VerificadorOCSP verificadorOCSP) {
		this.verificadorOCSP = verificadorOCSP;
	}
	
	public VerificadorOCSP getVerificadorOCSP() {
		return verificadorOCSP;
	}
	
	/**
	 * Obtém o status de verificação de uma cadeia de certificados desde a raíz auto-assinada até o certificado informado, utilizando a data do sistema 
	 * como data para referência de validade. 
	 * As LCRs utilizadas na verificação devem ser previamente baixadas através do método {@code addLCRs()}.
	 * Não havendo LCRs previamente baixadas, o verificador utiliza o BaixadorDeLCR, caso tenha sido configurado através do método {@code setBaixador()}.
	 * */
	public StatusCadeiaVerificacao verificarCadeia(X509Certificado certificado) {
		return validarCadeia(certificado, null, null);
	}
	
	/**
	 * Obtém o status de verificação de uma cadeia de certificados desde a raíz auto-assinada até o certificado informado, utilizando a data certificada 
	 * fornecida como validade .
	 * As LCRs utilizadas na verificação devem ser previamente baixadas através do método {@code addLCRs()}.
	 * Não havendo LCRs previamente baixadas, o verificador utiliza o BaixadorDeLCR, caso tenha sido configurado através do método {@code setBaixador()}.
	 */
	public StatusCadeiaVerificacao verificarCadeia(X509Certificado certificado, Date dataCertificada, Date dataNaoCertificada) {
		return validarCadeia(certificado, dataCertificada, dataNaoCertificada);
	}
	
	private StatusCadeiaVerificacao validarCadeia(X509Certificado certificado, Date dataCertificada, Date dataNaoCertificada){
		if (certificado == null) {
			// Retorna status inválido para certificado nulo
			return criarStatusCadeiaAusente();
		}
		
		// considera todos os blocos da cadeia válidos até que se mostre o contrário
		statusCadeia = new StatusCadeiaVerificacao(StatusVerificacaoEnum.VALIDO);
		
		certificadoNaoConfiavel = false;
		cadeiaComAlerta = false;
		cadeiaInvalida = false;
		cadeiaIncompleta = false;
		boolean existemErros = false;
		
		raizICPBrasil = false;
		List<X509Certificado> chain = new ArrayList<>();
		try {
			chain = this.gerenciadorCadeia.getCadeiaCertificado(certificado);
		
		}catch(Exception e) {			
			existemErros = true;
			cadeiaIncompleta = true;
			// Erro ao obter a cadeia do certificado para validação.
			adicionarMensagem("erro.cadeia.incompleta", statusCadeia, e, StatusVerificacaoEnum.INVALIDO);
			
		}	
		
		//Se o certificado nao for auto-assinado simples, ele nao esta presente na lista retornada por this.gerenciadorCadeia.getCadeiaCertificado(certificado) 
		if(!certificado.isAutoAssinadoSimples()){
			chain.add(0,certificado);	
		}
		
		int i = chain.size()-1;
		
		//Varre ao contrario, do auto assinado ao certificado final obtido na chamada do metodo de validarCadeia
		List<X509Certificado> cadeia = chain; 
		
		
		for (; 0 <= i; --i) {
			//Verifica os blocos da cadeia do auto-assinado ao certificado final obtido na chamada do metodo de validarCadeia
			List<X509Certificado> cad = cadeia;
			int index = i;
			
			
			X509Certificado certificadoCadeia = cad.get(index);
			
			/*
			 * Verificações iniciais.
			 */
			this.statusCertificado = new StatusCertificadoVerificacao(StatusVerificacaoEnum.VALIDO);
			statusCertificado.setCertificado(certificadoCadeia);
			
			if (this.cadeiaInvalida) {
				//&x509.erro.certificado.cadeia.invalida;
				// Cadeia de certificação inválida.					
				adicionarMensagem("erro.certificado.cadeia.invalida", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
				
			} 
			else if (this.cadeiaComAlerta) {
				//&x509.alerta.certificado.cadeia;
				// Cadeia de certificação com alerta. 
				adicionarMensagem("alerta.certificado.cadeia", statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			}
			
			if (this.certificadoNaoConfiavel) {
				//&x509.erro.certificado.nao.confiavel;
				// Certificado não confiável.
				adicionarMensagem(CHAVE_ERRO_NAO_CONFIAVEL, statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
				
			}
			if (this.cadeiaIncompleta) {
				//&x509.erro.certificado.cadeia.incompleta;
				// Certificado com cadeia incompleta.
				adicionarMensagem("erro.certificado.cadeia.incompleta", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
				
			}
			/*
			 * Validações de certificado.
			 */
			// Inicializa propriedades de verificação do certificado.
			boolean isEntidadeFinal = (index == 0 && certificadoCadeia.isEntidadeFinal());
			String authKey = certificadoCadeia.getChaveDaAutoridade();
			boolean isAutoAssinado = (index == chain.size() - 1 && ((authKey != null) ? authKey.equals(certificadoCadeia.getChaveDeEntidade()) : certificadoCadeia.isAutoAssinado()));
			Date dataAtual = new Date();
			
			boolean isValido = verificarDatasCertificado(certificadoCadeia, dataCertificada, dataNaoCertificada, dataAtual);

			if (isAutoAssinado) {		
				verificarRaizConfiavel(certificadoCadeia);
			} else {
				verificarAssinaturaEmissor(certificadoCadeia, cadeia, index);
								
				if (isEntidadeFinal) {
					if (certificadoCadeia.getRestricoesBasicasLimiteCaminho() < index) {
						verificarCertificadoICPBrasil(certificadoCadeia);
					}
				} else {
					verificarConfianca(certificadoCadeia);
				}
				
				if (index + 1 < cadeia.size()) {
					X509Certificado certificadoLivroMaisNovo = cadeia.get(index + 1);
					
					if (certificadoLivroMaisNovo.getDataInicio().after(certificadoCadeia.getDataInicio())
							|| certificadoLivroMaisNovo.getDataTermino().before(certificadoCadeia.getDataTermino())) {
						adicionarMensagem("erro.certificado.desaninhado", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
						
						
						isValido = false;
						this.cadeiaInvalida = true;
					}
				}
				
				if(this.validarRevogacao && !existemErros) {
					if (isValido && index + 1 < cadeia.size()) {
						verificarRevogacao(certificadoCadeia,cadeia,index);
					}
				}
			}
			
			if (certificadoCadeia.getRestricoesBasicasLimiteCaminho() < index - 1) {
				//&x509.erro.certificado.restricoes.basicas;
				// Certificado não corresponde às restrições básicas.
				adicionarMensagem("erro.certificado.restricoes.basicas", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
				
				
				this.cadeiaInvalida = true;
			}
			
			if (this.raizICPBrasil && !Collections.disjoint(errosICPBrasil, statusCertificado.getRetornoErros().getListaDeChaves()))
				this.raizICPBrasil = false;
			
			statusCertificado.setICPBrasil(this.raizICPBrasil);
			
			if (this.modoICPBrasil && !this.raizICPBrasil) {
				//&x509.erro.certificado.nao.icp.brasil;
				// Certificado não está em conformidade com as normas da ICP Brasil.
				adicionarMensagem("erro.certificado.nao.icp.brasil", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
				
				
			}
								
			StatusCertificadoVerificacao certStatus = statusCertificado;
			if (certStatus.getStatusVerificacao() != StatusVerificacaoEnum.VALIDO  && certStatus.getStatusVerificacao() != StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
				existemErros = true;
			}			
			
			
			statusCadeia.adicionarStatusCertificado(certStatus);
				
		}
		
		
		
		
		
		// Preparar valores para status da cadeia inteira.
		boolean alertaIAC = false;
		boolean erroIAC = false;
		boolean alertaEF = false;
		boolean erroEF = false;
		
		
		for (int sci = 0; sci < statusCadeia.getStatus().size(); sci++) {
			StatusCertificadoVerificacao scv;
			StatusVerificacaoEnum status = (scv = statusCadeia.getStatus().get(sci)).getStatusVerificacao();
			if (!scv.getCertificado().isEntidadeFinal()) {
				if (status == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
					alertaIAC = true;
				} else if (status == StatusVerificacaoEnum.INVALIDO || status == StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO) {
					erroIAC = true;
				}
			} else {
				if (status == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
					alertaEF = true;
				} else if (status == StatusVerificacaoEnum.INVALIDO || status == StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO) {
					erroEF = true;
				}
			}
		}
		
		// Adiciona mensagens gerais.
		if (erroIAC) {
			//&x509.erro.cadeia.invalida.certificado.invalido;
			// Cadeia de certificação inválida (Certificado(s) intermediário(s) inválido)
			adicionarMensagem("erro.cadeia.invalida.certificado.invalido", statusCadeia, null, StatusVerificacaoEnum.INVALIDO);
			
			
			
		}
		else if (alertaIAC) {
			//&x509.alerta.cadeia.certificado;
			// Cadeia de certificação com alerta. (Certificado(s) intermediário(s) com alerta)
			adicionarMensagem("alerta.cadeia.certificado", statusCadeia, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			
		}
		
		if (erroEF) {
			//&x509.erro.cadeia.certificado.final.invalido;
			// Cadeia de certificação inválida (Certificado de origem inválido).
			adicionarMensagem("erro.cadeia.certificado.final.invalido", statusCadeia, null, StatusVerificacaoEnum.INVALIDO);
			
			
			
		}
		else if (alertaEF) {
			//&x509.alerta.cadeia.certificado.final;
			// Cadeia de certificação com alerta. (Certificado de origem com alerta)
			adicionarMensagem("alerta.cadeia.certificado.final", statusCadeia, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			
		}
		
		
		return this.statusCadeia;
	}

	
	
	private StatusCertificadoVerificacao verificarCertificadoNaCadeia(X509Certificado certificado, List<X509Certificado> chain, int i, Date dataCertificada, Date dataNaoCertificada, boolean isError) {
		/*
		 * Verificações iniciais.
		 */
		this.statusCertificado = new StatusCertificadoVerificacao(StatusVerificacaoEnum.VALIDO);
		this.statusCertificado.setCertificado(certificado);
		
		if (this.cadeiaInvalida) {
			//&x509.erro.certificado.cadeia.invalida;
			// Cadeia de certificação inválida.
			
			adicionarMensagem("erro.certificado.cadeia.invalida", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
			
		} 
		else if (this.cadeiaComAlerta) {
			//&x509.alerta.certificado.cadeia;
			// Cadeia de certificação com alerta.
			adicionarMensagem("alerta.certificado.cadeia", statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			
		}
		
		if (this.certificadoNaoConfiavel) {
			//&x509.erro.certificado.nao.confiavel;
			// Certificado não confiável.
			adicionarMensagem(CHAVE_ERRO_NAO_CONFIAVEL, statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
			
		}
		
		if (this.cadeiaIncompleta) {
			//&x509.erro.certificado.cadeia.incompleta;
			// Certificado com cadeia incompleta.
			adicionarMensagem("erro.certificado.cadeia.incompleta", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
			
		}
		
		/*
		 * Validações de certificado.
		 */
		// Inicializa propriedades de verificação do certificado.
		boolean isEntidadeFinal = (i == 0 && certificado.isEntidadeFinal());
		String authKey = certificado.getChaveDaAutoridade();
		boolean isAutoAssinado = (i == chain.size() - 1 && ((authKey != null) ? authKey.equals(certificado.getChaveDeEntidade()) : certificado.isAutoAssinado()));
		Date dataAtual = new Date();
		
		boolean isValido = verificarDatasCertificado(certificado, dataCertificada, dataNaoCertificada, dataAtual);

		if (isAutoAssinado) {		
			verificarRaizConfiavel(certificado);
		} else {
			verificarAssinaturaEmissor(certificado, chain, i);
			
			if (isEntidadeFinal) {
				if (certificado.getRestricoesBasicasLimiteCaminho() < i) {
					verificarCertificadoICPBrasil(certificado);
				}
			} else {
				verificarConfianca(certificado);
			}
			
			if (i + 1 < chain.size()) {
				X509Certificado certificadoLivroMaisNovo = chain.get(i + 1);
				
				if (certificadoLivroMaisNovo.getDataInicio().after(certificado.getDataInicio())
						|| certificadoLivroMaisNovo.getDataTermino().before(certificado.getDataTermino())) {
					adicionarMensagem("erro.certificado.desaninhado", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
					
					
					isValido = false;
					this.cadeiaInvalida = true;
				}
			}
			
			if(this.validarRevogacao && !isError) {
				if (isValido) {
					verificarRevogacao(certificado, chain, i);	
				}
			}
		}
		
		if (certificado.getRestricoesBasicasLimiteCaminho() < i - 1) {
			//&x509.erro.certificado.restricoes.basicas;
			// Certificado não corresponde às restrições básicas.
			adicionarMensagem("erro.certificado.restricoes.basicas", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
			
			
			this.cadeiaInvalida = true;
		}
		
		if (this.raizICPBrasil && !Collections.disjoint(errosICPBrasil, statusCertificado.getRetornoErros().getListaDeChaves()))
			this.raizICPBrasil = false;
		
		statusCertificado.setICPBrasil(this.raizICPBrasil);
		
		if (this.modoICPBrasil && !this.raizICPBrasil) {
			//&x509.erro.certificado.nao.icp.brasil;
			// Certificado não está em conformidade com as normas da ICP Brasil.
			adicionarMensagem("erro.certificado.nao.icp.brasil", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
			
			
		}
		
		return statusCertificado;
	}
	
	private void verificarConfianca(X509Certificado certificado) {
		if (!certificadoNaoConfiavel && !this.acsNaoConfiaveis.isEmpty()) {
			for (Iterator<String> iterator = this.acsNaoConfiaveis.iterator(); iterator.hasNext();) {
				String ac = iterator.next();
				
				if (ac.equalsIgnoreCase(certificado.getChaveDeEntidade())) {
					this.certificadoNaoConfiavel = true;
					
					adicionarMensagem(CHAVE_ERRO_NAO_CONFIAVEL, statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
					
					break;
				}
			}
		}
		
		verificarPropositoCA(certificado);
	}
	
	private void verificarAssinaturaEmissor(X509Certificado certificado, List<X509Certificado> chain, int i) {
		if (i + 1 < chain.size()) {
			// Verifica se certificado atual foi assinado pela entidade.
			X509Certificado emissor = chain.get(i + 1);
			if (!certificado.isEmitido(emissor)) {
				adicionarMensagem(CHAVE_ERRO_ASSINATURA_INVALIDA, statusCertificado, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
				
				
				this.cadeiaInvalida = true;
			}
		} else {
			adicionarMensagem("erro.certificado.cadeia.incompleta.assinatura", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
			
			
			this.cadeiaInvalida = true;
		}
	}
	
	private void verificarRaizConfiavel(X509Certificado certificado) {
		// Verifica se a própria raíz é válida.
		if (!certificado.isAutoAssinado()) {
			adicionarMensagem(CHAVE_ERRO_ASSINATURA_INVALIDA, statusCertificado, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			
			
			this.cadeiaInvalida = true;
		}
		verificarPropositoCA(certificado);
		
		boolean confiavel = false;
		
		if (!this.acsConfiaveis.isEmpty()) {
			for (Iterator<String> iterator = this.acsConfiaveis.iterator(); iterator.hasNext();) {
				String ac = iterator.next();
				
				if (ac.equalsIgnoreCase(certificado.getChaveDeEntidade())) {
					confiavel = true;
					break;
				}
			}
		} else if (!this.confiaveis.isEmpty()) {
			for (Iterator<String> iterator = this.confiaveis.iterator(); iterator.hasNext();) {
				String hcertificado = iterator.next();
				
				if (hcertificado.equalsIgnoreCase(certificado.getHashCertificadoString(AlgoritmoHash.SHA1))) {
					confiavel = true;
					break;
				}
			}
		}
		
		if (!confiavel && (!this.confiaveis.isEmpty() || !this.acsConfiaveis.isEmpty())) {
			this.certificadoNaoConfiavel = true;
			
			adicionarMensagem(CHAVE_ERRO_NAO_CONFIAVEL, statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
			
		}
		// Verifica se a raiz pertence às raízes da ICP Brasil
		boolean isRaizICPBrasil = false;
		for (String certificadoRaiz : this.certificadosRaizes) {
			if (certificadoRaiz.equalsIgnoreCase(certificado.getChaveDeEntidade())) {
				isRaizICPBrasil = true;
				break;
			}
		}
		
		this.raizICPBrasil = isRaizICPBrasil;
	}
	
	private boolean isCertificadoRaizICPBrasil(X509Certificado certificado) {
		for (String certificadoRaiz : this.certificadosRaizes) {
			if (certificadoRaiz.equalsIgnoreCase(certificado.getChaveDeEntidade())) {
				return true;
			}
		}
		
		return false;
	}
	
	private void verificarCertificadoICPBrasil(X509Certificado certificado) {
		if (this.modoICPBrasil) {
			String camposAusentes = "";
			
			if (certificado.getX509Certificate().getExtensionValue(Extension.authorityKeyIdentifier.getId()) == null) {
				camposAusentes += " authorityKeyIdentifier,";
			}
			if (certificado.getX509Certificate().getExtensionValue(Extension.keyUsage.getId()) == null) {
				camposAusentes += " keyUsage,";
			}
			if (certificado.getX509Certificate().getExtensionValue(Extension.certificatePolicies.getId()) == null) {
				camposAusentes += " certificatePolicies,";
			}
			if (certificado.getX509Certificate().getExtensionValue(Extension.cRLDistributionPoints.getId()) == null) {
				camposAusentes += " crlDistributionPoints,";
			}
			if (certificado.getX509Certificate().getExtensionValue(Extension.subjectAlternativeName.getId()) == null) {
				camposAusentes += " subjectAltName,";
			}
			
			if(!camposAusentes.isEmpty()){
				this.cadeiaInvalida = true;
				camposAusentes = camposAusentes.substring(0, camposAusentes.length() - 1);
				
				adicionarMensagem("erro.certificado.campo.icp.brasil.ausente", statusCertificado, null, StatusVerificacaoEnum.INVALIDO, camposAusentes);
			}
		}
		
		X509Tipo tipoCertificado;
		if ((tipoCertificado = certificado.getTipoCertificado()) != null) {
			for (X509Tipo s : X509Tipo.values()) {
				if (s == tipoCertificado){
					statusCertificado.setTipoCertificado((TipoCertificadoEnum.values()[s.ordinal()]));
				}
			}
		} else {
			statusCertificado.setTipoCertificado((TipoCertificadoEnum.DESCONHECIDO));
		}
	}
	
	private void verificarExtensoesICPBrasil(X509Certificado certificado) {
		String camposAusentes = "";
		
		if (certificado.getX509Certificate().getExtensionValue(Extension.authorityKeyIdentifier.getId()) == null) {
			camposAusentes += " authorityKeyIdentifier,";
		}
		if (certificado.getX509Certificate().getExtensionValue(Extension.keyUsage.getId()) == null) {
			camposAusentes += " keyUsage,";
		}
		if (certificado.getX509Certificate().getExtensionValue(Extension.certificatePolicies.getId()) == null) {
			camposAusentes += " certificatePolicies,";
		}
		if (certificado.getX509Certificate().getExtensionValue(Extension.cRLDistributionPoints.getId()) == null) {
			camposAusentes += " crlDistributionPoints,";
		}
		if (certificado.getX509Certificate().getExtensionValue(Extension.subjectAlternativeName.getId()) == null) {
			camposAusentes += " subjectAltName,";
		}
		
		if(!camposAusentes.isEmpty()){
			this.cadeiaInvalida = true;
			camposAusentes = camposAusentes.substring(0, camposAusentes.length() - 1);
			
			adicionarMensagem("erro.certificado.campo.icp.brasil.ausente", statusCertificado, null, StatusVerificacaoEnum.INVALIDO, camposAusentes);
		}
	}
	
	private void verificarPropositoCA(X509Certificado certificado) {
		String camposAusentes = "";
		
		// Verifica propósitos CA do certificado.
		if (!certificado.isRestricoesBasicasCA()) {
			camposAusentes += " acFalse,";
		}
		if (certificado.getRestricoesBasicasLimiteCaminho() < 0) {
			camposAusentes += " pathLenght,";
		}
		if (!certificado.existeUsoChave(KeyUsage.KEY_CERT_SIGN)) {
			camposAusentes += " keyCertSign,";
		}
		if (!certificado.existeUsoChave(KeyUsage.CRL_SIGN)) {
			camposAusentes += " crlSign,";
		}
				
		if(!camposAusentes.isEmpty()){
			this.cadeiaComAlerta = true;
			camposAusentes = camposAusentes.substring(0, camposAusentes.length() - 1);
			
			adicionarMensagem("alerta.certificado.proposito.invalido", statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA, camposAusentes);
		}
	}
	
	private boolean verificarDatasCertificado(X509Certificado certificado, Date dataCertificada, Date dataNaoCertificada, Date dataAtual) {
		boolean valido = verificarValidadeNaData(certificado, dataCertificada, TipoDataReferenciaEnum.CERTIFICADA, false);
		if (dataCertificada != null) {
			this.statusCertificado.setDataReferenciaVerificacao(dataCertificada);
			this.statusCertificado.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.CERTIFICADA);
		} else {
			valido = verificarValidadeNaData(certificado, dataAtual, TipoDataReferenciaEnum.ATUAL, dataNaoCertificada != null);
			this.statusCertificado.setDataReferenciaVerificacao(dataAtual);
			this.statusCertificado.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.ATUAL);
			if (possuiInfo("info.certificado.expirado")) { //&x509.info.certificado.expirado;
				valido = verificarValidadeNaData(certificado, dataNaoCertificada, TipoDataReferenciaEnum.DECLARADA, false);
				this.statusCertificado.setDataReferenciaVerificacao(dataNaoCertificada);
				this.statusCertificado.setTipoDataReferenciaVerificacao(TipoDataReferenciaEnum.DECLARADA);
			}
		}
		return valido;
	}
	
	private boolean possuiInfo(String chave) {
		return this.statusCertificado.getRetornoInfos().getListaDeChaves().contains(chave);
	}
	
	private boolean verificarValidadeNaData(X509Certificado certificado, Date data, TipoDataReferenciaEnum tipo, boolean expirado) {
		// Verificação com data declarada marca a cadeia com alerta. 
		if (tipo == TipoDataReferenciaEnum.DECLARADA) {
			adicionarMensagem("alerta.certificado.verificado.data.declarada", statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			
			this.cadeiaComAlerta = true;
		}
		
		if (data != null) {
			try {
				certificado.isValido(data);
				return true;
			} catch (ExcecaoCertificadoExpirado e) {
				if (expirado) {
					adicionarMensagem("info.certificado.expirado", statusCertificado, e, null);
					return false;
				} else {
					adicionarMensagem("erro.certificado.expirado", statusCertificado, e, StatusVerificacaoEnum.INVALIDO);
					
					this.cadeiaInvalida = true;
					return false;
				}
			} catch (ExcecaoCertificadoAindaNaoValido e) {
				adicionarMensagem("erro.certificado.ainda.nao.valido", statusCertificado, e, StatusVerificacaoEnum.INVALIDO);
				
				this.cadeiaInvalida = true;
				return false;
			}
		}
		
		return false;
	}
	
	private void verificarRevogacao(X509Certificado certificado, List<X509Certificado> chain, int i) {
		boolean isRevogado = isCertificadoRevogado(certificado, chain, i, this.statusCertificado.getDataReferenciaVerificacao());
		
		// Trata erros de certificado revogado.
		if (isRevogado) {
			//&x509.erro.certificado.revogado;
			// Certificado revogado.						
			adicionarMensagem("erro.certificado.revogado", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
			
			this.cadeiaInvalida = true;
		}
	}
	
	private boolean isCertificadoRevogado(X509Certificado certificado, List<X509Certificado> chain, int i, Date data) {
		// Consulta servidor OCSP, se houver.
		if (certificado.isEntidadeFinal() && this.verificadorOCSP != null) {
			StatusCertificadoVerificacao status = this.verificadorOCSP.verificarCertificado(certificado, chain.get(i + 1), data);
			this.statusCertificado.setDadosOCSP(status.getDadosOCSP());
			this.statusCertificado.setStatusRevogacao(status.getStatusRevogacao());
			if (status.getDadosOCSP() != null) {
				if (status.getDadosOCSP().getStatusCertificado() == StatusCertificadoOCSP.REVOGADO) {
					return true;
				} else if (status.getDadosOCSP().getStatusCertificado() == StatusCertificadoOCSP.VALIDO) {
					return false;
				}
			}
		}

		// Recupera LCR para certificado.
		X509LCR lcr = obterLCR(certificado, data);
		if (lcr != null) {
			// Verifica se LCR foi emitida pela autoridade certificadora.
			if (lcr.isEmitida(chain.get(i + 1))) {
				// Verficia se o certificado está na LCR.
				StatusRevogacao statusRevogacao = lcr.getStatusRevogacao(certificado.getNumeroSerial(), data);
				
				// Registra os dados da LCR utilizada 
				this.statusCertificado.setDadosLCR(new DadosLCR(lcr));
				if (statusRevogacao != null) {
					this.statusCertificado.setStatusRevogacao( new StatusRevogacaoCertificado(statusRevogacao));
					return true;
				}
				if (Math.abs((lcr.getDataPublicacao().getTime() - data.getTime())) < this.gracePeriod) {
					adicionarMensagem("info.certificado.lcr.grace.period", statusCertificado, null, null);
				}
			} else {
				// A LCR não foi emitida pelo emissor do certificado.
				// &x509.alerta.certificado.estado.revogacao.indefinido;
				// Estado de revogação do certificado indefinido.
				adicionarMensagem("alerta.certificado.estado.revogacao.indefinido", statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
				
				adicionarMensagem("erro.certificado.lcr.emissor.diferente", statusCertificado, null, StatusVerificacaoEnum.INVALIDO);
								
				
								
				this.cadeiaComAlerta = true;
			}
		} else {
			// LCR não foi obtida
			// &x509.alerta.certificado.estado.revogacao.indefinido;
			// Estado de revogação do certificado indefinido.			
			adicionarMensagem("alerta.certificado.estado.revogacao.indefinido", statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			
			this.cadeiaComAlerta = true;
		}
		
		return false;
	}
	
	private X509LCR obterLCR(X509Certificado certificado, Date data) {
		ICacheX509LCR cacheLCR = (ICacheX509LCR)this.cacheLCR;
		List<X509LCR> baixados = cacheLCR.getLCRs(Arrays.asList(certificado), data);
		X509LCR lcr = baixados.isEmpty() ? null : baixados.get(0);

		if (lcr == null && this.baixadorLCR != null) {
			try {
				lcr = this.baixadorLCR.baixarLCR(certificado);
				if (lcr != null && lcr.getDataProximaAtualizacao().before(data)) {
					// &x509.alerta.certificado.lcr.expirada;
					// Lista de revogação do certificado expirada.					
					adicionarMensagem("alerta.certificado.lcr.expirada", statusCertificado, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
					
					
					this.cadeiaComAlerta = true;
				}
			} catch (ExcecaoLCR ce) {
				lcr = null;
			}
		}

		return lcr;
		
	}
	
	private StatusCadeiaVerificacao criarStatusCadeiaAusente() {
		// Retorna status inválido para certificado nulo
		
		this.statusCadeia = new StatusCadeiaVerificacao(StatusVerificacaoEnum.INVALIDO);
		this.statusCadeia.getListaErros().add(criarChaveDescricao("erro.cadeia.invalida.certificado.ausente"));
		
		this.statusCertificado = new StatusCertificadoVerificacao(StatusVerificacaoEnum.INVALIDO);
		this.statusCertificado.getListaErros().add(criarChaveDescricao("erro.certificado.ausente"));
		
		this.statusCadeia.adicionarStatusCertificado(this.statusCertificado);
		
		return this.statusCadeia;
				
	}
	private static ChaveDescricao criarChaveDescricao(String chave, Object... args) {
		if(args!=null) {
			return new ChaveDescricao(chave, Mensagens.getInstance().getString(chave, args), args);
		}
		return new ChaveDescricao(chave, Mensagens.getInstance().getString(chave), new Object[0]);
	}
	private static void adicionarMensagem(String chave, StatusAbstract status, Exception excecao, StatusVerificacaoEnum statusCert, Object... args) {
		if(statusCert != null)
			status.setStatusVerificacao(statusCert);
		ChaveDescricao chaveDescricao = criarChaveDescricao(chave, args);
		if (statusCert == null) {
			if (!status.getRetornoInfos().getListaDeChaves().contains(chave)) {
				status.getListaInfos().add(chaveDescricao);
			}
		} else if (statusCert == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
			if (!status.getRetornoAlertas().getListaDeChaves().contains(chave)) {
				status.getListaAlertas().add(chaveDescricao);
			}
		} else {
			if (!status.getRetornoErros().getListaDeChaves().contains(chave)) {
				status.getListaErros().add(chaveDescricao);
			}
		}
		chaveDescricao.setExcecao(excecao);
	}
	
	private void inicializar() {
		
		if(cacheLCR==null) {
			cacheLCR = (EstrategiaDeCacheAbstract) new CacheX509LCREmMemoria();
		}
		
		this.chavesExcecaoIncompleta.add("excecao.x509.gerenciador.cadeia.incompleta.chave.autoridade");
		this.chavesExcecaoIncompleta.add("excecao.x509.gerenciador.cadeia.incompleta.chave.entidade");
		this.chavesExcecaoIncompleta.add("excecao.x509.gerenciador.cadeia.aia");
		this.chavesExcecaoIncompleta.add("excecao.x509.chave.autoridade.ausente");
		
		this.chavesExcecaoVazia.add("excecao.x509.gerenciador.cadeia.chave.nula");
		this.chavesExcecaoVazia.add("excecao.x509.gerenciador.cadeia.chave.vazia");
		this.chavesExcecaoVazia.add("excecao.x509.gerenciador.cadeia.vazia.chave.autoridade");
		this.chavesExcecaoVazia.add("excecao.x509.gerenciador.cadeia.vazia.chave.entidade");
		
		this.errosICPBrasil.add(CHAVE_ERRO_ASSINATURA_INVALIDA);
		this.errosICPBrasil.add("erro.certificado.cadeia.incompleta.assinatura");
		this.errosICPBrasil.add("erro.certificado.restricoes.basicas");
		this.errosICPBrasil.add("erro.certificado.restricoes.basicas.tamanho.limite");
		this.errosICPBrasil.add("erro.certificado.ac.false");
		this.errosICPBrasil.add("erro.certificado.ac.tamanho.caminho");
		this.errosICPBrasil.add("erro.certificado.ac.uso.keyCertSign");
		this.errosICPBrasil.add("erro.certificado.ac.uso.crlSign");
		
		try (InputStream stream = VerificadorCadeia.class.getClassLoader().getResourceAsStream("x509.properties")) {
			Properties prop = new Properties();
			prop.load(stream);
			this.certificadosRaizes = prop.getProperty("certificados.raizes.icpbrasil").split(";");
			
		}catch(Exception e) {
			// Sem a configuração, as raízes da ICP Brasil não são carregadas.
		}
	}
	
	private static List<X509Certificado> lerCertificados(InputStream is) {
		
		if(is==null)
			return new ArrayList<>();
		
		List<X509Certificado> chain = new ArrayList<>();
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			
			CertPath cp = cf.generateCertPath(is,"PKCS7");
			List<? extends Certificate> list = cp.getCertificates();
			
			
			for (Certificate certificate : list) {
				X509Certificado x509 =  new X509Certificado(certificate);
				chain.add(x509);
			}	
			
		} catch (Exception e) {
			// Retorna os certificados lidos até o erro.
		}
		return chain;
		
		
	}
	

}

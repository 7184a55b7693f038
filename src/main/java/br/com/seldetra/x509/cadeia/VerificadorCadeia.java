package br.com.seldetra.x509.cadeia;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.x509.cadeia.excecoes.ExcecaoCadeia;
import br.com.seldetra.x509.certificado.StatusCertificado;
import br.com.seldetra.x509.certificado.StatusCertificadoEnum;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509CertificadoICPBrasil;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoAindaNaoValido;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoExpirado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoPropositoInvalido;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.StatusRevogacao;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmMemoria;
import br.com.seldetra.x509.lcr.cache.ICacheX509LCR;
import br.com.seldetra.x509.lcr.cache.UteisCache;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRNaoDefinida;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Verificador de cadeia de certificados.
 */
public class VerificadorCadeia {
	/**
	 * Gerenciador da cadeia de certifica&ccedil;&atilde;o.
	 */	
	private final GerenciadorCadeiaCertificacao gerenciador;
	
	/**
	 * Manipulador de cache de LCR a ser utilizado.
	 */
	private EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR;
	
	/**
	 * Gerenciador de baixador de LCR a ser utilizado.
	 */
	private BaixadorDeLCR baixadorLCR;
	
	/**
	 * Listas de certificados confi&aacute;veis.
	 */
	private List<String> hashesConfiaveis;	
	
	/**
	 * Certificado da entidade final.
	 */
	private X509Certificado entidadeFinal;
	
	/**
	 * Status de revoga&ccedil;&atilde;o.
	 */
	private boolean validarRevogacao = true;
	
	/**
	 * Listas de LCR.
	 */
	private List<X509LCR> lcrs;
	
	/**
	 * Listas ACs não confiáveis.
	 */
	private List<String> acsNaoConfiaveis;

	/**
	 * Construtor do verificador.
	 * 
	 */
	public VerificadorCadeia() {
		// Creates the default in-memory LCR cache. addLCRs and atualizarLCRs both need cacheLCR.
		gerenciador = new GerenciadorCadeiaCertificacao();
		inicializarCache();
	}
	
	/**
	 * Construtor do verificador de certificados.
	 *  
	 * @param edca - {@link EstrategiaDeCacheAbstract}
	 * @param edcacert - {@link EstrategiaDeCacheAbstract}
	 */
	public VerificadorCadeia(EstrategiaDeCacheAbstract<String, X509LCR> edca, EstrategiaDeCacheAbstract<String, X509Certificado> edcacert) {
		// The given cache is used as is, because inicializarCache is not called here.
		// atualizarLCRs casts it to ICacheX509LCR.
		this.cacheLCR = edca;
		gerenciador = new GerenciadorCadeiaCertificacao(edcacert);
	}
	
	/**
	 * Construtor do verificador de certificados.
	 *  
	 * @param edca - {@link EstrategiaDeCacheAbstract}
	 * @param g {@link GerenciadorCadeiaCertificacao}
	 */
	public VerificadorCadeia(EstrategiaDeCacheAbstract<String, X509LCR> edca, GerenciadorCadeiaCertificacao g) {
		// The given cache is used as is, because inicializarCache is not called here.
		// atualizarLCRs casts it to ICacheX509LCR.
		this.cacheLCR = edca;
		gerenciador = g;
	}
	
	/**
	 * Construtor do verificador de certificados.
	 *  
	 * @param certificadosConfiaveis - {@link List} de {@link X509Certificado}
	 * @param lcrs - {@link List} de {@link X509LCR}
	 * 
	 * @throws ExcecaoCertificado
	 * @throws ExcecaoLCRNaoDefinida
	 */
	public VerificadorCadeia(List<X509Certificado> certificadosConfiaveis, List<X509LCR> lcrs) throws ExcecaoCertificado, ExcecaoLCRNaoDefinida {
		gerenciador = new GerenciadorCadeiaCertificacao();
		// The cache must exist before addLCRs, which stores the LCRs in it.
		inicializarCache();
		this.setConfiaveis(certificadosConfiaveis);
		this.addLCRs(lcrs);
	}
	
	/**
	 * Construtor do verificador de certificados.
	 *  
	 * @param certificadosConfiaveis - {@link List} de {@link X509Certificado}
	 * @param baixador - {@link BaixadorDeLCR}
	 * @throws ExcecaoCertificado
	 */
	public  VerificadorCadeia(List<X509Certificado> certificadosConfiaveis, BaixadorDeLCR baixador) throws ExcecaoCertificado {
		gerenciador = new GerenciadorCadeiaCertificacao();
		inicializarCache();
		this.setConfiaveis(certificadosConfiaveis);
		this.setBaixador(baixador);
	}
	
	/**
	 * Retorna um objeto {@link StatusCadeia} com a lista de objetos {@link StatusCertificado}.<br/>
	 * Cada objeto {@link StatusCertificado} cont&eacute;m o certificado e seu respectivo
	 * status.<br/>
	 * Geralmente, a cadeia de certificados &eacute; conseguida, cada um tendo seu CRL verificada.<br/>
	 * 
	 * @param data - {@link Date} na qual a cadeia deve ser validada
	 * @return {@link StatusCadeia}
	 */
	public StatusCadeia verificarCadeia(Date data) {
		// If setEntidadeFinal was never called, entidadeFinal is null and the result has a single
		// CERTIFICADO_NAO_INFORMADO entry.
		return construirStatusCadeia(entidadeFinal, data, false);
	}
	
	/**
	 * Retorna um objeto {@link StatusCadeia} com a lista de objetos {@link StatusCertificado}.<br/>
	 * Cada objeto {@link StatusCertificado} cont&eacute;m o certificado e seu respectivo
	 * status.<br/>
	 * Geralmente, a cadeia de certificados &eacute; conseguida, cada um tendo seu CRL verificada.<br/>
	 * <b>Obs:</b> a cadeia de certificados &eacute; verificada de acordo com especifica&ccedil;&otilde;es ICP Brasil.<br/>
	 * 
	 * @param data - {@link Date} na qual a cadeia deve ser validada
	 * @return {@link StatusCadeia}
	 */
	public StatusCadeia verificarCadeiaICPBrasil(Date data) {
		return construirStatusCadeia(entidadeFinal, data, true);
	}

	/**
	 * Retorna um objeto {@link StatusCadeia} com a lista de objetos {@link StatusCertificado}.<br/>
	 * Cada objeto {@link StatusCertificado} cont&eacute;m o certificado e seu respectivo
	 * status.<br/>
	 * Geralmente, a cadeia de certificados &eacute; conseguida, cada um tendo seu CRL verificada.<br/>
	 * 
	 * @param cert - {@link X509Certificado}
	 * @param data - {@link Date}
	 * @return {@link StatusCadeia}
	 */
	public StatusCadeia verificarCadeia(X509Certificado cert, Date data) {
		return construirStatusCadeia(cert, data, false);
	}
	
	/**
	 * Retorna um objeto {@link StatusCadeia} com a lista de objetos {@link StatusCertificado}.<br/>
	 * Cada objeto {@link StatusCertificado} cont&eacute;m o certificado e seu respectivo
	 * status.<br/>
	 * Geralmente, a cadeia de certificados &eacute; conseguida, cada um tendo seu CRL verificada.<br/>
	 * <b>Obs:</b> a cadeia de certificados &eacute; verificada de acordo com especifica&ccedil;&otilde;es ICP Brasil.<br/>
	 * 
	 * @param cert - {@link X509Certificado}
	 * @param data - {@link Date}
	 * @return {@link StatusCadeia}
	 */
	public StatusCadeia verificarCadeiaICPBrasil(X509Certificado cert, Date data) {
		return construirStatusCadeia(cert, data, true);
	}
	
	/**
	 * Constr&oacute;i o status da cadeia.
	 * 
	 * @param certificado - {@link X509Certificado}
	 * @param data - {@link Date}
	 * @param validarICPBrasil - TRUE, para validar conforme
	 * as especifica&ccedil;&otilde;es ICP Brasil ou FALSE.
	 * @return {@link StatusCadeia}
	 */
	private StatusCadeia construirStatusCadeia(X509Certificado certificado, Date data, boolean validarICPBrasil) {
		// Verifica se o certificado foi informado
		if (certificado == null) {
			// A null certificate is recorded with a null key, so getCertificadoEntidadeFinal
			// returns null for this result.
			StatusCadeia statusCadeia = new StatusCadeia();
			statusCadeia.addStatusCertificado(null, new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_NAO_INFORMADO));
			return statusCadeia;
		}

		// Zera LCR para forçar busca
		lcrs = null;

		// lcrs was just set to null so that atualizarLCRs fetches again, and LCRs from a previous
		// call are not reused.
		StatusCadeia status = new StatusCadeia();
		boolean houveFalha = false;

		List<X509Certificado> cadeia = null;

		try {
			// An ExcecaoCadeia leaves cadeia null, and the check below reports it as an incomplete
			// chain.
			cadeia = gerenciador.getCadeiaCertificado(certificado);
		} catch (ExcecaoCadeia e) {
			// Deve proseguir no caso de não conseguir montar a cadeia completa.
		}

		// Verifica se a cadeia de certificados está completa
		if (cadeia == null) {
			// Only the given certificate is recorded, and revocation data is not loaded.
			status.addStatusCertificado(certificado,
					new StatusCertificado(StatusCertificadoEnum.CADEIA_CERTIFICACAO_INCOMPLETA));
			return status;
		} else if (!cadeia.contains(certificado)) {
			// Se a cadeia não possui o certificado
			cadeia.add(0, certificado); // Insere o certificado no início da cadeia
		}

		// Obtém as LCRs da cadeia
		atualizarLCRs(certificado, cadeia, data);

		// Percorre a cadeia a partir da raiz (último índice) até a entidade final (índice 0).
		int contadorCadeia = cadeia.size();

		// Com validação ICP Brasil, a cadeia só é validada se tiver no máximo 4 certificados.
		// Não rodar para tamnho menor que 1
		boolean validarCadeia = contadorCadeia > 0 ? (2 >= contadorCadeia - 2 || !validarICPBrasil) : false;

		// Valida todos os certificados da cadeia.
		if (validarCadeia) {
			// The chain is ordered with the end entity at index 0 and the root at the last index,
			// and it is walked from the root down. Under ICP Brasil the loop runs only for a size
			// of 1 to 4: with 5, 2 >= 3 is false. A skipped loop leaves StatusCadeia empty, so
			// getStatusEntidadeFinal returns null.
			while (--contadorCadeia >= 0) {
				X509Certificado certCadeia = cadeia.get(contadorCadeia);
				StatusCertificado statusCert = null;
				if (!houveFalha) {
					// Only CERTIFICADO_VALIDO and CERTIFICADO_SEM_CAMPO_ICP_BRASIL let the walk
					// continue. Any other status marks every certificate below it as
					// CADEIA_CERTIFICACAO_INVALIDA.
					statusCert = verificarStatusCertificado(certCadeia, cadeia, contadorCadeia, data, validarICPBrasil);

					StatusCertificadoEnum statusCertificado = statusCert.getStatusCertificado();

					if (!statusCertificado.equals(StatusCertificadoEnum.CERTIFICADO_VALIDO) &&
							!statusCertificado.equals(StatusCertificadoEnum.CERTIFICADO_SEM_CAMPO_ICP_BRASIL))
						houveFalha = true;
				} else {
					// Se já houve erro, define o status de cadeia inválida para os próximos certificados, sem rodar validações do certificado
					statusCert = new StatusCertificado(StatusCertificadoEnum.CADEIA_CERTIFICACAO_INVALIDA);
				}
				// Entries are appended from the root to the end entity, which is the order
				// StatusCadeia relies on to find the end entity last.
				status.addStatusCertificado(certCadeia, statusCert);
			}
		}
		return status;
	}
	
	/**
	 * Loads LCRs only when validarRevogacao is true, and otherwise leaves lcrs null. The root is
	 * self-signed and needs no LCR, so a chain of 3 is complete with 2 LCRs.
	 */
	private void atualizarLCRs(X509Certificado certificado, List<X509Certificado> cadeia, Date dataValidacao) {
		if (validarRevogacao) {
			// Tenta obter lcr do cache.
			lcrs = ((ICacheX509LCR) cacheLCR).getLCRs(cadeia, dataValidacao);
			// The lookups go in order: first by the validation date, then by the certificate's end
			// date if it has expired, and finally without a date if fewer than size - 1 LCRs were
			// found.
			try {
				// Caso o certificado esteja expirado, tenta obter as LCRs pela data final do certificado.
				certificado.isValido();
			} catch (ExcecaoCertificadoExpirado e) {
				// Caso todas as não estejam presentes no cache, tenta obter todas.
				if (lcrs == null || lcrs.size() < cadeia.size() - 1) {
					// Tenta obter lcr do cache.
					lcrs = ((ICacheX509LCR) cacheLCR).getLCRs(cadeia, certificado.getDataTermino());
				}
			} catch (Exception e1) {}

			// Caso todas as não estejam presentes no cache, tenta obter todas.
			if (lcrs == null || lcrs.size() < cadeia.size() - 1) {
				// Tenta obter lcr do cache.
				lcrs = ((ICacheX509LCR) cacheLCR).getLCRs(cadeia);
			}
		}
	}
	
	
	/**
	 * Verifica o status de um Certificado X509.
	 *
	 * @param certificado {@link X509Certificado}
	 * @param cadeia {@link List} de {@link X509Certificado}
	 * @param idx O &iacute;ndice do certificado
	 * @param data {@link Date}
	 * @param validarICPBrasil True para efetuar valida&ccedil;&atilde;o conforme as especifica&ccedil;&otilde;es ICP Brasil.
	 * @return {@link StatusCertificado}
	 */
	private StatusCertificado verificarStatusCertificado(X509Certificado certificado, List<X509Certificado> cadeia, int idx, Date data, boolean validarICPBrasil) {
		// idx 0 is the end entity and the last index is the root. The path-length check requires a
		// limit of at least idx - 1. For example, the certificate at idx 3 has two CAs below it,
		// so it needs a limit of 2 or more.
		boolean certificadoEntidadeFinal = idx == 0;
		// Root trust is checked with List.contains, so the hashes in hashesConfiaveis must match
		// getHashCertificadoString exactly, including case. With no list set, every root is
		// rejected. acsNaoConfiaveis is checked only for intermediates.
		boolean certificadoRaiz = idx == cadeia.size() - 1;
		StatusCertificadoEnum statusValido = StatusCertificadoEnum.CERTIFICADO_VALIDO;

		// Verifica se o certificado foi emitido pelo certificado seguinte da cadeia.
		// Caso o certificado seja a raiz, deve ser emitido por ele mesmo.
		if((certificadoRaiz && !certificado.isEmitido(cadeia.get(idx)))
				|| (!certificadoRaiz && !certificado.isEmitido(cadeia.get(idx + 1)))){

			return new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_ASSINATURA_INVALIDA);
		}

		// Verifica se o certificado atende ao limite de certificados na cadeia.
		// Pois, seu nível de confiança está baseado na definição do campo pathLengthConstraint.
		// Caso ultrapasse o limite, retorna como inválido.
		if(certificado.getRestricoesBasicasLimiteCaminho() < idx - 1)
			return new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_PROPOSITO_INVALIDO);

		// Valida a raiz contra a lista de certificados confiáveis.
		// Caso não haja definição da lista de certificados confiáveis, a raiz é considerada não confiável.
		if(certificadoRaiz && !(hashesConfiaveis != null && hashesConfiaveis.contains(certificado.getHashCertificadoString())))
			return new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_NAO_CONFIAVEL);
		//validar que entre os intermediarios não há algum rejeitado
		else if (!certificadoRaiz && !certificadoEntidadeFinal && acsNaoConfiaveis != null && acsNaoConfiaveis.contains(certificado.getChaveDeEntidade()))
			return new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_NAO_CONFIAVEL);

		// Com validação ICP Brasil, a raiz deve constar na lista de raízes ICP Brasil.
		if(certificadoRaiz && validarICPBrasil) {
			// The ICP Brasil root hashes are a ";"-separated list under
			// certificados.raizes.icpbrasil in x509.old.properties, and they are compared ignoring
			// case.
			try {
				X509Certificado cert = certificado;
				Properties props = new Properties();
				try (InputStream stream = this.getClass().getClassLoader().getResourceAsStream("x509.old.properties")) {
					props.load(stream);
				}
				String icpHashes = props.getProperty("certificados.raizes.icpbrasil");
				String[] icpHashesList = icpHashes.split(";");
				boolean icpHashAceito = false;
				for(String hash: icpHashesList) {
					if(hash.equalsIgnoreCase(cert.getHashCertificadoString())) {
						icpHashAceito = true;
						break;
					}
				}

				if(!icpHashAceito)
					return new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_HASH_NAO_CONFIAVEL_ICP_BRASIL);

			} catch (IOException nae) {
				return new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_HASH_NAO_CONFIAVEL_ICP_BRASIL);
			}
		}

		// Especificações do campo BasicConstraints:
		//     Quando o campo "cA" está definido como verdadeiro "true",
		//     o sujeito do certificado pode atuar como uma autoridade, assinando
		//     outros certificados. Caso contrário (false, ou ausente), não pode ser uma autoridade e,
		//     consequentemente, o Key Usage não pode ser definido com keyCertSign.
		// Para a entidade final que não atua como autoridade, verifica seu propósito.
		if(certificado.getRestricoesBasicas() < idx && certificadoEntidadeFinal) {
			// Caso seja certificado da ICP Brasil, deve possuir os campos obrigatórios
			if(validarICPBrasil) {
				// idx is 0 in this block, so it runs only when getRestricoesBasicas returns a
				// negative value. A missing field is reported in place of CERTIFICADO_VALIDO only
				// after the remaining checks pass.
				try {
					X509CertificadoICPBrasil x509icp = new X509CertificadoICPBrasil(certificado);
					x509icp.verificaExtensoesObrigatoriasICPBR();
				} catch (Exception e) {
					statusValido = StatusCertificadoEnum.CERTIFICADO_SEM_CAMPO_ICP_BRASIL;
				}
			}

			if(!certificado.isEntidadeFinal())
				return new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_PROPOSITO_INVALIDO);
		}

		// Valida o propósito do certificado conforme a hierarquia da cadeia de certificados.
		if(!certificadoEntidadeFinal) {
			// Every certificate above the end entity must have the certification-authority
			// purpose.
			try {
				certificado.atendePropositoAutoridadeCertificadora();
			} catch (ExcecaoCertificadoPropositoInvalido e) {
				return new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_PROPOSITO_INVALIDO);
			}
		}

		// Valida o período de validade entre os certificados da cadeia.
		if(idx < cadeia.size() - 1) {
			// The issuer's validity period must cover the subject's, so it must start no later and
			// end no earlier.
			X509Certificado certChain = cadeia.get(idx + 1);

			if (certChain.getDataInicio().after(certificado.getDataInicio())
					|| certChain.getDataTermino().before(certificado.getDataTermino()))
				return new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_DESANINHADO);
		}

		// Valida o período de validade do certificado.
		try {
			// The certificate is checked against the requested date, not the current date.
			certificado.isValido(data);
		} catch (ExcecaoCertificadoExpirado e) {
			return new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_EXPIRADO);
		}
		catch (ExcecaoCertificadoAindaNaoValido e) {
			return new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_AINDA_NAO_VALIDO);
		}

		// Apenas válida a assinatura
		if (!validarRevogacao)
			return new StatusCertificado(statusValido);

		// Não esperando definição de CRL para o certificado auto-assinado
		if(certificado.isAutoAssinado())
			return new StatusCertificado(statusValido);

		// Valida o estado de revogação do certificado
		// Procura a LCR deste certificado
		try {
			// Reached only when revocation checking is on and the certificate is not self-signed.
			// A missing LCR, or any exception here, gives ESTADO_REVOGACAO_INDEFINIDO.
			X509LCR lcr = buscarLCRValida(certificado, data);

			// Caso não encontre a LCR, o status do certificado é considerado como indefinido.
			if(lcr == null)
				return new StatusCertificado(StatusCertificadoEnum.ESTADO_REVOGACAO_INDEFINIDO);

			// Verifica se o certificado foi revogado
			StatusRevogacao statusRevogacao = lcr.getStatusRevogacao(certificado, data);
			// A null status means the certificate is not listed, so it falls through to
			// CERTIFICADO_VALIDO.
			if(statusRevogacao != null)
				return new StatusCertificado(statusRevogacao);

		} catch (Exception e) {
			return new StatusCertificado(StatusCertificadoEnum.ESTADO_REVOGACAO_INDEFINIDO);
		}

		return new StatusCertificado(statusValido);
	}
	
	/**
	 * Verifica se hash &eacute; ICP Brasil.
	 */
	private boolean isRaizICPBrasil(X509Certificado cert) throws IOException {		
		Properties props = new Properties();
		InputStream stream = this.getClass().getClassLoader().getResourceAsStream("x509.old.properties");
		props.load(stream);
		String icpHashes = props.getProperty("certificados.raizes.icpbrasil");
		String[] icpHashesList = icpHashes.split(";");
		for(String hash: icpHashesList) {
			if(hash.equalsIgnoreCase(cert.getHashCertificadoString())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Procura a LCR válida para um certificado.<br/>
	 * Caso:
	 * <ul>
	 * <li>o baixador de LCR esteja definido, a LCR é obtida por ele e substitui a LCR encontrada.</li>
	 * <li>a LCR encontrada não seja válida e o baixador não esteja definido, a exce&ccedil;&atilde;o é lançada.</li>
	 * </ul>
	 * 
	 * @param cert Certificado que a LCR deve ser procurada.
	 * @param data Data de validação da LCR.
	 * @return {@link X509LCR}
	 * @throws Exception
	 */
	private X509LCR buscarLCRValida(X509Certificado cert, Date data) throws Exception {
		X509LCR lcrValida = null;
		
		// Procura a LCR deste certificado
		for (X509LCR lcrIte : lcrs) {
			// An LCR with no key matches any certificate that has an authority key. The loop does
			// not stop, so the last matching LCR wins.
			String chaveAutoridade = UteisCache.getChaveLCR(lcrIte);
			if (chaveAutoridade == null)
				chaveAutoridade = cert.getChaveDaAutoridade();

			if (chaveAutoridade != null
					&& chaveAutoridade.equals(cert.getChaveDaAutoridade())) {
				lcrValida = lcrIte;
			}
		}
			
		// An invalid LCR is tolerated only when a downloader is set, because the downloader
		// replaces it below.
		try {
			// Verifica se a LCR encontrada é válida.
			if (lcrValida != null)
				lcrValida.isValida(data, cert.getDataTermino());
		} catch (Exception e) {
			// Caso o baixador de LCR não esteja definido, mostra a exceção.
			if (baixadorLCR == null)
				throw e;
		}

		// Caso haja definição do baixador de LCR ...
		if (baixadorLCR != null) {
			// Obtém a LCR pelo baixador e verifica sua validade.
			lcrValida = baixadorLCR.baixarLCR(cert);
			// When a downloader is set, its result always replaces the LCR from the list, even if
			// the download returns null.
			if (lcrValida != null)
				lcrValida.isValida(data, cert.getDataTermino());
		}

		return lcrValida;
	}
	
	/**
	 * Seta lista de certificados utilizados na montagem da cadeia de
	 * certifica&ccedil;&atilde;o X.509.
	 * 
	 * @param certificados The certificates to set.
	 */
	public void setCertificados(List<X509Certificado> certificados) {
		this.addCertificados(certificados);
	}
	
	/**
	 * Acrescenta um certificado a lista de certificados utilizados na montagem 
	 * da cadeia de certifica&ccedil;&atilde;o X.509.
	 * 
	 * @param certificados The certificate to set.
	 */
	public void addCertificados(List<X509Certificado> certificados) {
		this.gerenciador.carregarCertificados(certificados);
	}
	
	/**
	 * Acrescenta os certificados de uma estrutura CMS (P7B). 
	 * Certificados s&atilde;o utilizados na montagem 
	 * da cadeia de certifica&ccedil;&atilde;o X.509.
	 * 
	 * @param stream {@link InputStream} da estrutura P7B
	 * 
	 * @throws ExcecaoCadeia
	 */
	public void addCertificados(InputStream stream) throws ExcecaoCadeia {
		try {
			CMSSignedData sig = new CMSSignedData(stream);

			List<X509CertificateHolder> holders = new ArrayList<X509CertificateHolder>();
			// getMatches(null) returns every certificate in the P7B, and entries that are not
			// X509CertificateHolder are skipped.
			for (Object obj : sig.getCertificates().getMatches(null)) {
				if (obj instanceof X509CertificateHolder)
					holders.add((X509CertificateHolder) obj);
			}

			List<X509Certificado> x509Certs = new ArrayList<X509Certificado>();
			for (X509CertificateHolder certificateHolder : holders) {
				X509Certificado x509Cert = new X509Certificado(certificateHolder.getEncoded());
				x509Certs.add(x509Cert);
			}
			
			// Loading happens only after every certificate has decoded, so a decoding error adds
			// nothing.
			this.gerenciador.carregarCertificados(x509Certs);
		} catch (CMSException e) {
			throw new ExcecaoCadeia("Erro ao decodificar estrutura da lista de certificados P7B", "excecao.x509.cadeia.decodificar.p7b.estrutura", e);
		} catch (ExcecaoX509 e) {
			throw new ExcecaoCadeia("Erro ao decodificar certificado da estrutura P7B", "excecao.x509.cadeia.decodificar.p7b.certificado", e);
		} catch (IOException e) {
			throw new ExcecaoCadeia("Erro ao decodificar certificado da estrutura P7B", "excecao.x509.cadeia.decodificar.p7b.certificado", e);
		}
	}
	
	/**
	 * Define lista de LCR contendo a CRL para validar o certificado corrente.
	 * 
	 * @param lcrs {@link List} de {@link X509LCR}
	 * @throws ExcecaoLCRNaoDefinida
	 */
	public void addLCRs(List<X509LCR> lcrs) throws ExcecaoLCRNaoDefinida {
		// A null or empty list is rejected, while null entries inside the list are skipped.
		if (lcrs == null || lcrs.isEmpty())
			throw new ExcecaoLCRNaoDefinida();
		else {
			for (X509LCR x509lcr : lcrs) {
				if(x509lcr != null)
					cacheLCR.put(UteisCache.getChaveLCR(x509lcr), x509lcr);
			}
		}
	}
	
	/**
	 * Define certificado da entidade final.
	 * 
	 * @param certificado The certificado to set.
	 * @throws ExcecaoCertificado 
	 */
	public void setEntidadeFinal(X509Certificado certificado) throws ExcecaoCertificado {
		if(certificado == null)
			throw new ExcecaoCertificado("Certificado entidade final nulo!");
		this.entidadeFinal = certificado;
	}
	
	/**
	 * Define lista de LCR contendo a CRL para validar o certificado corrente.
	 * 
	 * @param lcrs {@link List} de {@link X509LCR}
	 * @throws ExcecaoLCRNaoDefinida 
	 */
	public void setLcrs(List<X509LCR> lcrs) throws ExcecaoLCRNaoDefinida {
		this.addLCRs(lcrs);
	}
	
	/**
	 * Listas de LCR.
	 * 
	 * @return {@link List} de {@link X509LCR}
	 */
	public List<X509LCR> getLCRs() {
		// lcrs is reset to null on each verification, so this returns the LCRs of the last call,
		// or an empty list that it also stores.
		if(lcrs == null)
			lcrs = new ArrayList<X509LCR>();
		return lcrs;
	}
	
	/**
	 * Define o baixador de LCR para validar o certificado corrente.
	 * 
	 * @param baixadorLCR the baixadorLCR to set
	 * @throws ExcecaoCertificado 
	 */
	public void setBaixador(BaixadorDeLCR baixadorLCR) throws ExcecaoCertificado {
		if(baixadorLCR == null)
			throw new ExcecaoCertificado("BaixadorDeLCR n\u00E3o definido!");
		this.baixadorLCR = baixadorLCR;
	}

	/**
	 * Obt&eacute;m o baixador de LCR definido.
	 * 
	 * @return {@link BaixadorDeLCR}
	 */
	public BaixadorDeLCR getBaixador() {
		return baixadorLCR;
	}
	
	/**
	 * Define lista de certificados confi&aacute;veis na montagem da
	 * cadeia de certifica&ccedil;&atilde;o X.509.
	 * 
	 * @param confiaveis {@link List} de {@link X509Certificado}
	 * @throws ExcecaoCertificado 
	 */
	public void setConfiaveis(List<X509Certificado> confiaveis) throws ExcecaoCertificado {
		if(confiaveis == null || confiaveis.isEmpty())
			throw new ExcecaoCertificado("Certificados confi\u00E1veis n\u00E3o definidos!");
		// Replaces the previous trusted list rather than adding to it.
		hashesConfiaveis = new ArrayList<String>();
		for (X509Certificado cert : confiaveis)
			hashesConfiaveis.add(cert.getHashCertificadoString());
	}
	
	/**
	 * Define lista de certificados confi&aacute;veis na montagem da
	 * cadeia de certifica&ccedil;&atilde;o X.509.
	 * 
	 * @param confiaveis is Array of String where is stored Hashes Certificados.
	 * @throws ExcecaoCertificado 
	 */
	public void setConfiaveis(String[] confiaveis) throws ExcecaoCertificado {
		if(confiaveis == null || confiaveis.length == 0) {
			throw new ExcecaoCertificado("Hashes dos certificados confi\u00E1veis n\u00E3o definidos!");
		}
		// Hashes are stored as given, and the root check compares them case-sensitively.
		hashesConfiaveis = new ArrayList<String>();
		for (String hash : confiaveis) {
			hashesConfiaveis.add(hash);
		}
	}
	
	/**
	 * Listas de certificados confi&aacute;veis.
	 * @return the confiaveis
	 */
	public List<String> getConfiaveis() {
		return hashesConfiaveis;
	}
	
	/**
	 * Obt&eacute;m o status da validação de revoga&ccedil;&atilde;o.
	 * 
	 * @return True - habilitado; ou False - desabilitado
	 */
	public boolean isValidarRevogacao() {
		return validarRevogacao;
	}
	
	/**
	 * Define status da validação de revoga&ccedil;&atilde;o.
	 * 
	 * @param validarRevogacao the validarRevogacao to set
	 */
	public void setValidarRevogacao(boolean validarRevogacao) {
		this.validarRevogacao = validarRevogacao;
	}
	
	/**
	 * Obt&eacute;m a cadeia de certificados.
	 * 
	 * @param certificado - {@link X509Certificado}
	 * 
	 * @return {@link List} de {@link X509Certificado}
	 * 
	 * @throws ExcecaoCadeia
	 */
	public List<X509Certificado> getCadeiaCertificacao(X509Certificado certificado) throws ExcecaoCadeia {
		return this.gerenciador.getCadeiaCertificado(certificado);
	}
	
	/**
	 * Limpa certificados (Cadeia) carregados.
	 */
	public void resetCertificados() {
		this.gerenciador.limparCertificados();
	}
	
	/**
	 * Inicializa o cache padr&atilde;o.
	 */
	private void inicializarCache() {
		// Keeps a cache that was already set, and creates the in-memory one only when none exists.
		if (cacheLCR == null) {
			cacheLCR = new CacheX509LCREmMemoria();
		}
	}
	
	/**
	 * Define a por string de hexa da cadeia a lista de cetificados invalidos.
	 * 
	 * @param chaves string of hexa
	 */
	public void setACsNaoConfiaveis(String[] chaves) {
		// Arrays.asList gives a fixed-size list backed by the array, so later writes to the array
		// change the rejected keys.
		acsNaoConfiaveis = Arrays.asList(chaves);
	}
	
	/**
	 * Define a lista de certificados da cadeia a ser invalidada
	 * 
	 * @param certificados {@link X509Certificado} a ser invalidado
	 */
	public void setACsNaoConfiaveis(List<X509Certificado> certificados) {
		// Keys come from getChaveDeEntidade, the same value compared for intermediates during
		// verification.
		this.acsNaoConfiaveis = new ArrayList<String>(certificados.size());
		for (X509Certificado certificado : certificados) {
			this.acsNaoConfiaveis.add(certificado.getChaveDeEntidade());
		}
	}
	
	public List<String> getAcsNaoConfiaveis() {
		return this.acsNaoConfiaveis;
	}
	
	/**
	 * Define se a busca por certificados considera o campo id-ad-caIssuers de Authority Information Access
	 * 
	 * @param obterCertificadosPorAIA
	 */
	public void setObterCertificadosPorAIA( boolean obterCertificadosPorAIA ) {
		gerenciador.setObterCertificadosPorAIA( obterCertificadosPorAIA );
	}
	
	public boolean isObterCertificadosPorAIA( ) {
		return gerenciador.isObterCertificadosPorAIA();
	}
}

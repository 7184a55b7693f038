package br.com.seldetra.x509.cadeia;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.x509.certificado.StatusCertificado;
import br.com.seldetra.x509.certificado.StatusCertificadoEnum;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509CertificadoICPBrasil;
import br.com.seldetra.x509.certificado.atributo.TipoCertificadoAtributo;
import br.com.seldetra.x509.certificado.atributo.X509CertificadoAtributo;
import br.com.seldetra.x509.certificado.atributo.X509CertificadoAtributoCIE;
import br.com.seldetra.x509.certificado.atributo.cache.CacheX509CertificadoEEAEmMemoria;
import br.com.seldetra.x509.certificado.atributo.cache.CacheX509LCAREmMemoria;
import br.com.seldetra.x509.certificado.atributo.cache.ICacheX509LCAR;
import br.com.seldetra.x509.certificado.atributo.excecoes.ExcecaoCertificadoAtributo;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.StatusRevogacao;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCR;
import br.com.seldetra.x509.util.X509Util;

import java.net.Proxy;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Realiza a verificação da cadeia hierárquica de um certificado Atributo, comparando o emissor com uma EEA
 *
 */
@SuppressWarnings("deprecation")
public class VerificadorCadeiaCertificadoAtributo {
	
	private static final Logger logger = LoggerFactory.getLogger(VerificadorCadeiaCertificadoAtributo.class);
	
	private final VerificadorCadeia verificadorCadeia;
	private final EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificados;
	private final EstrategiaDeCacheAbstract<String, X509LCR> cacheLcr;
	private 	  BaixadorDeLCR baixador;
	
	/*	Nestas listas, os hash estão representados em HEXA maiúsculo	*/
	private       List<String> confiaveis =  new ArrayList<String>();
	private       List<String> naoConfiaveis = new ArrayList<String>();
	
	/**
	 * AIA lookup is off by default, while revocation checking is on by default.
	 */
	private boolean obterCertificadosPorAIA;
	private boolean validarRevogacao = true;
	private Proxy proxy;

	/**
	 * Instancia o objeto VerificadorCadeiaCertificadoAtributo
	 * 
	 * @param verificadorCadeia 					Verificador da cadeia dos certificados da AC Emissora de Atributo
	 * @param cacheCertificados 					Cache de certificados. Se nulo, uma instância de {@link CacheX509CertificadoEEAEmMemoria} será criada
	 * @param cacheLcr          					Cache de LCRs. Se nulo, uma instância de {@link CacheX509LCAREmMemoria} será criada
	 */
	public VerificadorCadeiaCertificadoAtributo(VerificadorCadeia verificadorCadeia, 
		EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificados,
		EstrategiaDeCacheAbstract<String, X509LCR> cacheLcr) {
		
		// verificadorCadeia is used on every verification that gets past the null and
		// missing-issuer checks, so it must not be null.
		this.verificadorCadeia = verificadorCadeia;

		if (cacheCertificados != null) {
			this.cacheCertificados = cacheCertificados;
		} else {
			this.cacheCertificados = new CacheX509CertificadoEEAEmMemoria();
		}

		if (cacheLcr != null) {
			this.cacheLcr = cacheLcr;
		} else {
			this.cacheLcr = new CacheX509LCAREmMemoria();
		}
	}
	
	/**
	 * Define o objeto Baixador para obter a LCR em repositórios externos
	 * 
	 * @param baixador
	 */
	public void setBaixador(BaixadorDeLCR baixador) {
		this.baixador = baixador;
	}

	/**
	 * Configura quais são as autoridades confiáveis por AKI, em hexadecimal
	 * 
	 * @param keysHexa
	 */
	public void setConfiaveis(String[] keysHexa) {
		// Each setter replaces the whole list. Null or empty input leaves it empty, and null or
		// empty entries are ignored.
		this.confiaveis = new ArrayList<String>();
		if (keysHexa == null || keysHexa.length == 0) {
			return;
		}
		
		for (String s : keysHexa) {
			if (s != null && !s.isEmpty()) {
				this.confiaveis.add(s);
			}
		}
	}

	/**
	 * Configura quais são as autoridades confiáveis por Certificado
	 * 
	 * @param certificados em {@link java.util.List}
	 */	
	public void setConfiaveis(List<X509Certificado> certificados) {
		this.confiaveis = new ArrayList<String>();
		
		if (certificados == null || certificados.isEmpty()) {
			return;
		}
		
		for (X509Certificado certificado : certificados) {
			if (certificado != null) {
				// Certificates are reduced to the same key hash that verificarConfiabilidade
				// compares against.
				this.confiaveis.add(calcularHashChaveEEA(certificado));
			}
		}
	}

	/**
	 * Configura quais são as autoridades NÃO confiáveis por AKI, em hexadecimal
	 * 
	 * @param keysHexa
	 */
	public void setNaoConfiaveis(String[] keysHexa) {
		this.naoConfiaveis = new ArrayList<String>();
		if (keysHexa == null || keysHexa.length == 0) {
			return;
		}
		
		for (String s : keysHexa) {
			if (s != null && !s.isEmpty()) {
				this.naoConfiaveis.add(s);
			}
		}
	}

	/**
	 * Configura quais são as autoridades NÃO confiáveis
	 * 
	 * @param certificados em {@link java.util.List}
	 */	
	public void setNaoConfiaveis(List<X509Certificado> certificados) {
		this.naoConfiaveis = new ArrayList<String>();
		
		if (certificados == null || certificados.isEmpty()) {
			return;
		}
		
		for (X509Certificado certificado : certificados) {
			if (certificado != null) {
				this.naoConfiaveis.add(calcularHashChaveEEA(certificado));
			}
		}
	}

	public void setObterCertificadosPorAIA(boolean obterCertificadosPorAIA) {
		this.obterCertificadosPorAIA = obterCertificadosPorAIA;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	public void setValidarRevogacao(boolean validarRevogacao) {
		this.validarRevogacao = validarRevogacao;
	}

	/**
	 * Verifica a cadeia de um certificado Atributo
	 * 
	 * @param certificadoAtributo
	 * @param dataValidacao
	 * @return {@link StatusCadeia}
	 */	
	public StatusCadeia verificarCertificado(X509CertificadoAtributo certificadoAtributo, Date dataValidacao) {
		return verificarCadeiaAtributo(certificadoAtributo, null, dataValidacao, null, false);
	}
	
	/**
	 * Verifica a cadeia de um certificado Atributo
	 * 
	 * @param certificadoAtributo
	 * @param certificadoVinculo
	 * @param dataValidacao
	 * @return {@link StatusCadeia}
	 */	
	public StatusCadeia verificarCertificado(X509CertificadoAtributo certificadoAtributo, X509Certificado certificadoVinculo, 
			Date dataValidacao) {
		return verificarCadeiaAtributo(certificadoAtributo, certificadoVinculo, dataValidacao, null, false);
	}

	/**
	 * Verifica a cadeia de um certificado Atributo
	 * 
	 * @param certificadoAtributo
	 * @param dataValidacao
	 * @param propositoEsperado
	 * @return {@link StatusCadeia}
	 */	
	public StatusCadeia verificarCertificado(X509CertificadoAtributo certificadoAtributo, Date dataValidacao, TipoCertificadoAtributo propositoEsperado) {
		return verificarCadeiaAtributo(certificadoAtributo, null, dataValidacao, propositoEsperado, false);
	}

	/**
	 * Verifica a cadeia de um certificado Atributo
	 * 
	 * @param certificadoAtributo
	 * @param certificadoVinculo
	 * @param dataValidacao
	 * @param propositoEsperado
	 * @return {@link StatusCadeia}
	 */	
	public StatusCadeia verificarCertificado(X509CertificadoAtributo certificadoAtributo, X509Certificado certificadoVinculo, 
			Date dataValidacao, TipoCertificadoAtributo propositoEsperado) {
		return verificarCadeiaAtributo(certificadoAtributo, certificadoVinculo, dataValidacao, propositoEsperado, false);
	}

	/**
	 * Verifica a cadeia de um certificado Atributo
	 * 
	 * @param certificadoAtributo - Certificado a ser verificado
	 * @param dataValidacao
	 * @return {@link StatusCadeia}
	 */	
	public StatusCadeia verificarCertificadoICPBrasil(X509CertificadoAtributo certificadoAtributo, Date dataValidacao) {
		return verificarCadeiaAtributo(certificadoAtributo, null, dataValidacao, null, true);
	}
	
	/**
	 * Verifica a cadeia de um certificado Atributo
	 * 
	 * @param certificadoAtributo - Certificado a ser verificado
	 * @param certificadoVinculo  - Certificado do titular (holder) do atributo a ser verificado, utilizado para verificar
	 * o vínculo do atributo com esse certificado
	 * @param dataValidacao
	 * @return {@link StatusCadeia}
	 */	
	public StatusCadeia verificarCertificadoICPBrasil(X509CertificadoAtributo certificadoAtributo, X509Certificado certificadoVinculo, 
			Date dataValidacao) {
		return verificarCadeiaAtributo(certificadoAtributo, certificadoVinculo, dataValidacao, null, true);
	}

	/**
	 * Verifica a cadeia de um certificado Atributo
	 * 
	 * @param certificadoAtributo
	 * @param dataValidacao
	 * @param propositoEsperado
	 * @return {@link StatusCadeia}
	 */	
	public StatusCadeia verificarCertificadoICPBrasil(X509CertificadoAtributo certificadoAtributo, Date dataValidacao, TipoCertificadoAtributo propositoEsperado) {
		return verificarCadeiaAtributo(certificadoAtributo, null, dataValidacao, propositoEsperado, true);
	}

	/**
	 * Verifica a cadeia de um certificado Atributo
	 * 
	 * @param certificadoAtributo
	 * @param certificadoVinculo
	 * @param dataValidacao
	 * @param propositoEsperado
	 * @return {@link StatusCadeia}
	 */	
	public StatusCadeia verificarCertificadoICPBrasil(X509CertificadoAtributo certificadoAtributo, X509Certificado certificadoVinculo, 
			Date dataValidacao, TipoCertificadoAtributo propositoEsperado) {
		return verificarCadeiaAtributo(certificadoAtributo, certificadoVinculo, dataValidacao, propositoEsperado, true);
	}

	
	/**
	 * Responsável pela validação da cadeia de um certificado atributo passado
	 * 
	 * @param certificadoAtributo
	 * @param certificadoVinculo
	 * @param data
	 * @return
	 */
	private StatusCadeia verificarCadeiaAtributo(final X509CertificadoAtributo certificadoAtributo, final X509Certificado certificadoVinculo, 
			final Date data, final TipoCertificadoAtributo propositoEsperado, final boolean icpBrasil) {

		StatusCadeia status = criarStatusCadeia(certificadoAtributo, propositoEsperado);
		X509Certificado emissor;
		
		// Short-circuit order matters: the issuer is looked up only after the attribute is known
		// to be non-null, because the lookup reads the attribute's authority key. When the whole
		// condition is false, both calls have run and emissor is assigned.
		if (verificarAtributoInformado(certificadoAtributo, status)
				|| verificarCadeiaIncompleta(status, emissor = obterCertificadoEmissor(certificadoAtributo))) {
			
			return status;
		}
		
		// A null validation date means the current time.
		Date dataValidacao = (data != null) ? data : new Date();
		
		// The status built by criarStatusCadeia is replaced here by the issuer's chain status, so
		// the attribute and the expected purpose have to be set again just below.
		status = (icpBrasil) ? verificadorCadeia.verificarCadeiaICPBrasil(emissor, dataValidacao) :
			verificadorCadeia.verificarCadeia(emissor, dataValidacao);
		
		status.setCertificadoAtributo(certificadoAtributo);
		status.setTipoCertificadoAtributo(propositoEsperado);
		
		
		StatusCertificado statusCertificadoAtributo = null;		
		// If the issuer's own chain is not valid, the attribute is never examined further and is
		// reported as CADEIA_CERTIFICACAO_INVALIDA.
		if (status.getStatusEntidadeFinal().getStatusCertificado() 
				!= StatusCertificadoEnum.CERTIFICADO_VALIDO) {
			
			statusCertificadoAtributo = new StatusCertificado(
					StatusCertificadoEnum.CADEIA_CERTIFICACAO_INVALIDA);
			status.setStatusCertificadoAtributo(statusCertificadoAtributo);
			return status;
		}
		
		// Trust is checked before purpose, and both before any check on the attribute itself. Each
		// failure has already filled in the status.
		if (!verificarConfiabilidade(emissor, status)) {
			return status;
		}

		if (!verificarPropositoEEA(status, emissor, icpBrasil)) {
			return status;
		}

		statusCertificadoAtributo = calcularStatusCertificado(
				certificadoAtributo,
				certificadoVinculo,
				emissor, 
				dataValidacao, 
				propositoEsperado);
					
		status.setStatusCertificadoAtributo(statusCertificadoAtributo);
		return status;
	}


	/* ************************ Métodos Privados - Chamados pelo método principal 'verificarCadeiaAtributo' ************************ */
	
	/**
	 * Cria uma instância do {@link StatusCadeia}
	 * 
	 * @param certificadoAtributo
	 * @param propositoEsperado
	 * @return
	 */
	private static StatusCadeia criarStatusCadeia(X509CertificadoAtributo certificadoAtributo,
			TipoCertificadoAtributo propositoEsperado) {
		
		final StatusCadeia status;
		status = new StatusCadeia();

		status.setCertificadoAtributo(certificadoAtributo);
		status.setTipoCertificadoAtributo(propositoEsperado);

		return status;
	}
		
	/**
	 * Verifica se o certificado do emissor é conhecido. Verifica se deve ser obtido através da extensão AIA (Authority Information Access)
	 * 
	 * @param certificadoAtributo
	 * @return
	 */
	private X509Certificado obterCertificadoEmissor(X509CertificadoAtributo certificadoAtributo) {
		// The certificate cache is keyed by the attribute's authority key, not by any hash
		// computed in this class.
		X509Certificado certificado = cacheCertificados.get(certificadoAtributo.getChaveDaAutoridade());
		
		List<X509Certificado> cadeiaDoAIA;
		
		// The AIA download happens only on a cache miss and only when
		// setObterCertificadosPorAIA(true) was called. Without it, an unknown issuer yields
		// CADEIA_CERTIFICACAO_INCOMPLETA.
		if (certificado == null && obterCertificadosPorAIA) {
			cadeiaDoAIA = X509Util.getCadeiaPorAIA(certificadoAtributo, proxy);
			if (cadeiaDoAIA != null) {
				// The last certificate of the AIA chain is taken as the issuer. It is cached under
				// the same authority key, so the next lookup is a cache hit.
				certificado = cadeiaDoAIA.get(cadeiaDoAIA.size() - 1);
				cacheCertificados.put(certificadoAtributo.getChaveDaAutoridade(), certificado);					
			}
		}
		
		return certificado;
	}
	
	
	/**
	 * Verifica se o certificado do emissor atende ao propósito de EEA
	 * 
	 * @param status
	 * @param emissor
	 * @param icpBrasil
	 * @return
	 */
	private boolean verificarPropositoEEA(final StatusCadeia status, final X509Certificado emissor, boolean icpBrasil) {	
		// Any exception, whether from wrapping the certificate or from atendePropositoEEA, counts
		// as a purpose failure. The issuer entry is marked CERTIFICADO_PROPOSITO_INVALIDO.
		try {
			final X509CertificadoICPBrasil x509Icp;
			x509Icp = new X509CertificadoICPBrasil(emissor);
			x509Icp.atendePropositoEEA(icpBrasil);
		}
		catch (Exception e) {
			status.replaceStatusCertificado(emissor, new StatusCertificado(
					StatusCertificadoEnum.CERTIFICADO_PROPOSITO_INVALIDO));
			status.setStatusCertificadoAtributo(new StatusCertificado(
					StatusCertificadoEnum.CADEIA_CERTIFICACAO_INVALIDA));
			
			return false;
		}

		return true;
	}


	/**
	 * Verifica se o certificado do emissor  foi localizado na tentativa da obtenção da cadeia de certificados da AC Atributo	
	 *  
	 * @param status
	 * @param emissor
	 * @return
	 */
	private static boolean verificarCadeiaIncompleta(final StatusCadeia status, final X509Certificado emissor) {
		if (emissor == null) {
			status.setStatusCertificadoAtributo(new StatusCertificado(
					StatusCertificadoEnum.CADEIA_CERTIFICACAO_INCOMPLETA));
			return true;
		}
		return false;
	}

	
	/**
	 * Verifica se o certificado do Atributo foi passado	
	 * 
	 * @param certificadoAtributo
	 * @param status
	 * @return
	 */	
	private static boolean verificarAtributoInformado(X509CertificadoAtributo certificadoAtributo,
			StatusCadeia status) {
		
		if (certificadoAtributo == null) {
			// This clears the attribute that criarStatusCadeia already set, so a missing attribute
			// is reported as CERTIFICADO_NAO_INFORMADO with no attribute attached.
			status.setCertificadoAtributo(null);
			status.setStatusCertificadoAtributo(new StatusCertificado(
					StatusCertificadoEnum.CERTIFICADO_NAO_INFORMADO));
			return true;
		}
		return false;
	}
	
	
	/**
	 * Adiciona o status de propósito inválido ao certificado do emissor	

	 * @param emissor
	 * @param status
	 * @return
	 */		
	private static boolean rejeitarPropositoInvalido(X509Certificado emissor, StatusCadeia status) {
		status.replaceStatusCertificado(emissor, new StatusCertificado(
				StatusCertificadoEnum.CERTIFICADO_PROPOSITO_INVALIDO));
		status.setStatusCertificadoAtributo(new StatusCertificado(
				StatusCertificadoEnum.CADEIA_CERTIFICACAO_INVALIDA));
		return false;
	}
	
	
	/**
	 * Adiciona o status de certificado não confiavel ao certificado do emissor	

	 * @param emissor
	 * @param status
	 * @return
	 */	
	private boolean verificarConfiabilidade(X509Certificado emissor, StatusCadeia status) {
		final String chave = calcularHashChaveEEA(emissor);
		
		// The issuer must be in confiaveis and also absent from naoConfiaveis. An empty confiaveis
		// list rejects every issuer. Matching is exact string comparison, so hex entries given to
		// setConfiaveis(String[]) must be uppercase to match the value computed here.
		if (!confiaveis.contains(chave)) {
			status.replaceStatusCertificado(emissor, 
					new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_NAO_CONFIAVEL));
			status.setStatusCertificadoAtributo(
					new StatusCertificado(StatusCertificadoEnum.CADEIA_CERTIFICACAO_INVALIDA));
			return false;
			
		} else if (naoConfiaveis.contains(chave)) {
			status.replaceStatusCertificado(emissor, 
					new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_NAO_CONFIAVEL));
			status.setStatusCertificadoAtributo(
					new StatusCertificado(StatusCertificadoEnum.CADEIA_CERTIFICACAO_INVALIDA));
			return false;
			
		}
		return true;
	}

	
	/**
	 * Calcula o hash da chave do emissor	
	 * 
	 * @param emissor
	 * @return
	 */
	private static String calcularHashChaveEEA(final X509Certificado emissor) {
		try {
			final AuthorityKeyIdentifierStructure eeaIdentifier;
			// The identifier is derived from the issuer's public key. Every byte becomes two hex
			// characters, so bytes 0x0A 0xFF give "0AFF".
			eeaIdentifier = new AuthorityKeyIdentifierStructure(
					emissor.getX509Certificate().getPublicKey());
			final byte[] eeaHash = eeaIdentifier.getKeyIdentifier();
			return new String(Hex.encode(eeaHash)).toUpperCase();
			
		} catch (final InvalidKeyException e) {
			// A key that cannot be processed is logged and yields an empty string instead of an
			// exception.
			logger.error("Erro ao calcular o hash da chave da EEA.", e);
			return "";
		}
	}
	
	/**
	 * Finaliza a atualização da cadeia do Atributo
	 * 
	 * @param atributo
	 * @param certificadoVinculo
	 * @param emissor
	 * @param dataValidacao
	 * @param propositoEsperado
	 * @return
	 */
	private StatusCertificado calcularStatusCertificado(final X509CertificadoAtributo atributo,
			 final X509Certificado certificadoVinculo,
			 final X509Certificado emissor,
			 final Date dataValidacao,
			 final TipoCertificadoAtributo propositoEsperado) {
	
		// Checks run in a fixed order and the first failure wins: signature, holder binding,
		// validity at dataValidacao, expected purpose, then revocation.
		if (!atributo.isEmitido(emissor)) {
			return new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_ASSINATURA_INVALIDA);
		}
		// Binding is checked only when a holder certificate was given. The overloads without
		// certificadoVinculo skip it.
		if (certificadoVinculo != null && !atributo.isVinculado(certificadoVinculo)) {
			return new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_ATRIBUTO_VINCULO_INVALIDO);
		}
		
		final StatusCertificadoEnum status;
		if ((status = atributo.isValido(dataValidacao)) != StatusCertificadoEnum.CERTIFICADO_VALIDO) {
			return new StatusCertificado(status);
		}
		
		// A null expected purpose skips this check. Only CIE has a specific rule.
		if (propositoEsperado != null) {
			if (propositoCieInvalido(atributo, propositoEsperado)) {
				return new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_PROPOSITO_INVALIDO);
			}
		}
		
		// Revocation is skipped when the attribute itself asks for it or when
		// setValidarRevogacao(false) was called. Otherwise, a missing, expired or foreign LCAR
		// gives ESTADO_REVOGACAO_INDEFINIDO, never CERTIFICADO_VALIDO.
		if (!atributo.isNaoVerificarRevogacao() && validarRevogacao) {
			final X509LCR lcar;
			if ((lcar = this.obterLCR(atributo, dataValidacao)) != null && lcar.isEmitida(emissor)) {
				final StatusRevogacao statusRevogacao;
				// A null revocation status means the serial number is not listed, so the attribute
				// is valid.
				if ((statusRevogacao = lcar.getStatusRevogacao(atributo.getNumeroSerial(), dataValidacao)) != null) {
					return new StatusCertificado(statusRevogacao);
				}
				return new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_VALIDO);
				
			} else {
				return new StatusCertificado(StatusCertificadoEnum.ESTADO_REVOGACAO_INDEFINIDO);
			}
		}
		
		return new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_VALIDO);
	}

	/**
	 * Verifica se o OID de propósito CIE está válido
	 * 
	 * @param x509Cert
	 * @param propositoEsperado
	 * @return
	 */
	private static boolean propositoCieInvalido(X509CertificadoAtributo x509Cert, TipoCertificadoAtributo propositoEsperado) {
		// This is true only when CIE is expected and the attribute does not carry it. Any other
		// expected purpose always passes here.
		return (propositoEsperado == TipoCertificadoAtributo.CIE && !isAtributoCIE(x509Cert));
	}

	/**
	 * Verifica se OID de propósito CIE
	 * 
	 * @param x509CertAtributo
	 * @return
	 */	
	private static boolean isAtributoCIE(X509CertificadoAtributo x509CertAtributo) {
		try {
			final X509CertificadoAtributoCIE x509AtributoCie = new X509CertificadoAtributoCIE(x509CertAtributo);
			return x509AtributoCie.isCIE();
		
		} catch (ExcecaoCertificadoAtributo e) {
			logger.error("Erro ao processar atributos CIE.", e);
			return false;
		}
	}
	
	/**
	 * Calcula a situação de revogação do Atributo
	 * 
	 * @param atributo
	 * @param emissor
	 * @param dataValidacao
	 * @return {@link StatusCertificado}
	 */
	private StatusCertificado calcularStatusRevogacao(final X509CertificadoAtributo atributo, 
				final X509Certificado emissor, final Date dataValidacao) {
		
		final X509LCR lcar;
		if ((lcar = this.obterLCR(atributo, dataValidacao)) != null && lcar.isEmitida(emissor)) {
			final StatusRevogacao statusRevogacao;
			if ((statusRevogacao = lcar.getStatusRevogacao(atributo.getNumeroSerial(), dataValidacao)) != null) {
				return new StatusCertificado(statusRevogacao);
			}
			return new StatusCertificado(StatusCertificadoEnum.CERTIFICADO_VALIDO);
			
		} else {
			return new StatusCertificado(StatusCertificadoEnum.ESTADO_REVOGACAO_INDEFINIDO);
		}
	}

	/**
	 * Obtém a LCR do Atributo em cache ou, não existindo, via {@link BaixadorDeLCR}
	 * 
	 * @param atributo
	 * @param dataValidacao
	 * @return
	 */
	private X509LCR obterLCR(X509CertificadoAtributo atributo, Date dataValidacao) {
		// Obtem uma LCR do atributo informado através do cache
		X509LCR lcr;
		// A cacheLcr passed to the constructor must implement ICacheX509LCAR, otherwise this cast
		// throws ClassCastException on the first revocation check.
		if ((lcr = ((ICacheX509LCAR)cacheLcr).getLCAR(atributo, dataValidacao)) == null) {
			// Caso não tenha no cache, tenta baixar a LCR
			if (baixador != null) {
				try {
					// A downloaded list is not stored in cacheLcr here. A download failure is
					// logged at debug level only and leaves lcr null.
					lcr = baixador.baixar(atributo.getURLLCR());
				} catch (final Exception e) {
					logger.debug("Erro ao baixar LCR", e);
					lcr = null;
				}
			}
		}
		// Validamos a LCR
		if (lcr != null) {
			try {
				// isValida reports failure by throwing ExcecaoLCR, and its return value is not
				// used. A list that fails is dropped, so the result becomes indeterminate.
				lcr.isValida(dataValidacao, atributo.getFimValidade());
			} catch (final ExcecaoLCR e) {
				logger.debug("Erro fora da validade", e);
				lcr = null;
			}
		}
		return lcr;
	}	
}

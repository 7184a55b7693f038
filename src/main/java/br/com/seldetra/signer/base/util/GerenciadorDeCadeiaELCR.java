package br.com.seldetra.signer.base.util;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.cadeia.excecoes.ExcecaoCadeia;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmArquivo;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmMemoria;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmArquivo;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmMemoria;
import br.com.seldetra.x509.lcr.cache.ICacheX509LCR;
import br.com.seldetra.x509.ocsp.ClienteOCSP;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.ocsp.cache.CacheRespostaOCSPEmMemoria;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.verificador.ocsp.VerificadorOCSP;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.ocsp.CertificateID;

/**
 * Classe para gerência de Cadeia, Listas de Certificados Revogados (LCR), Repositórios de certificados auxiliares em
 * assinatura ou verificação de assinaturas digitais.
 */
public class GerenciadorDeCadeiaELCR {
	private EstrategiaDeCacheAbstract<String, X509LCR> lcrCache;
	private CacheRespostaOCSPEmMemoria ocspCache = new CacheRespostaOCSPEmMemoria();
	private GerenciadorCadeiaCertificacao chainManager;

	private BaixadorDeLCR lcrDownloader;
	private ClienteOCSP ocspClient;
	private IRepositorio repositorio;

	private boolean downloadLcr;
	private boolean downloadChain;
	private boolean downloadOcsp;

	private Date dataVerificacao;
	private List<X509Certificado> cadeia;
	private List<X509LCR> lcrs;
	private RespostaOCSP respostaOcsp;
	
	/* Flag para informar se a cadeia pode ser considerada completa ou não. */
	private boolean cadeiaCompleta;

	/**
	 * The file cache is preferred; if creating it throws ExcecaoCache, an in-memory cache is used
	 * instead. The same fallback applies to both the CRL cache and the certificate cache.
	 */
	public GerenciadorDeCadeiaELCR() {
		try {
			lcrCache = new CacheX509LCREmArquivo();
		} catch (ExcecaoCache e) {
			lcrCache = new CacheX509LCREmMemoria();
		}
		try {
			chainManager = new GerenciadorCadeiaCertificacao(new CacheX509CertificadoEmArquivo());
		} catch (ExcecaoCache e) {
			chainManager = new GerenciadorCadeiaCertificacao(new CacheX509CertificadoEmMemoria());
		}
		ocspCache = new CacheRespostaOCSPEmMemoria();
	}

	public GerenciadorDeCadeiaELCR(EstrategiaDeCacheAbstract<String, X509Certificado> edca, EstrategiaDeCacheAbstract<String, X509LCR> lcrCache) {
		if (edca != null) {
			chainManager = new GerenciadorCadeiaCertificacao(edca);
		} else {
			try {
				chainManager = new GerenciadorCadeiaCertificacao(new CacheX509CertificadoEmArquivo());
			} catch (ExcecaoCache e) {
				chainManager = new GerenciadorCadeiaCertificacao(new CacheX509CertificadoEmMemoria());
			}
		}
		if (lcrCache != null) {
			this.lcrCache = lcrCache;
		} else {
			try {
				this.lcrCache = new CacheX509LCREmArquivo();
			} catch (ExcecaoCache e) {
				this.lcrCache = new CacheX509LCREmMemoria();
			}
		}
		ocspCache = new CacheRespostaOCSPEmMemoria();
	}

	/**
	 * This constructor does not reassign ocspCache, so the instance from the field initializer
	 * stays in use.
	 */
	public GerenciadorDeCadeiaELCR(GerenciadorCadeiaCertificacao chainManager, EstrategiaDeCacheAbstract<String, X509LCR> lcrCache) {
		if (chainManager != null) {
			this.chainManager = chainManager;
		} else {
			try {
				this.chainManager = new GerenciadorCadeiaCertificacao(new CacheX509CertificadoEmArquivo());
			} catch (ExcecaoCache e) {
				this.chainManager = new GerenciadorCadeiaCertificacao(new CacheX509CertificadoEmMemoria());
			}
		}
		if (lcrCache != null) {
			this.lcrCache = lcrCache;
		} else {
			try {
				this.lcrCache = new CacheX509LCREmArquivo();
			} catch (ExcecaoCache e) {
				this.lcrCache = new CacheX509LCREmMemoria();
			}
		}
	}

	public GerenciadorCadeiaCertificacao getGerenciadorDeCadeia() {
		return chainManager;
	}

	/**
	 * This replaces the whole chain manager, not just its cache, so a manager passed to the
	 * constructor is discarded.
	 */
	public void setCacheCadeia(EstrategiaDeCacheAbstract<String, X509Certificado> edca) {
		chainManager = new GerenciadorCadeiaCertificacao(edca);
	}

	public EstrategiaDeCacheAbstract<String, X509LCR> getCacheLCR() {
		return lcrCache;
	}

	public void setCacheLCR(EstrategiaDeCacheAbstract<String, X509LCR> lcrCache) {
		if (lcrCache != null)
			this.lcrCache = lcrCache;
		else
			try {
				this.lcrCache = new CacheX509LCREmArquivo();
			} catch (ExcecaoCache e) {
				this.lcrCache = new CacheX509LCREmMemoria();
			}
	}

	public CacheRespostaOCSPEmMemoria getCacheOCSP() {
		return ocspCache;
	}

	public void setCacheOCSP(CacheRespostaOCSPEmMemoria ocspCache) {
		this.ocspCache = ocspCache;
	}

	/**
	 * The downloader is bound to the CRL cache current at its first creation. A later setCacheLCR
	 * does not change which cache it uses.
	 */
	public BaixadorDeLCR getBaixadorLCR() {
		if (lcrDownloader == null) {
			this.lcrDownloader = new BaixadorDeLCR(lcrCache);
		}
		return lcrDownloader;
	}

	public void setBaixadorLCR(BaixadorDeLCR lcrDownloader) {
		this.lcrDownloader = lcrDownloader;
	}

	public ClienteOCSP getClienteOCSP() {
		if (ocspClient == null)
			ocspClient = new ClienteOCSP();
		return ocspClient;
	}

	public void setClienteOCSP(ClienteOCSP ocspClient) {
		this.ocspClient = ocspClient;
	}

	public IRepositorio getRepositorio() {
		return repositorio;
	}

	public void setRepositorio(IRepositorio repositorio) {
		this.repositorio = repositorio;
	}

	public boolean isBaixarLCR() {
		return this.downloadLcr;
	}

	public void setBaixarLCR(boolean baixarLCR) {
		this.downloadLcr = baixarLCR;
	}

	public boolean isBaixarCadeia() {
		return this.downloadChain;
	}

	public void setBaixarCadeia(boolean baixarCadeia) {
		this.downloadChain = baixarCadeia;
	}

	public boolean isBaixarOCSP() {
		return this.downloadOcsp;
	}

	public void setBaixarOCSP(boolean baixarOCSP) {
		this.downloadOcsp = baixarOCSP;
	}

	public void setDataDeVerificacao(Date data) {
		dataVerificacao = data;
	}

	/**
	 * Retorna a cadeia de certificação do <b>certificado</b>.</br>
	 * A obtenção da cadeia de certificação segue a seguinte prioridade:
	 * </br>1º - Através do gerenciador de cadeia de certificação.
	 * </br>2º - Através do repositório passado a esta classe.
	 * </br>3º - Caso o sistema seja configurado para tal, utilize o proxy do gerenciador de cadeia
	 * de certificação para obter os elos faltantes da cadeia de certificação através da extensão AIA.
	 * </br>
	 * @param certificado {@link X509Certificado} Alvo da obtenção da respectiva cadeia de certificação.
	 * @return {@link List}<{@link X509Certificado}> de elos da cadeia de certificação.
	 * @throws ExcecaoSigner Lançada caso não seja possível obter a cadeia de certificação ou a mesma esteja incompleta.
	 */
	public List<X509Certificado> getCadeia(X509Certificado certificado) throws ExcecaoSigner {
		// Each lookup step sets this flag, so a value left from a previous call would wrongly skip
		// the repository and AIA steps.
		cadeiaCompleta = Boolean.FALSE; /* Resetando o valor da variável de controle. */
		List<X509Certificado> cadeia = new ArrayList<>();
		// The manager's own AIA setting is saved here and restored on both the success and
		// exception paths.
		boolean obterCertificadosPorAIA = chainManager.isObterCertificadosPorAIA();
		chainManager.setObterCertificadosPorAIA(downloadChain);		
		try {
			cadeia = obterCadeiaGerenciador(certificado);
			
			/* Se a cadeia ainda não está completa. */
			if(!cadeiaCompleta) {
				/* Utilizando o repositório caso ele tenha sido definido. */
				if (repositorio != null) {
					// The repository result replaces the manager's result even when it is empty.
					cadeia = obterCadeiaRepositorio(certificado);
				}
			}
			/* Se a cadeia ainda não está completa e a configuração de obter a partir de AIA estiver ativa. */
			if(!cadeiaCompleta && downloadChain) {
				// The AIA result replaces any earlier partial chain. A null or empty result leaves
				// the chain incomplete, and validarCadeia then rejects it.
				cadeia = X509Util.getCadeiaPorAIA(certificado, chainManager.getProxy());
				if(cadeia != null && !cadeia.isEmpty()) {
					// Ordering is needed so that the last element is the root checked below.
					cadeia = X509Util.ordenarCadeiaCertificacaoRepositorio(certificado, cadeia);
					chainManager.carregarCertificados(cadeia);
					/* A verificação por cadeia auto-assinada simples é ok pois
					 * o método ordenarCadeiaCertificacaoRepositorio já está sendo
					 * usado no certificado.
					 */
					if(!cadeia.isEmpty() && cadeia.get(cadeia.size() - 1).isAutoAssinadoSimples()) {
						cadeiaCompleta = Boolean.TRUE;
					}
				}
			}		
		} catch (Exception e) {			
			/* Qualquer exceção será tratada aqui. */
			this.cadeia = new ArrayList<>();
			/* alterando de volta o valor para quando chegou. */
			chainManager.setObterCertificadosPorAIA(obterCertificadosPorAIA);
			// this.cadeia is emptied so that getCadeia() does not return a chain from an earlier
			// call after a failure.
			throw new ExcecaoSigner("excecao.signer.cadeia.obter", e);
		}
		/* alterando de volta o valor para quando chegou. */
		chainManager.setObterCertificadosPorAIA(obterCertificadosPorAIA);
		// Validation runs before the target certificate is removed. The returned and stored list
		// therefore holds only its issuers.
		validarCadeia(cadeia);
		/* Removendo o certificado passado da cadeia. */
		cadeia.remove(certificado);
		this.cadeia = cadeia;
		return cadeia;	
	}
	
	/**
	 * Valida a cadeia de certificado com base na flag {@link #cadeiaCompleta} e o próprio tamanho da cadeia.
	 * @param cadeia {@link X509Certificado} cadeia de certificação a ser validada.
	 * @throws ExcecaoSigner Caso a cadeia seja {@code null} ou vazia ou caso a flag de controle {@link #cadeiaCompleta} esteja {@code false}.
	 */
	private void validarCadeia(List<X509Certificado> cadeia) throws ExcecaoSigner {
		if (cadeia == null || cadeia.isEmpty()) {
			throw new ExcecaoSigner("excecao.signer.cadeia.vazia");
		}
		if (!cadeiaCompleta) {
			throw new ExcecaoSigner("excecao.signer.cadeia.incompleta");
		}
	}

	/**
	 * Obtém a cadeia de certificados para o certificado a ser verificado utilizando o repositório de certificados fornecido
	 * para classe.
	 * @param certificado {@link X509Certificado} Certificado alvo da obtenção da cadeia.
	 * @return {@link List}<{@link X509Certificado}> de certificados para o certificado a ser verificado. 
	 */
	private List<X509Certificado> obterCadeiaRepositorio(X509Certificado certificado) {
		List<X509Certificado> cadeia = new ArrayList<>();
		try {
			cadeia = repositorio.getCadeiaCertificacao(certificado);
			chainManager.carregarCertificados(cadeia);
		} catch (Exception e) {
		}
		// The chain counts as complete only when its last element is self-signed. An exception
		// from the repository leaves the list empty and therefore incomplete.
		this.cadeiaCompleta = cadeia.isEmpty() ? false : cadeia.get(cadeia.size() - 1).isAutoAssinadoSimples();
		return  cadeia;
	}

	/**
	 * Obtém a cadeia de certificados para o certificado utilizando o gerenciador de cadeia. 
	 * @param certificado {@link X509Certificado} alvo da obtenção da cadeia de certificação.
	 * @return {@link List}<{@link X509Certificado}> de elos da cadeia de certificação do certificado informado.
	 */
	private List<X509Certificado> obterCadeiaGerenciador(X509Certificado certificado) {
		List<X509Certificado> cadeia = new ArrayList<>();
		try {
			cadeia = chainManager.getCadeiaCertificado(certificado);
			// Any chain the manager returns without ExcecaoCadeia is taken as complete, and its
			// root is not checked here.
			this.cadeiaCompleta = Boolean.TRUE;
		} catch (ExcecaoCadeia e) {
		}
		return cadeia;
	}

	public List<X509Certificado> getCadeia() {
		if (cadeia != null) {
			return cadeia;
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * Método que indica se a cadeia é auto assinada.
	 * @param cadeia cadeia de certificação a ser verificada.
	 * @return {@link Boolean} indicando se a cadeia é auto assinada.
	 */
	private static boolean isCadeiaAutoAssinada(List<X509Certificado> cadeia) {
		if (cadeia.isEmpty()) {
			return false;
		}
		if (cadeia.get(cadeia.size() - 1).isAutoAssinadoSimples()) {
			return true;
		}
		return false;
	}

	public List<X509LCR> getLCR(List<X509Certificado> cadeia) throws ExcecaoSigner {
		// Without an explicit verification date, the current time is used.
		Date dataVerificacao = (this.dataVerificacao != null) ? this.dataVerificacao : new Date();
		List<X509LCR> lcrs = cacheLCRObterLCRs(cadeia, dataVerificacao);
		// One CRL is expected per certificate except the last (the root). For example, leaf,
		// intermediate and root need 2 CRLs.
		boolean cadeiaLcrsCompleta = lcrs.size() == (cadeia.size() - 1);
		if (!cadeiaLcrsCompleta && downloadLcr) {
			// When the cache gives fewer CRLs than expected, the cached ones are discarded and all
			// are downloaded again. Failed downloads are skipped, so the result may still be
			// partial. Only an entirely empty result throws.
			lcrs = new ArrayList<>();
			if (lcrDownloader == null) {
				lcrDownloader = new BaixadorDeLCR(lcrCache);
			}
			for (int i = 0; i < (cadeia.size() - 1); i++) {
				try {
					lcrs.add(lcrDownloader.baixarLCR(cadeia.get(i)));
				} catch (Exception e) {
				}
			}
		}
		if (lcrs.isEmpty()) {
			throw new ExcecaoSigner("excecao.signer.lcr.vazia");
		} 
		this.lcrs = lcrs;
		return lcrs;
	}

	private List<X509LCR> cacheLCRObterLCRs(List<X509Certificado> certificados, Date data) {
		// This cast only works when the configured CRL cache also implements ICacheX509LCR.
		// Otherwise it throws ClassCastException.
		ICacheX509LCR i = (ICacheX509LCR) this.lcrCache;
		return i.getLCRs(certificados, data);
	}

	public List<X509LCR> getLCRs() {
		if (lcrs != null) {
			return lcrs;
		} else {
			return new ArrayList<>();
		}
	}

	public RespostaOCSP getRespostaOCSP(X509Certificado certificado, X509Certificado emissor) throws ExcecaoSigner {
		try {
			// The field is cleared first, so a failing call never leaves the previous response
			// readable through getRespostaOCSP().
			this.respostaOcsp = null;
			Date dataVerificacao = (this.dataVerificacao != null) ? this.dataVerificacao : new Date();
			String idOCSP = calcularIdOCSP(certificado, emissor);
			RespostaOCSP respostaOCSP = (idOCSP != null) ? (RespostaOCSP) ocspCache.get(idOCSP) : null;
			if (respostaOCSP == null && downloadOcsp) {
				if (ocspClient == null) {
					ocspClient = new ClienteOCSP();
				}
				// Earlier entries are removed so that the request carries only this certificate
				// and issuer pair.
				ocspClient.removeTodasRequisicoes();
				ocspClient.addEntradaRequisicao(emissor, certificado);
				ocspClient.sendRequisicao();
				respostaOCSP = ocspClient.getResposta();
			}

			// The verifier's outcome is not kept. It affects this method only by throwing, which
			// is rethrown as ExcecaoSigner.
			VerificadorOCSP v = new VerificadorOCSP(null, null);
			v.setBaixarOCSP(downloadOcsp);
			v.verificarCertificado(certificado, emissor, dataVerificacao);

			// The result is null when nothing is cached and either downloading is off or the
			// server gave no response.
			if (respostaOCSP != null) {
				this.respostaOcsp = respostaOCSP;
				if (idOCSP != null) {
					ocspCache.put(idOCSP, respostaOCSP);
				}
			}
			return this.respostaOcsp;
		} catch (Exception e) {
			throw new ExcecaoSigner("excecao.signer.ocsp", e);
		}
	}

	/**
	 * The cache key is the SHA-1 hash of the DER-encoded CertificateID, built from the issuer
	 * certificate and the serial number, so the same pair always maps to the same key.
	 */
	private static String calcularIdOCSP(X509Certificado certificado, X509Certificado issuerCertificate) {
		try {
			CertificateID cid = new CertificateID(CertificateID.HASH_SHA1, issuerCertificate.getX509Certificate(), certificado.getNumeroSerial());
			byte[] derEncodedCid = cid.toASN1Object().getEncoded(org.bouncycastle.asn1.ASN1Encoding.DER);
			String result = X509Util.calcularHashString(AlgoritmoHash.SHA1, derEncodedCid);
			return result;
		} catch (Exception e) {
		}
		return null;
	}

	public RespostaOCSP getRespostaOCSP() {
		return this.respostaOcsp;
	}
}

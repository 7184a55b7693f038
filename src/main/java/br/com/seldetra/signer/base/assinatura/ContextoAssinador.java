package br.com.seldetra.signer.base.assinatura;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.net.ComunicacaoHTTP;
import br.com.seldetra.signer.base.BRySignerBase.GeradorCarimboCMS;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.ts.base.Carimbador;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.ClienteOCSP;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.ocsp.cache.CacheRespostaOCSPEmMemoria;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.cms.CMSSignedData;

/**
 * Esta classe tem o objetivo de gerenciar a cadeia de certificação,
 * LCR e os repositórios para fazer download da cadeia e da LCR quando não encontrada offline.
 * Caso seja de interesse utilizar uma estratégia de cache customizada, defina uma implementação de
 * {@link EstrategiaDeCacheAbstract} através do método {@link ContextoAssinador#setCacheCadeia} e {@link ContextoAssinador#setCacheLCR}.
 * 
 * @see ContextoAssinaturaAbstract
 * @see GerenciadorDeCadeiaELCR
 * @see EstrategiaDeCacheAbstract
 * */
public class ContextoAssinador {

	/*atributos do objeto*/
	private final GerenciadorDeCadeiaELCR gerenciador;
	private final GeradorCarimboCMS geradorCarimbo;
	/**
	 * Created on first call to getBaixadorDeArquivos, so it stays null until then.
	 */
	private ComunicacaoHTTP baixadorDeArquivos;
	/**
	 * Stays false until setCarimbadoras receives a set with at least one element.
	 */
	private boolean podeCarimbar;

	/**
	 * Constrói o objeto inicializando o gerenciador interno que é responsável por montar e obter a cadeia de certificação 
	 * e por obter as LCRs onlines bem como obter resposta OCSP de forma online
	 * */
	public ContextoAssinador() {

		/*cria gerenciador com a configuracao padrao*/
		this.gerenciador = new GerenciadorDeCadeiaELCR();
		// Must run after the manager is created, because the stamp generator is given this same
		// manager instance; the same holds for the other two constructors.
		this.geradorCarimbo = new GeradorCarimboCMS(this.gerenciador);

	}

	/**
	 * Constrói o objeto inicializando o gerenciador interno que é responsável por montar e obter a cadeia de certificação 
	 * e por obter as LCRs onlines, configurando os caches informados
	 * @param cacheCadeia - instância do cache de CAs a ser definida.
	 * @param cacheLCR - instância do cache de LCR a ser definida.
	 * */
	public ContextoAssinador(EstrategiaDeCacheAbstract<String, X509Certificado> cacheCadeia, EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR) {
			
		/*cria gerenciador passando a configuracao de cache*/
		this.gerenciador = new GerenciadorDeCadeiaELCR(cacheCadeia, cacheLCR);
		this.geradorCarimbo = new GeradorCarimboCMS(this.gerenciador);

	}
	
	/**
	 * Constrói o objeto inicializando o gerenciador da cadeia gerenciador.
	 * */
	public ContextoAssinador(GerenciadorCadeiaCertificacao gerenciador, EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR) {
		
		/*cria gerenciador passando a configuracao de cache*/
		this.gerenciador = new GerenciadorDeCadeiaELCR(gerenciador, cacheLCR);
		this.geradorCarimbo = new GeradorCarimboCMS(this.gerenciador);
		
	}
	
	/*metodos de carimbada*/
	public void setCarimbadoras(Set<Carimbador> carimbadoras){

		// A null set and an empty set both leave stamping disabled.
		podeCarimbar = carimbadoras != null ? (!carimbadoras.isEmpty() ? true : false) : false;

		// The set is stored by reference, not copied, so later changes the caller makes to it are
		// seen here. Passing null drops the reference to the set currently held, leaving the
		// caller's set untouched.
		if(carimbadoras != null) this.geradorCarimbo.carimbadoras = carimbadoras;
		else this.geradorCarimbo.carimbadoras = null;

	}
	
	/*metodos relacionados ao cacheCadeia*/
	public void setCacheCadeia(EstrategiaDeCacheAbstract<String, X509Certificado> cacheCadeia) { gerenciador.setCacheCadeia(cacheCadeia); }
	
	/*metodos relacionados ao cacheLCR*/
	public void setCacheLCR(EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR) { gerenciador.setCacheLCR(cacheLCR); }

	/**
	 * Este método retorna o cache OCSP
	 * */
	public CacheRespostaOCSPEmMemoria getCacheOCSP() { return gerenciador.getCacheOCSP(); }

	/**
	 * Este método defini o cache para o OCSP
	 * */
	public void setCacheOCSP(CacheRespostaOCSPEmMemoria cacheOCSP) { gerenciador.setCacheOCSP(cacheOCSP); }
	
	public boolean isPodeCarimbar(){ return podeCarimbar; }

	/*metodo que obtem a cadeia*/
	public List<X509Certificado> getCadeia(X509Certificado certificado) throws ExcecaoSigner { return gerenciador.getCadeia(certificado); }

	/*metodo que obtem a cadeia*/
	public List<X509Certificado> getCadeia(){ return gerenciador.getCadeia(); }

	/*metodos relacionados à data de verificação de certificados*/
	public void setDataVerificacao(Date dataDeVerificacao) { gerenciador.setDataDeVerificacao(dataDeVerificacao); }

	/*metodos que obtem as LCRs*/
	public List<X509LCR> getLCRs(final List<X509Certificado> cadeiaParaVerificar) throws ExcecaoSigner { return gerenciador.getLCR(cadeiaParaVerificar); } 

	/*metodos que obtem as LCRs*/
	public List<X509LCR> getLCRs(){ return gerenciador.getLCRs(); }
	
	/*metodo que gera o carimbo*/
	public CMSSignedData gerarCarimbo(final ContextoAssinaturaAbstract contexto, final byte[] baAssinatura) throws ExcecaoSigner {   return this.geradorCarimbo.carimbar(contexto, baAssinatura); }

	/*metodos relacionados ao gerenciador interno de cadeia*/
	public GerenciadorCadeiaCertificacao getGerenciadorCadeiaCertificacao() { return gerenciador.getGerenciadorDeCadeia(); }

	/*metodos relacionados ao cacheLCR*/
	public EstrategiaDeCacheAbstract<String, X509LCR> getCacheLCR() { return gerenciador.getCacheLCR(); }

	/*metodos relacionados ao repositorio*/
	public IRepositorio getRepositorio() { return gerenciador.getRepositorio(); }
	public void setRepositorio(IRepositorio repositorio) { gerenciador.setRepositorio(repositorio); }

	/*metodos sobreposição de baixar LCR online*/
	public boolean isObterLCROnline() { return gerenciador.isBaixarLCR(); }
	/**
	 * These flags only forward to the manager and are not stored here, so each getter always
	 * returns the manager's current value.
	 */
	public void setObterLCROnline(boolean obterLCROnline) { gerenciador.setBaixarLCR(obterLCROnline); }

	/*metodos de sobreposicao de baixar a cadeia*/
	public boolean isObterCadeiaOnline() { return gerenciador.isBaixarCadeia(); }
	public void setObterCadeiaOnline(boolean baixarCadeia) { gerenciador.setBaixarCadeia(baixarCadeia); }

	/*metodos de sobreposicao de baixar o OCSP*/
	public boolean isBaixarOCSP() { return gerenciador.isBaixarOCSP(); }
	public void setBaixarOCSP(boolean baixarOCSP) { gerenciador.setBaixarOCSP(baixarOCSP); }

	/*metodos relacionados ao baixador de LCR*/
	public BaixadorDeLCR getBaixadorLCR(){ return gerenciador.getBaixadorLCR(); }
	public void setBaixador(BaixadorDeLCR baixador) { gerenciador.setBaixadorLCR(baixador); }

	/*metodos relacionados ao cliente OCSP*/
	public ClienteOCSP getClienteOCSP() { return gerenciador.getClienteOCSP(); }
	public void setClienteOCSP(ClienteOCSP clienteOCSP) { gerenciador.setClienteOCSP(clienteOCSP); }

	/*metodos que informa o baixador de aquivos*/
	public ComunicacaoHTTP getBaixadorDeArquivos() { if(this.baixadorDeArquivos == null) this.baixadorDeArquivos = new ComunicacaoHTTP(); return this.baixadorDeArquivos; }
	/**
	 * Null is ignored, so the current downloader, or the default one created on first read, stays
	 * in place.
	 */
	public void setBaixadorDeArquivos(ComunicacaoHTTP baixador) { if(baixador != null) this.baixadorDeArquivos = baixador; }

	/*metodos de pegar o response OCSP*/
	public RespostaOCSP getRespostaOCSP(final X509Certificado certificado, final X509Certificado emissor) throws ExcecaoSigner {

		// Delegates to the manager, which also keeps this response for the no-argument
		// getRespostaOCSP.
		return gerenciador.getRespostaOCSP(certificado, emissor);

	}

	/*metodo que retorna a respostaOCSP*/
	public RespostaOCSP getRespostaOCSP() { return gerenciador.getRespostaOCSP(); }

}

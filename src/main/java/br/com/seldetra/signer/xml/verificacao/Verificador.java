package br.com.seldetra.signer.xml.verificacao;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.net.ComunicacaoHTTP;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.verificacao.VerificadorAbstract;
import br.com.seldetra.signer.xml.verificacao.framework.VerificadorFramework;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.verificador.cadeia.VerificadorCadeia;

/**
 * Verificador de assinaturas XadES
 *
 */
public class Verificador extends VerificadorAbstract {

	/**
	 * Inicializa um Verificador XadES
	 */
	public Verificador() {
		// Every constructor sets padrao to XADES and builds both the framework and the chain
		// verifier. Defaults are used here.
		this.verificadorFramework = new VerificadorFramework();
		this.verificadorCadeia = new VerificadorCadeia();
		this.padrao = Padrao.XADES;
	}
	
	/**
	 * Inicializa um Verificador XadES redefinindo a implementacao de {@link EstrategiaDeCacheAbstract}
	 */
	public Verificador(EstrategiaDeCacheAbstract<String, X509Certificado> certificadoCache, EstrategiaDeCacheAbstract<String, X509LCR> lcrCache) {
		this.verificadorFramework = new VerificadorFramework(certificadoCache, lcrCache);
		// Both verifiers receive the same two caches. VerificadorCadeia takes them in the reverse
		// order, LCR first.
		this.verificadorCadeia = new VerificadorCadeia(lcrCache, certificadoCache);
		this.padrao = Padrao.XADES;
	}
	
	/**
	 * Inicializa um Verificador XadES redefinindo a implementacao do gerenciador de cadeia de certificado
	 */
	public Verificador(GerenciadorCadeiaCertificacao gerenciadorCadeia, EstrategiaDeCacheAbstract<String, X509LCR> lcrCache) {
		// The same chain manager and LCR cache are shared by the framework and the chain verifier.
		this.verificadorFramework = new VerificadorFramework(gerenciadorCadeia, lcrCache);
		this.verificadorCadeia = new VerificadorCadeia(lcrCache, gerenciadorCadeia);
		this.padrao = Padrao.XADES;
	}

	/**
	 * Seta uma implementação customizada do baixadorde arquivos <br>
	 * @param http implementação de {@link ComunicacaoHTTP}
	 */
	public void setBaixadorDeArquivos(ComunicacaoHTTP http){
		((VerificadorFramework) verificadorFramework).setBaixadorDeArquivos(http);
	}

	/**
	 * Realiza a verificação de uma assinatura
	 * @return {@link StatusVerificacao} com o resultado da operação
	 */
	@Override
	public StatusVerificacao verificarAssinatura(FileHandlerOutputStream assinatura){
		// LPA error handling runs on the completed status and modifies that same object before it
		// is returned.
		StatusVerificacao sv = super.verificarAssinatura(assinatura);
		tratarErrosLPA(sv);
		return sv;
	}
	
	/**
	 * Realiza a verificação de uma assinatura em modo destacado
	 * @return {@link StatusVerificacao} com o resultado da operacao
	 */
	public StatusVerificacao verificarAssinaturaDetached(FileHandlerOutputStream documento, FileHandlerOutputStream assinatura){
		// Detached verification goes straight to VerificadorFramework and bypasses the superclass
		// flow. The cast assumes verificadorFramework is still the one set by the constructors.
		// LPA errors are still handled afterwards.
		StatusVerificacao sv = ((VerificadorFramework)verificadorFramework).verificarAssinaturaDetached(assinatura, documento);
		tratarErrosLPA(sv);
		return sv;
	}
}

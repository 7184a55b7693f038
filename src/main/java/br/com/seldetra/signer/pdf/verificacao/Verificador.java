/*
 * Verifies PAdES (PDF) signatures through the generic flow of VerificadorAbstract. Each
 * constructor wires in a PDF framework verifier and a certificate chain verifier and sets the
 * PADES standard. Verification then runs the inherited logic and post-processes its result.
 */
package br.com.seldetra.signer.pdf.verificacao;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.verificacao.VerificadorAbstract;
import br.com.seldetra.signer.pdf.verificacao.framework.VerificadorFramework;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.verificador.cadeia.VerificadorCadeia;

/**
 * <p>
 * Verificador de assinaturas PAdES.
 * </p>
 * 
 */
public class Verificador extends VerificadorAbstract {

	/**
	 * Uses the no-argument verifiers, so no caches or chain manager are passed in.
	 */
	public Verificador() {
		this.verificadorFramework = new VerificadorFramework();
		this.verificadorCadeia = new VerificadorCadeia();
		this.padrao = Padrao.PADES;
	}
	
	/**
	 * Both verifiers get the same two caches, but VerificadorCadeia takes the LCR cache first
	 * while the framework verifier takes it second.
	 */
	public Verificador(EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificados,
			EstrategiaDeCacheAbstract<String, X509LCR> cacheLCRs) {
		this.verificadorFramework = new VerificadorFramework(cacheCertificados, cacheLCRs);
		this.verificadorCadeia = new VerificadorCadeia(cacheLCRs, cacheCertificados);
		this.padrao = Padrao.PADES;
	}
	
	/**
	 * Both verifiers get a chain manager instead of a certificate cache, along with the same LCR
	 * cache.
	 */
	public Verificador(GerenciadorCadeiaCertificacao gerenciadorCadeia, EstrategiaDeCacheAbstract<String, X509LCR> cacheLCRs) {
		this.verificadorFramework = new VerificadorFramework(gerenciadorCadeia, cacheLCRs);
		this.verificadorCadeia = new VerificadorCadeia(cacheLCRs, gerenciadorCadeia);
		this.padrao = Padrao.PADES;
	}

	/**
	 * Runs the inherited verification, then passes the same status object to tratarErrosLPA before
	 * returning it, so the result includes whatever that step changes.
	 */
	@Override
	public StatusVerificacao verificarAssinatura(FileHandlerOutputStream arquivo) {
		StatusVerificacao statusVerificacao;
		statusVerificacao = super.verificarAssinatura(arquivo);
		tratarErrosLPA(statusVerificacao);
		return statusVerificacao;
	}
}

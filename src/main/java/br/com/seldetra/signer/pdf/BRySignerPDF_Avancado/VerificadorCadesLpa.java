package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.verificacao.VerificadorAbstract;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.verificador.cadeia.VerificadorCadeia;

import java.util.List;

/**
 * Classe que centraliza as configurações necessárias para verificar uma
 * assinatura do padrão CAdES.
 */
public final class VerificadorCadesLpa extends VerificadorAbstract {

	/**
	 * No método construtor são definidos os verificadores sem cache.
	 */
	public VerificadorCadesLpa() {

		// Every constructor sets padrao to CADES and a VerificadorFrameworkCades. The private
		// verify methods below depend on that type.
		this.verificadorFramework = new VerificadorFrameworkCades();
		this.verificadorCadeia = new VerificadorCadeia();
		this.padrao = Padrao.CADES;
	}

	/**
	 * No método construtor são definidos os verificadores que utilizam os
	 * caches informados.
	 * 
	 * @param cacheCertificados,
	 *            cache dos arquivos de certificados digitais.
	 * @param cacheLcr,
	 *            cache dos arquivos de lista de certificados revogados.
	 */
	private VerificadorCadesLpa(
			final EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificados,
			final EstrategiaDeCacheAbstract<String, X509LCR> cacheLcr) {

		// The argument order differs between the two verifiers: the framework takes certificates
		// first, the chain verifier takes the LCR cache first.
		this.verificadorFramework = new VerificadorFrameworkCades(
				cacheCertificados, cacheLcr);
		this.verificadorCadeia = new VerificadorCadeia(cacheLcr,
				cacheCertificados);
		this.padrao = Padrao.CADES;
	}

	/**
	 * No método construtor são definidos os verificadores que utilizam o
	 * gerenciador de cadeia e o cache de LCR informados.
	 * 
	 * @param gerenciadorCadeia,
	 *            gerenciador da cadeia de certificação.
	 * @param cacheLcr,
	 *            cache dos arquivos de lista de certificados revogados.
	 */
	private VerificadorCadesLpa(
			final GerenciadorCadeiaCertificacao gerenciadorCadeia,
			final EstrategiaDeCacheAbstract<String, X509LCR> cacheLcr) {

		this.verificadorFramework = new VerificadorFrameworkCades(gerenciadorCadeia,
				cacheLcr);
		this.verificadorCadeia = new VerificadorCadeia(cacheLcr,
				gerenciadorCadeia);
		this.padrao = Padrao.CADES;
	}

	/**
	 * Verifica CAdES.
	 * 
	 * @param streamCMS,
	 *            objeto to tipo {@link FileHandlerOutputStream}, que encapsula o
	 *            conteúdo assinado.
	 */
	@Override
	public final StatusVerificacao verificarAssinatura(final FileHandlerOutputStream streamCMS) {

		// tratarErrosLPA adjusts the same status object the base verification returned. The caller
		// receives that adjusted object.
		StatusVerificacao status = super.verificarAssinatura(streamCMS);
		tratarErrosLPA(status);
		return status;
	}

	/**
	 * Verifica CAdES.
	 * 
	 * @param streamSignedData
	 *            objeto to tipo {@link FileHandlerOutputStream}, que encapsula o
	 *            conteúdo assinado.
	 * @param streamDetachedContent
	 *            arquivo do conteúdo que foi assinado.
	 */
	private StatusVerificacao verificarComStreams(
			final FileHandlerOutputStream streamSignedData,
			final FileHandlerOutputStream streamDetachedContent) {

		// This cast holds only because every constructor stores a VerificadorFrameworkCades.
		StatusVerificacao status = ((VerificadorFrameworkCades) this.verificadorFramework).verificarAssinaturaComOriginal(
				streamSignedData, streamDetachedContent);
		tratarErrosLPA(status);
		return status;
	}

	/**
	 * Verifica CAdES.
	 * 
	 * @param streamSignedData,
	 *            objeto to tipo {@link FileHandlerOutputStream}, que encapsula o
	 *            conteúdo assinado.
	 * @param arquivos,
	 *            Lista de arquivos (em bytes) que foram assinados.
	 */
	private StatusVerificacao verificarComListaBytes(
			final FileHandlerOutputStream streamSignedData,
			final List<byte[]> arquivos) {

		// Same flow as above, with the signed content given as a list of byte arrays.
		StatusVerificacao status = ((VerificadorFrameworkCades) this.verificadorFramework).verificarAssinaturaComHashes(
				streamSignedData, arquivos);
		tratarErrosLPA(status);
		return status;
	}
}

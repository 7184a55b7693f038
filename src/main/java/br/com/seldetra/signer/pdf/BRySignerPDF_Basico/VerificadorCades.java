package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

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
 * Verificador de assinaturas no padrão CAdES.
 */
public final class VerificadorCades extends VerificadorAbstract{

	/**
	 * Both verifiers use their default setup, and the standard is fixed to CADES.
	 */
	public VerificadorCades(){
		verificadorFramework = new VerificadorAssinaturaBasico();
		verificadorCadeia = new VerificadorCadeia();
		padrao = Padrao.CADES;
	}
	
	/**
	 * Both verifiers share the same caches. Note that VerificadorCadeia takes the CRL cache first,
	 * the reverse of the order VerificadorAssinaturaBasico uses.
	 */
	private VerificadorCades(EstrategiaDeCacheAbstract<String, X509Certificado> certificateCache, EstrategiaDeCacheAbstract<String, X509LCR> crlCache) {
		verificadorFramework = new VerificadorAssinaturaBasico(certificateCache, crlCache);
		verificadorCadeia = new VerificadorCadeia(crlCache, certificateCache);
		padrao = Padrao.CADES;
	}
	
	/**
	 * The chain manager and the CRL cache are shared by both verifiers.
	 */
	private VerificadorCades(GerenciadorCadeiaCertificacao gerenciador, EstrategiaDeCacheAbstract<String, X509LCR> crlCache) {
		verificadorFramework = new VerificadorAssinaturaBasico(gerenciador, crlCache);
		verificadorCadeia = new VerificadorCadeia(crlCache, gerenciador);
		padrao = Padrao.CADES;
	}
	
	/**
	 * Verifica a assinatura e trata os erros de LPA.
	 * 
	 * @param arquivoEntrada
	 *            Arquivo assinado. (Obrigatório)
	 * @return Status da assinatura
	 */
	@Override
	public final StatusVerificacao verificarAssinatura(FileHandlerOutputStream arquivoEntrada) {
		StatusVerificacao verificacao = super.verificarAssinatura(arquivoEntrada);
		// The status from the base verification goes through tratarErrosLPA and is then returned.
		tratarErrosLPA(verificacao);
		return verificacao;
	}
	
	/**
	 * Verifica a assinatura com base no arquivo original e trata os erros de LPA.
	 * 
	 * @param arquivoEntradaAssinado Arquivo assinado. (Obrigatório)
	 * @param arquivoEntradaOriginal Arquivo original. (Obrigatório)
	 * 
	 * @return Status da verificação.
	 */
	private StatusVerificacao verifyWithFramework(FileHandlerOutputStream arquivoEntradaAssinado, FileHandlerOutputStream arquivoEntradaOriginal) {
		// The cast relies on every constructor here setting verificadorFramework to a
		// VerificadorAssinaturaBasico.
		final StatusVerificacao verificacao = ((VerificadorAssinaturaBasico) this.verificadorFramework).verificarAssinaturaComOriginal(arquivoEntradaAssinado, arquivoEntradaOriginal);
		tratarErrosLPA(verificacao);
		return verificacao;
	}

	/**
	 * Verifica a assinatura com base em uma lista de hashes e trata os erros de LPA.
	 * 
	 * @param arquivoEntrada Arquivo assinado. (Obrigatório)
	 * @param hashValues Hashes a serem utilizados na verificação.(Obrigatório)
	 * 
	 * @return Status da verificação.
	 */
	private StatusVerificacao verifyWithList(FileHandlerOutputStream arquivoEntrada, List<byte[]> hashValues) {
		final StatusVerificacao verificacao = ((VerificadorAssinaturaBasico) this.verificadorFramework).verificarAssinaturaComHashes(arquivoEntrada,hashValues);
		tratarErrosLPA(verificacao);
		return verificacao;
	}
}

package br.com.seldetra.signer.cms.verificacao;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.verificacao.VerificadorAbstract;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.VerificadorCMSBasico;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.verificador.cadeia.VerificadorCadeia;

import java.util.List;

public class Verificador extends VerificadorAbstract {

	/**
	 * Construtor da classe.
	 */
	public Verificador() {
		this.verificadorFramework = new VerificadorCMSBasico();
		this.verificadorCadeia = new VerificadorCadeia();
		this.padrao = Padrao.CADES;
	}

	/**
	 * Construtor da classe.
	 * 
	 * @param cacheX509Certificado
	 *            componente para gerenciamento do cache de X509Certificado.
	 * @param cacheX509LCR
	 *            componente para gerenciamento do cache de X509LCR.
	 */
	public Verificador(EstrategiaDeCacheAbstract<String, X509Certificado> cacheX509Certificado, EstrategiaDeCacheAbstract<String, X509LCR> cacheX509LCR) {
		this.verificadorFramework = new VerificadorCMSBasico(cacheX509Certificado, cacheX509LCR);
		this.verificadorCadeia = new VerificadorCadeia(cacheX509LCR, cacheX509Certificado);
		this.padrao = Padrao.CADES;
	}

	/**
	 * Construtor da classe.
	 * 
	 * @param gerenciadorCadeiaCertificacao
	 *            componente responsável por gerenciar as cadeias de certificação.
	 * @param cacheX509LCR
	 *            componente para gerenciamento do cache de X509LCR.
	 */
	public Verificador(GerenciadorCadeiaCertificacao gerenciadorCadeiaCertificacao, EstrategiaDeCacheAbstract<String, X509LCR> cacheX509LCR) {
		this.verificadorFramework = new VerificadorCMSBasico(gerenciadorCadeiaCertificacao, cacheX509LCR);
		this.verificadorCadeia = new VerificadorCadeia(cacheX509LCR, gerenciadorCadeiaCertificacao);
		this.padrao = Padrao.CADES;
	}

	/**
	 * Verifica uma assinatura, tratando os erros de verificação da LPA.
	 * 
	 * @param assinatura
	 *            assinatura CMS
	 * @return status da verificação
	 */
	@Override
	public StatusVerificacao verificarAssinatura(FileHandlerOutputStream assinatura) {
		StatusVerificacao status = super.verificarAssinatura(assinatura);
		tratarErrosLPA(status);
		return status;
	}

	/**
	 * Verifica uma assinatura {@code detached}, tratando os erros de
	 * verificação da LPA.
	 * 
	 * @param assinatura
	 *            CMS sem os documentos assinados
	 * @param original
	 *            que foi assinado
	 * @return status da verificação
	 */
	public StatusVerificacao verificarAssinaturaDetached(FileHandlerOutputStream assinatura,
			FileHandlerOutputStream original) {
		StatusVerificacao status = ((VerificadorCMSBasico) verificadorFramework).verifyWithOutput(assinatura, original);
		tratarErrosLPA(status);
		return status;
	}

	/**
	 * Verifica uma assinatura {@code detached}, tratando os erros de
	 * verificação da LPA.
	 * 
	 * @param assinatura
	 *            CMS sem os documentos assinados
	 * @param hashes
	 *            hashes referentes aos arquivos que foram assinados
	 * @return status da verificação
	 */
	public StatusVerificacao verificarAssinaturaHash(FileHandlerOutputStream assinatura, List<byte[]> hashes) {
		StatusVerificacao status = ((VerificadorCMSBasico) verificadorFramework).verifyWithHashes(assinatura, hashes);
		tratarErrosLPA(status);
		return status;
	}
}

/*
 * Verifies CMS/PKCS#7 files through the inherited flow, using a CMS verifier built from the
 * certificate and CRL caches. It can also extract the original content from each signed file and
 * hand it to the file's doSalvaConteudoAssinado.
 */
package br.com.torlavia.assinatura;

import br.com.seldetra.signer.base.verificacao.VerificadorAbstract;
import br.com.seldetra.signer.cms.util.CMSUtil;
import br.com.seldetra.signer.cms.verificacao.Verificador;
import br.com.torlavia.assinatura.arquivo.AssinaturaDigitalArquivo;

import java.io.InputStream;

/**
 * Classe que implementa a verificacao de assinaturas em arquivos CMS/PKCS7.
 */
public class ValidaAssinaturaDigitalCms extends ValidaAssinaturaDigitalBase {

	@Override
	protected VerificadorAbstract getInstanceVerificador() {
		return new Verificador(getCacheCertificado(), getCacheLCR());
	}

	/**
	 * The nested finally blocks close the extracted stream before the signed one; an exception on
	 * one file stops the loop for the remaining files.
	 */
	public void doExtrairConteudoOriginal() throws Exception {
		for (AssinaturaDigitalArquivo arquivo : getArquivos()) {
			CMSUtil cmsUtil = new CMSUtil();
			InputStream isAssinado = arquivo.getConteudoAsInputStream();
			try {
				InputStream isOriginal = cmsUtil.extrairDocumento(isAssinado);
				try {
					arquivo.doSalvaConteudoAssinado(isOriginal);
				} finally {
					isOriginal.close();
				}
			} finally {
				isAssinado.close();
			}
		}
	}

}

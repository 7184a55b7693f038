/*
 * Verifies the signatures of one already-signed PDF without going online and prints the signature
 * field of each status returned. The PDF's path goes into an AssinaturaDigitalArquivo, whose
 * content is read as a stream and turned by CMSUtil into a file handler. That handler is passed to
 * a PDF Verificador built with file caches for certificates and revocation lists.
 */
package br.com.torlavia.assinatura.exemplo;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaPDF;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.signer.base.verificacao.VerificadorAbstract;
import br.com.seldetra.signer.cms.util.CMSUtil;
import br.com.seldetra.signer.pdf.verificacao.Verificador;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmArquivo;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmArquivo;
import br.com.torlavia.assinatura.ValidaAssinaturaDigitalPdf;
import br.com.torlavia.assinatura.arquivo.AssinaturaDigitalArquivo;

import java.io.InputStream;

public class AssinaturaPDFValidacao {

	public static void main(String[] args) throws Exception {

		AssinaturaDigitalArquivo arquivo = new AssinaturaDigitalArquivo();
		arquivo.setPathEntrada("C://certificados//assinado_fora_sistema.pdf"); //caminho do arquivo pdf assinado

		ValidaAssinaturaDigitalPdf valida = new ValidaAssinaturaDigitalPdf();
		valida.addArquivo(arquivo);

		CacheX509CertificadoEmArquivo cacheCertificado = new CacheX509CertificadoEmArquivo();
		CacheX509LCREmArquivo cacheLCR = new CacheX509LCREmArquivo();

		VerificadorAbstract verificador = new Verificador(cacheCertificado, cacheLCR);		
		// The chain and the revocation lists are not fetched online, so the check works from data
		// available locally, such as the two caches passed above.
		verificador.setObterCadeiaOnline(false); // Cadeia offline 		
		verificador.setObterLCROnline(false);    // LCR offline

		CMSUtil util = new CMSUtil();

		InputStream is = arquivo.getConteudoAsInputStream();
		// The handler is built before the source stream is closed on the next line, and
		// verification reads from the handler, not from is.
		FileHandlerOutputStream assinado = util.getFileHandler(is);
		is.close();

		StatusVerificacao status = verificador.verificarAssinatura(assinado);

		// Null entries are skipped; each other entry is cast to StatusAssinaturaPDF, and the cast
		// throws ClassCastException if any other status type appears.
		for (StatusAssinaturaAbstract assinatura : status.getStatusAssinaturas()) {
			if (assinatura != null) {
				StatusAssinaturaPDF assinaturaPdf = (StatusAssinaturaPDF) assinatura;
				System.out.println(assinaturaPdf.getCampoAssinatura());
			}
		}
	}
}

/*
 * Verifies XML signatures through the inherited flow, using an XML verifier and reading the signed
 * content with XMLUtil instead of the CMS reader.
 */
package br.com.torlavia.assinatura;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.base.verificacao.VerificadorAbstract;
import br.com.seldetra.signer.xml.util.XMLUtil;
import br.com.seldetra.signer.xml.verificacao.Verificador;
import br.com.torlavia.assinatura.arquivo.AssinaturaDigitalArquivo;

import java.io.InputStream;

/**
 * Classe que implementa a class de verificacao de assinaturas em arquivo XML.
 */
public class ValidaAssinaturaDigitalXml extends ValidaAssinaturaDigitalBase {

	@Override
	protected VerificadorAbstract getInstanceVerificador() {
		return new Verificador(getCacheCertificado(), getCacheLCR());
	}
	
	/**
	 * Unlike the base version, failures do not propagate: the error flag is set, the stack trace
	 * is printed and null is returned.
	 */
	@Override
	protected FileHandlerOutputStream getArquivoAssinado(AssinaturaDigitalArquivo arquivo) {
		FileHandlerOutputStream assinado = null;
		XMLUtil xmlUtil = new XMLUtil();
		try {
			InputStream is = arquivo.getConteudoAsInputStream();
			try {
				assinado = xmlUtil.getFileHandler(is);
			} finally {
				is.close();
			}
		} catch (Exception exception) {
			setError(true, "Erro ao obter o arquivo assinado.");
			exception.printStackTrace();
		}
		return assinado;
	}
}

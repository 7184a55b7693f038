/*
 * Plugs into the PDFBox signing callback only to capture a digest of the content PDFBox supplies.
 * The hash is stored in the public hash field, and an empty signature is returned.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

/**
 * Classe responsável pelo calculo do digest do documento
 *  
 *
 */
public final class DigestCalculator implements SignatureInterface {

	private final AlgoritmoHash algorithm;
	public byte[] hash;

	public DigestCalculator(AlgoritmoHash algorithm) {
		super();
		this.algorithm = algorithm;
	}

	private byte[] getHash() {
		return this.hash;
	}

	// Apenas calcula o hash do conteúdo, sem gerar assinatura
	@Override
	public final byte[] sign(InputStream content) throws IOException {
		try {
			// The hash stays null until sign runs. If computing it fails, the field keeps its
			// earlier value and the error is rethrown wrapped in IOException.
			this.hash = X509Util.calcularHash(this.algorithm, content);
			return new byte[0];
		} catch (ExcecaoX509UtilCalcularHash ex) {
			throw new IOException(ex);
		}
	}

}

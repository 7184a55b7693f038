package br.com.seldetra.signer.pdf.cifrador;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;

import java.io.IOException;
import java.io.InputStream;
import java.security.Security;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Objeto responsável pela decifração ou desproteção de documentos Pdf.
 * 
 */
public class Decifrador {

	/*
	 * Adiciona o suporte do {@link BouncyCastleProvider} na inicialização da classe.
	 * 
	 */
	static {
		// This is the same one-time provider registration as in Cifrador, so either class may load
		// first.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * Decifra documento PDF através de uma senha do proprietário ou do usuário.
	 * 
	 * @param documentoPDF
	 *            -> Documento PDF a ser decifrado.
	 * @param senha
	 *            -> Senha de proprietário ou de usuário para remover a proteção do PDF.
	 * 
	 * @return InputStream representando os bytes do PDF decifrado.
	 * @throws ExcecaoPDF
	 */
	public InputStream decifrarPDF(final FileHandlerOutputStream documentoPDF, final String senha) throws ExcecaoPDF {
		return decryptWithPassword(documentoPDF, senha);
	}

	private static InputStream decryptWithPassword(final FileHandlerOutputStream documentoPDF, final String senha) throws ExcecaoPDF {
		FileHandlerOutputStream temp = null;
		// InvalidPasswordException is itself an IOException. Its catch must stay ahead of the
		// generic one so that a wrong password maps to its own message.
		try {
			temp = new FileHandlerOutputStream("bry-pdf-");
			final InputStream documentoStream = documentoPDF.getInputStream();
			// senha may be either the owner or the user password of the PDF.
			final PDDocument document;
			try {
				document = PDDocument.load(documentoStream, senha);
			} finally {
				IOUtils.closeQuietly(documentoStream);
			}
			salvarSemSeguranca(document, temp);
			return temp.getInputStream();
		} catch (final InvalidPasswordException e) {
			throw new ExcecaoPDF("excecao.signer.pdf.documento.protegido.senha.incorreta");
		} catch (IOException e) {
			throw new ExcecaoPDF(e);
		} finally {
			if (temp != null) {
				IOUtils.closeQuietly(temp.getInputStream());
				IOUtils.closeQuietly(temp);
			}
		}
	}

	/**
	 * Remove todas as permissões de segurança. With all security removed, save writes the document
	 * without encryption, so the result opens without any password. The document is closed.
	 */
	private static void salvarSemSeguranca(final PDDocument document, final FileHandlerOutputStream saida) throws IOException {
		try {
			document.setAllSecurityToBeRemoved(true);
			document.save(saida);
		} finally {
			document.close();
		}
	}

	/**
	 * Decifra documento PDF através de um certificado digital e senha do certificado.
	 * 
	 * @param documentoPDF
	 *            -> Documento PDF a ser decifrado.
	 * @param certificado
	 *            -> Certificado de decifração. Este deve obrigatoriamente ser o mesmo que protegeu o PDF inicialmente.
	 * @param senhaCertificado
	 *            -> Senha do Certificado.
	 * @param senhaProprietario
	 *            -> Senha de proprietário ou de usuário do PDF.
	 * 
	 * @return InputStream representando os bytes do PDF decifrado.
	 * @throws ExcecaoPDF
	 */
	public InputStream decifrarPDF(final FileHandlerOutputStream documentoPDF, final InputStream certificado, final String senhaCertificado, final String senhaProprietario) throws ExcecaoPDF {

		FileHandlerOutputStream temp = documentoPDF;
		try {
			// Input held in memory is first copied into a new FileHandlerOutputStream before
			// decrypting. Other input is passed on unchanged.
			if (documentoPDF.isInMemory()) {
				temp = new FileHandlerOutputStream(0, "bry-pdf-", ".tmp");
				InputStream inputStream = documentoPDF.getInputStream();
				try {
					IOUtils.copyLarge(inputStream, temp);
				} finally {
					inputStream.close();
				}
			}
			return decryptWithCertificate(temp, certificado, senhaCertificado, senhaProprietario);
		} catch (IOException e) {
			throw new ExcecaoPDF(e);
		} finally {
			if (temp != documentoPDF) {
				temp.closeQuietly();
			}
		}
	}

	/**
	 * This follows the same flow as decryptWithPassword, but the document is opened with the
	 * certificate stream. Any IOException, a rejected password included, is wrapped without the
	 * dedicated message used by decryptWithPassword.
	 */
	private static InputStream decryptWithCertificate(final FileHandlerOutputStream documentoPDF, final InputStream certificado, final String senhaCertificado, final String senhaProprietario) throws ExcecaoPDF {

		FileHandlerOutputStream temp = null;
		try {

			// Abre o documento PDF.
			temp = new FileHandlerOutputStream("bry-pdf-");
			final InputStream documentoStream = documentoPDF.getInputStream();
			final PDDocument document;
			try {
				document = PDDocument.load(documentoStream, senhaProprietario, certificado, senhaCertificado);
			} finally {
				IOUtils.closeQuietly(documentoStream);
			}

			salvarSemSeguranca(document, temp);
			return temp.getInputStream();
		} catch (final IOException e) {
			throw new ExcecaoPDF(e);
		} finally {
			if (temp != null) {
				IOUtils.closeQuietly(temp.getInputStream());
				IOUtils.closeQuietly(temp);
			}
		}
	}
}

/*
 * Rewrites Original.pdf into OriginalPreProcesso.pdf by copying its pages, PDF version and
 * document information into a new document. It then signs that copy into Assinado.pdf with the
 * first certificate of a PKCS#12 file and a stamp image on every page. main must call
 * preProcessaArquivo before assinaPDF, because assinaPDF reads the rewritten file. The stamp
 * position is still computed from the page height of Original.pdf, whose pages are the ones
 * copied.
 */
package br.com.torlavia.assinatura.exemplo;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.pdf.assinatura.Assinador;
import br.com.seldetra.signer.pdf.assinatura.ContextoAssinaturaPDF;
import br.com.seldetra.signer.pdf.util.ConfiguracaoDocumento;
import br.com.seldetra.signer.pdf.util.ConfiguracaoImagem;
import br.com.seldetra.signer.pdf.util.PDFUtil;
import br.com.seldetra.signer.pdf.util.PaginaImagem;
import br.com.seldetra.signer.pdf.util.PosicaoImagem;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

public class AssinaturaPDFPreProcessaBry {

	private String nomeOriginal = "Original.pdf";
	private String nomeProcessado = "OriginalPreProcesso.pdf";
	private String nomeAssinatura = "Assinado.pdf";
	private String nomeImagem = "imagem.png";
	private String nomeCertificado = "certificado.pfx";
	private String senhaCertificado = "SENHA_CERTIFICADO";
	private String caminho = "C:/temp/Assinatura/testes/";

	public static void main(String[] args) throws Exception {

		AssinaturaPDFPreProcessaBry ass = new AssinaturaPDFPreProcessaBry();
		ass.preProcessaArquivo();
		ass.assinaPDF();
	}

	protected void assinaPDF() throws Exception {

		File file = new File(this.caminho + this.nomeAssinatura);
		if (file.exists()) {
			file.delete();
		}

		IRepositorio repositorio = new RepositorioArquivo(
				TipoRepositorioArquivo.PKCS12,
				this.caminho + this.nomeCertificado, this.senhaCertificado);
		X509Certificado certificado = repositorio.getTodosCertificados().get(0);

		ContextoAssinador contextAss = new ContextoAssinador();
		contextAss.setRepositorio(repositorio);
		Assinador assinador = new Assinador(contextAss);

		List<InputStream> docs = new ArrayList<InputStream>();
		InputStream is = new FileInputStream(this.caminho + this.nomeProcessado);
		docs.add(is);

		ContextoAssinaturaPDF contexto = new ContextoAssinaturaPDF(certificado, Perfil.CADEIA);
		contexto.setConteudosDoLote(docs);
		contexto.setAlgoritmoHash(AlgoritmoHash.SHA256);
		contexto.addLocal("");
		contexto.addRazao("");

		InputStream isDimImagem = new FileInputStream(this.caminho + this.nomeImagem);
		float[] dimensoes = new float[2];
		BufferedImage buffImage = ImageIO.read(isDimImagem);
		// Integer division halves the image, so a 400 by 160 pixel image is placed at 200 by 80
		// points.
		dimensoes[0] = buffImage.getWidth()/2;
		dimensoes[1] = buffImage.getHeight()/2;
		isDimImagem.close();

		// Reopened because ImageIO.read consumed the stream above.
		InputStream isImagem = new FileInputStream(this.caminho + this.nomeImagem);
		ConfiguracaoDocumento confDoc = new ConfiguracaoDocumento();
		ConfiguracaoImagem confImg = new ConfiguracaoImagem();
		confImg.setImagem(isImagem);

		// Size is read from Original.pdf, whose pages are the ones copied into the rewritten file.
		InputStream isDoc = new FileInputStream(this.caminho + this.nomeOriginal);
		PDFUtil pdfUtil = new PDFUtil();
		float[] docSize = pdfUtil.getDimensoesDocumentoMilimetros(isDoc);
		isDoc.close();

		/**
		 * Na assinatura como CADES a coordenada x é no canto direito, e não no canto esquerdo
		 */
		Float posRight = -3f;//margem da borda direita
		/**
		 * Na assinatura como CADES a coordenada y é no canto inferior, e não superior
		 */
		// 2.8346457 converte milímetros em pontos PDF (72 / 25.4)
		Float posBottom = ((docSize[1] * 2.8346457f) - dimensoes[1]) / 2;
		
		// For a page 279.4 mm high (about 792 points) and a halved height of 80, posBottom is (792
		// − 80) / 2 = 356, which centres the stamp vertically; x = −3 is the right margin.
		confImg.setXYPontosPDF(posRight, posBottom);
		confImg.setAlturaLarguraPontosPDF(dimensoes[1], dimensoes[0]);
		confImg.setPosicaoImagem(PosicaoImagem.INFERIOR_DIREITO);
		confImg.setPaginaImagem(PaginaImagem.TODAS);
		confDoc.setConfiguracaoImagemAssinatura(confImg);
		contexto.addConfiguracaoDocumento(confDoc);

		// The batch has one document, so only the first signed stream is taken.
		InputStream assinatura = assinador.assinar(contexto).get(0);
		OutputStream outputStream = new FileOutputStream(this.caminho + this.nomeAssinatura);
		IOUtils.copyLarge(assinatura, outputStream);
		outputStream.close();
		assinatura.close();
		// Input streams close only after signing because the context reads them during assinar.
		isImagem.close();
		is.close();
	}

	protected void preProcessaArquivo() throws Exception {

		// Created before the try so the finally block can always close it, even if loading the
		// original fails.
		PDDocument documentoProcessado = new PDDocument();
		File tmpFile = null;
		InputStream isOriginal = null;
		PDDocument documentoOriginal = null;
		try {
			tmpFile = File.createTempFile("pdfConv", ".tmp");
			isOriginal = new FileInputStream(this.caminho + this.nomeOriginal);
			documentoOriginal = PDDocument.load(isOriginal);

			// The copied pages still refer to the original's content, so documentoOriginal stays
			// open until after save and is closed only in finally.
			for (PDPage page : documentoOriginal.getPages()) {
				documentoProcessado.addPage(page);
			}
			// Both the file header version and the catalog version are copied so that the new file
			// declares the original's PDF version.
			documentoProcessado.getDocument().setVersion(
					documentoOriginal.getDocument().getVersion());
			documentoProcessado.getDocumentCatalog().setVersion(
					documentoOriginal.getDocumentCatalog().getVersion());
			// Carries the original's information dictionary, such as title and author, over to the
			// new file.
			documentoProcessado.setDocumentInformation(documentoOriginal
					.getDocumentInformation());

			documentoProcessado.save(this.caminho + this.nomeProcessado);
		} finally {
			documentoProcessado.close();
			// The null checks cover a failure before the stream opened or before load returned.
			if (documentoOriginal != null) {
				documentoOriginal.close();
			}
			if (isOriginal != null) {
				isOriginal.close();
			}
			if (tmpFile != null) {
				tmpFile.delete();
			}
		}
	}
}

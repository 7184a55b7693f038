/*
 * Signs Original.pdf with the first certificate of a PKCS#12 file and writes Assinado.pdf to the
 * same folder, with a stamp image on every page. assinaPDF first removes the old output and builds
 * a signer over the certificate repository. It then fills a PDF signing context with the document
 * stream, SHA-256, an empty location and reason, and an image setup. The image is sized at half
 * its pixel dimensions and placed from the page height, and the first signed stream is copied to
 * disk.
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

public class AssinaturaPDFBry {

	private String nomeOriginal = "Original.pdf";
	private String nomeAssinatura = "Assinado.pdf";
	private String nomeImagem = "imagem.png";
	private String nomeCertificado = "certificado_valido.pfx";
	private String senhaCertificado = "SENHA_CERTIFICADO";
	private String caminho = "C:/temp/Assinatura/testes/";
	
	public static void main(String[] args) throws Exception {
		
		AssinaturaPDFBry ass = new AssinaturaPDFBry();
		ass.assinaPDF();
	}	
	
	protected void assinaPDF() throws Exception{
		
		// Clears any earlier result before anything is signed.
		File file = new File(this.caminho + this.nomeAssinatura);
		if(file.exists()){
			file.delete();
		}

		IRepositorio repositorio = new RepositorioArquivo(
				TipoRepositorioArquivo.PKCS12,
				this.caminho + this.nomeCertificado, this.senhaCertificado);
		// The certificate and the repository given to the signer both come from this one file.
		X509Certificado certificado = repositorio.getTodosCertificados().get(0);

		ContextoAssinador contextAss = new ContextoAssinador();
		contextAss.setRepositorio(repositorio);
		Assinador assinador = new Assinador(contextAss);

		// The batch holds a single stream, so the result list from assinar is read at index zero
		// below.
		List<InputStream> docs = new ArrayList<InputStream>();
		InputStream is = new FileInputStream(this.caminho + this.nomeOriginal);
		docs.add(is);

		ContextoAssinaturaPDF contexto = new ContextoAssinaturaPDF(certificado, Perfil.CADEIA);
		contexto.setConteudosDoLote(docs);
		contexto.setAlgoritmoHash(AlgoritmoHash.SHA256);
		contexto.addLocal("");
		contexto.addRazao("");
		
		InputStream isDimImagem = new FileInputStream(this.caminho + this.nomeImagem);
		float[] dimensoes = new float[2];
		BufferedImage buffImage = ImageIO.read(isDimImagem);
		// Integer division halves the pixel size before it becomes a float; for example, a 301 by
		// 120 image gives 150 and 60.
		dimensoes[0] = buffImage.getWidth()/2;
		dimensoes[1] = buffImage.getHeight()/2;
		isDimImagem.close();
		
		// A fresh stream is opened because the one above was consumed by ImageIO.read and closed.
		InputStream isImagem = new FileInputStream(this.caminho + this.nomeImagem);
		ConfiguracaoDocumento confDoc = new ConfiguracaoDocumento();
		ConfiguracaoImagem confImg = new ConfiguracaoImagem();
		confImg.setImagem(isImagem);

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
		
		// With an A4 height of 297 mm (about 841.9 points) and dimensoes[1] of 60, posBottom is
		// (841.9 − 60) / 2 ≈ 391, which centres the image vertically; posRight of −3 is the right
		// margin.
		confImg.setXYPontosPDF(posRight, posBottom);
		// Height comes first: dimensoes[1] is the halved height and dimensoes[0] the halved width.
		confImg.setAlturaLarguraPontosPDF(dimensoes[1], dimensoes[0]);
		confImg.setPosicaoImagem(PosicaoImagem.INFERIOR_DIREITO);
		confImg.setPaginaImagem(PaginaImagem.TODAS);
		confDoc.setConfiguracaoImagemAssinatura(confImg);
		contexto.addConfiguracaoDocumento(confDoc);

		InputStream assinatura = assinador.assinar(contexto).get(0);
		OutputStream outputStream = new FileOutputStream(this.caminho + this.nomeAssinatura);
		IOUtils.copyLarge(assinatura, outputStream);
		outputStream.close();
		// The document and image streams stay open until after assinar, which reads them through
		// the context.
		assinatura.close();
		is.close();
		isImagem.close();
	}
}

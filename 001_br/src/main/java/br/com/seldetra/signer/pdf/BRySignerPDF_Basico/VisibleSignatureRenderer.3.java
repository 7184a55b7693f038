package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.TempFileInputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.pdf.assinatura.ContextoAssinaturaPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.util.ConfiguracaoImagem;
import br.com.seldetra.signer.pdf.util.ConfiguracaoTexto;
import br.com.seldetra.signer.pdf.util.PosicaoBorda;
import br.com.seldetra.signer.pdf.util.RotacaoImagemBorda;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

/**
 * Desenha a imagem visivel da assinatura e o texto informativo.
 */
public final class VisibleSignatureRenderer {

	/**
	 * SimpleDateFormat is not thread-safe, so this instance must not be shared across concurrent
	 * calls.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	private FileHandlerOutputStream applyVisibleImage(FileHandlerOutputStream outputStream, ConfiguracaoImagem configuracaoImagem, ContextoAssinaturaPDF contexto, int assinatura) throws ExcecaoPDF {
		try {
			// Carrega PDF a partir do arquivo temporario
			InputStream bsInputStream;
			PDDocument document = PDDocument.load( (bsInputStream = outputStream.getInputStream()), MemoryUsageSetting.setupTempFileOnly() );
			int pagina = obterPaginaImagem(configuracaoImagem, document.getNumberOfPages());
			File arquivoTemporario = UteisIO.getArquivoTemporario("bry-pdf-", ".tmp");
			int i = 1;
			// The counter starts at 1, so the page from obterPaginaImagem is compared as a 1-based
			// number.
			for (PDPage pdPage : document.getPages() ) {			
			
				// Aplica em todas as paginas exceto a indicada
				if (i != pagina) {
					// Captura o retangulo da imagem
					PDRectangle rect = computeImageRectangle(configuracaoImagem, pdPage.getMediaBox(), pdPage.getRotation());
					// Same size as rect but anchored at the origin. Drawing uses these local
					// sizes, and the translate to rect's lower-left corner positions them on the
					// page.
					PDRectangle resultadoRetangulo = new PDRectangle(rect.getWidth(), rect.getHeight());
					// Inicia o contentStream para aplicar a nova imagem e as alterações no PDF 
					PDPageContentStream contentStream = new PDPageContentStream(document, pdPage, PDPageContentStream.AppendMode.APPEND, true, true);
					float imageWidth = resultadoRetangulo.getWidth();
					float imageHeight = resultadoRetangulo.getHeight();
					int pageRotation = pdPage.getRotation();
					PDImageXObject identificadorImagem = null;
					
				// Cálculo tamanho da imagem
					// Tamanho da imagem (percentual em relacao ao tamanho total da assinatura visivel)
					float widthSignatureImage = imageWidth;
					float heightSignatureImage = imageHeight;

					float heightDimensionProportionImage2 = 0;
					
					double sizePercentVisibleImages = configuracaoImagem.getProporcaoImagem();
					
					// Se a imagem ocupa toda a assinatura, o texto nao e incluido
					if(sizePercentVisibleImages >= 1 && configuracaoImagem.getImagem() != null) {
						// This changes the caller's configuration object, not a local copy. Once
						// the image fills the whole signature, the text stays null for every later
						// page in this loop and for any later use of the same configuration.
						configuracaoImagem.setConfiguracaoTexto(null);
					}
					
					// Criação das variaveis objetivando definir o espaço que o texto irá utilizar.
					widthSignatureImage = (float) (widthSignatureImage * sizePercentVisibleImages);
					heightDimensionProportionImage2 = widthSignatureImage;
					
					/* Mudando altura e largura do texto para as dimensões restantes da assinatura.
					 * Caso tenha imagem, o texto irá ocupar o restante da assinatura */
					float widthPositionText = imageWidth - widthSignatureImage;
					float heightizePercentText = imageHeight;
					
					float widthPositionImage = 0;
					ConfiguracaoTexto config = configuracaoImagem.getConfiguracaoTexto();
					boolean pageWithBorder;
					if(configuracaoImagem.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA || configuracaoImagem.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
						pageWithBorder = true;																	
					}else {
						pageWithBorder = false;
					}
					
					// Imagem invertida: o texto vem antes da imagem
					if(configuracaoImagem.isImagemInvertida()) {
						heightDimensionProportionImage2 = 0;
						widthPositionImage = widthPositionText;
					}
					
					// Divisao vertical entre imagem e texto, texto acima da imagem
					if(pageRotation == 0 && pageWithBorder|| pageRotation == 90 && !pageWithBorder) {
	
						widthSignatureImage = imageWidth;
						// Vertical split along the height. With height 100 and proportion 0.3, the
						// image gets 30 and the text gets 70. The width-named position variables
						// carry offsets along the height in this branch.
						heightSignatureImage = (float) (heightSignatureImage * sizePercentVisibleImages);
						
						widthPositionImage = 0;
						heightDimensionProportionImage2 = heightSignatureImage;
						
						widthPositionText = imageWidth;
						heightizePercentText = imageHeight - heightSignatureImage;	
						
						if(configuracaoImagem.isImagemInvertida()) {
							heightDimensionProportionImage2 = 0;
							widthPositionImage = heightizePercentText;
						}							
					}
					// Divisao horizontal entre imagem e texto, imagem a direita do texto
					else if(pageRotation == 90 && pageWithBorder || pageRotation == 180 && !pageWithBorder) {
						heightSignatureImage = imageHeight;
						heightDimensionProportionImage2 = 0;
						heightizePercentText = imageHeight;

						widthPositionImage = widthPositionText;
						if(configuracaoImagem.isImagemInvertida()) {
							widthPositionImage = 0;
							heightDimensionProportionImage2 = widthSignatureImage;
						}
					}					
					// Divisao vertical entre imagem e texto, imagem acima do texto
					else if(pageRotation == 180 && pageWithBorder || pageRotation == 270 && !pageWithBorder) {
						widthSignatureImage = imageWidth;
						heightSignatureImage = (float) (heightSignatureImage * sizePercentVisibleImages);						
						heightDimensionProportionImage2 = 0;
											
						widthPositionText = imageWidth;
						heightizePercentText = imageHeight - heightSignatureImage;
						widthPositionImage = heightizePercentText;
						if(configuracaoImagem.isImagemInvertida()) {
							widthPositionImage = 0;
							heightDimensionProportionImage2 = heightSignatureImage;
						}							
					}	

					FileHandlerOutputStream imageToBeFiled = null;	
					// An explicit background image takes precedence. Otherwise the main image
					// becomes the background only when it is flagged as such.
					if(configuracaoImagem.getImagemDeFundoAsFileHandler() != null) {
						imageToBeFiled = configuracaoImagem.getImagemDeFundoAsFileHandler();
					}else if(configuracaoImagem.isImagemFundo() && configuracaoImagem.getImagemAsFileHandler() != null) {
						imageToBeFiled = configuracaoImagem.getImagemAsFileHandler();
					} 
					
					// Inclusao da imagem de fundo no PDF
					if(imageToBeFiled != null) {
						try {
							identificadorImagem = PDImageXObject.createFromFileByContent(imageToBeFiled.getFile(), document);
						} catch (IllegalArgumentException e) {
							// The content stream is closed before throwing so it is not left open
							// on the page when the image cannot be read.
							contentStream.close();
							throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
						} catch(IOException e) {
							contentStream.close();
							throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.ler", e);	
						}						
						contentStream.saveGraphicsState();
						contentStream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));
						drawImage(contentStream, identificadorImagem, imageWidth, imageHeight, 0, configuracaoImagem,pageRotation);
				    	contentStream.restoreGraphicsState();
					}
						
					// Inclusao da imagem da assinatura no PDF
					if( configuracaoImagem.getImagemAsFileHandler() != null && !configuracaoImagem.isImagemFundo() && config != null && sizePercentVisibleImages != 0){
						
						try {
							identificadorImagem = PDImageXObject.createFromFileByContent(configuracaoImagem.getImagemAsFileHandler().getFile(), document );
						} catch (IllegalArgumentException e) {
							contentStream.close();
							throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
						} catch(IOException e) {
							contentStream.close();
							throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.ler", e);	
						}
			    
				    	contentStream.saveGraphicsState();

				    	contentStream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));			
						drawImage(contentStream, identificadorImagem, (float)widthSignatureImage, (float)heightSignatureImage, (float)widthPositionImage, configuracaoImagem,
								pageRotation);
				    	drawWrappedText(contentStream, montarTextoAssinatura(contexto, config, assinatura, sizePercentVisibleImages), (float)widthPositionText, (float)heightizePercentText, (float)heightDimensionProportionImage2, configuracaoImagem,
								pageRotation);
				    	contentStream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));
				    	contentStream.restoreGraphicsState();
					} 
					
					// Inclusao da imagem no PDF
					else if (configuracaoImagem.getImagemAsFileHandler() != null && !configuracaoImagem.getImagemAsFileHandler().equals(imageToBeFiled) && sizePercentVisibleImages != 0) {
						
						try {
							identificadorImagem = PDImageXObject.createFromFileByContent(configuracaoImagem.getImagemAsFileHandler().getFile(), document );
						} catch (IllegalArgumentException e) {
							contentStream.close();
							throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
						} catch(IOException e) {
							contentStream.close();
							throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.ler", e);	
						}
			    
				    	contentStream.saveGraphicsState();
				    	contentStream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));			
						drawImage(contentStream, identificadorImagem, imageWidth, imageHeight, 0, configuracaoImagem,pageRotation);
				    	contentStream.restoreGraphicsState();
					}
					
					// Inclusao do texto da assinatura do certificado no PDF
					 else if(config != null && config.isIncluirNomeSignatario() && config.isTextoPresente() && sizePercentVisibleImages != 0) {					
						
						contentStream.saveGraphicsState();
				    	contentStream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));	
				    	drawWrappedText(contentStream, contexto.getCertificado().getAssuntoCN(), (float)widthSignatureImage, (float)heightSignatureImage, (float)widthPositionImage, configuracaoImagem, pageRotation);
				    	drawWrappedText(contentStream, montarTextoAssinatura(contexto, config, assinatura, sizePercentVisibleImages), (float)widthPositionText, (float)heightizePercentText, (float)heightDimensionProportionImage2, configuracaoImagem,
								pageRotation);
				    	contentStream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));
				    	contentStream.restoreGraphicsState();
					} else if(config != null) {
						contentStream.saveGraphicsState();
						contentStream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));					
						drawWrappedText(contentStream, montarTextoAssinatura(contexto, config, assinatura, sizePercentVisibleImages), imageWidth, imageHeight, 0, configuracaoImagem, pageRotation);
				    	contentStream.restoreGraphicsState();
					}
	
					contentStream.close();
				}
			    i++;
			}	
			// The result goes to a separate file because the source file is still open for
			// reading. The document and both streams must be closed before the source can be
			// deleted.
			document.save( arquivoTemporario );
			document.close();
			bsInputStream.close();
			outputStream.closeQuietly();
	
			if(outputStream.getFile().exists()) {
				// tenta deletar o arquivo
				if(outputStream.getFile().delete() == false) {
					// Deletion can fail while a handle is still open, so removal is deferred to
					// JVM exit rather than failing the signature.
					outputStream.getFile().deleteOnExit();
				}
			}
			final InputStream tempInputStream = new TempFileInputStream(arquivoTemporario);
			// The parameter is rebound to a new stream. Callers must use the returned stream,
			// because the one they passed in is closed and its file deleted.
			outputStream = new FileHandlerOutputStream("bry-pdf-");
			IOUtils.copyLarge(tempInputStream, outputStream);
			tempInputStream.close();
			if(arquivoTemporario.delete() == false) {
				arquivoTemporario.deleteOnExit();
			}
			tempInputStream.close();
		} catch (Exception exception) {
			// Every failure, including the ExcecaoPDF thrown above, is rewrapped under this key
			// with the original as the cause.
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.imagem.visivel", exception);	
		}
		return outputStream;
	}

	private void drawImageOnPage(ConfiguracaoImagem configuracaoImagem, PDDocument document, PDPage page)
			throws ExcecaoPDF, Exception {
		PDRectangle rect = computeImageRectangle(configuracaoImagem, page.getMediaBox(), page.getRotation());
		
		PDImageXObject pdImage;
		try {
			pdImage = PDImageXObject.createFromFileByContent(configuracaoImagem.getImagemAsFileHandler().getFile(), document );
		} catch (IllegalArgumentException e) {
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
		} catch(IOException e) {
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.ler", e);	
		}
		
		// The stream is opened only after the image has loaded, so the failures above have no
		// stream to close.
		PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true);
		
		float imageWidth = rect.getWidth();
		float imageHeight = rect.getHeight();
    	int pageRotation = page.getRotation();
		
		boolean imagemEscalona = configuracaoImagem.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA || configuracaoImagem.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA;
		boolean paginaEscalona = pageRotation == 0 || pageRotation == 180;
		
		// Largura e altura da imagem sao trocadas quando ela sera desenhada girada
		boolean paginaOriginal = imagemEscalona ? !paginaEscalona : !(pageRotation == 90 || pageRotation == 270);

		// Fits the image inside rect while keeping its aspect ratio. For a side border, width and
		// height are swapped on upright pages (0 or 180); otherwise they are swapped on pages
		// turned 90 or 270.
		float larguraImagem = paginaOriginal ? pdImage.getWidth()  : pdImage.getHeight();
		float alturaImagem  = paginaOriginal ? pdImage.getHeight() : pdImage.getWidth();
		
		// With rect 200x100 and image 400x100, the ratio is min(0.5, 1) = 0.5. The drawn size is
		// 200x50, leaving diffHeight 50, so translateY = 25 centres it vertically.
		float resizeRatio 	= Math.min(imageWidth / larguraImagem, imageHeight / alturaImagem);
		float diffWidth 	= imageWidth - resizeRatio * larguraImagem ;
		float diffHeight 	= imageHeight - resizeRatio * alturaImagem;

		float translateX 	= diffWidth / 2f;
		float translateY 	= diffHeight / 2f;
		
		try {
			// Each case moves the origin to the corner of rect where the rotated image must start,
			// so that after rotation it extends back inside rect. The translate values keep it
			// centred. The default case also covers any rotation value not listed.
			switch (pageRotation) {
		        case 90:
		        case -270:
		        	if(configuracaoImagem.getPosicaoBorda() != PosicaoBorda.BORDA_DIREITA && configuracaoImagem.getPosicaoBorda() != PosicaoBorda.BORDA_ESQUERDA)
		        		contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), rect.getLowerLeftX() + rect.getWidth() - translateX, rect.getLowerLeftY() - translateY));
		        	else {
		        		if(configuracaoImagem.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS)
		        			contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), rect.getLowerLeftX() + rect.getWidth() - translateX, rect.getLowerLeftY() + rect.getHeight() - translateY));
		        		else																					
		    		        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(0), rect.getLowerLeftX() + translateX, rect.getLowerLeftY() + translateY));
		        	}
		    		contentStream.transform(Matrix.getScaleInstance(resizeRatio, resizeRatio));
		        	break;
		        case 180:
		        case -180:
		        	if(configuracaoImagem.getPosicaoBorda() != PosicaoBorda.BORDA_DIREITA && configuracaoImagem.getPosicaoBorda() != PosicaoBorda.BORDA_ESQUERDA)
		        		contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), rect.getLowerLeftX() + rect.getWidth() - translateX, rect.getLowerLeftY() + rect.getHeight() - translateY));
		        	else {																					
		        		if(configuracaoImagem.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS)
		        			contentStream.transform(Matrix.getRotateInstance(Math.toRadians(-90), rect.getLowerLeftX() + translateX, rect.getLowerLeftY() + rect.getHeight() + translateY));
		    			else																					
		    		        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), rect.getLowerLeftX() + rect.getWidth() - translateX, rect.getLowerLeftY() - translateY));
		        	}
		    		contentStream.transform(Matrix.getScaleInstance(resizeRatio, resizeRatio));
		        	break;
		        case -90:
		        case 270:
		        	if(configuracaoImagem.getPosicaoBorda() != PosicaoBorda.BORDA_DIREITA && configuracaoImagem.getPosicaoBorda() != PosicaoBorda.BORDA_ESQUERDA)
		        		contentStream.transform(Matrix.getRotateInstance(Math.toRadians(270), rect.getLowerLeftX() + translateX, rect.getLowerLeftY() + rect.getHeight() + translateY));
		        	else {
		        		if(configuracaoImagem.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS)
		    				contentStream.transform(Matrix.getRotateInstance(Math.toRadians(0), rect.getLowerLeftX() + translateX, rect.getLowerLeftY() + translateY));
						else																					
		    				contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), rect.getLowerLeftX() + rect.getWidth() - translateX, rect.getLowerLeftY() + rect.getHeight() - translateY));	        			
		        	}
		    		contentStream.transform(Matrix.getScaleInstance(resizeRatio, resizeRatio));
		        	break;
		        default:
		        	if(configuracaoImagem.getPosicaoBorda() != PosicaoBorda.BORDA_DIREITA && configuracaoImagem.getPosicaoBorda() != PosicaoBorda.BORDA_ESQUERDA)
		        		contentStream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX() + translateX, rect.getLowerLeftY() + translateY));
		        	else {
		        		if(configuracaoImagem.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS)
		        			contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), rect.getLowerLeftX() + rect.getWidth() - translateX, rect.getLowerLeftY() + translateY));
		        		else
		        			contentStream.transform(Matrix.getRotateInstance(Math.toRadians(-90), rect.getLowerLeftX() + translateX, rect.getLowerLeftY() + rect.getHeight() + translateY));
		        	}
		    		contentStream.transform(Matrix.getScaleInstance(resizeRatio, resizeRatio));
		    		break;
	        }
			// The image is drawn at its pixel size. The scale set above maps that size onto the
			// fitted area.
			contentStream.drawImage(pdImage, 0, 0, pdImage.getWidth(), pdImage.getHeight());
			contentStream.close();
		} catch(IOException e) {
			contentStream.close();
			throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.escrever", e);	
		}
	}
}

package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.pdf.assinatura.ContextoAssinaturaPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.util.ConfiguracaoImagem;
import br.com.seldetra.signer.pdf.util.ConfiguracaoTexto;
import br.com.seldetra.signer.pdf.util.PosicaoBorda;
import br.com.seldetra.signer.pdf.util.RotacaoImagemBorda;
import java.io.IOException;
import java.text.SimpleDateFormat;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

/**
 * Especialista no desenho da assinatura visível.
 */
public final class VisibleSignatureRenderer {

	/**
	 * SimpleDateFormat is not thread-safe, so this per-instance formatter must not be used from
	 * several threads at once. The pattern gives day/month/year with a 24-hour clock.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private COSDictionary vri;
	private COSDictionary dadosCertificados;


	/**
	 * Draws the visible signature into one content stream appended to the page. That stream is
	 * compressed and resets the context, so the existing page content keeps its own graphics
	 * state. The optional background is painted first. After it comes exactly one of: image with
	 * text, image alone, signer name with text, or text alone. Every exit closes the stream,
	 * including the exception paths. The ConfiguracaoImagem passed in may be changed.
	 */
	private void drawSignature(ConfiguracaoImagem imagemAssinatura, PDDocument document, PDPage page,
			ContextoAssinaturaPDF contextoAssinaturaPDF, int nLayer2Count)
					throws ExcecaoPDF, IOException {
		// rect keeps the position on the page, which is applied later by translating to its
		// lower-left corner. innerRect only supplies the size.
		PDRectangle rect = computeImageRectangle(imagemAssinatura, page.getMediaBox(), page.getRotation());
		/*
		 * reconstrói o objeto PDRectangle para garantir que as coordenadas x e y sejam
		 * 0.
		 */
		PDRectangle innerRect = new PDRectangle(rect.getWidth(), rect.getHeight());
		// prepara o conteúdo para a apresentação da assinatura
		PDPageContentStream cs = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND,
				true, true);
		float outerWidth = innerRect.getWidth();
		float outerHeight = innerRect.getHeight();
		int rotacao = page.getRotation();


		/* proporção da imagem de assinatura com o conteúdo a ser apresentado */
		double proporcaoImagem = imagemAssinatura.getProporcaoImagem();
		/*
		 * se a imagem ocupa toda a área da assinatura e existe imagem, o texto não é
		 * apresentado
		 */
		if (proporcaoImagem >= 1 && imagemAssinatura.getImagem() != null) {
			// This clears the text settings on the caller's own object. configuracaoTexto below is
			// then null, so every text branch is skipped, and later use of the same object also
			// sees no text.
			imagemAssinatura.setConfiguracaoTexto(null);
		}
		/* largura da imagem se existir, na vertical largura da imagem */
		float imageWidth = (float) (outerWidth * proporcaoImagem);
		/* altura da imagem se existir, na vertical altura da imagem */
		float imageHeight = outerHeight;
		/*
		 * valores padrões; ajustados abaixo conforme a rotação da página e a posição da
		 * borda
		 */
		float nLine2Left = 0;
		// The default is side by side, image first and text after it. Example: outerWidth 200 and
		// proportion 0.4 give an 80-wide image at 0 and text 120 wide starting at 80.
		float imageX = imageWidth;
		float text2Width = outerWidth - imageWidth;
		float text2Height = outerHeight;
		ConfiguracaoTexto configuracaoTexto = imagemAssinatura.getConfiguracaoTexto();
		// True for either side border, left or right.
		boolean isImageRight = imagemAssinatura.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA
				|| imagemAssinatura.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA;

		// Inverted order puts the text at 0 and the image after it. With the numbers above, the
		// image starts at 120.
		if (imagemAssinatura.isImagemInvertida()) {
			imageX = 0;
			nLine2Left = text2Width;
		}
		// Stacked layout: the image spans the full width and a share of the height, and the text
		// takes the rest. Example: outerHeight 100 and proportion 0.3 give a 30-high image and 70
		// of text starting at 30; inverted, the image starts at 70. Some cases match no branch,
		// such as 270 with a side border, 0 without one, or any other rotation value. These keep
		// the defaults set above.
		if ((rotacao == 0 && isImageRight) || (rotacao == 90 && !isImageRight)) {

			imageWidth = outerWidth;
			/* altura da imagem se existir, na vertical largura da imagem */
			imageHeight = (float) (outerHeight * proporcaoImagem);
			// na vertical largura da imagem
			nLine2Left = 0;
			// horizontal altura da imagem
			imageX = imageHeight;
			// largura completa
			text2Width = outerWidth;
			/*
			 * se existir imagem a altura será apenas o restante, caso contrário será toda a
			 * altura
			 */
			text2Height = (float) (outerHeight - imageHeight);

			/*
			 * altera a ordem que deverá ser imprimida a imagem ou texto na tela de acordo
			 * com a opção
			 */
			if ((imagemAssinatura.isImagemInvertida())) {
				imageX = 0;
				nLine2Left = text2Height;
			}

		} else if ((rotacao == 90 && isImageRight) || (rotacao == 180 && !isImageRight)) {

			/* altura da imagem se existir, na vertical largura da imagem */
			imageHeight = outerHeight;
			// Side by side with the text first: the image sits at text2Width and the text at 0,
			// and inverted order swaps them back. The widths stay as computed before the branches.
			imageX = 0;
			// altura completa
			text2Height = outerHeight;
			nLine2Left = text2Width;

			/*
			 * altera a ordem que deverá ser imprimida a imagem ou texto na tela de acordo
			 * com a opção
			 */
			if ((imagemAssinatura.isImagemInvertida())) {
				nLine2Left = 0;
				imageX = imageWidth;
			}

		} else if ((rotacao == 180 && isImageRight) || (rotacao == 270 && !isImageRight)) {

			imageWidth = outerWidth;
			/* altura da imagem se existir, na vertical largura da imagem */
			imageHeight = (float) (outerHeight * proporcaoImagem);
			imageX = 0;
			text2Width = outerWidth;
			// The text height and the image offset both become the remaining height, e.g. 100 - 30
			// = 70. The text therefore sits at 0 with the image after it.
			nLine2Left = text2Height = outerHeight - imageHeight;

			/*
			 * altera a ordem que deverá ser imprimida a imagem ou texto na tela de acordo
			 * com a opção
			 */
			if ((imagemAssinatura.isImagemInvertida())) {
				nLine2Left = 0;
				imageX = imageHeight;
			}

		}


		/* variável que armazenará o objeto da imagem do PDF a ser apresentado */
		FileHandlerOutputStream fileHandlerOutputStreamImagemFundo = null;
		/* se a imagem de fundo existir */
		if (imagemAssinatura.getImagemDeFundoAsFileHandler() != null) {
			// A dedicated background image takes precedence over the signature image marked as
			// background. Whichever is chosen is painted first over the whole area, so all later
			// drawing lies on top of it.
			fileHandlerOutputStreamImagemFundo = imagemAssinatura.getImagemDeFundoAsFileHandler();
		}
		/*
		 * se a imagem de fundo não existir porém espera aplicar para a imagem de exibição
		 * da assinatura
		 */
		else if (imagemAssinatura.isImagemFundo() && imagemAssinatura.getImagemAsFileHandler() != null) {
			fileHandlerOutputStreamImagemFundo = imagemAssinatura.getImagemAsFileHandler();
		}
		/* se a variável não estiver nula, devem ser feitas as operações */
		if (fileHandlerOutputStreamImagemFundo != null) {

			/*
			 * objeto de imagem utilizado pelo PDFBox para gerar a imagem do arquivo
			 */
			PDImageXObject imagemXObject;
			// createFromFileByContent throws IllegalArgumentException for an image format it
			// cannot identify. The stream is closed before rethrowing so none stays open on the
			// page. Only the read failure carries its cause.
			try {
				imagemXObject = PDImageXObject.createFromFileByContent(fileHandlerOutputStreamImagemFundo.getFile(),
						document);
			} catch (IllegalArgumentException e) {
				cs.close();
				throw new ExcecaoPDF(
						"excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
			} catch (IOException e) {
				cs.close();
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.ler", e);
			}

			/* salva o contexto para o desenho da imagem de fundo */
			cs.saveGraphicsState();

			/* realiza a translação do conteúdo para a página do documento */
			cs.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));

			/* redimensiona a imagem e rotaciona */
			drawImage(cs, imagemXObject, outerWidth, outerHeight, 0, imagemAssinatura, rotacao);

			/* retorno o restore do conteúdo a ser desenhado */
			cs.restoreGraphicsState();

		}

		/*
		 * se a imagem de exibição da assinatura existir e não for aplicada a imagem de
		 * fundo, porém a configuração foi não nula e que todas informações sejam
		 * colocadas e há uma proporção definida pelo usuario
		 */
		if ((imagemAssinatura.getImagemAsFileHandler() != null) && !imagemAssinatura.isImagemFundo() && (null != configuracaoTexto) && (proporcaoImagem != 0)) {

			/*
			 * objeto da imagem de exibição da assinatura a ser utilizado pelo PDFBox para
			 * aplicação da imagem no documento
			 */
			PDImageXObject imagemXObject;
			/* objeto que representa a imagem de assinatura */
			try {
				// This branch needs an image that is not a background, a text configuration and a
				// nonzero proportion.
				imagemXObject = PDImageXObject
						.createFromFileByContent(imagemAssinatura.getImagemAsFileHandler().getFile(), document);
			} catch (IllegalArgumentException e) {
				cs.close();
				throw new ExcecaoPDF(
						"excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
			} catch (IOException e) {
				cs.close();
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.ler", e);
			}
			cs.saveGraphicsState();
			/*
			 * translada a imagem para a posição onde a assinatura está sendo apresentada
			 * nos dois casos horizontal ou vertical
			 */
			cs.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));

			/*
			 * desenha a imagem de exibição da assinatura redimensionada conforme calculado
			 * anteriormente * {@link PDImageXObject}, * desenha o texto do assinante do
			 * texto e de validação, * ainda aplica a rotação do conteúdo caso necessário.
			 */
			drawImage(cs, imagemXObject, imageWidth, imageHeight, nLine2Left, imagemAssinatura, rotacao);
			// The image is drawn at offset nLine2Left and the text at imageX, matching the layout
			// chosen above.
			drawWrappedText(cs, montarTextoAssinatura(contextoAssinaturaPDF, configuracaoTexto, nLayer2Count, proporcaoImagem), text2Width, text2Height, imageX, imagemAssinatura, rotacao);

			/*
			 * aplica novamente a translação antes de fazer o restore
			 */
			cs.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));
			/* aplica o contexto de desenho do contéudo */
			cs.restoreGraphicsState();

		}
		/*
		 * se a imagem de exibição da assinatura existir e não for igual a imagem de
		 * fundo, ou seja, a imagem é apresentada na assinatura porém não o texto
		 */
		else if ((null != imagemAssinatura.getImagemAsFileHandler())
				&& (!imagemAssinatura.getImagemAsFileHandler().equals(fileHandlerOutputStreamImagemFundo))
				&& (proporcaoImagem != 0)) {

			// Reached when there is an image but no text to pair with it, so the image fills the
			// whole area. It is skipped when this image was already painted as the background, so
			// it is not drawn twice.
			PDImageXObject imagemXObject;

			/* objeto que representa a imagem de assinatura */
			try {
				imagemXObject = PDImageXObject
						.createFromFileByContent(imagemAssinatura.getImagemAsFileHandler().getFile(), document);
			} catch (IllegalArgumentException e) {
				cs.close();
				throw new ExcecaoPDF(
						"excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado");
			} catch (IOException e) {
				cs.close();
				throw new ExcecaoPDF("excecao.signer.pdf.inicializar.assinatura.visivel.stream.ler", e);
			}
			cs.saveGraphicsState();
			cs.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));
			drawImage(cs, imagemXObject, outerWidth, outerHeight, 0, imagemAssinatura, rotacao);
			cs.restoreGraphicsState();
		}
		/*
		 * se a configuração de texto existir e a opção de imprimir informações do
		 * assinatura estiver selecionada
		 */
		else if ((configuracaoTexto != null) && (configuracaoTexto.isIncluirNomeSignatario())
				&& (configuracaoTexto.isTextoPresente()) && (proporcaoImagem != 0)) {

			cs.saveGraphicsState();

			cs.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));
			// The certificate subject CN goes in the image slot and the signature text in the text
			// slot. getCertificado() must not be null here.
			drawWrappedText(cs, contextoAssinaturaPDF.getCertificado().getAssuntoCN(), imageWidth, imageHeight, nLine2Left, imagemAssinatura, rotacao);

			drawWrappedText(cs, montarTextoAssinatura(contextoAssinaturaPDF, configuracaoTexto, nLayer2Count, proporcaoImagem), text2Width, text2Height, imageX, imagemAssinatura, rotacao);

			cs.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));

			cs.restoreGraphicsState();

		}
		/*
		 * se a configuração de texto existir porém a opção de imprimir informações do
		 * assinatura NÃO estiver selecionada
		 */

		else if ((configuracaoTexto != null)) {
			// The text fills the whole area at offset 0, and this is the only branch still reached
			// with a zero proportion. With no image drawn and no text configuration, nothing
			// beyond the background is painted.
			cs.saveGraphicsState();

			cs.transform(Matrix.getTranslateInstance(rect.getLowerLeftX(), rect.getLowerLeftY()));

			drawWrappedText(cs, montarTextoAssinatura(contextoAssinaturaPDF, configuracaoTexto, nLayer2Count, proporcaoImagem), outerWidth, outerHeight, 0, imagemAssinatura, rotacao);
			cs.restoreGraphicsState();
		}

		/* encerra o processo de transferência de conteúdo */
		cs.close();

	}

	/**
	 * Executa a rotação definida na assinatura de acordo com a propriedade.
	 * 
	 * @param stream        contexto de desenho do {@link PDDocument}
	 * @param configuracao  {@link ConfiguracaoImagem} contendo a configuração do
	 *                      desenho.
	 * @param rect          {@link PDRectangle} retângulo a ser utilizado.
	 * @param rotation      int - rotação a ser aplicada.
	 * @param widthImage    float - largura da imagem.
	 * @param yBorda        float - valor da borda do eixo y.
	 * @param xBorda        float - valor da borda do eixo x.
	 * @throws IOException Caso o stream contenha erro.
	 */
	private static void applyPageRotation(PDPageContentStream stream, ConfiguracaoImagem configuracao,
			PDRectangle rect, int rotation, float widthImage, float yBorda, float xBorda) throws IOException {
		// Equivalent angles share a case (180/-180, 90/-270, 270/-90). The default covers 0 and
		// any unlisted value.
		switch (rotation) {
		case -180:
		case 180:
			// For side borders, getRotacaoImagem picks the angle; otherwise the angle follows the
			// page rotation.
			if (configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA
					|| configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
				if (configuracao.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
					// getRotateInstance turns the axes by the angle and moves the origin to the
					// given point. That point is the corner that becomes the new lower-left, inset
					// by the borders.
					stream.transform(Matrix.getRotateInstance(Math.toRadians(-90), rect.getLowerLeftX() + xBorda,
							rect.getLowerLeftY() + rect.getHeight() + yBorda));
				} else {
					stream.transform(
							Matrix.getRotateInstance(Math.toRadians(90), rect.getLowerLeftX() + rect.getWidth() - xBorda,
									rect.getLowerLeftY() - yBorda));
				}
			} else {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(180),
						rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() + rect.getHeight() - yBorda));
			}
			// Uniform scale by widthImage on both axes, concatenated after the rotation so it acts
			// in the rotated frame. The height of rect does not affect it.
			stream.transform(Matrix.getScaleInstance(widthImage, widthImage));
			break;
		case 90:
		case -270:
			if (configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA
					|| configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
				if (configuracao.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
					stream.transform(Matrix.getRotateInstance(Math.toRadians(180),
							rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() + rect.getHeight() - yBorda));
				} else {
					stream.transform(Matrix.getRotateInstance(Math.toRadians(0), rect.getLowerLeftX() + xBorda,
							rect.getLowerLeftY() + yBorda));
				}
			} else {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(90),
						rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() - yBorda));
			}
			stream.transform(Matrix.getScaleInstance(widthImage, widthImage));
			break;
		case 270:
		case -90:
			if (configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA
					|| configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
				if (configuracao.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
					stream.transform(Matrix.getRotateInstance(Math.toRadians(0), rect.getLowerLeftX() + xBorda,
							rect.getLowerLeftY() + yBorda));
				} else {
					stream.transform(Matrix.getRotateInstance(Math.toRadians(180),
							rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() + rect.getHeight() - yBorda));
				}
			} else {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(270), rect.getLowerLeftX() + xBorda,
						rect.getLowerLeftY() + rect.getHeight() + yBorda));
			}
			stream.transform(Matrix.getScaleInstance(widthImage, widthImage));
			break;
		default:
			if (configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA
					|| configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
				if (configuracao.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
					stream.transform(Matrix.getRotateInstance(Math.toRadians(90),
							rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() + yBorda));
				} else {
					stream.transform(
							Matrix.getRotateInstance(Math.toRadians(-90), rect.getLowerLeftX() + xBorda,
									rect.getLowerLeftY() + rect.getHeight() + yBorda));
				}
			} else {
				// Upright page with a top or bottom border: no rotation, only the inset
				// translation.
				stream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX() + xBorda, rect.getLowerLeftY() + yBorda));
			}
			stream.transform(Matrix.getScaleInstance(widthImage, widthImage));
			break;
		}

	}

	/**
	 * Efetua transformação caso a rotação seja 270.
	 * 
	 * @param stream       contexto de desenho do {@link PDDocument}
	 * @param configuracao {@link ConfiguracaoImagem} configuração.
	 * @param rect         {@link PDRectangle} retângulo a ser utilizado.
	 * @param widthImage   float - largura da imagem.
	 * @param yBorda       float - valor da borda do eixo y.
	 * @param xBorda       float - valor da borda do eixo x.
	 * @throws IOException Caso o stream contenha erro.
	 */
	private static void applyBorder270Transform(PDPageContentStream stream, ConfiguracaoImagem configuracao,
			PDRectangle rect, float widthImage, float yBorda, float xBorda) throws IOException {
		// Same transform as the 270/-90 case of applyPageRotation; a change to one must be
		// mirrored in the other.
		if (configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA
				|| configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
			if (configuracao.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(0), rect.getLowerLeftX() + xBorda,
						rect.getLowerLeftY() + yBorda));
			} else {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(180),
						rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() + rect.getHeight() - yBorda));
			}
		} else {
			stream.transform(Matrix.getRotateInstance(Math.toRadians(270), rect.getLowerLeftX() + xBorda,
					rect.getLowerLeftY() + rect.getHeight() + yBorda));
		}
		stream.transform(Matrix.getScaleInstance(widthImage, widthImage));
	}

	/**
	 * Efetua transformação caso a rotação seja 90.
	 * 
	 * @param stream       contexto de desenho do {@link PDDocument}
	 * @param configuracao {@link ConfiguracaoImagem} configuração.
	 * @param rect         {@link PDRectangle} retângulo a ser utilizado.
	 * @param widthImage   float - largura da imagem.
	 * @param yBorda       float - valor da borda do eixo y.
	 * @param xBorda       float - valor da borda do eixo x.
	 * @throws IOException Caso o stream contenha erro.
	 */
	private static void applyBorder90Transform(PDPageContentStream stream, ConfiguracaoImagem configuracao,
			PDRectangle rect, float widthImage, float yBorda, float xBorda) throws IOException {
		// Same transform as the 90/-270 case of applyPageRotation; keep both in step.
		if (configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA
				|| configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
			if (configuracao.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(180),
						rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() + rect.getHeight() - yBorda));
			} else {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(0), rect.getLowerLeftX() + xBorda,
						rect.getLowerLeftY() + yBorda));
			}
		} else {
			stream.transform(Matrix.getRotateInstance(Math.toRadians(90),
					rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() - yBorda));
		}
		stream.transform(Matrix.getScaleInstance(widthImage, widthImage));
	}

	/**
	 * Efetua transformação caso a rotação seja 180.
	 * 
	 * @param stream       contexto de desenho do {@link PDDocument}
	 * @param configuracao {@link ConfiguracaoImagem} configuração.
	 * @param rect         {@link PDRectangle} retângulo a ser utilizado.
	 * @param widthImage   float - largura da imagem.
	 * @param yBorda       float - valor da borda do eixo y.
	 * @param xBorda       float - valor da borda do eixo x.
	 * @throws IOException Caso o stream contenha erro.
	 */
	private static void applyBorder180Transform(PDPageContentStream stream, ConfiguracaoImagem configuracao,
			PDRectangle rect, float widthImage, float yBorda, float xBorda) throws IOException {
		// Same transform as the 180/-180 case of applyPageRotation; keep both in step.
		if (configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA
				|| configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
			if (configuracao.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(-90), rect.getLowerLeftX() + xBorda,
						rect.getLowerLeftY() + rect.getHeight() + yBorda));
			} else {
				stream.transform(
						Matrix.getRotateInstance(Math.toRadians(90), rect.getLowerLeftX() + rect.getWidth() - xBorda,
								rect.getLowerLeftY() - yBorda));
			}
		} else {
			stream.transform(Matrix.getRotateInstance(Math.toRadians(180),
					rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() + rect.getHeight() - yBorda));
		}
		stream.transform(Matrix.getScaleInstance(widthImage, widthImage));
	}

	/**
	 * Executa condição padrão para as demais rotações.
	 * 
	 * @param stream       contexto de desenho do {@link PDDocument}
	 * @param configuracao {@link ConfiguracaoImagem} configuração.
	 * @param rect         {@link PDRectangle} retângulo a ser utilizado.
	 * @param widthImage   float - largura da imagem.
	 * @param yBorda       float - valor da borda do eixo y.
	 * @param xBorda       float - valor da borda do eixo x.
	 * @throws IOException Caso o stream contenha erro.
	 */
	private static void applyBorderDefaultTransform(PDPageContentStream stream, ConfiguracaoImagem configuracao,
			PDRectangle rect, float widthImage, float yBorda, float xBorda) throws IOException {
		// Same transform as the default case of applyPageRotation; keep both in step.
		if (configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_DIREITA
				|| configuracao.getPosicaoBorda() == PosicaoBorda.BORDA_ESQUERDA) {
			if (configuracao.getRotacaoImagem() == RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS) {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(90),
						rect.getLowerLeftX() + rect.getWidth() - xBorda, rect.getLowerLeftY() + yBorda));
			} else {
				stream.transform(Matrix.getRotateInstance(Math.toRadians(-90), rect.getLowerLeftX() + xBorda,
						rect.getLowerLeftY() + rect.getHeight() + yBorda));
			}
		} else {
			stream.transform(Matrix.getTranslateInstance(rect.getLowerLeftX() + xBorda, rect.getLowerLeftY() + yBorda));
		}
		stream.transform(Matrix.getScaleInstance(widthImage, widthImage));
	}

}

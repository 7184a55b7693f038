package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.util.ConfiguracaoImagem;
import java.text.SimpleDateFormat;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Responsável pela imagem visível da assinatura no PDF (PDFBox).
 *
 * <p>A geometria do retângulo da imagem considera a rotação da página:</p>
 * <ul>
 *   <li>margem de {@code 1} ponto das bordas quando a posição é por canto;</li>
 *   <li>quando existe posição de borda ({@code PosicaoBorda}), usa borda direita/esquerda/
 *       superior/inferior conforme o valor.</li>
 * </ul>
 */
public final class VisibleSignatureRenderer {

	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/**
	 * Constrói o retângulo (em pontos PDF) da imagem dentro da página, normalizado
	 * considerando a rotação da página.
	 */
	private static PDRectangle computeImageRectangle(ConfiguracaoImagem imagem, PDRectangle size, int rotate) throws ExcecaoPDF {
		PDRectangle pdfRectangle1 = null;
		float[] pontos;

		// resourceHeight and anchorX hold the page width and height, while resourceWidth and
		// anchorY hold the image width and height. Every branch below depends on this pairing.
		float resourceWidth;
		float resourceHeight;
		float anchorY;
		float anchorX;

		// Equal turns share a case (90 and -270, 270 and -90, 180 and -180). Any other value,
		// including 0 and 360, uses the unrotated layout in the default case.
		switch (rotate) {
		case 90:
		case -270:

			resourceWidth = imagem.getLarguraPontosPDF();
			resourceHeight = size.getWidth();
			anchorY = imagem.getAlturaPontosPDF();
			anchorX = size.getHeight();
			float verticalTranslationX = 0;
			float verticalTranslationY = 0;
			// A border position takes precedence over the corner position. Border rectangles sit
			// flush to the page edge with no 1-point margin, and the X/Y offsets reach only the
			// validation call, never the rectangle.
			if (imagem.getPosicaoBorda() != null) {
				switch (imagem.getPosicaoBorda()) {
				case BORDA_DIREITA:
					// Each validation call pairs every image dimension with the page dimension it
					// will span in pontos. The page arguments swap whenever the image is laid
					// sideways.
					validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getWidth() - imagem.getLarguraPontosPDF();
					verticalTranslationY = size.getHeight() - imagem.getAlturaPontosPDF();
					pontos = new float[] { verticalTranslationX / 2, verticalTranslationY,
							(verticalTranslationX / 2) + resourceWidth, verticalTranslationY + anchorY };
					break;
				case BORDA_ESQUERDA:
					validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getWidth() - imagem.getLarguraPontosPDF();
					pontos = new float[] { verticalTranslationX / 2, 0, (verticalTranslationX / 2) + resourceWidth,
							anchorY };
					break;
				case BORDA_SUPERIOR:
					validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getHeight() - imagem.getLarguraPontosPDF();
					pontos = new float[] { 0, verticalTranslationX / 2, anchorY,
							verticalTranslationX / 2 + resourceWidth };
					break;
				case BORDA_INFERIOR:
					validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getWidth() - imagem.getAlturaPontosPDF();
					verticalTranslationY = size.getHeight() - imagem.getLarguraPontosPDF();
					pontos = new float[] { verticalTranslationX, verticalTranslationY / 2,
							verticalTranslationX + anchorY, verticalTranslationY / 2 + resourceWidth };
					break;
				// An unrecognized border value leaves both translations at 0, giving a zero-area
				// rectangle at the origin.
				default:
					pontos = new float[] { verticalTranslationX, verticalTranslationY, verticalTranslationX,
							verticalTranslationY };
					break;
				}
			} else {
				validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
						imagem.getXPontosPDF(), imagem.getYPontosPDF());
				// With no border position, getPosicaoImagem() must not be null, because switching
				// on a null enum throws NullPointerException.
				switch (imagem.getPosicaoImagem()) {
				case INFERIOR_DIREITO:
					// Example for a 595 x 842 page and a 200 x 100 image: 595 - 100 - 1 = 494 and
					// 842 - 200 - 1 = 641, so with zero offsets the rectangle is [494, 641, 594,
					// 841].
					verticalTranslationX = resourceHeight - anchorY - 1;
					verticalTranslationY = anchorX - resourceWidth - 1;
					break;
				case SUPERIOR_DIREITO:
					verticalTranslationX = 1;
					verticalTranslationY = anchorX - resourceWidth - 1;
					break;
				case SUPERIOR_ESQUERDO:
					verticalTranslationX = 1;
					break;
				case INFERIOR_ESQUERDO:
					verticalTranslationX = resourceHeight - anchorY - 1;
					break;
				default:
					break;
				}
				// For a quarter turn the image height spans page x and its width spans page y. The
				// X offset is added along page y and the Y offset is subtracted along page x.
				pontos = new float[] { verticalTranslationX - imagem.getYPontosPDF(),
						verticalTranslationY + imagem.getXPontosPDF(), verticalTranslationX + anchorY - imagem.getYPontosPDF(),
						verticalTranslationY + resourceWidth + imagem.getXPontosPDF() };
			}
			break;

		case -90:
		case 270:
			resourceWidth = imagem.getLarguraPontosPDF();
			resourceHeight = size.getWidth();
			anchorY = imagem.getAlturaPontosPDF();
			anchorX = size.getHeight();
			// These locals are declared under case 90, but they are not definitely assigned when
			// control enters here, so Java requires assigning them before use.
			verticalTranslationX = 0;
			verticalTranslationY = 0;
			if (imagem.getPosicaoBorda() != null) {
				switch (imagem.getPosicaoBorda()) {
				case BORDA_DIREITA:
					validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getWidth() - imagem.getLarguraPontosPDF();
					pontos = new float[] { verticalTranslationX / 2, 0, (verticalTranslationX / 2) + resourceWidth,
							anchorY };
					break;
				case BORDA_ESQUERDA:
					validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getWidth() - imagem.getLarguraPontosPDF();
					verticalTranslationY = size.getHeight() - imagem.getAlturaPontosPDF();
					pontos = new float[] { verticalTranslationX / 2, verticalTranslationY,
							(verticalTranslationX / 2) + resourceWidth, verticalTranslationY + anchorY };
					break;
				case BORDA_SUPERIOR:
					validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getWidth() - imagem.getAlturaPontosPDF();
					verticalTranslationY = size.getHeight() - imagem.getLarguraPontosPDF();
					pontos = new float[] { verticalTranslationX, verticalTranslationY / 2,
							verticalTranslationX + anchorY, verticalTranslationY / 2 + resourceWidth };
					break;
				case BORDA_INFERIOR:
					validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationY = size.getHeight() - imagem.getLarguraPontosPDF();
					pontos = new float[] { 0, verticalTranslationY / 2, anchorY,
							verticalTranslationY / 2 + resourceWidth };
					break;
				default:
					pontos = new float[] { verticalTranslationX, verticalTranslationY, verticalTranslationX,
							verticalTranslationY };
					break;
				}
			} else {
				validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
						imagem.getXPontosPDF(), imagem.getYPontosPDF());
				switch (imagem.getPosicaoImagem()) {
				case INFERIOR_DIREITO:
					verticalTranslationX = 1;
					verticalTranslationY = 1;
					break;
				case SUPERIOR_DIREITO:
					verticalTranslationX = resourceHeight - anchorY - 1;
					verticalTranslationY = 1;
					break;
				case SUPERIOR_ESQUERDO:
					verticalTranslationX = resourceHeight - anchorY - 1;
					verticalTranslationY = anchorX - resourceWidth;
					break;
				case INFERIOR_ESQUERDO:
					verticalTranslationX = 1;
					verticalTranslationY = anchorX - resourceWidth;
					break;
				default:
					break;
				}
				// This is the opposite turn from case 90: the X offset is subtracted from page y
				// and the Y offset is added to page x.
				pontos = new float[] { verticalTranslationX + imagem.getYPontosPDF(),
						verticalTranslationY - imagem.getXPontosPDF(), verticalTranslationX + anchorY + imagem.getYPontosPDF(),
						verticalTranslationY + resourceWidth - imagem.getXPontosPDF() };
			}
			break;

		case 180:
		case -180:
			resourceWidth = imagem.getLarguraPontosPDF();
			resourceHeight = size.getWidth();
			anchorY = imagem.getAlturaPontosPDF();
			anchorX = size.getHeight();
			verticalTranslationX = 0;
			verticalTranslationY = 0;
			if (imagem.getPosicaoBorda() != null) {
				switch (imagem.getPosicaoBorda()) {
				case BORDA_DIREITA:
					validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getHeight() - imagem.getLarguraPontosPDF();
					pontos = new float[] { 0, verticalTranslationX / 2, anchorY,
							verticalTranslationX / 2 + resourceWidth };
					break;
				case BORDA_ESQUERDA:
					validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getWidth() - imagem.getAlturaPontosPDF();
					verticalTranslationY = size.getHeight() - imagem.getLarguraPontosPDF();
					pontos = new float[] { verticalTranslationX, verticalTranslationY / 2,
							verticalTranslationX + anchorY, verticalTranslationY / 2 + resourceWidth };
					break;
				case BORDA_SUPERIOR:
					validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getWidth() - imagem.getLarguraPontosPDF();
					pontos = new float[] { verticalTranslationX / 2, 0, (verticalTranslationX / 2) + resourceWidth,
							anchorY };
					break;
				case BORDA_INFERIOR:
					validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					verticalTranslationX = size.getWidth() - imagem.getLarguraPontosPDF();
					verticalTranslationY = size.getHeight() - imagem.getAlturaPontosPDF();
					pontos = new float[] { verticalTranslationX / 2, verticalTranslationY,
							(verticalTranslationX / 2) + resourceWidth, verticalTranslationY + anchorY };
					break;
				default:
					pontos = new float[] { verticalTranslationX, verticalTranslationY, verticalTranslationX,
							verticalTranslationY };
					break;
				}
			} else {
				validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
						imagem.getXPontosPDF(), imagem.getYPontosPDF());
				switch (imagem.getPosicaoImagem()) {
				case INFERIOR_DIREITO:
					verticalTranslationX = 1;
					verticalTranslationY = anchorX - anchorY - 1;
					break;
				case SUPERIOR_DIREITO:
					verticalTranslationX = 1;
					verticalTranslationY = 1;
					break;
				case SUPERIOR_ESQUERDO:
					verticalTranslationX = resourceHeight - resourceWidth;
					verticalTranslationY = 1;
					break;
				case INFERIOR_ESQUERDO:
					verticalTranslationX = resourceHeight - resourceWidth;
					verticalTranslationY = anchorX - anchorY - 1;
					break;
				default:
					break;
				}
				// A half turn keeps the image unswapped, with width on x and height on y, but
				// subtracts both offsets because both axes run reversed.
				pontos = new float[] { verticalTranslationX - imagem.getXPontosPDF(),
						verticalTranslationY - imagem.getYPontosPDF(),
						(verticalTranslationX - imagem.getXPontosPDF() + resourceWidth),
						((verticalTranslationY - imagem.getYPontosPDF()) + anchorY) };
			}
			break;
			
		default:
			resourceWidth = imagem.getLarguraPontosPDF();
			resourceHeight = size.getWidth();
			anchorY = imagem.getAlturaPontosPDF();
			anchorX = size.getHeight();
			// Unrotated layout: the image width runs along page x, its height along page y, and
			// the offsets are added directly.
			float translationX = 0;
			float translationY = 0;
			if (imagem.getPosicaoBorda() != null) {
				switch (imagem.getPosicaoBorda()) {
				case BORDA_DIREITA:
					validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					translationX = size.getWidth() - imagem.getAlturaPontosPDF();
					translationY = size.getHeight() - imagem.getLarguraPontosPDF();
					pontos = new float[] { translationX, translationY / 2, translationX + anchorY,
							translationY / 2 + resourceWidth };
					break;
				case BORDA_ESQUERDA:
					validarDimensoesImagem(resourceWidth, anchorX, anchorY, resourceHeight,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					translationY = size.getHeight() - imagem.getLarguraPontosPDF();
					pontos = new float[] { 0, translationY / 2, anchorY, translationY / 2 + resourceWidth };
					break;
				case BORDA_SUPERIOR:
					validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					translationX = size.getWidth() - imagem.getLarguraPontosPDF();
					translationY = size.getHeight() - imagem.getAlturaPontosPDF();
					// Example for a 595 x 842 page and a 200 x 100 image: translationX = 395 and
					// translationY = 742, giving [197.5, 742, 397.5, 842], centered horizontally
					// and flush with the top.
					pontos = new float[] { translationX / 2, translationY, (translationX / 2) + resourceWidth,
							translationY + anchorY }; 
					break;
				case BORDA_INFERIOR:
					validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
							imagem.getXPontosPDF(), imagem.getYPontosPDF());
					translationX = size.getWidth() - imagem.getLarguraPontosPDF();
					pontos = new float[] { translationX / 2, 0, (translationX / 2) + resourceWidth, anchorY };
					break;
				default:
					pontos = new float[] { translationX, translationY, translationX, translationY };
					break;
				}
			} else {
				validarDimensoesImagem(resourceWidth, resourceHeight, anchorY, anchorX,
						imagem.getXPontosPDF(), imagem.getYPontosPDF());
				switch (imagem.getPosicaoImagem()) {
				case INFERIOR_DIREITO:
					// Example for a 595 x 842 page and a 200 x 100 image with zero offsets: 595 -
					// 200 - 1 = 394, giving [394, 1, 594, 101], one point inside the right and
					// bottom edges.
					translationX = resourceHeight - resourceWidth - 1;
					translationY = 1;
					break;
				case INFERIOR_ESQUERDO:
					translationY = 1;
					break;
				case SUPERIOR_DIREITO:
					translationX = resourceHeight - resourceWidth - 1;
					translationY = anchorX - anchorY - 1;
					break;
				case SUPERIOR_ESQUERDO:
					translationY = anchorX - anchorY - 1;
					break;
				default:
					break;
				}
				
				pontos = new float[] { translationX + imagem.getXPontosPDF(), translationY + imagem.getYPontosPDF(),
						(translationX + imagem.getXPontosPDF()) + resourceWidth,
						(translationY + imagem.getYPontosPDF()) + anchorY }; 
			}

			break;
		}

		// The order is lower-left x, lower-left y, upper-right x, upper-right y, the PDF rectangle
		// layout that PDRectangle reads from the array.
		COSArray cosArray = new COSArray();
		cosArray.add(new COSFloat(pontos[0]));
		cosArray.add(new COSFloat(pontos[1]));
		cosArray.add(new COSFloat(pontos[2]));
		cosArray.add(new COSFloat(pontos[3]));

		pdfRectangle1 = new PDRectangle(cosArray);
		return pdfRectangle1;
	}

}

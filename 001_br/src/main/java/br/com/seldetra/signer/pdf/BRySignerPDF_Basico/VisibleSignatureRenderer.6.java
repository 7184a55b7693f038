package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.util.ConfiguracaoImagem;
import java.text.SimpleDateFormat;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public final class VisibleSignatureRenderer {

	/**
	 * SimpleDateFormat holds mutable state and is not thread-safe, so one renderer must not format
	 * dates from several threads at once.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private COSDictionary dictionary;
	private COSDictionary otherDictionary;

	// ========================================================================
	// ROTACAO — coordenadas de imagem rotacionadas
	// ========================================================================

	@SuppressWarnings("fallthrough")
	private static float[] rotatedImageCoordinates(ConfiguracaoImagem configuracaoImagem, PDRectangle layout, int rotation) throws ExcecaoPDF {

		switch (rotation) {

			case 90:
			case -270:

				float imageWidth = configuracaoImagem.getLarguraPontosPDF();
				float maxWidth = layout.getWidth();

				float imageHeight = configuracaoImagem.getAlturaPontosPDF();
				float maxHeight = layout.getHeight();

				float x = configuracaoImagem.getXPontosPDF();
				float y = configuracaoImagem.getYPontosPDF();

				float rotX = 0;
				float rotY = 0;

				// A border position takes precedence over the corner position and ignores the x
				// and y offsets. It returns before the general validation below, so each border
				// case runs its own validation.
				if (configuracaoImagem.getPosicaoBorda() != null) {

					switch (configuracaoImagem.getPosicaoBorda()) {

						case BORDA_DIREITA:

							// Validação
							validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

							// For rotation 90, BORDA_DIREITA maps to the top of the unrotated
							// page, centered in x.
							rotX = layout.getWidth() - configuracaoImagem.getLarguraPontosPDF();
							rotY = ((layout.getHeight() - configuracaoImagem.getAlturaPontosPDF()));

							rotX = rotX / 2;

							return new float[]{ rotX, rotY, rotX + imageWidth, rotY + imageHeight };

						case BORDA_ESQUERDA:

							// Validação
							validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

							rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
							rotX = (rotX / 2);

							return new float[]{ rotX, 0, rotX + imageWidth, imageHeight };

						case BORDA_SUPERIOR:

							// Validação
							validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

							rotY = (layout.getHeight() - configuracaoImagem.getLarguraPontosPDF());

							rotY = (rotY / 2);

							return new float[]{ 0, rotY, imageHeight, rotY + imageWidth, };

						case BORDA_INFERIOR:

							// Validação
							validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

							rotX = layout.getWidth() - configuracaoImagem.getAlturaPontosPDF();
							rotY = layout.getHeight() - configuracaoImagem.getLarguraPontosPDF();

							rotY = rotY / 2;

							return new float[]{ rotX, rotY, rotX + imageHeight, rotY + imageWidth };

						// An unrecognised border value yields an empty box at the origin rather
						// than an exception.
						default:
							return new float[]{ 0, 0, 0, 0 };
					}
				}

				// Validação
				validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

				// getPosicaoImagem must not be null when no border is set, since a switch on a
				// null enum throws NullPointerException.
				switch (configuracaoImagem.getPosicaoImagem()) {

					default: // Sem deslocamento.
						break;

					case INFERIOR_ESQUERDO:

						// The 1-point inset keeps the image off the page edge. The horizontal
						// extent is the image height because of the quarter turn.
						rotX = (layout.getWidth() - imageHeight - 1);
						break;

					case SUPERIOR_ESQUERDO:

						rotX = 1;
						break;

					case SUPERIOR_DIREITO:

						rotX = 1;
						rotY = (layout.getHeight() - imageWidth - 1);

						break;

					case INFERIOR_DIREITO:

						rotX = (layout.getWidth() - imageHeight - 1);
						rotY = (layout.getHeight() - imageWidth - 1);

						break;
				}

				// On a quarter turn the user's x runs along the page's y axis and y runs against
				// the page's x axis. So x is added to rotY, y is subtracted from rotX, and the box
				// spans the image height across and the width up. Example: layout 595 by 842,
				// image 200 by 100, x 10, y 20, INFERIOR_ESQUERDO gives rotX 494 and the box {474,
				// 10, 574, 210}.
				return new float[]{ rotX - y, rotY + x, rotX + imageHeight - y, rotY + imageWidth + x };

			case 180:
			case -180:

				imageWidth = configuracaoImagem.getLarguraPontosPDF();
				maxWidth = layout.getWidth();

				imageHeight = configuracaoImagem.getAlturaPontosPDF();
				maxHeight = layout.getHeight();

				x = configuracaoImagem.getXPontosPDF();
				y = configuracaoImagem.getYPontosPDF();

				rotX = 0;
				rotY = 0;

				if (configuracaoImagem.getPosicaoBorda() != null) {

					switch (configuracaoImagem.getPosicaoBorda()) {

						case BORDA_DIREITA:

							// Validação
							validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

							rotY = (layout.getHeight() - configuracaoImagem.getLarguraPontosPDF());
							rotY = (rotY / 2);

							return new float[]{ 0, rotY, imageHeight, rotY + imageWidth };

						case BORDA_ESQUERDA:

							// Validação
							validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

							rotX = layout.getWidth() - configuracaoImagem.getAlturaPontosPDF();
							rotY = layout.getHeight() - configuracaoImagem.getLarguraPontosPDF();

							rotY = rotY / 2;

							return new float[]{ rotX, rotY, rotX + imageHeight, rotY + imageWidth };

						case BORDA_SUPERIOR:

							// Validação
							validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

							rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
							rotX = (rotX / 2);

							return new float[]{ rotX, 0, rotX + imageWidth, imageHeight };

						case BORDA_INFERIOR:

							// Validação
							validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

							rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
							rotY = (layout.getHeight() - configuracaoImagem.getAlturaPontosPDF());

							rotX = rotX / 2;

							return new float[]{ rotX, rotY, rotX + imageWidth, rotY + imageHeight };

						default:
							return new float[]{ 0, 0, 0, 0 };
					}
				}

				// Validação
				validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

				switch (configuracaoImagem.getPosicaoImagem()) {

					default: // Sem deslocamento.
						break;

					case INFERIOR_ESQUERDO:

						rotX = (layout.getWidth() - imageWidth);
						rotY = (layout.getHeight() - imageHeight - 1);

						break;

					case SUPERIOR_ESQUERDO:

						rotX = (layout.getWidth() - imageWidth);
						rotY = 1;

						break;

					case SUPERIOR_DIREITO:

						rotX = 1;
						rotY = 1;

						break;

					case INFERIOR_DIREITO:

						rotX = 1;
						rotY = (layout.getHeight() - imageHeight - 1);

						break;
				}

				// On a half turn both axes are reversed, so the offsets are subtracted and the
				// corners are mirrored. For example, SUPERIOR_DIREITO lands at rotX 1, rotY 1.
				return new float[]{ rotX - x, rotY - y, rotX - x + imageWidth, rotY - y + imageHeight };

			case 270:
			case -90:

				imageWidth = configuracaoImagem.getLarguraPontosPDF();
				maxWidth = layout.getWidth();

				imageHeight = configuracaoImagem.getAlturaPontosPDF();
				maxHeight = layout.getHeight();

				x = configuracaoImagem.getXPontosPDF();
				y = configuracaoImagem.getYPontosPDF();

				rotX = 0;
				rotY = 0;

				if (configuracaoImagem.getPosicaoBorda() != null) {

					switch (configuracaoImagem.getPosicaoBorda()) {

						case BORDA_DIREITA:

							// Validação
							validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

							rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
							rotX = (rotX / 2);

							return new float[]{ rotX, 0, rotX + imageWidth, imageHeight };

						case BORDA_ESQUERDA:

							// Validação
							validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

							rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
							rotY = (layout.getHeight() - configuracaoImagem.getAlturaPontosPDF());

							rotX = rotX / 2;

							return new float[]{ rotX, rotY, rotX + imageWidth, rotY + imageHeight };

						case BORDA_SUPERIOR:

							// Validação
							validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

							rotX = layout.getWidth() - configuracaoImagem.getAlturaPontosPDF();
							rotY = layout.getHeight() - configuracaoImagem.getLarguraPontosPDF();

							rotY = rotY / 2;

							return new float[]{ rotX, rotY, rotX + imageHeight, rotY + imageWidth };

						case BORDA_INFERIOR:

							// Validação
							validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

							rotY = (layout.getHeight() - configuracaoImagem.getLarguraPontosPDF());
							rotY = (rotY / 2);

							return new float[]{ 0, rotY, imageHeight, rotY + imageWidth };

						default:
							return new float[]{ 0, 0, 0, 0 };
					}
				}

				// Validação
				validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

				switch (configuracaoImagem.getPosicaoImagem()) {

					default: // Sem deslocamento.
						break;

					case INFERIOR_DIREITO:

						rotX = 1;
						rotY = 1;

						break;

					case SUPERIOR_DIREITO:

						rotX = (layout.getWidth() - imageHeight - 1);
						rotY = 1;

						break;

					case SUPERIOR_ESQUERDO:

						rotX = (layout.getWidth() - imageHeight - 1);
						rotY = (layout.getHeight() - imageWidth);

						break;

					case INFERIOR_ESQUERDO:

						rotX = 1;
						rotY = (layout.getHeight() - imageWidth);

						break;
				}

				// Three quarters of a turn mirrors the quarter-turn mapping: y is added along the
				// page's x axis and x is subtracted along its y axis.
				return new float[]{ rotX + y, rotY - x, rotX + imageHeight + y, rotY + imageWidth - x };

			// Any rotation not listed, such as 360 or an angle that is not a multiple of 90, is
			// handled as no rotation.
			default:
			case 0:

				imageWidth = configuracaoImagem.getLarguraPontosPDF();
				maxWidth = layout.getWidth();

				imageHeight = configuracaoImagem.getAlturaPontosPDF();
				maxHeight = layout.getHeight();

				x = configuracaoImagem.getXPontosPDF();
				y = configuracaoImagem.getYPontosPDF();

				rotX = 0;
				rotY = 0;

				if (configuracaoImagem.getPosicaoBorda() != null) {

					switch (configuracaoImagem.getPosicaoBorda()) {

						case BORDA_DIREITA:

							// Validação
							validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

							rotX = layout.getWidth() - configuracaoImagem.getAlturaPontosPDF();
							rotY = ((layout.getHeight() - configuracaoImagem.getLarguraPontosPDF()));

							rotY = rotY / 2;

							return new float[]{ rotX, rotY, rotX + imageHeight, rotY + imageWidth };

						case BORDA_ESQUERDA:

							// Validação
							validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

							rotY = (layout.getHeight() - configuracaoImagem.getLarguraPontosPDF());
							rotY = (rotY / 2);

							return new float[]{ 0, rotY, imageHeight, rotY + imageWidth };

						case BORDA_SUPERIOR:

							// Validação
							validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

							rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
							rotY = (layout.getHeight() - configuracaoImagem.getAlturaPontosPDF());

							rotX = rotX / 2;

							return new float[]{ rotX, rotY, rotX + imageWidth, rotY + imageHeight };

						case BORDA_INFERIOR:

							// Validação
							validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

							rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
							rotX = (rotX / 2);

							return new float[]{ rotX, 0, rotX + imageWidth, imageHeight };

						default:
							return new float[]{ 0, 0, 0, 0 };
					}
				}

				// Validação
				validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

				// Two cases deliberately fall through. INFERIOR_DIREITO sets the right-hand x and
				// then takes INFERIOR_ESQUERDO's bottom y of 1. SUPERIOR_DIREITO takes
				// SUPERIOR_ESQUERDO's top y. A break after either rotX line would leave that image
				// at y 0.
				switch (configuracaoImagem.getPosicaoImagem()) {

					case INFERIOR_DIREITO:

						rotX = (layout.getWidth() - imageWidth - 1);

					case INFERIOR_ESQUERDO:

						rotY = 1;
						break;

					case SUPERIOR_DIREITO:

						rotX = (layout.getWidth() - imageWidth - 1);

					case SUPERIOR_ESQUERDO:

						rotY = layout.getHeight() - imageHeight - 1;
						break;

					default:
						break;
				}

				return new float[]{ rotX + x, rotY + y, rotX + x + imageWidth, rotY + y + imageHeight };
		}
	}

	// ========================================================================
	// CALCULAR COORDENADAS DA IMAGEM
	// ========================================================================

	@SuppressWarnings("fallthrough")
	private static float[] imageCoordinates(ConfiguracaoImagem configuracaoImagem, PDRectangle layout) throws ExcecaoPDF {

		float imageWidth = configuracaoImagem.getLarguraPontosPDF();
		float maxWidth = layout.getWidth();

		float imageHeight = configuracaoImagem.getAlturaPontosPDF();
		float maxHeight = layout.getHeight();

		float x = configuracaoImagem.getXPontosPDF();
		float y = configuracaoImagem.getYPontosPDF();

		float rotX = 0;
		float rotY = 0;

		if (configuracaoImagem.getPosicaoBorda() != null) {

			switch (configuracaoImagem.getPosicaoBorda()) {

				case BORDA_DIREITA:

					// Validação
					validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

					rotX = layout.getWidth() - configuracaoImagem.getAlturaPontosPDF();
					rotY = ((layout.getHeight() - configuracaoImagem.getLarguraPontosPDF()));

					rotY = rotY / 2;

					return new float[]{ rotX, rotY, rotX + imageHeight, rotY + imageWidth };

				case BORDA_ESQUERDA:

					// Validação
					validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

					rotY = (layout.getHeight() - configuracaoImagem.getLarguraPontosPDF());
					rotY = (rotY / 2);

					return new float[]{ 0, rotY, imageHeight, rotY + imageWidth };

				case BORDA_SUPERIOR:

					// Validação
					validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

					rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
					rotY = (layout.getHeight() - configuracaoImagem.getAlturaPontosPDF());

					// Halving the free space centers the image along the edge. Example: layout 595
					// by 842, image 200 by 100 gives rotX (595 - 200) / 2 = 197.5 and the box
					// {197.5, 742, 397.5, 842}.
					rotX = rotX / 2;

					return new float[]{ rotX, rotY, rotX + imageWidth, rotY + imageHeight };

				case BORDA_INFERIOR:

					// Validação
					validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

					rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
					rotX = (rotX / 2);

					return new float[]{ rotX, 0, rotX + imageWidth, imageHeight };

				// An unrecognised border value yields an empty box at the origin rather than an
				// exception.
				default:
					return new float[]{ 0, 0, 0, 0 };
			}
		}
		// Validação
		validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

		// The right-hand cases fall through on purpose, as in the unrotated branch of
		// rotatedImageCoordinates, so they get the y of the case below them.
		switch (configuracaoImagem.getPosicaoImagem()) {

			case INFERIOR_DIREITO:

				rotX = (layout.getWidth() - imageWidth - 1);

			case INFERIOR_ESQUERDO:

				rotY = 1;
				break;

			case SUPERIOR_DIREITO:

				rotX = (layout.getWidth() - imageWidth - 1);

			case SUPERIOR_ESQUERDO:

				rotY = layout.getHeight() - imageHeight - 1;
				break;

			default:
				break;
		}

		return new float[]{ rotX + x, rotY + y, rotX + x + imageWidth, rotY + y + imageHeight };

	}

	// Coordenadas da imagem para página girada em um quarto de volta.
	private static float[] imageCoordinatesQuarterTurn(ConfiguracaoImagem configuracaoImagem, PDRectangle layout) throws ExcecaoPDF {

		float imageWidth = configuracaoImagem.getLarguraPontosPDF();
		float maxWidth = layout.getWidth();

		float imageHeight = configuracaoImagem.getAlturaPontosPDF();
		float maxHeight = layout.getHeight();

		float x = configuracaoImagem.getXPontosPDF();
		float y = configuracaoImagem.getYPontosPDF();

		float rotX = 0;
		float rotY = 0;

		if (configuracaoImagem.getPosicaoBorda() != null) {

			switch (configuracaoImagem.getPosicaoBorda()) {

				case BORDA_DIREITA:

					// Validação
					validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

					rotX = layout.getWidth() - configuracaoImagem.getLarguraPontosPDF();
					rotY = ((layout.getHeight() - configuracaoImagem.getAlturaPontosPDF()));

					rotX = rotX / 2;

					return new float[]{ rotX, rotY, rotX + imageWidth, rotY + imageHeight };

				case BORDA_ESQUERDA:

					// Validação
					validarDimensoesImagem(imageWidth, maxWidth, imageHeight, maxHeight, x, y);

					rotX = (layout.getWidth() - configuracaoImagem.getLarguraPontosPDF());
					rotX = (rotX / 2);

					return new float[]{ rotX, 0, rotX + imageWidth, imageHeight };

				case BORDA_SUPERIOR:

					// Validação
					validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

					rotY = (layout.getHeight() - configuracaoImagem.getLarguraPontosPDF());

					rotY = (rotY / 2);

					return new float[]{ 0, rotY, imageHeight, rotY + imageWidth, };

				case BORDA_INFERIOR:

					// Validação
					validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

					rotX = layout.getWidth() - configuracaoImagem.getAlturaPontosPDF();
					rotY = layout.getHeight() - configuracaoImagem.getLarguraPontosPDF();

					rotY = rotY / 2;

					return new float[]{ rotX, rotY, rotX + imageHeight, rotY + imageWidth };

				default:
					return new float[]{ 0, 0, 0, 0 };
			}
		}

		// Validação
		validarDimensoesImagem(imageWidth, maxHeight, imageHeight, maxWidth, x, y);

		switch (configuracaoImagem.getPosicaoImagem()) {

			case INFERIOR_DIREITO:

				rotX = (layout.getWidth() - imageHeight - 1);
				rotY = (layout.getHeight() - imageWidth - 1);

				break;

			case INFERIOR_ESQUERDO:

				rotX = (layout.getWidth() - imageHeight - 1);
				break;

			// A default label in the middle of the switch still only catches values with no case
			// of their own; label order does not affect matching.
			default: // Sem deslocamento.
				break;

			case SUPERIOR_ESQUERDO:

				rotX = 1;
				break;

			case SUPERIOR_DIREITO:

				rotX = 1;
				rotY = (layout.getHeight() - imageWidth - 1);

				break;
		}

		return new float[]{ rotX - y, rotY + x, rotX + imageHeight - y, rotY + imageWidth + x };
	}

}

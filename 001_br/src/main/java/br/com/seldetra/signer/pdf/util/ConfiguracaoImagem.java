/*
 * Describes where, how large and with what content an image or visible signature is drawn.
 * Geometry is always stored in PDF points, and the millimetre getters and setters convert with the
 * 0.35 factor. Image bytes are copied into temp-file-backed FileHandlerOutputStream objects and
 * read back later through fresh input streams. Setters that take enums ignore null and keep the
 * current default.
 */
package br.com.seldetra.signer.pdf.util;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Configuração de posição, tamanho e conteúdo de uma imagem no PDF.
 * Medidas em milímetros são convertidas para pontos PDF (1 ponto = 0,35 mm).
 */
public class ConfiguracaoImagem {

	private PosicaoBorda posicaoBorda;
	/**
	 * Defaults to counter-clockwise 90 degrees, and is only replaced when a non-null value is
	 * given.
	 */
	private RotacaoImagemBorda rotacaoImagem = RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS;
	private PosicaoImagem posicaoImagem = PosicaoImagem.INFERIOR_ESQUERDO;
	private PaginaImagem paginaImagem = PaginaImagem.PRIMEIRA;
	private PaginaImagem paginaAssinaturaLink = PaginaImagem.PRIMEIRA;
	/**
	 * A numeric page kept separately from the paginaImagem enum. The enum overloads of
	 * setPaginaImagem never touch it.
	 */
	private int paginaImagemInt = 0;
	/**
	 * Width, height and x/y are all held in points, so both unit APIs share the same state.
	 */
	private float alturaPontosPDF;
	private float larguraPontosPDF;
	private float xPontosPDF = 0;
	private float yPontosPDF = 0;
	private boolean imagemInvertida;
	private boolean imagemFundo;
	private FileHandlerOutputStream imagemAsFileHandler;
	private FileHandlerOutputStream imagemDeFundoAsFileHandler;
	private ConfiguracaoTexto configuracaoTexto;
	/**
	 * Image share of the visible signature area, 0.0 to 1.0, defaulting to half.
	 */
	private double proporcaoImagem = 0.5;

	/**
	 * Example: height set with setAlturaLarguraMilimetros(35, 70) is stored as 100 points, and
	 * 0.35 × 100 gives back 35 mm, up to float rounding.
	 */
	public float getAlturaMilimetros() {
		return .35f * this.alturaPontosPDF;
	}

	public float getAlturaPontosPDF() {
		return this.alturaPontosPDF;
	}

	public InputStream getImagem() {
		if (this.imagemAsFileHandler != null) {
			return this.imagemAsFileHandler.getInputStream();
		}
		return null;
	}
	
	public InputStream getImagemDeFundo() {
		if (this.imagemDeFundoAsFileHandler != null) {
			return this.imagemDeFundoAsFileHandler.getInputStream();
		}
		return null;
	}
	
	public FileHandlerOutputStream getImagemAsFileHandler() {
		return this.imagemAsFileHandler;
	}
	
	public FileHandlerOutputStream getImagemDeFundoAsFileHandler() {
		return this.imagemDeFundoAsFileHandler;
	}

	public float getLarguraMilimetros() {
		return .35f * this.larguraPontosPDF;
	}

	public float getLarguraPontosPDF() {
		return this.larguraPontosPDF;
	}

	public PaginaImagem getPaginaImagem() {
		return this.paginaImagem;
	}
	
	public PaginaImagem getPaginaAssinaturaLink() {
		return this.paginaAssinaturaLink;
	}
	
	public int getPaginaImagemInt() {
		return this.paginaImagemInt;
	}

	public PosicaoImagem getPosicaoImagem() {
		return this.posicaoImagem;
	}

	public float getXMilimetros() {
		return .35f * this.xPontosPDF;
	}

	public float getXPontosPDF() {
		return this.xPontosPDF;
	}

	public float getYMilimetros() {
		return .35f * this.yPontosPDF;
	}

	public float getYPontosPDF() {
		return this.yPontosPDF;
	}

	/**
	 * Whenever a separate background image has been set, this returns false regardless of the
	 * imagemFundo flag.
	 */
	public boolean isImagemFundo() {
		if (this.imagemDeFundoAsFileHandler != null) {
			return false;
		}
		return this.imagemFundo;
	}

	public boolean isImagemInvertida() {
		return this.imagemInvertida;
	}
	
	public ConfiguracaoTexto getConfiguracaoTexto() {
		return this.configuracaoTexto;
	}

	public void setAlturaLarguraMilimetros(float altura, float largura) {
		this.alturaPontosPDF = altura / .35f;
		this.larguraPontosPDF = largura / .35f;
	}

	public void setAlturaLarguraPontosPDF(float alturaPontosPDF, float larguraPontosPDF) {
		this.alturaPontosPDF = alturaPontosPDF;
		this.larguraPontosPDF = larguraPontosPDF;
	}

	/**
	 * Closes any previous foreground handler, copies the whole stream into a new temp handler and
	 * closes the caller's stream. Null input raises "imagem.ausente", and any copy failure is
	 * wrapped under "imagem.definir".
	 */
	public void setImagem(InputStream imagem) throws ExcecaoPDF {
		if (imagem != null) {
			try {
				if (this.imagemAsFileHandler != null) {
					this.imagemAsFileHandler.closeQuietly();
				}
				this.imagemAsFileHandler = new FileHandlerOutputStream(0, "bry-pades-imagem-", ".tmp");
				IOUtils.copyLarge(imagem, this.imagemAsFileHandler);
				imagem.close();
			} catch (Exception e) {
				throw new ExcecaoPDF("excecao.signer.pdf.imagem.definir", e);
			}
		} else {
			throw new ExcecaoPDF("excecao.signer.pdf.imagem.ausente");
		}
	}

	public void setImagemDeFundo(InputStream imagemDeFundo) throws ExcecaoPDF {
		if (imagemDeFundo != null) {
			try {
				if (this.imagemDeFundoAsFileHandler != null) {
					this.imagemDeFundoAsFileHandler.closeQuietly();
				}
				this.imagemDeFundoAsFileHandler = new FileHandlerOutputStream(0, "bry-pades-imagem-", ".tmp");
				IOUtils.copyLarge(imagemDeFundo, this.imagemDeFundoAsFileHandler);
				imagemDeFundo.close();
			} catch (Exception e) {
				// On failure the partly written background handler is closed and cleared, so
				// getImagemDeFundo and isImagemFundo behave as if no background was set.
				if (this.imagemDeFundoAsFileHandler != null) {
					this.imagemDeFundoAsFileHandler.closeQuietly();
					this.imagemDeFundoAsFileHandler = null;
				}
				throw new ExcecaoPDF("excecao.signer.pdf.imagem.definir", e);
			}
		} else {
			throw new ExcecaoPDF("excecao.signer.pdf.imagem.ausente");
		}
	}
	
	/**
	 * Copies the contents of the given handler into a new one owned by this object and then closes
	 * the given handler, so the caller must not reuse it. Only IOException is wrapped here.
	 */
	public void setImagemAsFileHandle(FileHandlerOutputStream imagem) throws ExcecaoPDF {
		if (imagem != null) {
			try {
				this.imagemAsFileHandler = new FileHandlerOutputStream(0, "bry-pades-imagem-", ".tmp");
				InputStream inputStream = imagem.getInputStream();
				IOUtils.copyLarge(inputStream, this.imagemAsFileHandler);
				inputStream.close();
				imagem.closeQuietly();
			} catch (IOException e) {
				throw new ExcecaoPDF("excecao.signer.pdf.imagem.definir", e);
			}
		} else {
			throw new ExcecaoPDF("excecao.signer.pdf.imagem.ausente");
		}
	}

	public void setImagemDeFundoAsFileHandle(FileHandlerOutputStream imagemDeFundo) throws ExcecaoPDF {
		if (imagemDeFundo != null) {
			try {
				this.imagemDeFundoAsFileHandler = new FileHandlerOutputStream(0, "bry-pades-imagem-", ".tmp");
				InputStream inputStream = imagemDeFundo.getInputStream();
				IOUtils.copyLarge(inputStream, this.imagemDeFundoAsFileHandler);
				inputStream.close();
				imagemDeFundo.closeQuietly();
			} catch (IOException e) {
				throw new ExcecaoPDF("excecao.signer.pdf.imagem.definir", e);
			}
		} else {
			throw new ExcecaoPDF("excecao.signer.pdf.imagem.ausente");
		}
	}

	public void setImagemFundo(boolean imagemFundo) {
		this.imagemFundo = imagemFundo;
	}

	public void setImagemInvertida(boolean imagemInvertida) {
		this.imagemInvertida = imagemInvertida;
	}
	
	public void setPaginaImagem(PaginaImagem paginaImagem) {
		if (paginaImagem != null) {
			this.paginaImagem = paginaImagem;
		}
	}
	
	/**
	 * Sets only the numeric page and leaves the enum unchanged.
	 */
	public void setPaginaImagem(int paginaImagem) {
		this.paginaImagemInt = paginaImagem;
	}

	public void setPaginaImagem(PaginaImagem paginaImagem, int paginaImagemInt) {
		if (paginaImagem != null) {
			this.paginaImagem = paginaImagem;
		}
		this.paginaImagemInt = paginaImagemInt;
	}
	
	/**
	 * Each argument is applied independently, so passing null for one leaves that one at its
	 * current value.
	 */
	public void setPaginaImagem(PaginaImagem paginaImagem, PaginaImagem paginaAssinaturaLink) {
		if (paginaImagem != null) {
			this.paginaImagem = paginaImagem;
		}
		if(paginaAssinaturaLink != null) {
			this.paginaAssinaturaLink = paginaAssinaturaLink;
		}
	}

	public void setPosicaoImagem(PosicaoImagem posicaoImagem) {
		if (posicaoImagem != null) {
			this.posicaoImagem = posicaoImagem;
		}
	}

	/**
	 * Millimetres are divided by 0.35. For example, x = 7 mm becomes 20 points and y = 14 mm
	 * becomes 40 points.
	 */
	public void setXYMilimetros(float x, float y) {
		this.xPontosPDF = x / .35f;
		this.yPontosPDF = y / .35f;
	}

	public void setXYPontosPDF(float xPontosPDF, float yPontosPDF) {
		this.xPontosPDF = xPontosPDF;
		this.yPontosPDF = yPontosPDF;
	}

	public void setPosicaoBorda(PosicaoBorda posicaoBorda) {
		this.posicaoBorda = posicaoBorda;
	}

	public PosicaoBorda getPosicaoBorda() {
		return this.posicaoBorda;
	}
	
	/**
	 * Método que irá configurar a rotação da imagem de assinatura quando
	 * imagem estiver na borda.
	 */
	public void setRotacaoImagem(RotacaoImagemBorda rotacaoImagem) {
		if (rotacaoImagem != null) {
			this.rotacaoImagem = rotacaoImagem;
		}
	}

	/**
	 * Método que irá retornar a rotação da imagem de assinatura quando
	 * imagem estiver na borda.
	 */
	public RotacaoImagemBorda getRotacaoImagem() {
		return this.rotacaoImagem;
	}
	
	public void setConfiguracaoTexto(ConfiguracaoTexto configuracaoTexto) {
		this.configuracaoTexto = configuracaoTexto;
	}
	
	/**
	 * Método que irá configurar a proporção image:texto para casos de assinaturas visíveis.
	 * Limitado a valor do tipo inteiro.
	 * @param proporcao inteiro de 1 à 100, representando a proporção de 0% a 100%;
	 */
	public void setProporcaoImagem(int proporcao) {
		// Out-of-range values are clamped rather than rejected. For example, -5 gives 0.0, 25
		// gives 0.25 and 150 gives 1.0.
		if (proporcao <= 0) {
			this.proporcaoImagem = 0.0;
		} else if (proporcao >= 100) {
			this.proporcaoImagem = 1.0;
		} else {
			this.proporcaoImagem = (double)proporcao / 100.0d;
		}
	}
	
	/**
	 * Método que irá retornar a proporcao definida para a assinatura
	 * @return proporcao entre imagem:texto para casos de assinatura visível
	 */
	public double getProporcaoImagem() {
		return this.proporcaoImagem;
	}

}

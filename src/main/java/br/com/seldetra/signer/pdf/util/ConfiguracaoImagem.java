package br.com.seldetra.signer.pdf.util;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.commons.io.IOUtils;

/**
 * Classe que mantem as configurações de uma
 * imagem para o PDF. Pode ser a imagem utilizada
 * como representação de uma assinatura ou uma
 * imagem a ser adicionada no documento.
 * 
 * <b>Atenção:</b> Nas operações onde é definido ou é 
 * obtida informações de altura, largura, etc.. existem duas
 * 'constantes' diferentes possiveis de ser utilizadas para 
 * representar os dados. A unidade de medida representada
 * em milímetros e em pontos do documento(vulgo pixeis).
 * Onde os metodos com Milímetros devem ser
 * usados quando o usuário estiver tratando
 * diretamente com dados de uma tela(desktop). 
 * Enquanto que os métodos com pontos do PDF devem ser 
 * usados quando são obtidos pontos do documento
 * geralmente de um leitor de PDF e estes dados já
 * estiverem no formato de pontos do PDF.
 */
public class ConfiguracaoImagem implements Serializable {

	/**
	 * Sizes and positions are always stored in PDF points, and the millimetre methods convert at a
	 * fixed 0.35 mm per point. The two image handlers are transient, so a deserialized copy holds
	 * no images.
	 */
	private static final long serialVersionUID = -1750830142654687496L;

	/** Posição da borda no campo de assinatura */
	private PosicaoBorda posicaoBorda;

	/** Rotação da imagem da assinatura */
	private RotacaoImagemBorda rotacaoImagem = RotacaoImagemBorda.ANTI_HORARIO_90_GRAUS;

	/** Posicao da imagem na assinatura. */
	private PosicaoImagem posicaoImagem = PosicaoImagem.INFERIOR_ESQUERDO;

	/** Pagina onde a imagem deve ser colocada no documento. */
	private PaginaImagem paginaImagem = PaginaImagem.PRIMEIRA;

	/** Pagina para o link da assinatura visivel. */
	private PaginaImagem paginaAssinaturaLink = PaginaImagem.PRIMEIRA;

	/** Pagina para a imagem da assinatura visivel. */
	private int paginaImagemInt = 0;

	/** Altura da imagem em pontos pdf (pixeis). */
	private float altura;

	/** Largura da imagem em pontos pdf (pixeis). */
	private float largura;

	/** Posição x da imagem no pdf em pontos pdf (pixeis). */
	private float x = 0;

	/** Posição y da imagem no pdf em pontos pdf (pixeis). */
	private float y = 0;

	/** A imagem deve ser invertida ao ser exibida. */
	private boolean imagemInvertida;

	/** A imagem deve estar no fundo da pagina ao ser exibida. */
	private boolean imagemFundo;

	/** Representa a imagem do objeto. */
	private transient FileHandlerOutputStream imagemAsFileHandler;

	/** Representa a imagem de fundo do objeto. */
	private transient FileHandlerOutputStream imagemDeFundoAsFileHandler;

	/** Configurações de texto da imagem. */
	private ConfiguracaoTexto configuracaoTexto;

	/** Proporção de Imagem X Texto a serem colocados no carimbo do documento. */
	private double proporcaoImagem = 0.5;

	/**
	 * Converte e retorna o tamanho em milimetros da
	 * altura da imagem em pontos PDF.
	 * 
	 * @return Altura da imagem em milimetros.
	 */
	public float getAlturaMilimetros() {
		// At 0.35 mm per point, 100 points give 35 mm.
		return this.altura * 0.35f;
	}

	/**
	 * Retorna o tamanho da altura da imagem em pontos PDF.
	 * 
	 * @return Altura da imagem em pontos PDF.
	 */
	public float getAlturaPontosPDF() {
		return altura;
	}

	/**
	 * Retorna a imagem da assinatura ou
	 * <code>null</code> caso não haja uma imagem.
	 * 
	 * @return Input Stream para a imagem.
	 */
	public InputStream getImagem() {
		// Returns null rather than throwing when no image is set; the stream is read from the
		// stored temporary handler.
		if(imagemAsFileHandler != null) {
			return imagemAsFileHandler.getInputStream();
		}
		return null;
	}

	/**
	 * Retorna a imagem de fundo da assinatura ou
	 * <code>null</code> caso não aja uma imagem de fundo.
	 * 
	 * @return Input Stream para a Imagem de Fundo.
	 */
	public InputStream getImagemDeFundo() {
		if(imagemDeFundoAsFileHandler != null) {
			return imagemDeFundoAsFileHandler.getInputStream();
		}
		return null;
	}

	/**
	 * Retorna o File Handler da imagem.
	 * 
	 * @return File Handler da imagem.
	 */
	public FileHandlerOutputStream getImagemAsFileHandler(){
		// May be null. ConfiguracaoDocumento tests this handler, not getImagem, when deciding
		// visibility.
		return this.imagemAsFileHandler;
	}

	/**
	 * Retorna o File Handler da imagem de plano de fundo.
	 * 
	 * @return File Handler da imagem de plano de fundo.
	 */
	public FileHandlerOutputStream getImagemDeFundoAsFileHandler(){
		return this.imagemDeFundoAsFileHandler;
	}

	/**
	 * Converte e retorna o tamanho em milimetros da
	 * largura da imagem em pontos PDF.
	 * 
	 * @return Largura da imagem em milimetros.
	 */
	public float getLarguraMilimetros() {
		return this.largura * 0.35f;
	}

	/**
	 * Retorna o tamanho da largura da imagem em pontos PDF.
	 * 
	 * @return Largura da imagem em pontos PDF.
	 */
	public float getLarguraPontosPDF() {
		return largura;
	}

	/**
	 * Retorna a pagina onde a imagem será colocada no documento.
	 * 
	 * @return Pagina da imagem.
	 */
	public PaginaImagem getPaginaImagem() {
		return paginaImagem;
	}

	/**
	 * Retorna a pagina do link da imagem.
	 * 
	 * @return Pagina da assinatura visivel.
	 */
	public PaginaImagem getPaginaAssinaturaLink() {
		return paginaAssinaturaLink;
	}

	/**
	 * Retorna o número da pagina onde a imagem será colocada no documento.
	 * 
	 * @return Número da pagina da imagem.
	 */
	public int getPaginaImagemInt() {
		return paginaImagemInt;
	}

	/**
	 * Retorna a posição da imagem na representação da
	 * assinatura.
	 * 
	 * @return Posição da imagem.
	 */
	public PosicaoImagem getPosicaoImagem() {
		return posicaoImagem;
	}

	/**
	 * Converte e retorna o valor em milimetros
	 * da posição x da imagem em pontos pdf.
	 * 
	 * @return Valor da posição x.
	 */
	public float getXMilimetros() {
		return this.x * 0.35f;
	}

	/**
	 * Retorna a posição x da imagem
	 * em pontos pdf (pixeis).
	 * 
	 * @return Posição x da imagem em pontos pdf.
	 */
	public float getXPontosPDF() {
		return x;
	}

	/**
	 * Converte e retorna o valor em milimetros
	 * da posição y da imagem em pontos pdf.
	 * 
	 * @return Valor da posição y.
	 */
	public float getYMilimetros() {
		return this.y * 0.35f;
	}

	/**
	 * Retorna a posição y da imagem	
	 * em pontos pdf (pixeis).
	 * 
	 * @return Posição y da imagem em pontos pdf.
	 */
	public float getYPontosPDF() {
		return y;
	}

	/**
	 * Retorna para onde a imagem deve ser orientada ao ser
	 * colocada no documento.
	 * 
	 * <b>Atenção:</b> Se uma imagem de fundo estiver definida,
	 * retorna sempre <code>false</code>.
	 * 
	 * @return <code>true</code> se está habilitado para fundo,
	 * <code>false</code> caso contrário.
	 */
	public boolean isImagemFundo() {
		// A background image overrides the flag: when one is set, this returns false whatever
		// setImagemFundo stored.
		if (imagemDeFundoAsFileHandler != null)
			return false;
		return imagemFundo;
	}

	/**
	 * Retorna se a imagem deve ser invertida ao ser colocada
	 * no documento.
	 * 
	 * @return <code>true</code> se imagem deve ser invertida, <code>false</code> o contrário.
	 */
	public boolean isImagemInvertida() {
		return imagemInvertida;
	}

	/**
	 * Retorna configurações de texto da imagem.
	 * 
	 * @return Configurações de texto da imagem.
	 */
	public ConfiguracaoTexto getConfiguracaoTexto() {
		return this.configuracaoTexto;
	}

	/**
	 * Define a altura e largura da imagem em milimetros.
	 * 
	 * @param alturaMilimetros Altura em milimetros.
	 * @param larguraMilimetros Largura em milimetros.
	 */
	public void setAlturaLarguraMilimetros(float alturaMilimetros, float larguraMilimetros) {
		// Inverse of the getters: 35 mm becomes 100 points. Because of float division, a
		// millimetre round trip may differ in the last digits.
		this.altura = alturaMilimetros / 0.35f;
		this.largura = larguraMilimetros / 0.35f;
	}

	/**
	 * Define o tamanho da altura e largura da imagem.
	 * 
	 * @param altura Altura da imagem, em pontos PDF (pixeis).
	 * @param largura Largura da imagem, em pontos PDF (pixeis).
	 */
	public void setAlturaLarguraPontosPDF(float altura, float largura) {
		// No validation; zero or negative sizes are stored as given.
		this.altura = altura;
		this.largura = largura;
	}

	/**
	 * Define a imagem, copiando-a para um arquivo temporário.
	 * 
	 * @param imagem Input Stream onde se encontra a imagem.
	 */
	public void setImagem(InputStream imagem) throws ExcecaoPDF {
		// Null is rejected, so this setter cannot clear an image. The data is copied into a new
		// temporary file with the fixed prefix, and the caller's stream is closed after a
		// successful copy. Any exception, not only I/O, is wrapped in ExcecaoPDF.
		if(imagem != null){
			try{
				if(this.imagemAsFileHandler != null){
					this.imagemAsFileHandler.closeQuietly();
				}
				this.imagemAsFileHandler = new FileHandlerOutputStream(0, "bry-pades-imagem-", ".tmp");
				IOUtils.copyLarge(imagem, this.imagemAsFileHandler);
				imagem.close();
			}catch(Exception e){
				if(this.imagemAsFileHandler != null){
					this.imagemAsFileHandler.closeQuietly();
					this.imagemAsFileHandler = null;
				}
				throw new ExcecaoPDF("excecao.signer.pdf.imagem.definir", e);
			}
		}else{
			throw new ExcecaoPDF("excecao.signer.pdf.imagem.ausente");
		}
	}

	/**
	 * Define a imagem de fundo da assinatura.
	 * Utilizada na assinatura visivel.
	 * 
	 * @param imagemFundo Input Stream onde se encontra a imagem de fundo.
	 */
	public void setImagemDeFundo(InputStream imagemFundo) throws ExcecaoPDF{
		// Same rules as setImagem, but the data goes to the background handler.
		if(imagemFundo != null){
			try{
				if(this.imagemDeFundoAsFileHandler != null){
					this.imagemDeFundoAsFileHandler.closeQuietly();
				}
				this.imagemDeFundoAsFileHandler = new FileHandlerOutputStream(0, "bry-pades-imagem-", ".tmp");
				IOUtils.copyLarge(imagemFundo, this.imagemDeFundoAsFileHandler);
				imagemFundo.close();
			}catch(Exception e){
				if(this.imagemDeFundoAsFileHandler != null){
					this.imagemDeFundoAsFileHandler.closeQuietly();
					this.imagemDeFundoAsFileHandler = null;
				}
				throw new ExcecaoPDF("excecao.signer.pdf.imagem.definir", e);
			}
		}else{
			throw new ExcecaoPDF("excecao.signer.pdf.imagem.ausente");
		}
	}

	/**
	 * Define a imagem a partir de um File Handler, que é fechado após a cópia.
	 * 
	 * @param imagem File Handler da imagem, contendo o input stream.
	 */
	public void setImagemAsFileHandle(FileHandlerOutputStream imagem) throws ExcecaoPDF {
		// The source handler is read fully and then closed, so the caller must not reuse it. Only
		// IOException is wrapped; other exceptions propagate unchanged.
		if(imagem != null){
			InputStream is = null;
			try{
				if(this.imagemAsFileHandler != null){
					this.imagemAsFileHandler.closeQuietly();
				}
				this.imagemAsFileHandler = new FileHandlerOutputStream(0, "bry-pades-imagem-", ".tmp");
				is = imagem.getInputStream();
				IOUtils.copyLarge(is, this.imagemAsFileHandler);
				is.close();
				imagem.closeQuietly();
			}catch(IOException e){
				IOUtils.closeQuietly(is);
				imagem.closeQuietly();
				if(this.imagemAsFileHandler != null){
					this.imagemAsFileHandler.closeQuietly();
					this.imagemAsFileHandler = null;
				}
				throw new ExcecaoPDF("excecao.signer.pdf.imagem.definir", e);
			}
		}else{
			throw new ExcecaoPDF("excecao.signer.pdf.imagem.ausente");
		}
	}

	/**
	 * Define a imagem de plano de fundo a partir de um File Handler,
	 * que é fechado após a cópia.
	 * 
	 * @param imagemFundo File Handler da imagem, contendo o input stream para a imagem de fundo.
	 */
	public void setImagemDeFundoAsFileHandle(FileHandlerOutputStream imagemFundo) throws ExcecaoPDF{
		// Same as setImagemAsFileHandle, for the background handler.
		if(imagemFundo != null){
			InputStream is = null;
			try{
				if(this.imagemDeFundoAsFileHandler != null){
					this.imagemDeFundoAsFileHandler.closeQuietly();
				}
				this.imagemDeFundoAsFileHandler = new FileHandlerOutputStream(0, "bry-pades-imagem-", ".tmp");
				is = imagemFundo.getInputStream();
				IOUtils.copyLarge(is, this.imagemDeFundoAsFileHandler);
				is.close();
				imagemFundo.closeQuietly();
			}catch(IOException e){
				IOUtils.closeQuietly(is);
				imagemFundo.closeQuietly();
				if(this.imagemDeFundoAsFileHandler != null){
					this.imagemDeFundoAsFileHandler.closeQuietly();
					this.imagemDeFundoAsFileHandler = null;
				}
				throw new ExcecaoPDF("excecao.signer.pdf.imagem.definir", e);
			}
		}else{
			throw new ExcecaoPDF("excecao.signer.pdf.imagem.ausente");
		}
	}

	/**
	 * Define para onde a imagem será orientada ao ser
	 * colocada no documento.
	 * 
	 * <b>Atenção:</b> Este valor é ignorado quando
	 * uma imagem de fundo estiver definida.
	 * 
	 * @param imagemFundo <code>true</code> Habilitar para fundo,
	 * <code>false</code> o contrário.
	 */
	public void setImagemFundo(boolean imagemFundo) {
		this.imagemFundo = imagemFundo;
	}

	/**
	 * Define se a imagem será invertida ao ser colocada
	 * no documento.
	 * 
	 * @param imagemInvertida <code>true</code> se imagem deve ser invertida,<code>false</code> o contrário.
	 */
	public void setImagemInvertida(boolean imagemInvertida) {
		this.imagemInvertida = imagemInvertida;
	}

	/**
	 * Define a pagina onde a imagem será colocada no documento.
	 * 
	 * @param paginaImagem PaginaImagem onde a imagem será colocada no documento.
	 */
	public void setPaginaImagem(PaginaImagem paginaImagem) {
		// Null is ignored and the previous page is kept, PRIMEIRA by default.
		if(paginaImagem != null){
			this.paginaImagem = paginaImagem;
		}
	}

	/**
	 * Define a pagina onde a imagem será colocada no documento.
	 * 
	 * @param paginaImagemInt Pagina onde a imagem será colocada no documento.
	 */
	public void setPaginaImagem(int paginaImagemInt) {
		// No range check; the default is 0.
		this.paginaImagemInt = paginaImagemInt;
	}

	/**
	 * Define a pagina onde a assinatura será colocada no documento.
	 * 
	 * @param paginaImagem PaginaImagem onde a imagem será colocada no documento.
	 * @param paginaImagemInt Pagina onde a imagem será colocada no documento.
	 */
	public void setPaginaImagem(PaginaImagem paginaImagem, int paginaImagemInt) {
		// The enum is kept when null is passed, but the number is always overwritten.
		if(paginaImagem != null){
			this.paginaImagem = paginaImagem;
		}
		this.paginaImagemInt = paginaImagemInt;
	}

	/**
	 * Define a pagina onde a assinatura e o link será colocada no documento.
	 * 
	 * @param paginaImagem PaginaImagem onde a imagem será colocada no documento.
	 * @param paginaAssinaturaLink PaginaImagem onde o link será colocado no documento.
	 */
	public void setPaginaImagem(PaginaImagem paginaImagem, PaginaImagem paginaAssinaturaLink) {
		// Each argument is applied on its own; a null one leaves its field unchanged.
		if(paginaImagem != null){
			this.paginaImagem = paginaImagem;
		}
		if(paginaAssinaturaLink != null){
			this.paginaAssinaturaLink= paginaAssinaturaLink;
		}
	}

	/**
	 * Define a posição da imagem na representação
	 * de uma assinatura.
	 * 
	 * @param posicaoImagem Posição da imagem.
	 */
	public void setPosicaoImagem(PosicaoImagem posicaoImagem) {
		// Null keeps the current position, INFERIOR_ESQUERDO by default.
		if(posicaoImagem != null){
			this.posicaoImagem = posicaoImagem;
		}
	}

	/**
	 * Define as posições x e y da imagem em milimetros.
	 * 
	 * @param xMilimetros Posição x da imagem em milimetros.
	 * @param yMilimetros Posição y da imagem em milimetros.
	 */
	public void setXYMilimetros(float xMilimetros, float yMilimetros) {
		// Same conversion as the sizes: 7 mm gives x = 20 points.
		this.x = xMilimetros / 0.35f;
		this.y = yMilimetros / 0.35f;
	}

	/**
	 * Define as posições x e y da imagem em pontos PDF.
	 * 
	 * @param x Posição x da imagem em pontos PDF (pixeis).
	 * @param y Posição y da imagem em pontos PDF (pixeis).
	 */
	public void setXYPontosPDF(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Define a posicao da borda do campo que sera assinado
	 * no carimbo.
	 * 
	 * @param posicaoBorda Posicao da borda do campo que sera assinado
	 * no carimbo.
	 */
	public void setPosicaoBorda(PosicaoBorda posicaoBorda){
		// Unlike the other enum setters, null is stored here; the field has no default.
		this.posicaoBorda = posicaoBorda;
	}

	/**
	 * Recuperar da posicao da borda do campo que sera assinado
	 * no carimbo.
	 * 
	 * @return Posicao da borda do campo que sera assinado
	 * no carimbo.
	 */
	public PosicaoBorda getPosicaoBorda(){
		return this.posicaoBorda;
	}

	/**
	 * Definir a rotacao da imagem da assinatura.
	 * 
	 * @param rotacaoImagem Rotacao da imagem da assinatura.
	 */
	public void setRotacaoImagem(RotacaoImagemBorda rotacaoImagem){
		// Null keeps the current rotation, ANTI_HORARIO_90_GRAUS by default.
		if(rotacaoImagem != null){
			this.rotacaoImagem = rotacaoImagem;
		}
	}

	/**
	 * Recuperar a rotacao da imagem do carimbo da assinatura.
	 * 
	 * @return Rotacao da imagem do carimbo da assinatura.
	 */
	public RotacaoImagemBorda getRotacaoImagem(){
		return this.rotacaoImagem;
	}

	/**
	 * Define as configurações de texto da assinatura.
	 * 
	 * @param configuracaoTexto Configuração de texto da assinatura.
	 */
	public void setConfiguracaoTexto(ConfiguracaoTexto configuracaoTexto) {
		// Stored by reference. ConfiguracaoDocumento treats any non-null value as visible content.
		this.configuracaoTexto = configuracaoTexto;
	}

	/**
	 * Define a proporção de Imagem X Texto a serem colocados no carimbo do documento.
	 * 
	 * @param percentual Porcentagem da proporção. <i>Deve estar entre 0 e 100.</i>
	 */
	public void setProporcaoImagem(int percentual) {
		// Clamped to the range 0 to 1: -5 gives 0, 150 gives 1, and 25 gives 0.25. Until this is
		// called, the field stays at 0.5.
		if(percentual <= 0){
			this.proporcaoImagem = 0;
		}else if(percentual >= 100){
			this.proporcaoImagem = 1;
		}else{
			this.proporcaoImagem = percentual / 100d;
		}
	}

	/**
	 * Retorna a proporção de Imagem X Texto a serem colocados no carimbo do documento.
	 * 
	 * @return A proporção de Imagem X Texto a serem colocados no carimbo do documento.
	 */
	public double getProporcaoImagem() {
		return proporcaoImagem;
	}
}

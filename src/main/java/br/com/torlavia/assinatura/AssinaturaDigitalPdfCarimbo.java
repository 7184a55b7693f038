package br.com.torlavia.assinatura;

import br.com.seldetra.signer.pdf.util.PaginaImagem;
import br.com.seldetra.signer.pdf.util.PosicaoImagem;
import br.com.torlavia.assinatura.arquivo.AssinaturaDigitalArquivoPdf;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Classe que guarda as configuracoes da assinatura carimbo PDF
 * 
 * @package br.com.torlavia.assinatura
 * 
 */
public class AssinaturaDigitalPdfCarimbo {

	public static final int POSICAO_EXIBICAO_SUPERIOR_ESQUERDO = 1;
	public static final int POSICAO_EXIBICAO_SUPERIOR_CENTRO = 2;
	public static final int POSICAO_EXIBICAO_SUPERIOR_DIREITO = 3;
	public static final int POSICAO_EXIBICAO_MEIO_ESQUERDO = 4;
	public static final int POSICAO_EXIBICAO_MEIO_CENTRO = 5;
	public static final int POSICAO_EXIBICAO_MEIO_DIREITO = 6;
	public static final int POSICAO_EXIBICAO_INFERIOR_ESQUERDO = 7;
	public static final int POSICAO_EXIBICAO_INFERIOR_CENTRO = 8;
	public static final int POSICAO_EXIBICAO_INFERIOR_DIREITO = 9;
	public static final int POSICAO_EXIBICAO_PERSONALIZADA = 10;

	public static final int PAGINA_EXIBICAO_PRIMEIRA = 1;
	public static final int PAGINA_EXIBICAO_ULTIMA = 2;
	public static final int PAGINA_EXIBICAO_TODAS = 3;

	private final static int CAMPO_ASSINATURA_POSICAO_EXIBICAO = 0;
	private final static int CAMPO_ASSINATURA_PAGINA_EXIBICAO = 1;
	private final static int CAMPO_ASSINATURA_QTDE_LINHA = 2;
	private final static int CAMPO_ASSINATURA_DESLOC_HORIZONTAL = 5;
	private final static int CAMPO_ASSINATURA_DESLOC_VERTICAL = 6;

	/**
	 * Posicao da visualizacao na pagina
	 */
	private int posicaoExibicao;

	/**
	 * Pagina da visualizacao
	 */
	private int paginaExibicao;

	/**
	 * Maxima qtde de linha por pagina
	 */
	private int qtdeMaximaLinha;

	/**
	 * Deslocamento horizontal
	 */
	private int deslocamentoHorizontal;

	/**
	 * Deslocamento vertical
	 */
	private int deslocamentoVertical;

	/**
	 * Posicao Horizontal do carimbo
	 */
	private float posicaoX;

	/**
	 * Posicao Vertical do carimbo
	 */
	private float posicaoY;

	/**
	 * Imagem em base64
	 */
	private String imagem;

	/**
	 * Define a posicao de exibicao da imagem
	 * 
	 * @param posicaoExibicao
	 */
	public void setPosicaoExibicao(int posicaoExibicao) {
		this.posicaoExibicao = posicaoExibicao;
	}

	/**
	 * Retorna a posicao de exibicao da imagem
	 * 
	 * @return
	 */
	public int getPosicaoExibicao() {
		return this.posicaoExibicao;
	}

	/**
	 * Define a pagina de exibicao da imagem
	 * 
	 * @param paginaExibicao
	 */
	public void setPaginaExibicao(int paginaExibicao) {
		this.paginaExibicao = paginaExibicao;
	}

	/**
	 * Retorna a pagina de exibicao da imagem
	 * 
	 * @return
	 */
	public int getPaginaExibicao() {
		return this.paginaExibicao;
	}

	/**
	 * Retorna o ENUM da pagina
	 * 
	 * @return
	 */
	public PaginaImagem getPaginaExibicacaoEnum() {
		return this.getPaginaExibicacaoEnum(this.getPaginaExibicao());
	}

	/**
	 * Retorna o ENUM da posicao
	 * 
	 * @param paginaExibicao
	 * @return
	 */
	public PaginaImagem getPaginaExibicacaoEnum(int paginaExibicao) {
		switch (paginaExibicao) {
		case PAGINA_EXIBICAO_PRIMEIRA:
			return PaginaImagem.PRIMEIRA;
		case PAGINA_EXIBICAO_ULTIMA:
			return PaginaImagem.ULTIMA;
		case PAGINA_EXIBICAO_TODAS:
			return PaginaImagem.TODAS;
		}
		return null;
	}

	/**
	 * Retorna o ENUM da Posicao
	 * 
	 * @return
	 */
	public PosicaoImagem getPosicaoImagemEnum() {
		return this.getPosicaoImagemEnum(this.getPosicaoExibicao());
	}

	/**
	 * Retorna o ENUM da posicao
	 * 
	 * @param posicaoExibicao
	 * @return
	 */
	public PosicaoImagem getPosicaoImagemEnum(int posicaoExibicao) {
		switch (posicaoExibicao) {
		case POSICAO_EXIBICAO_SUPERIOR_ESQUERDO:
		case POSICAO_EXIBICAO_SUPERIOR_CENTRO:
			return PosicaoImagem.SUPERIOR_ESQUERDO;
		case POSICAO_EXIBICAO_SUPERIOR_DIREITO:
			return PosicaoImagem.SUPERIOR_DIREITO;
		case POSICAO_EXIBICAO_MEIO_ESQUERDO:
		case POSICAO_EXIBICAO_MEIO_CENTRO:
		case POSICAO_EXIBICAO_INFERIOR_ESQUERDO:
		case POSICAO_EXIBICAO_INFERIOR_CENTRO:
			return PosicaoImagem.INFERIOR_ESQUERDO;
		case POSICAO_EXIBICAO_MEIO_DIREITO:
		case POSICAO_EXIBICAO_INFERIOR_DIREITO:
			return PosicaoImagem.INFERIOR_DIREITO;
		default:
			return PosicaoImagem.INFERIOR_ESQUERDO;
		}
	}

	/**
	 * Define a qtde maxima de linha
	 * 
	 * @param qtdeMaximaLinha
	 */
	public void setQtdeMaximaLinha(int qtdeMaximaLinha) {
		this.qtdeMaximaLinha = qtdeMaximaLinha;
	}

	/**
	 * Retorna a qtde maxima de linha
	 * 
	 * @return
	 */
	public int getQtdeMaximaLinha() {
		return this.qtdeMaximaLinha;
	}

	/**
	 * Define o deslocamento horizontal
	 * 
	 * @param deslocamentoHorizontal
	 */
	public void setDeslocamentoHorizontal(int deslocamentoHorizontal) {
		this.deslocamentoHorizontal = deslocamentoHorizontal;
	}

	/**
	 * Retorna o deslocamento horizontal
	 * 
	 * @return
	 */
	public int getDeslocamentoHorizontal() {
		return this.deslocamentoHorizontal;
	}

	/**
	 * Define o deslocamento vertical
	 * 
	 * @param deslocamentoVertical
	 */
	public void setDeslocamentoVertical(int deslocamentoVertical) {
		this.deslocamentoVertical = deslocamentoVertical;
	}

	/**
	 * Retorna o deslocamento vertical
	 * 
	 * @return
	 */
	public int getDeslocamentoVertical() {
		return this.deslocamentoVertical;
	}

	/**
	 * Define a imagem em base64
	 * 
	 * @param imagem
	 */
	public void setImagem(String imagem) {
		this.imagem = imagem;
	}

	/**
	 * Retorna a imagem em base64
	 * 
	 * @return
	 */
	public String getImagem() {
		return this.imagem;
	}

	/**
	 * Retorna a posicao horizontal
	 * 
	 * @return
	 */
	public float getPosicaoX() {
		return posicaoX;
	}

	/**
	 * Retorna a posicao vertical
	 * 
	 * @return
	 */
	public float getPosicaoY() {
		return posicaoY;
	}

	/**
	 * Define a posicao vertical
	 * 
	 * @param posicaoY
	 */
	public void setPosicaoY(float posicaoY) {
		this.posicaoY = posicaoY;
	}

	/**
	 * Define a posicao horizontal
	 * 
	 * @param posicaoX
	 */
	public void setPosicaoX(float posicaoX) {
		this.posicaoX = posicaoX;
	}

	/**
	 * Retorna se a imagem esta disponivel
	 * 
	 * @return
	 */
	public boolean isCarimboDisponivel() {
		if (imagem == null || imagem.length() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Retorna a imagem como InputStream
	 * 
	 * @return
	 */
	public InputStream getImageAsInputStream() {
		return new ByteArrayInputStream(Base64.decode(this.getImagem().replaceAll("data:image/png;base64,", "")));
	}

	/**
	 * Retorna a string de configuracao a ser salva no campo assinatura
	 * 
	 * @param posicaoXY
	 * @param qtdeAssinatura
	 * @return
	 */
	public String getInformacaoCampoAssinatura(float[] posicaoXY, int qtdeAssinatura) {

		StringBuilder sb = new StringBuilder();
		sb.append(this.posicaoExibicao); // posicao
		sb.append(";");
		sb.append(this.paginaExibicao); // pagina
		sb.append(";");
		sb.append(this.qtdeMaximaLinha); // qtde linha
		sb.append(";");
		sb.append(posicaoXY[0]); // posicao atual X
		sb.append(";");
		sb.append(posicaoXY[1]); // porsicao atual Y
		sb.append(";");
		sb.append(this.deslocamentoHorizontal); // deslocamento Horizontal
		sb.append(";");
		sb.append(this.deslocamentoVertical); // deslocamento Vertical
		sb.append(";");

		String campoAssinatura = "assinaturaDigitalIPMCarimbo_" + qtdeAssinatura + "_";
		return campoAssinatura + Base64.encode(sb.toString().getBytes());
	}

	/**
	 * Retorna a informacao de carimbo do campo assinatura
	 * 
	 * @param campoAssinatura
	 * @return
	 */
	private List<String> getInformacaoCarimboCampoAssinatura(String campoAssinatura) {

		String[] assinatura = campoAssinatura.split("_");
		String infoAssinatura = new String(Base64.decode(assinatura[2]));
		return Arrays.asList(infoAssinatura.split(";"));
	}

	/**
	 * Retorna o carimbo salvo
	 * 
	 * @param arquivoPdf
	 * @param posicao
	 * @return
	 */
	private String getInformacaoCarimboSalvo(AssinaturaDigitalArquivoPdf arquivoPdf, int posicao) {
		// Only stamp fields carry the saved layout; banner (tarja) fields have no layout part.
		List<String> assinaturasIPM = arquivoPdf.getCampoAssinaturaIPM().stream()
				.filter(campo -> campo.startsWith(AssinaturaDigitalArquivoPdf.CAMPO_ASSINATURA_PDF_PREFIXO_CARIMBO)).collect(Collectors.toList());
		if (assinaturasIPM.size() > 0) {
			List<String> infAssinatura = this.getInformacaoCarimboCampoAssinatura(assinaturasIPM.get(0));
			if (infAssinatura != null && posicao < infAssinatura.size()) {
				String informacao = infAssinatura.get(posicao);
				if (!informacao.equals("")) {
					return informacao;
				}
			}
		}
		return null;
	}

	/**
	 * Retorna o ENUM de configuracao da pagina do carimbo
	 * 
	 * @param arquivoPdf
	 * @return
	 */
	public PaginaImagem getPaginaImagemCarimboEnum(AssinaturaDigitalArquivoPdf arquivoPdf) {
		String pagina = this.getInformacaoCarimboSalvo(arquivoPdf, CAMPO_ASSINATURA_PAGINA_EXIBICAO);
		if (pagina != null) {
			return this.getPaginaExibicacaoEnum(Integer.parseInt(pagina));
		}
		return this.getPaginaExibicacaoEnum();
	}

	/**
	 * Retorna o ENUM de configuracao da posicao do carimbo
	 * 
	 * @param arquivoPdf
	 * @return
	 */
	public PosicaoImagem getPosicaoImagemCarimboEnum(AssinaturaDigitalArquivoPdf arquivoPdf) {
		String posicao = this.getInformacaoCarimboSalvo(arquivoPdf, CAMPO_ASSINATURA_POSICAO_EXIBICAO);
		if (posicao != null) {
			return this.getPosicaoImagemEnum(Integer.parseInt(posicao));
		}

		return this.getPosicaoImagemEnum();
	}

	/**
	 * Retorna a posicao de exibicao do carimbo
	 * 
	 * @param arquivoPdf
	 * @return
	 */
	public int getPosicaoExibicao(AssinaturaDigitalArquivoPdf arquivoPdf) {
		String posicao = this.getInformacaoCarimboSalvo(arquivoPdf, CAMPO_ASSINATURA_POSICAO_EXIBICAO);
		if (posicao != null) {
			return Integer.parseInt(posicao);
		}

		return this.getPosicaoExibicao();
	}

	/**
	 * Retorna a quantidade maxima de linha salva como configuracao do carimbo
	 * 
	 * @param arquivoPdf
	 * @return
	 */
	public int getQtdeMaximaLinha(AssinaturaDigitalArquivoPdf arquivoPdf) {
		String qtdeMaxima = this.getInformacaoCarimboSalvo(arquivoPdf, CAMPO_ASSINATURA_QTDE_LINHA);
		if (qtdeMaxima != null) {
			return Integer.parseInt(qtdeMaxima);
		}

		return this.getQtdeMaximaLinha();
	}

	/**
	 * Retorna o deslocamento horizontal salvo como configuracao do carimbo
	 * 
	 * @param arquivoPdf
	 * @return
	 */
	public int getDeslocamentoHorizontal(AssinaturaDigitalArquivoPdf arquivoPdf) {
		String deslocamento = this.getInformacaoCarimboSalvo(arquivoPdf, CAMPO_ASSINATURA_DESLOC_HORIZONTAL);
		if (deslocamento != null) {
			return Integer.parseInt(deslocamento);
		}

		return this.getDeslocamentoHorizontal();
	}

	/**
	 * Retorna o deslocamento vertical salvo como configuracao do carimbo
	 * 
	 * @param arquivoPdf
	 * @return
	 */
	public int getDeslocamentoVertical(AssinaturaDigitalArquivoPdf arquivoPdf) {
		String deslocamento = this.getInformacaoCarimboSalvo(arquivoPdf, CAMPO_ASSINATURA_DESLOC_VERTICAL);
		if (deslocamento != null) {
			return Integer.parseInt(deslocamento);
		}

		return this.getDeslocamentoVertical();
	}

	/**
	 * Retorna a posicao XY da imagem no PDF em pontos
	 * 
	 * @param arquivoPdf
	 * @return
	 */
	public float[] getPosicaoXY(AssinaturaDigitalArquivoPdf arquivoPdf) {

		float[] posicao = new float[2];
		if (this.isPosicaoPersonalizada()) {
			posicao[0] = this.getPosicaoX();
			posicao[1] = this.getPosicaoY();
		} else {

			AssinaturaDigitalPdfCarimboPosicionamento posicionamento = new AssinaturaDigitalPdfCarimboPosicionamento();
			posicionamento.setDimensaoDocumentoMilimetro(arquivoPdf.getDimensoes());
			posicionamento.setQtdeAssinatura(arquivoPdf.getQtdeAssinaturas());
			posicionamento.setPosicaoAssinatura(this.getPosicaoExibicao(arquivoPdf));
			posicionamento.setDeslocamentoHorizontalMilimetro(this.getDeslocamentoHorizontal(arquivoPdf));
			posicionamento.setDeslocamentoVerticalMilimetro(this.getDeslocamentoVertical(arquivoPdf));
			posicionamento.setQtdeMaximaLinha(this.getQtdeMaximaLinha(arquivoPdf));

			List<String> assinaturasIPM = arquivoPdf.getCampoAssinaturaIPM();
			posicionamento.setQtdeAssinaturaIPM(assinaturasIPM.size());
			posicionamento.doProcessaCalculoPosicionamento();
			posicao[0] = posicionamento.getPosicaoX();
			posicao[1] = posicionamento.getPosicaoY();
		}
		return posicao;

	}

	/**
	 * Retorna a altura em pontos da area visivel do carimbo no pdf
	 * 
	 * @return
	 */
	public int getAltura() {
		return AssinaturaDigitalPdfCarimboPosicionamento.ALTURA_CARIMBO_PONTOS;
	}

	/**
	 * Retorna a largura em pontos da area visivel do carimbo no pdf
	 * 
	 * @return
	 */
	public int getLargura() {
		return AssinaturaDigitalPdfCarimboPosicionamento.LARGURA_CARIMBO_PONTOS;
	}

	/**
	 * Verifica se centralizado no eixo y da pagina Y
	 * 
	 * @param pos
	 * @return
	 */
	public static boolean isCentralizadoEixoY(int pos) {

		if (pos == AssinaturaDigitalPdfCarimbo.POSICAO_EXIBICAO_MEIO_ESQUERDO
				|| pos == AssinaturaDigitalPdfCarimbo.POSICAO_EXIBICAO_MEIO_CENTRO
				|| pos == AssinaturaDigitalPdfCarimbo.POSICAO_EXIBICAO_MEIO_DIREITO) {
			return true;
		}
		return false;
	}

	/**
	 * Verifica se centralizado no eixo x da pagina X
	 * 
	 * @param pos
	 * @return
	 */
	public static boolean isCentralizadoEixoX(int pos) {

		if (pos == AssinaturaDigitalPdfCarimbo.POSICAO_EXIBICAO_INFERIOR_CENTRO
				|| pos == AssinaturaDigitalPdfCarimbo.POSICAO_EXIBICAO_MEIO_CENTRO
				|| pos == AssinaturaDigitalPdfCarimbo.POSICAO_EXIBICAO_SUPERIOR_CENTRO) {
			return true;
		}
		return false;
	}

	/**
	 * Verifica a posicao superior da pagina
	 * 
	 * @param pos
	 * @return
	 */
	public static boolean isPosicaoSuperior(int pos) {

		if (pos == AssinaturaDigitalPdfCarimbo.POSICAO_EXIBICAO_SUPERIOR_ESQUERDO
				|| pos == AssinaturaDigitalPdfCarimbo.POSICAO_EXIBICAO_SUPERIOR_CENTRO
				|| pos == AssinaturaDigitalPdfCarimbo.POSICAO_EXIBICAO_SUPERIOR_DIREITO) {
			return true;
		}
		return false;
	}

	/**
	 * Verifica se a posicao inferior da pagina
	 * 
	 * @param pos
	 * @return
	 */
	public static boolean isPosicaoInferior(int pos) {

		if (pos == AssinaturaDigitalPdfCarimbo.POSICAO_EXIBICAO_INFERIOR_ESQUERDO
				|| pos == AssinaturaDigitalPdfCarimbo.POSICAO_EXIBICAO_INFERIOR_CENTRO
				|| pos == AssinaturaDigitalPdfCarimbo.POSICAO_EXIBICAO_INFERIOR_DIREITO) {
			return true;
		}
		return false;
	}

	/**
	 * Verifica se a posicao da direita
	 * 
	 * @param pos
	 * @return
	 */
	public static boolean isPosicaoDireita(int pos) {

		if (pos == AssinaturaDigitalPdfCarimbo.POSICAO_EXIBICAO_INFERIOR_DIREITO
				|| pos == AssinaturaDigitalPdfCarimbo.POSICAO_EXIBICAO_MEIO_DIREITO
				|| pos == AssinaturaDigitalPdfCarimbo.POSICAO_EXIBICAO_SUPERIOR_DIREITO) {
			return true;
		}
		return false;
	}

	/**
	 * Retorna se a posicao personalizada
	 * 
	 * @return
	 */
	public boolean isPosicaoPersonalizada() {

		if (this.getPosicaoExibicao() == POSICAO_EXIBICAO_PERSONALIZADA) {
			return true;
		}
		return false;
	}

	/**
	 * Verifica se a posicao personalizada
	 * 
	 * @param pos
	 * @return
	 */
	public static boolean isPosicaoPersonalizada(int pos) {
		if (pos == POSICAO_EXIBICAO_PERSONALIZADA) {
			return true;
		}
		return false;
	}

	/**
	 * Retorna a instance de AssinaturaDigitalPdfCarimbo com informacao provenientes do JSON
	 * 
	 * @param carimboJson
	 * @return
	 */
	public static AssinaturaDigitalPdfCarimbo getInstanceFromJson(JSONObject carimboJson) {

		AssinaturaDigitalPdfCarimbo carimbo = new AssinaturaDigitalPdfCarimbo();
		carimbo.setPosicaoExibicao(carimboJson.getInt("posicaoExibicao"));
		carimbo.setPaginaExibicao(carimboJson.getInt("paginaExibicao"));
		carimbo.setQtdeMaximaLinha(carimboJson.getInt("qtdeMaximaLinha"));
		carimbo.setDeslocamentoHorizontal(carimboJson.getInt("deslocamentoHorizontal"));
		carimbo.setDeslocamentoVertical(carimboJson.getInt("deslocamentoVertical"));
		carimbo.setImagem(carimboJson.getString("imagem"));

		if (carimboJson.has("posicaoX")) {
			carimbo.setPosicaoX(((float) carimboJson.getDouble("posicaoX")));
		}
		if (carimboJson.has("posicaoY")) {
			carimbo.setPosicaoY(((float) carimboJson.getDouble("posicaoY")));
		}
		return carimbo;
	}

}

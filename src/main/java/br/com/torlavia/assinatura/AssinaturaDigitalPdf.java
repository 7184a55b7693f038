/*
 * Signs PDF files by adapting the base signing flow with PDF-specific settings. JSON parameters
 * fill in the location, the reason, the image side, the page choice and an optional carimbo; the
 * location and reason are copied into the PDF signing context, which the signer created here uses.
 * For each file, doConfiguracaoDocumento builds a document configuration that names the signature
 * field and attaches the carimbo, the tarja image, or both. If neither image can be built, the
 * file is still signed without them.
 */
package br.com.torlavia.assinatura;

import br.com.seldetra.signer.base.assinatura.AssinadorAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.pdf.assinatura.Assinador;
import br.com.seldetra.signer.pdf.assinatura.ContextoAssinaturaPDF;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.util.ConfiguracaoDocumento;
import br.com.seldetra.signer.pdf.util.ConfiguracaoImagem;
import br.com.seldetra.signer.pdf.util.PaginaImagem;
import br.com.seldetra.signer.pdf.util.PosicaoImagem;
import br.com.seldetra.signer.pdf.util.RotacaoImagemBorda;
import br.com.torlavia.assinatura.arquivo.AssinaturaDigitalArquivo;
import br.com.torlavia.assinatura.arquivo.AssinaturaDigitalArquivoPdf;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalParametrosEnum;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalPdfPaginaImagemEnum;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalPdfParametrosEnum;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalPdfPosicaoImagemEnum;
import br.com.torlavia.assinatura.util.IPMAssinaturaUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssinaturaDigitalPdf extends AssinaturaDigitalBase {

	/**
	 * Empty by default and passed as-is to the signing context, so a signature made without
	 * parameters carries an empty location and an empty reason.
	 */
	private String local = "";
	private String razao = "";
	private AssinaturaDigitalPdfPosicaoImagemEnum posicaoImagem;
	private AssinaturaDigitalPdfPaginaImagemEnum paginaAssinatura;
	private AssinaturaDigitalPdfCarimbo carimbo;

	/**
	 * Defaults give a tarja on the lower-right side of every page until loadParametros or a setter
	 * changes them.
	 */
	public AssinaturaDigitalPdf() {
		super();
		setPosicaoImagem(AssinaturaDigitalPdfPosicaoImagemEnum.POSICAO_IMAGEM_LADO_DIREITO);
		setPaginaAssinatura(AssinaturaDigitalPdfPaginaImagemEnum.PAGINA_IMAGEM_TODAS);
	}

	/**
	 * Local onde a assinatura foi feita
	 * @param local
	 */
	public void setLocal(String local) {
		this.local = local;
	}

	/**
	 * Razão da assinatura
	 */
	public void setRazao(String razao) {
		this.razao = razao;
	}

	public void setCarimbo(AssinaturaDigitalPdfCarimbo carimbo) {
		this.carimbo = carimbo;
	}

	public AssinaturaDigitalPdfCarimbo getCarimbo(){
		return this.carimbo;
	}

	/**
	 * Posição da imagem no documento
	 * @param posicaoImagem
	 */
	public void setPosicaoImagem(AssinaturaDigitalPdfPosicaoImagemEnum posicaoImagem) {
		this.posicaoImagem = posicaoImagem;
	}

	/**
	 * Maps the stored choice to the library position; only the left-side value gives lower-left,
	 * and every other value falls to lower-right.
	 */
	public PosicaoImagem getPosicaoImagem() {
		switch (this.posicaoImagem) {
			case POSICAO_IMAGEM_LADO_ESQUERDO:
				return PosicaoImagem.INFERIOR_ESQUERDO;
			case POSICAO_IMAGEM_LADO_DIREITO:
			default:
				return PosicaoImagem.INFERIOR_DIREITO;
		}
	}

	/**
	 * Em que página ou páginas deve ser colocada a imagem
	 * @param paginaAssinatura
	 */
	public void setPaginaAssinatura(AssinaturaDigitalPdfPaginaImagemEnum paginaAssinatura) {
		this.paginaAssinatura = paginaAssinatura;
	}

	/**
	 * Any value other than first or last page falls to all pages.
	 */
	public PaginaImagem getPaginaAssinatura() {
		switch (this.paginaAssinatura) {
			case PAGINA_IMAGEM_PRIMEIRA:
				return PaginaImagem.PRIMEIRA;
			case PAGINA_IMAGEM_ULTIMA:
				return PaginaImagem.ULTIMA;
			default:
			case PAGINA_IMAGEM_TODAS:
				return PaginaImagem.TODAS;
		}
	}

	public String getLocal() {
		return local;
	}

	public String getRazao() {
		return razao;
	}

	@Override
	public void loadParametros(JSONObject parametros) {
		super.loadParametros(parametros);
		if (parametros.has(AssinaturaDigitalPdfParametrosEnum.ASSINATURA_PDF_LOCAL.toString()))
			setLocal(parametros.getString(AssinaturaDigitalPdfParametrosEnum.ASSINATURA_PDF_LOCAL.toString()));
		if (parametros.has(AssinaturaDigitalPdfParametrosEnum.ASSINATURA_PDF_RAZAO.toString()))
			setRazao(parametros.getString(AssinaturaDigitalPdfParametrosEnum.ASSINATURA_PDF_RAZAO.toString()));
		if (parametros.has(AssinaturaDigitalPdfParametrosEnum.ASSINATURA_POSICAO_IMAGEM.toString())) {
			int posicaoImagem = parametros.getInt(AssinaturaDigitalPdfParametrosEnum.ASSINATURA_POSICAO_IMAGEM.toString());
			setPosicaoImagem(AssinaturaDigitalPdfPosicaoImagemEnum.valueOf(posicaoImagem));
		}
		if (parametros.has(AssinaturaDigitalPdfParametrosEnum.ASSINATURA_PAGINA_IMAGEM.toString())) {
			int paginaImagem = parametros.getInt(AssinaturaDigitalPdfParametrosEnum.ASSINATURA_PAGINA_IMAGEM.toString());
			setPaginaAssinatura(AssinaturaDigitalPdfPaginaImagemEnum.valueOf(paginaImagem));
		}

		if (parametros.has(AssinaturaDigitalPdfParametrosEnum.ASSINATURA_PDF_CARIMBO.toString())) {
			JSONObject objeto = parametros.getJSONObject(AssinaturaDigitalPdfParametrosEnum.ASSINATURA_PDF_CARIMBO.toString());
			setCarimbo(AssinaturaDigitalPdfCarimbo.getInstanceFromJson(objeto));
		}
	}

	private JSONObject getJsonArquivo(JSONObject parametros) {
		JSONArray jsonArray = parametros.getJSONArray(AssinaturaDigitalParametrosEnum.ARQUIVOS_ASSINATURA.toString());
		return jsonArray.getJSONObject(0);
	}

	@Override
	public AssinaturaDigitalArquivo getNewArquivoAssinatura() {
		return new AssinaturaDigitalArquivoPdf();
	}

	@Override
	protected AssinadorAbstract getInstanceAssinador() {
		return new Assinador(getContextoAssinador());
	}

	@Override
	protected ContextoAssinaturaAbstract getInstanceContextoAssinatura() {
		// Location and reason are read now, so a later setLocal or setRazao does not reach a
		// context that has already been built.
		ContextoAssinaturaPDF contexto = new ContextoAssinaturaPDF(getCertificado().getCertificado(), getPerfilAssinaturaDigital());
		contexto.addLocal(getLocal());
		contexto.addRazao(getRazao());
		return contexto;
	}

	@Override
	protected void assina(AssinaturaDigitalArquivo arquivo) {
		System.setProperty("bry.sdk.pdf.name", "Bry Signer PDF");
		System.setProperty("bry.sdk.pdf.version", "2.1.1");
		
		AssinaturaDigitalArquivoPdf arquivoPdf = (AssinaturaDigitalArquivoPdf) arquivo;
		super.assina(arquivoPdf);
	}

	@Override
	protected void doConfiguracaoDocumento(AssinadorAbstract assinador, ContextoAssinaturaAbstract contexto, AssinaturaDigitalArquivo arquivo)
			throws Exception {
		AssinaturaDigitalArquivoPdf arquivoPdf = (AssinaturaDigitalArquivoPdf) arquivo;
		ContextoAssinaturaPDF contextoPDF = (ContextoAssinaturaPDF) contexto;
		ConfiguracaoDocumento confDoc = new ConfiguracaoDocumento();
		// The field name is suffixed with the file's current signature count, so each new
		// signature on the same document gets a new field name.
		confDoc.setCampoAssinatura("assinaturaDigitalIPM_" + arquivoPdf.getQtdeAssinaturas());

		// The carimbo is built first because it may rename the signature field, and the tarja
		// branch below checks whether it exists.
		ConfiguracaoImagem confCarimbo = getConfiguraCarimbo(arquivoPdf, confDoc);
		if(confCarimbo != null) {
			confDoc.setConfiguracaoImagemAssinatura(confCarimbo);
		}
		
		ConfiguracaoImagem confImg = getConfiguracaoTarja(arquivoPdf);
		if (confImg != null) {
			// With no carimbo, the tarja becomes the visible signature image and takes its own
			// field name. Otherwise the carimbo keeps that slot and the tarja is added as a
			// separate PDF image.
			if(confCarimbo == null) {
				confDoc.setConfiguracaoImagemAssinatura(confImg);
				confDoc.setCampoAssinatura("assinaturaDigitalIPMTarja_" + arquivoPdf.getQtdeAssinaturas());
			}else {
				confDoc.setConfiguracaoImagemPDF(confImg);
			}
		}
		contextoPDF.addConfiguracaoDocumento(confDoc);
	}

	protected ConfiguracaoImagem getConfiguracaoTarja(AssinaturaDigitalArquivoPdf arquivoPdf) throws Exception {
		// A tarja is made only when this instance has not already signed and the file has no IPM
		// signature yet, so repeated signing does not stack stripes.
		if (!this.assinado && !arquivoPdf.hasAssinaturaIPM()) {
			InputStream image = arquivoPdf.getImagemFile(getCertificado(), carimbo != null);
			if (image == null) {
				return null; // Se não conseguiu imagem, vai assinar sem tarja
			}
			// Reading the dimensions advances the stream, and reset rewinds it to its mark when
			// the stream supports marking.
			int[] imgSize = IPMAssinaturaUtils.getDimensoesImagem(image);
			if (image.markSupported()) {
				image.reset();
			}

			ConfiguracaoImagem confImg = new ConfiguracaoImagem();
			confImg.setImagem(image);
			confImg.setPosicaoImagem(getPosicaoImagem());
			float[] docSize = arquivoPdf.getDimensoes();
			// Offset from the page edge is 1% of the width converted to points, with a floor of 3.
			// For a width of 210: 2.1 × 2.8346457 ≈ 5.95 points. For a width of 100 the result is
			// 2.83, so it becomes 3.
			Float posRight = docSize[0] * 0.01f * 2.8346457f; // 1% da largura / 2.8346457f = pontos por milímetro
			if (posRight < 3f) {
				posRight = 3f;
			}
			if (getPosicaoImagem().equals(PosicaoImagem.INFERIOR_DIREITO)) {
				// A negative x is used for the right-hand side.
				posRight = -1 * posRight;
			}
			// Half of the page height in points minus the image height. For a height of 297 and an
			// image 300 points high: (841.89 − 300) / 2 ≈ 270.9, which puts the image at
			// mid-height.
			Float posBottom = ((docSize[1] * 2.8346457f) - imgSize[1]) / 2;
			confImg.setXYPontosPDF(posRight, posBottom);
			// Arguments are height then width, so imgSize is taken as [width, height].
			confImg.setAlturaLarguraPontosPDF(imgSize[1], imgSize[0]);
			confImg.setPaginaImagem(getPaginaAssinatura());
			return confImg;
		}
		return null;
	}
	
	protected ConfiguracaoImagem getConfiguraCarimbo(AssinaturaDigitalArquivoPdf arquivoPdf, ConfiguracaoDocumento confDoc) throws FileNotFoundException, IOException, ExcecaoPDF{
			
		// Each of the three early null returns means the document is signed without a carimbo
		// rather than failing.
		if (carimbo == null) 
			return null; // Se não tiver configuração de carimbo, não faz carimbo
		
		if (!carimbo.isCarimboDisponivel()) 
			return null; //Se não conseguiu ter o carimbo disponibilizado mesmo tendo configuração, não invoca excessão pois no caso 
						 // ele irá assinar o documento normalmente sem o carimbo, não conseguir a imagem não ocasiona em problemas 
		
		float[] posicaoXY = carimbo.getPosicaoXY(arquivoPdf);
		
		if (posicaoXY == null)
			return null; //Se não conseguir nenhuma posição mesmo informando a do arquivo ou a definida dinamicamente irá assinar o documento normalmente sem o carimbo,
		 //não conseguir uma posição não ocasiona em problemas 
		
		ConfiguracaoImagem confCarimbo = new ConfiguracaoImagem();
		// The carimbo is rotated 90 degrees clockwise at the position the carimbo computes for
		// this file.
		confCarimbo.setImagem(carimbo.getImageAsInputStream());
		confCarimbo.setPaginaImagem(carimbo.getPaginaImagemCarimboEnum(arquivoPdf));
		confCarimbo.setPosicaoImagem(carimbo.getPosicaoImagemCarimboEnum(arquivoPdf));
		confCarimbo.setAlturaLarguraPontosPDF(carimbo.getAltura(), carimbo.getLargura());
		confCarimbo.setRotacaoImagem(RotacaoImagemBorda.HORARIO_90_GRAUS);
		confCarimbo.setXYPontosPDF(posicaoXY[0], posicaoXY[1]);
		// The field name comes from the carimbo, using its position and the number of IPM
		// signature fields already in the file. This replaces the default name set in
		// doConfiguracaoDocumento.
		confDoc.setCampoAssinatura(carimbo.getInformacaoCampoAssinatura(posicaoXY, arquivoPdf.getCampoAssinaturaIPM().size()));
		return confCarimbo;
	}

}

/*
 * Extends the generic signed-file class with PDF handling: a signature image source, the page size
 * in millimetres, and the signature fields already in the document. doLoadUrlRequest can store a
 * download request built from the image URL, and getImagemFile later picks it over urlImagem when
 * no local file is usable. The signature count and the list of stamp and banner field names are
 * filled together by doCarregaAssinaturasArquivo on the first call to getQtdeAssinaturas or
 * getCampoAssinaturaIPM. hasAssinaturaIPM reads only the cached list, so it returns false until
 * one of those has run.
 */
package br.com.torlavia.assinatura.arquivo;

import br.com.seldetra.signer.pdf.util.PDFUtil;
import br.com.torlavia.IRQRequisicaoDownload;
import br.com.torlavia.assinatura.InformacaoAssinatura;
import br.com.torlavia.assinatura.InformacaoAssinaturaPdf;
import br.com.torlavia.assinatura.ValidaAssinaturaDigitalPdf;
import br.com.torlavia.assinatura.certificado.InformacaoCertificado;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalPdfParametrosEnum;
import br.com.torlavia.assinatura.util.SystemLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class AssinaturaDigitalArquivoPdf extends AssinaturaDigitalArquivo {

	
	
	/**
	 * Only the stamp and banner prefixes are matched when listing fields; a field with just this
	 * base prefix is counted but not listed.
	 */
	public static final String CAMPO_ASSINATURA_PDF_PREFIXO= "assinaturaDigitalIPM";
	public static final String CAMPO_ASSINATURA_PDF_PREFIXO_CARIMBO = "assinaturaDigitalIPMCarimbo";
	public static final String CAMPO_ASSINATURA_PDF_PREFIXO_TARJA   = "assinaturaDigitalIPMTarja";

	private String pathImagem;
	private String urlImagem; 
	private String paramImagem; 
	private IRQRequisicaoDownload reqDown;
	/**
	 * Cached page size, filled on the first call to getDimensoes.
	 */
	private float[] dimensoes; 
	/**
	 * Null means signatures are not loaded yet; doCarregaAssinaturasArquivo sets it together with
	 * assinaturasIPM.
	 */
	private Integer qtdeAssinatura; 
    private List<String> assinaturasIPM;
    
	
	public void setPathImagem(String pathImagem) {
		this.pathImagem = pathImagem;
	}
	
	public String getPathImagem() {
		return this.pathImagem;
	}
	
	public void setUrlImagem(String urlImagem) {
		this.urlImagem = urlImagem;
	}
	
	public String getUrlImagem() {
		return this.urlImagem;
	}
	
	public void setParamImagem(String paramImagem) {
		this.paramImagem = paramImagem;
	}
	
	public String getParamImagem() {
		return this.paramImagem;
	}
	
	public void setReqDown(IRQRequisicaoDownload reqDown) {
		this.reqDown = reqDown ;
	}
	
	public IRQRequisicaoDownload getReqDown() {
		return this.reqDown;
	}
	
	@Override
	public void doLoadUrlRequest(JSONObject parametros) {
		super.doLoadUrlRequest(parametros);
		
		// Starts empty so that a missing or empty URL parameter leaves any earlier reqDown in
		// place instead of replacing it.
		String urlImagem = "";
		if(parametros.has(AssinaturaDigitalPdfParametrosEnum.URL_IMAGEM.toString()))
			urlImagem = parametros.getString(AssinaturaDigitalPdfParametrosEnum.URL_IMAGEM.toString());
			
		if (!urlImagem.isEmpty()) {
			IRQRequisicaoDownload reqDown = new IRQRequisicaoDownload();
			reqDown.setUrl(urlImagem);
			reqDown.setFilePath(null);
			
			setReqDown(reqDown);
		}
	}
	
	
	
	
	
	
	/**
	 * Computes the size once and caches it; if an exception is thrown, it is only printed and the
	 * field may stay null, so a later call tries again.
	 */
	public float[] getDimensoes() {
		if (this.dimensoes == null)  {
			PDFUtil pdfUtil = new PDFUtil();
			try { 
				
				// The content is opened twice because each PDFUtil call consumes its own stream.
				this.dimensoes = pdfUtil.getDimensoesDocumentoMilimetros(getConteudoAsInputStream());
				
				InputStream is = getConteudoAsInputStream();
				// For a document that is not portrait, the two values are swapped, so [0] and [1]
				// trade places.
				if (!pdfUtil.isDocumentoRetrato(is)) {
					// invertendo os valores
					float tempX = this.dimensoes[0];
					this.dimensoes[0] = this.dimensoes[1];
					this.dimensoes[1] = tempX;
					
				}
				is.close();
				
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return dimensoes; 
	}
	
	
	/**
	 * Image sources in order: the local file path (when the file is not empty), then the stored
	 * request, then the URL with the parameter. Returns null if the file can't be read, the
	 * download fails or no source is set.
	 */
	public InputStream getImagemFile(InformacaoCertificado certificado, boolean carimbo) {
	    // A missing file has length 0, so a path that points nowhere falls through to the download
	    // sources.
	    if (getPathImagem() != null && !getPathImagem().equals("") && new File(getPathImagem()).length() > 0) {
	    	try {
	    	return new ByteArrayInputStream( FileUtils.readFileToByteArray(new File(getPathImagem())));

	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		return null;
	    	}
	    } else {
			IRQRequisicaoDownload reqDown = null;
			
			// precisa enviar dados para a url?
			if (getReqDown() != null) {
				reqDown = getReqDown();
			} else {
				// precisa enviar dados para a url?
				if (getUrlImagem() != null && !getUrlImagem().equals("")) {
					reqDown = new IRQRequisicaoDownload();
					reqDown.setUrl(getUrlImagem());
					reqDown.addParametro("parametro", getParamImagem());
				} 
			} 
			if (reqDown != null) {
				// atualiza a url do requerimento com dados do certificado
				if (certificado != null) {
					// The certificate fields go as one JSON string in the "dados" parameter; this
					// also changes a stored reqDown, so later calls reuse the changed request.
					JSONObject object = new JSONObject(certificado.toHashMap());
			                reqDown.addParametro("dados", object.toString());
		          }  
							
				if (carimbo)  {
					try {
						// A failure to set the stamp flag is only logged; the download still runs
						// without it.
						reqDown.replaceParametroUrl(new JSONObject().put("carimbo", true));
					} catch (Exception e) {
						SystemLog.logWarning("Não foi possível adicionar parâmetro do carimbo");
					}
				}
				
				if (reqDown.doDownloadFile())
					return new ByteArrayInputStream(reqDown.getResponseEntityAsByteArray());
				else 
					SystemLog.logWarning("Não foi possível realizar o download da tarja de assinatura");
			}
				
	    } 
		return null; 
	}
	
	
	/**
	 * Prepares the caller's request the same way as getImagemFile but only reports download
	 * success; the caller reads the response from reqDownload itself.
	 */
	public boolean loadImagemFile(IRQRequisicaoDownload reqDownload,
			InformacaoCertificado certificado, boolean carimbo) {
		
		if (certificado != null) {
			JSONObject object = new JSONObject(certificado.toHashMap());
	                reqDownload.addParametro("dados", object.toString());
          }  
						
		if (carimbo)  {
			try {
				reqDownload.replaceParametroUrl(new JSONObject().put("carimbo", true));
			} catch (Exception e) {
				SystemLog.logWarning("Não foi possível adicionar parâmetro do carimbo");
			}
		}
		return reqDownload.doDownloadFile(); 
	}
	
	protected void doCarregaAssinaturasArquivo() {
		// Both fields are set before validation, so a failure leaves a count of 0 and an empty
		// list and the load is not retried.
		assinaturasIPM = new ArrayList<String>();
		qtdeAssinatura = 0;
		
		// valida  assinatura
		ValidaAssinaturaDigitalPdf valida = new ValidaAssinaturaDigitalPdf();
		valida.addArquivo(this);
		try {
			valida.doProcessaVerificacao();
		} catch (Exception e) {
			SystemLog.logWarning("Não foi possível obter o arquivo para capturar as assinaturas digitais");
			e.printStackTrace();
			return;
	   }
				
		for (InformacaoAssinatura assinatura : valida.getAssinaturas()) {
			qtdeAssinatura++;
			// The cast relies on ValidaAssinaturaDigitalPdf returning PDF signature info for every
			// entry.
			InformacaoAssinaturaPdf assinaturaPdf = (InformacaoAssinaturaPdf) assinatura;
			if (assinaturaPdf.getCampoAssinatura().startsWith(CAMPO_ASSINATURA_PDF_PREFIXO_CARIMBO)) {
				assinaturasIPM.add(assinaturaPdf.getCampoAssinatura());
			} else {
				if (assinaturaPdf.getCampoAssinatura().startsWith(CAMPO_ASSINATURA_PDF_PREFIXO_TARJA)) {
					assinaturasIPM.add(assinaturaPdf.getCampoAssinatura());
				} 
			}
		}
		 
	}
	
	public boolean hasAssinaturaIPM() {
	    if (assinaturasIPM == null)
		    return false;
		else 
			if (assinaturasIPM.size() >0)
				return true;
			else 	
				return false;
	}
	
	
	/**
	 * Goes through getQtdeAssinaturas, so the first call triggers signature validation.
	 */
	public boolean isAssinado() {
		if (getQtdeAssinaturas().intValue() > 0)
			return true;
		else 	
			return false;
	}
	
	
	public Integer getQtdeAssinaturas() {
			if (qtdeAssinatura == null)
				doCarregaAssinaturasArquivo();
				
			return qtdeAssinatura;
	}
	
	public List<String> getCampoAssinaturaIPM() {
		if (assinaturasIPM == null) 
			doCarregaAssinaturasArquivo();
		
		return assinaturasIPM;
}

}

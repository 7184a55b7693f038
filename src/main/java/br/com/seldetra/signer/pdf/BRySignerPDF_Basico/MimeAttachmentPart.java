/*
 * Models a MIME part by file name and content type. One constructor guesses the type from the file
 * extension, parseMimePart reads both values back from Content-Type and Content-Disposition lines,
 * and toString writes them out again as CRLF-terminated headers. equals and hashCode compare only
 * those two fields.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import javax.activation.FileTypeMap;

/**
 * Classe utilizada para tratamento dos conteúdos mime.
 */
public final class MimeAttachmentPart {	
	private String mimeType;
	public String fileName;
	final String contentTypeHeader = new StringBuilder().append("Content-Type").toString();
	final String contentDispositionHeader = new StringBuilder().append("Content-Disposition").toString();

	
	public MimeAttachmentPart(String mimeText) throws ExcecaoCMS {
		if(mimeText == null || mimeText.isEmpty()) {
			throw new ExcecaoCMS("excecao.signer.cades.estruturaMime.nomeArquivoNulo");
		}
		// The extension keeps its dot, so "nota.xml" gives ".xml" and maps to "application/xml".
		// "a.tar.gz" gives ".gz", and a name with no dot sends "0" to the default FileTypeMap.
		final int ext = mimeText.lastIndexOf('.');
		final String extension = (ext != -1) ? mimeText.substring(ext) : "0";
		final String mimeType = ".xml".equals(extension) ? "application/xml" : FileTypeMap.getDefaultFileTypeMap().getContentType(extension);
		this.fileName = mimeText;
		this.mimeType = mimeType;		 
	}

	public MimeAttachmentPart() { }
	
	
	
	MimeAttachmentPart(String fileName, String mimeType) {
		this.fileName = fileName;
		this.mimeType = mimeType;
	}

	private static boolean containsText(String text, String src){
		return src.contains(text);
	}
	
	private String formatHeader(String header, String value){
		StringBuilder headerBuilder = new StringBuilder();
		headerBuilder.append(header).append(": ").append(value).append("\r\n");
		return headerBuilder.toString();
	}
	
	private static String cleanValue(String value){
		// Keeps the text before the first ';', then removes every '=' and double quote.
		String retorno = value.trim();
		int separator; 
		if((separator = value.indexOf(';')) > 0) {
				retorno = retorno.substring(0, separator);
		}
		
		retorno = retorno.replace("=", "");
		retorno = retorno.replace("\"", "");
		return retorno;
	}
	
	
	private MimeAttachmentPart parseMimePart(String mime) throws ExcecaoCMS{
		if(mime == null || mime.isEmpty()){
			throw new ExcecaoCMS("excecao.signer.cades.estruturaMime.estruturaNula");
		}
		String mimeType = null;
		String fileName = null;
		
		// Lines are split on CRLF, and Content-Type is tested first; a later matching line
		// overwrites the value taken from an earlier one.
		for(String header : mime.split("\r\n")){
			if(containsText(contentTypeHeader, header)){
				mimeType = extractParameter(header, ": ");
			}else if(containsText(contentDispositionHeader, header)){
				fileName = extractParameter(header, "filename");
			}
		}
		
		return new MimeAttachmentPart(fileName, mimeType);
	}
	
	
	/**
	 * Splits on keyword (a regular expression), keeps only the piece after the first match, cuts
	 * it at ';' and strips '=' and quotes. For example, `Content-Type: application/xml;
	 * charset=UTF-8` with ": " gives "application/xml". `attachment;filename="a.xml"` with
	 * "filename" gives "a.xml". Returns null when keyword is absent.
	 */
	static String extractParameter(String source, String keyword) throws ExcecaoCMS {
		String valorParametro = null;
		String[] valores = source.split(keyword);
		
		if ( valores.length > 1 ) {
			valorParametro = valores[1].trim();
			int separator; 
			if((separator = valores[1].indexOf(';')) > 0) {
					valorParametro = valorParametro.substring(0, separator);
			}
			
			valorParametro = valorParametro.replace("=", "");
			valorParametro = valorParametro.replace("\"", "");
		}
		return valorParametro;
	}
	
	@Override
	public final int hashCode() {
		final int primeiroNumero = 31;
		final int segundoNumero = 31;
		
		// Combines the two fields in the same order equals compares them, with null counting as 0.
		int result = primeiroNumero + ((fileName == null) ? 0 : fileName.hashCode());
		 
		result = segundoNumero * result + ((mimeType == null) ? 0 : mimeType.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		MimeAttachmentPart other = (MimeAttachmentPart) obj;
		
		if (fileName == null) {
			if (other.fileName != null) {
				return false;
			}
		} else if (!fileName.equals(other.fileName)) {
			return false;
		}
		
		if (mimeType == null) {
			if (other.mimeType != null) {
				return false;
			}
		} else if (!mimeType.equals(other.mimeType)) {
			return false;
		}
		return true;
	}

	private String getFileName() {
		return fileName;
	}

	private static String guessMimeType(String ext) {
		return ".xml".equals(ext) ? "application/xml" : FileTypeMap.getDefaultFileTypeMap().getContentType(ext);
	}

	private String getMimeType() {
		return mimeType;
	}

	@Override
	public final String toString() {
		String conteudoMime = null;
		// Returns null when both fields are null. Content-Type comes first, and the file name is
		// quoted so extractParameter can strip the quotes when the text is read back.
		if(mimeType != null){
			conteudoMime = formatHeader(contentTypeHeader, mimeType);
		}
		if (fileName != null) {
			conteudoMime = 
				(conteudoMime == null ? "" : conteudoMime) + formatHeader(
					contentDispositionHeader,
					new StringBuilder("attachment;").append("filename=\"").append(fileName).append("\"").toString()
				);
			
		}
		return conteudoMime;
	}
	
	
}

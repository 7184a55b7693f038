/*
 * Builds and reads a small MIME header block describing one file: a Content-Type line and a
 * Content-Disposition attachment line carrying the file name. The file-name constructor derives
 * the MIME type from the extension, and toString renders whichever of the two fields are set.
 * parseMime goes the other way, splitting text into CRLF lines and pulling values out through
 * extractParamValue and cleanParamValue. equals and hashCode compare both fields.
 */
package br.com.seldetra.signer.cms.util.interno;

import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import javax.activation.FileTypeMap;

public final class EstruturaMIME {
	private final String contentPrefix = "Content-"; 
	public final String contentTypeHeader = contentPrefix + "Type";
	public final String contentDispositionHeader = contentPrefix + "Disposition";
	
	private final String dispositionType = "attachment";
	private final String filenameParam = "filename";
	private final String lineSeparator = "\r\n";
	private final String headerSeparator = ": ";
	
	private String mimeType;
	public String fileName;
	
	public EstruturaMIME(String nomeArquivoOriginal) throws ExcecaoCMS {
		if (nomeArquivoOriginal == null || nomeArquivoOriginal.isEmpty()) {
			throw new ExcecaoCMS("excecao.signer.cades.estruturaMime.nomeArquivoNulo");
		}
		// Without a dot, the type lookup receives "0" in place of an extension.
		String extension = "0"; //se não houver extensão
		int loc = nomeArquivoOriginal.lastIndexOf('.');
		if(loc != -1){
			// The extension keeps its dot and comes from the last dot only: "nota.xml" gives
			// ".xml", "a.tar.gz" gives ".gz".
			extension = nomeArquivoOriginal.substring(loc);
		}
		
		String mime = null;
		if(".xml".equals(extension)){
			mime = "application/xml";
		} else {
			// Any extension other than ".xml" goes to the JavaBeans Activation default
			// FileTypeMap.
			mime = guessContentType(extension);
		}
		
		this.fileName = nomeArquivoOriginal;
		this.mimeType = mime;
	}
	
	public EstruturaMIME() {
	}
	
	public EstruturaMIME(String fileName, String mimeType) {
		this.fileName = fileName;
		this.mimeType = mimeType;
	}


	private static boolean containsSubstring(String needle, String haystack) {
		return haystack.contains(needle);
	}
	
	private String formatHeader(String header, String value) {
		return new StringBuilder().append(header)
				.append(headerSeparator)
				.append(value)
				.append(lineSeparator).
				toString();
	}

	/**
	 * Trims, cuts at the first ';' unless it is the first character, then drops '=' and quotes; `
	 * ="a.pdf"` becomes `a.pdf`.
	 */
	private static String cleanParamValue(String param) {
		String limpo = param.trim();
		int pos = limpo.indexOf(';');
		if(pos > 0){
			limpo = limpo.substring(0, pos);
		}
		return limpo.replace("=", "").replace("\"", "");
	}
	
	private EstruturaMIME parseMime(String texto) throws ExcecaoCMS {
		if(texto == null || texto.isEmpty()){
			throw new ExcecaoCMS("excecao.signer.cades.estruturaMime.estruturaNula");
		}

		String mimeType = null;
		String fileName = null;
		// Content-Type is tested first, so a line holding both header names only sets the MIME
		// type.
		String[] headers = texto.split(lineSeparator);
		for( String header : headers) {
			if(header.contains(contentTypeHeader)) {
				mimeType = extractParamValue(header, headerSeparator);
			}else if(containsSubstring(contentDispositionHeader, header)){
				fileName = extractParamValue(header, filenameParam);
			}
		}
		
		return new EstruturaMIME(fileName, mimeType);
	}
	
	/**
	 * The pattern is used as a regular expression; the second piece is cleaned and returned, or
	 * null when the pattern does not occur. "Content-Type: text/plain" split on ": " yields
	 * "text/plain".
	 */
	public static String extractParamValue(String texto, String pattern) throws ExcecaoCMS {
		String[] params = texto.split(pattern);
		String mimeType = null;
		if(params.length > 1){
			mimeType = cleanParamValue(params[1]);
		}
		return mimeType;
	}
	
	
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null fields hash as 0, matching equals, which treats two nulls as equal.
		result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
		result = prime * result + ((mimeType == null) ? 0 : mimeType.hashCode());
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
		EstruturaMIME other = (EstruturaMIME) obj;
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
	
	private static String guessContentType(String extension) {
		if(".xml".equals(extension)){
			return "application/xml";
		} else {
			return FileTypeMap.getDefaultFileTypeMap().getContentType(extension);
		}
		
	}

	private String getMimeType() {
		return mimeType;
	}
	
	@Override
	public final String toString() {
		// Stays null when both fields are null; otherwise each header line ends in CRLF, and
		// fileName "a.pdf" adds `Content-Disposition: attachment;filename="a.pdf"`.
		String toReturn = null;
		
		if(mimeType != null){
			toReturn = formatHeader(contentTypeHeader, mimeType);
		}
		
		if(fileName != null){
			toReturn = (toReturn == null ? "" : toReturn)
					+ formatHeader(contentDispositionHeader, dispositionType + ";" + filenameParam + "=\"" + fileName + "\"");
		}
		
		return toReturn;
	}

	public enum TipoConteudo {
		TEXTO,
		BINARIO,
		HTML,
		XML;
	}
}

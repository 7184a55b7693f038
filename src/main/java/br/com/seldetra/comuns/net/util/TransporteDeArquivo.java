/*
 * Holds one file's field identifier, file name, MIME type and data stream in final fields; the
 * constructor stores them as given, without null checks, and each getter returns its field.
 */
package br.com.seldetra.comuns.net.util;

import java.io.InputStream;

/**
 * Arquivo a ser enviado numa requisição multipart: identificador do campo, nome, tipo MIME e dados.
 */
public class TransporteDeArquivo {

	private final String identificadorArquivo;
	private final String nomeArquivo;
	private final String mimeType;
	private final InputStream dadosArquivo;

	public TransporteDeArquivo(String identificadorArquivo, String nomeArquivo, String mimeType, InputStream dadosArquivo) {
		this.identificadorArquivo = identificadorArquivo;
		this.nomeArquivo = nomeArquivo;
		this.mimeType = mimeType;
		this.dadosArquivo = dadosArquivo;
	}

	public String getIdentificadorArquivo() {
		return identificadorArquivo;
	}

	public String getNomeArquivo() {
		return nomeArquivo;
	}

	public String getMimeType() {
		return mimeType;
	}

	/**
	 * The same stream object is returned on every call, so whatever one caller reads is consumed
	 * for all callers.
	 */
	public InputStream getDadosArquivo() {
		return dadosArquivo;
	}
}

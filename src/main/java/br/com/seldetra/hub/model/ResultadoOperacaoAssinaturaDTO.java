package br.com.seldetra.hub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Resultado de uma operação de assinatura de PDFs. Fica na cache de download sob o identificador,
 * e cada documento assinado pode ser baixado pelo seu hash.
 */
public class ResultadoOperacaoAssinaturaDTO {

	private String identificador;

	/** quantidade de documentos assinados na operação. **/
	private int quantidade;

	private List<DocumentoPdfAssinado> documentos;

	public ResultadoOperacaoAssinaturaDTO(String identificador, int quantidade) {
		this.identificador = identificador;
		this.quantidade = quantidade;
		this.documentos = new ArrayList<DocumentoPdfAssinado>(quantidade);
	}

	public String getIdentificador() {
		return identificador;
	}

	public int getQuantidade() {
		return quantidade;
	}

	public List<DocumentoPdfAssinado> getDocumentos() {
		return documentos;
	}

	public void addDocumentos(DocumentoPdfAssinado documento) {
		this.documentos.add(documento);
	}

}

/*
 * Holds a signature's verification result as the inherited signature status fields plus one
 * free-text file comment, which stays null until set.
 */
package br.com.seldetra.comuns.status;

import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;

public class StatusAssinaturaSimples extends StatusAssinaturaAbstract {

	private static final long serialVersionUID = 6211169128671612082L;
	
	/** Comentário do arquivo**/
	private String comentarioArquivo;
	
	/**
	 * The superclass constructor stores the given status, which isValida() and toString() read.
	 */
	public StatusAssinaturaSimples(StatusVerificacaoEnum statusVerificacao) {
		super(statusVerificacao);
	}

	public String getComentarioArquivo() {
		return comentarioArquivo;
	}

	public void setComentarioArquivo(String comentarioArquivo) {
		this.comentarioArquivo = comentarioArquivo;
	}
}

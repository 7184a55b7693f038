package br.com.torlavia;

/**
 * Fábrica das requisições do servidor local, com o proxy configurado.
 */
public class LSGRequisicao {

	public static IRQRequisicaoDownload getNewRequisicaoDownload() {
		return new IRQRequisicaoDownload();
	}
}

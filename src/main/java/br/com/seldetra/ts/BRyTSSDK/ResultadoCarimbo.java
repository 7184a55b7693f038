package br.com.seldetra.ts.BRyTSSDK;

import br.com.seldetra.x509.carimbo.Resposta;

/**
 * Resultado de uma tarefa de {@link TarefaCarimbo}: índice do arquivo no contexto e a resposta obtida.
 */
public class ResultadoCarimbo {

	/** Índice do arquivo no contexto da requisição. */
	public int indice;
	/** Resposta do servidor de carimbo do tempo. */
	public Resposta resposta;

	public ResultadoCarimbo(int indice, Resposta resposta) {
		this.indice = indice;
		this.resposta = resposta;
	}
}

package br.com.seldetra.ts.BRyTSSDK;

import br.com.seldetra.x509.carimbo.Resposta;

/**
 * Resultado de uma tarefa de {@link d}: índice do arquivo no contexto e a resposta obtida.
 */
public class c {

	/** Índice do arquivo no contexto da requisição. */
	public int a;
	/** Resposta do servidor de carimbo do tempo. */
	public Resposta a_2;

	public c(int a, Resposta a_2) {
		this.a = a;
		this.a_2 = a_2;
	}
}

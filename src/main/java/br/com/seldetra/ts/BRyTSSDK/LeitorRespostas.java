package br.com.seldetra.ts.BRyTSSDK;

import br.com.seldetra.ts.base.TipoRetorno;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.ts.protocolos.CarimbadorTCP;
import br.com.seldetra.x509.carimbo.Requisicao;
import br.com.seldetra.x509.carimbo.Resposta;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoResposta;

import java.io.BufferedInputStream;
import java.util.List;

/**
 * Thread que lê, do mesmo canal TCP, as respostas de um lote de requisições enviadas por
 * {@link CarimbadorTCP} (lote otimizado), na ordem do envio. A primeira falha é guardada em
 * {@code excecoes} e encerra a leitura.
 *
 * @param <T> {@link br.com.seldetra.x509.carimbo.Carimbo} ou {@link Resposta}, conforme o
 *            {@link TipoRetorno}.
 */
public class LeitorRespostas<T> extends Thread {

	private final CarimbadorTCP carimbador;
	private final int quantidade;
	private final BufferedInputStream entrada;
	private final List<Requisicao> parametros;
	private final boolean verificar;
	private final List<T> respostas;
	private final TipoRetorno tipoRetorno;
	private final List<ExcecaoTS> excecoes;

	public LeitorRespostas(CarimbadorTCP carimbador, int quantidade, BufferedInputStream entrada, List<Requisicao> parametros,
			boolean verificar, List<T> respostas, TipoRetorno tipoRetorno, List<ExcecaoTS> excecoes) {
		this.carimbador = carimbador;
		this.quantidade = quantidade;
		this.entrada = entrada;
		this.parametros = parametros;
		this.verificar = verificar;
		this.respostas = respostas;
		this.tipoRetorno = tipoRetorno;
		this.excecoes = excecoes;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		for (int indice = 0; indice < quantidade; indice++) {
			try {
				Resposta resposta = new Resposta(CarimbadorTCP.lerRespostaTCP(carimbador, entrada));
				// A requisição de índice igual já foi escrita antes de sua resposta chegar.
				Requisicao requisicao;
				synchronized (parametros) {
					requisicao = parametros.get(indice);
				}
				CarimbadorTCP.validarRespostaCarimbo(requisicao, resposta, verificar);
				respostas.add(TipoRetorno.CARIMBO.equals(tipoRetorno) ? (T) resposta.getCarimbo() : (T) resposta);
			} catch (ExcecaoTS e) {
				excecoes.add(e);
				return;
			} catch (ExcecaoResposta e) {
				excecoes.add(new ExcecaoTS("excecao.ts.resposta", e));
				return;
			}
		}
	}
}

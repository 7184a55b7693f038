package br.com.seldetra.ts.BRyTSSDK;

import br.com.seldetra.ts.base.Carimbador;
import br.com.seldetra.ts.base.ContextoRequisicao;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.x509.carimbo.Resposta;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tarefa do {@link br.com.seldetra.ts.base.GerenciadorDeCarimbador}: pega o próximo arquivo do
 * contexto e o carimba com o carimbador em uso; se ele falhar, registra a exceção (por servidor)
 * e passa ao próximo da lista, até um responder ou todos falharem.
 */
public class TarefaCarimbo implements Callable<ResultadoCarimbo> {

	private final AtomicInteger proximoArquivo;
	private final AtomicInteger carimbadorAtual;
	private final List<Carimbador> carimbadores;
	private final Map<String, ExcecaoTS> excecoes;
	private final ContextoRequisicao contexto;
	private final boolean validarResposta;

	/**
	 * @param proximoArquivo contador compartilhado do próximo arquivo a carimbar.
	 * @param carimbadorAtual contador compartilhado do carimbador em uso (avança a cada falha).
	 * @param carimbadores servidores de carimbo, em ordem de preferência.
	 * @param excecoes exceções de cada servidor que falhou.
	 * @param contexto contexto com todos os arquivos.
	 * @param validarResposta se a resposta deve ser verificada contra a requisição.
	 */
	public TarefaCarimbo(AtomicInteger proximoArquivo, AtomicInteger carimbadorAtual, List<Carimbador> carimbadores,
			Map<String, ExcecaoTS> excecoes, ContextoRequisicao contexto, boolean validarResposta) {
		this.proximoArquivo = proximoArquivo;
		this.carimbadorAtual = carimbadorAtual;
		this.carimbadores = carimbadores;
		this.excecoes = excecoes;
		this.contexto = contexto;
		this.validarResposta = validarResposta;
	}

	@Override
	public ResultadoCarimbo call() throws Exception {
		if (carimbadores == null || carimbadores.isEmpty()) {
			throw new ExcecaoTS("excecao.ts.servidor.vazio");
		}
		int indice = proximoArquivo.getAndIncrement();
		ContextoRequisicao unico = contextoDoArquivo(indice);
		ExcecaoTS ultima = null;
		for (int tentativa = 0; tentativa < carimbadores.size(); tentativa++) {
			int atual = carimbadorAtual.get();
			Carimbador carimbador = carimbadores.get(atual % carimbadores.size()).getClone();
			try {
				Resposta resposta = carimbador.carimbar(unico, validarResposta).get(0);
				return new ResultadoCarimbo(indice, resposta);
			} catch (ExcecaoTS e) {
				ultima = e;
				synchronized (excecoes) {
					excecoes.put(carimbador.getServidor(), e);
				}
				// Só avança se nenhuma outra tarefa já tiver trocado de carimbador.
				carimbadorAtual.compareAndSet(atual, atual + 1);
			}
		}
		throw ultima;
	}

	private ContextoRequisicao contextoDoArquivo(int indice) {
		ContextoRequisicao unico = new ContextoRequisicao(contexto.getFormatoDados());
		unico.setAlgoritmoHash(contexto.getAlgoritmoHash());
		unico.setIncluirNonce(contexto.isIncluirNonce());
		switch (contexto.getFormatoDados()) {
			case DOCUMENTO:
				unico.addConteudoFileHandler(contexto.getConteudoFileHandler(indice));
				break;
			case HASH:
				unico.addHash(contexto.getHash(indice));
				break;
			default:
				unico.addRequisicao(contexto.getRequisicao(indice));
				break;
		}
		return unico;
	}
}

package br.com.seldetra.ts.base;

import br.com.seldetra.ts.BRyTSSDK.ResultadoCarimbo;
import br.com.seldetra.ts.BRyTSSDK.TarefaCarimbo;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.carimbo.Resposta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gerenciador de carimbadores. Responsável por criar as threads de cada
 * requisição e retornar o resultado.
 * 
 *
 */
public class GerenciadorDeCarimbador {

	private final List<Carimbador> carimbadores;
	private boolean multiThread = false;
	private int numeroThreads = -1;

	/**
	 * Cria uma nova instância do gerenciador.
	 * 
	 */
	public GerenciadorDeCarimbador(List<Carimbador> carimbadores) {
		super();
		this.carimbadores = carimbadores;
	}

	/**
	 * Retorna o número de threads que serão utilizadas para distribuir as
	 * requisições de carimbos do tempo.
	 * 
	 */
	public int getNumeroThreads() {
		return numeroThreads;
	}

	/**
	 * Seta o número de threads que será utilizado para distribuir as requisições de
	 * carimbos do tempo.
	 * 
	 */
	public void setNumeroThreads(int numeroThreads) {
		// Values are clamped into 1..128, so 0 or negative becomes 1 and 500 becomes 128. Once
		// this setter is called, the field can never return to -1, so the default strategy in
		// calcularNumeroThreads no longer applies.
		if (numeroThreads <= 0)
			this.numeroThreads = 1;
		else if (numeroThreads > 128)
			this.numeroThreads = 128;
		else
			this.numeroThreads = numeroThreads;
	}

	/**
	 * Verifica se a execução de requisições de carimbo do tempo irá ocorrer de
	 * forma multithread.
	 * 
	 */
	public boolean isMultiThread() {
		return multiThread;
	}

	/**
	 * Seta o flag para definir se será utilizado multithread na execução de
	 * requisições de carimbo do tempo
	 * 
	 */
	public void setMultiThread(boolean multiThread) {
		this.multiThread = multiThread;
	}

	/**
	 * Executa as operações de carimbo do tempo.
	 * 
	 * @param contexto  Contexto com configurações da requisição de carimbo do tempo.
	 * @return Carimbos do tempo.
	 * @throws ExcecaoTS Caso ocorra alguma exceção durante o procedimento de carimbos do tempo.
	 */
	public List<Carimbo> carimbar( ContextoRequisicao contexto ) throws ExcecaoTS {
		// With multiThread off, every request runs on a single pool thread, whatever numeroThreads
		// holds.
		ExecutorService executor = Executors
				.newFixedThreadPool(multiThread ? calcularNumeroThreads(contexto.getQuantidadeArquivos()) : 1);
		AtomicInteger proximoArquivo = new AtomicInteger();
		AtomicInteger carimbadorAtual = new AtomicInteger();
		List<Callable<ResultadoCarimbo>> tks = new ArrayList<Callable<ResultadoCarimbo>>();
		Map<String, ExcecaoTS> mapaExcecoes = new HashMap<String, ExcecaoTS>();
		Carimbo carimbos[] = new Carimbo[contexto.getQuantidadeArquivos()];
		// One task is added per file. All tasks share the same two counters, the same carimbadores
		// list and the same exception map.
		for (int i = 0; i < contexto.getQuantidadeArquivos(); i++)
			tks.add(new TarefaCarimbo(proximoArquivo, carimbadorAtual, carimbadores, mapaExcecoes, contexto, true));
		try {
			// invokeAll blocks until every task has finished. It returns the futures in the order
			// the tasks were added.
			List<Future<ResultadoCarimbo>> futuros = executor.invokeAll(tks);
			for (int i = 0; i < contexto.getQuantidadeArquivos(); i++) {
				ResultadoCarimbo resultado = futuros.get(i).get();
				// Each result is stored at the slot given by resultado.indice, not at the loop position i.
				carimbos[resultado.indice] = resultado.resposta.getCarimbo();
			}
		} catch (Exception rte) {
			// get() wraps a task's exception in ExecutionException. When the cause is an
			// ExcecaoTS, it is rebuilt from its key and inner cause only, so its formatting args
			// are dropped. InterruptedException has no cause and gets the generic key.
			if (rte.getCause() instanceof ExcecaoTS)
				throw new ExcecaoTS( ( (ExcecaoTS) rte.getCause()).getChave(), ( (ExcecaoTS) rte.getCause()).getCause());
			else
				throw new ExcecaoTS("excecao.ts.gerenciador", rte);
		} finally {
			// Runs on both success and failure, so pool threads never outlive the call.
			executor.shutdown();
		}
		// The list is fixed-size and backed by the array, so add or remove throws
		// UnsupportedOperationException. Any slot no result was written to stays null.
		return Arrays.asList(carimbos);
	}
	
	/**
	 * Executa as operações de carimbo do tempo.
	 * 
	 * @param contexto  Contexto com configurações da requisição de carimbo do tempo.
	 * @param validarResposta Indica se a resposta deverá ser verificada.
	 * @return Respostas de carimbo do tempo.
	 * @throws ExcecaoTS Caso ocorra alguma exceção durante o procedimento de carimbos do tempo.
	 */
	public List<Resposta> carimbar( ContextoRequisicao contexto, final boolean validarResposta ) throws ExcecaoTS {
		ExecutorService executor = Executors
				.newFixedThreadPool(multiThread ? calcularNumeroThreads(contexto.getQuantidadeArquivos()) : 1);
		AtomicInteger proximoArquivo = new AtomicInteger();
		AtomicInteger carimbadorAtual = new AtomicInteger();
		List<Callable<ResultadoCarimbo>> tks = new ArrayList<Callable<ResultadoCarimbo>>();
		Map<String, ExcecaoTS> mapaExcecoes = new HashMap<String, ExcecaoTS>();
		Resposta resposta[] = new Resposta[contexto.getQuantidadeArquivos()];
		for (int i = 0; i < contexto.getQuantidadeArquivos(); i++)
			tks.add(new TarefaCarimbo(proximoArquivo, carimbadorAtual, carimbadores, mapaExcecoes, contexto, validarResposta));
		try {
			List<Future<ResultadoCarimbo>> futuros = executor.invokeAll(tks);
			for (int i = 0; i < contexto.getQuantidadeArquivos(); i++) {
				ResultadoCarimbo resultado = futuros.get(i).get();
				resposta[resultado.indice] = resultado.resposta;
			}
		} catch (Exception rte) {
			if (rte.getCause() instanceof ExcecaoTS)
				throw new ExcecaoTS( ( (ExcecaoTS) rte.getCause()).getChave(), ( (ExcecaoTS) rte.getCause()).getCause());
			else
				throw new ExcecaoTS("excecao.ts.gerenciador", rte);
		} finally {
			executor.shutdown();
		}
		return Arrays.asList(resposta);
	}

	/**
	 * Calcula o número de threads a serem utilizadas. Caso este valor esteja 
	 * definido, o mesmo será utilizado. Caso contrário uma estratégia padrão 
	 * será definida.
	 * 
	 * @param quantidadeArquivos	Número de parâmetros de entrada.
	 * 
	 * @return Número de threads a serem utilizadas.
	 */
	private int calcularNumeroThreads( int quantidadeArquivos ) {
		// An explicit value is capped at the file count, so 16 threads with 5 files gives 5. The
		// value -1 means unset and picks a tier: 1–20 files gives 1, 21–40 gives 2, 41–80 gives 4,
		// and anything else, including 0, gives 8. For example, 50 files gives 4.
		int numeroThreads = this.numeroThreads;
		if (numeroThreads > quantidadeArquivos)
			numeroThreads = Math.max(1, quantidadeArquivos);
		else if (numeroThreads < 0)
			if (quantidadeArquivos > 0 && quantidadeArquivos <= 20)
				numeroThreads = 1;
			else if (quantidadeArquivos >= 21 && quantidadeArquivos <= 40)
				numeroThreads = 2;
			else if (quantidadeArquivos >= 41 && quantidadeArquivos <= 80)
				numeroThreads = 4;
			else
				numeroThreads = 8;
		return numeroThreads;
	}

}

/*
 * Builds the set of HTTP timestamp servers from parallel configuration arrays, and finishes
 * batches of encrypted signature blocks in parallel. Each finalizarAssinatura splits the blocks
 * into contiguous chunks and wraps each chunk in a fresh detached CMS context. It runs one
 * WorkerThread per chunk on a fixed pool created for that call, then concatenates the results in
 * ascending thread-id order. The pool is shut down and the source context's files are deleted once
 * collection ends or fails, so no executor outlives a call.
 */
package br.com.seldetra.hub.service;

import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.thread.LoteThreadFinalizacao;
import br.com.seldetra.hub.thread.WorkerThread;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.pdf.assinatura.ContextoAssinaturaPDF;
import br.com.seldetra.ts.base.Carimbador;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.ts.protocolos.CarimbadorHTTP;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Utilitário para chamadas às carimbadoras de tempo e finalização de
 * assinaturas em lote. Os parâmetros de conexão são passados no application
 * properties
 */
@Service
public class PDDEService {

	private static Logger LOGGER = LoggerFactory.getLogger(PDDEService.class);

	private final ApplicationContext context;

	/**
	 * Bound as an array from the property; pdde.url, pdde.login, pdde.senha and
	 * pdde.politicaRequisicao are read as parallel lists, where index i of each describes the same
	 * server.
	 */
	@Value("${pdde.url}")
	private String[] pddeUrl;

	@Value("${pdde.login}")
	private String[] pddeLogin;

	@Value("${pdde.senha}")
	private String[] pddeSenha;

	@Value("${pdde.politicaRequisicao}")
	private String[] politicaRequisicao;

	/**
	 * When null, obtemListaDeCarimbadoras sets no timeout on the servers.
	 */
	@Value("${pdde.timeout}")
	private Integer timeoutRequisicao;

	@Autowired
	public PDDEService(final ApplicationContext context) {
		this.context = context;
	}

	/**
	 * Obtem lista de carimbadoras sem repeticao
	 *
	 * @throws ExcecaoTS
	 *
	 */
	public Set<Carimbador> obtemCarimbadoras() throws ExcecaoTS {
		List<CarimbadorHTTP> carimbadorasHttp = obtemListaDeCarimbadoras();

		// Entries are dropped as repeats only as far as CarimbadorHTTP's equals and hashCode treat
		// them as equal.
		Set<Carimbador> carimbadoras = new HashSet<Carimbador>();
		for (CarimbadorHTTP carimbadoraHttp : carimbadorasHttp) {
			// SSL verification is switched on explicitly for every server before it is added.
			carimbadoraHttp.setIgnorarSSL(false);
			carimbadoras.add(carimbadoraHttp);
		}

		return carimbadoras;
	}

	/**
	 * Método que retorna lista de carimbadoras
	 * 
	 * @return lista de carimbadoras configuradas
	 * @throws ExcecaoTS
	 */
	private List<CarimbadorHTTP> obtemListaDeCarimbadoras() throws ExcecaoTS {

		LOGGER.debug("Obtendo lista de carimbadoras");

		List<CarimbadorHTTP> carimbadoras = new ArrayList<>();

		// An empty URL array means no server is configured, so the call fails at once with
		// BAD_REQUEST and the property name as message arguments.
		if (pddeUrl.length == 0) {
			throw new HubException("excecao.hub.config.pdde.nulo", HttpStatus.BAD_REQUEST, "url", "pdde.url");
		}

		for (int i = 0; i < pddeUrl.length; i++) {
			CarimbadorHTTP carimbadoraHttp = new CarimbadorHTTP();
			try {
				carimbadoraHttp.setServidor(pddeUrl[i]);
				// Credentials are applied when either credential array has entries, and index i is
				// then read from both, so each needs at least as many entries as pdde.url.
				if (pddeLogin.length > 0 || pddeSenha.length > 0) {
					carimbadoraHttp.setParametrosAutenticacao(pddeLogin[i], pddeSenha[i]);
				}
				carimbadoraHttp.setPoliticaRequisicao(politicaRequisicao[i]);
				if (timeoutRequisicao != null) {
					carimbadoraHttp.setTimeOut(timeoutRequisicao);
				}
				carimbadoras.add(carimbadoraHttp);

			} catch (ArrayIndexOutOfBoundsException e) {
				throw new HubException("excecao.hub.config.pdde", HttpStatus.BAD_REQUEST,
						"pdde.url, pdde.probe e pdde.politicaRequisicao");
			}
		}

		LOGGER.debug("Carimbadoras obtidas com sucesso [quantidade de carimbadoras configuradas=" + carimbadoras.size()
				+ "]");
		return carimbadoras;
	}

	/**
	 * método para definição da quantidade de threds de assinatura
	 * 
	 * @param tamanhoLote quantidade de assinaturas
	 * @return int número de threads utilizadas
	 */
	private int definirNumeroThreads(int tamanhoLote) {
		// Below 100 items gives 8 threads, 100 to 500 gives 10, 501 to 1000 gives 20, and above
		// 1000 falls back to 8.
		int numeroThreads = 8;

		if (tamanhoLote >= 100 && tamanhoLote <= 500) {
			numeroThreads = 10;
		} else if (tamanhoLote > 500 && tamanhoLote <= 1000) {
			numeroThreads = 20;
		}

		// Never more threads than items, so no thread is left with an empty chunk.
		if (tamanhoLote > 0 && tamanhoLote < numeroThreads) {
			// For 5 items this yields 5 threads; an empty batch keeps 8 because 0 is excluded,
			// which also keeps the divisor in finalizarAssinatura nonzero.
			numeroThreads = tamanhoLote;
		}

		return numeroThreads;
	}

	/**
	 * Método que finaliza as assinaturas CMS Geradas a partir da ContextoAssinatura
	 *
	 * @return List<InputStream> lista com assinaturas finalizadas
	 */
	public List<InputStream> finalizarAssinatura(ContextoAssinaturaCMS contexto, List<byte[]> cifrados)
			throws InterruptedException, ExecutionException, TimeoutException {
		// j lives outside the thread loop so each chunk starts where the previous one ended.
		int i, j = 0, k;

		int tamanhoLote = cifrados.size();
		int numThreads = definirNumeroThreads(tamanhoLote);
		// For 103 blocks: 10 threads, inteiro 10, resto 3; thread i takes indices below 10*(i+1),
		// and the last thread also takes 100 to 102, 13 items in all.
		int resto = tamanhoLote % numThreads;
		int inteiro = tamanhoLote / numThreads;

		ExecutorService executorService = Executors.newFixedThreadPool(numThreads);
		List<WorkerThread> tasks = new ArrayList<>(numThreads);

		for (i = 0; i < numThreads; i++) {
			// Each task gets its own detached context copying certificate, policy profile,
			// signature policy and hash algorithm, so no context object is shared between tasks.
			ContextoAssinaturaCMS c = new ContextoAssinaturaCMS(contexto.getCertificado(), contexto.getPerfilPolitica());
			c.setPoliticaAssinatura(contexto.getPoliticaAssinatura());
			c.setAlgoritmoHash(contexto.getAlgoritmoHash());
			c.setAttached(false);
			int total = inteiro * (i + 1);

			for (; j < total; j++) {
				// Signed attribute j is paired with block j, so contexto must hold at least as
				// many signed attributes as cifrados has entries.
				c.addAtributoAssinado(contexto.getAtributoAssinado(j));
				c.addBlocoDeAssinatura(cifrados.get(j));
			}

			// o resto da divisão do lote fica com a última thread
			if (i == numThreads - 1 && resto != 0) {

				for (k = total; k < tamanhoLote; k++) {
					c.addAtributoAssinado(contexto.getAtributoAssinado(k));
					c.addBlocoDeAssinatura(cifrados.get(k));
				}
			}

			// Passing constructor arguments to getBean requires WorkerThread to be a non-singleton
			// bean, so each task receives its own i and c.
			WorkerThread wt = context.getBean(WorkerThread.class, i, c);
			tasks.add(wt);
		}

		// invokeAll blocks until every task has finished, normally or by throwing, so the get
		// calls below find completed futures.
		List<Future<LoteThreadFinalizacao>> futures = executorService.invokeAll(tasks);

		TreeMap<Integer, List<InputStream>> assinaturasMapeadasPorThread = new TreeMap<>();
		List<InputStream> assinaturasFinalizadas = new ArrayList<>();

		try {
			for (Future<LoteThreadFinalizacao> future : futures) {

				// A task that threw surfaces here as ExecutionException and skips straight to the
				// finally block.
				LoteThreadFinalizacao result = future.get(1000000L, TimeUnit.MILLISECONDS);
				// The TreeMap yields the lists in ascending id order; a repeated id would replace
				// the earlier list.
				assinaturasMapeadasPorThread.put(result.getIdThread(), result.getAssinaturas());

			}

			for (Map.Entry m : assinaturasMapeadasPorThread.entrySet()) {
				assinaturasFinalizadas.addAll((Collection<? extends InputStream>) m.getValue());
			}
		} finally {
			executorService.shutdown();
			// Temporary files of the source context are removed once the results have been read
			// or a task has failed.
			contexto.apagarArquivos();
		}

		return assinaturasFinalizadas;

	}

	/**
	 * Método que finaliza as assinaturas CMS Geradas a partir da ContextoAssinatura
	 *
	 * @return List<InputStream> lista com assinaturas finalizadas
	 */
	public List<InputStream> finalizarAssinatura(ContextoAssinaturaPDF contexto, List<byte[]> cifrados)
			throws InterruptedException, ExecutionException, TimeoutException {
		int i, j = 0, k;

		int tamanhoLote = cifrados.size();
		int numThreads = definirNumeroThreads(tamanhoLote);
		int resto = tamanhoLote % numThreads;
		int inteiro = tamanhoLote / numThreads;

		ExecutorService executorService = Executors.newFixedThreadPool(numThreads);
		List<WorkerThread> tasks = new ArrayList<>(numThreads);

		for (i = 0; i < numThreads; i++) {
			// The PDF batch is finished through CMS contexts too, built from the PDF context's
			// settings; only encrypted blocks are added, no signed attributes.
			ContextoAssinaturaCMS c = new ContextoAssinaturaCMS(contexto.getCertificado(), contexto.getPerfilPolitica());
			c.setPoliticaAssinatura(contexto.getPoliticaAssinatura());
			c.setAlgoritmoHash(contexto.getAlgoritmoHash());
			c.setAttached(false);
			int total = inteiro * (i + 1);

			for (; j < total; j++) {
				c.addBlocoDeAssinatura(cifrados.get(j));
			}

			// o resto da divisão do lote fica com a última thread
			if (i == numThreads - 1 && resto != 0) {

				for (k = total; k < tamanhoLote; k++) {
					c.addBlocoDeAssinatura(cifrados.get(k));
				}
			}

			WorkerThread wt = this.context.getBean(WorkerThread.class, i, c);
			tasks.add(wt);
		}

		List<Future<LoteThreadFinalizacao>> futures = executorService.invokeAll(tasks);

		TreeMap<Integer, List<InputStream>> assinaturasMapeadasPorThread = new TreeMap<>();
		List<InputStream> assinaturasFinalizadas = new ArrayList<>();

		try {
			for (Future<LoteThreadFinalizacao> future : futures) {

				LoteThreadFinalizacao result = future.get(1000000L, TimeUnit.MILLISECONDS);
				assinaturasMapeadasPorThread.put(result.getIdThread(), result.getAssinaturas());

			}

			for (Map.Entry m : assinaturasMapeadasPorThread.entrySet()) {
				assinaturasFinalizadas.addAll((Collection) m.getValue());
			}
		} finally {
			executorService.shutdown();
			contexto.apagarArquivos();
		}

		return assinaturasFinalizadas;

	}
}

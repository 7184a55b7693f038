/*
 * Downloads objects over HTTP or HTTPS and keeps them in a cache; subclasses decide how the data
 * becomes an object, when an object has expired and which key it is stored under. baixar(chave,
 * url) returns an unexpired cached value if there is one. Otherwise it registers one FutureTask
 * per URL string in controlador, runs that task on the calling thread only if this call created
 * it, waits up to ten seconds and reads the object back with cache.getUltima. Concurrent callers
 * for the same URL share the task. baixar(URL) instead downloads at once, converts the stream and
 * caches the result under getChave.
 */
package br.com.seldetra.x509.baixador;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.net.ComunicacaoHTTP;
import br.com.seldetra.comuns.net.excecoes.ExcecaoAbrirConexao;
import br.com.seldetra.comuns.net.excecoes.ExcecaoComunicacao;
import br.com.seldetra.comuns.net.excecoes.ExcecaoEstouroDeTempo;
import br.com.seldetra.x509.BRyX509.DownloadTask;
import br.com.seldetra.x509.excecoes.ExcecaoX509;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaixadorBase<K, V> {

    private static final String chaveExcecaoArquivo = "excecao.x509.baixador.arquivo";
    private static final Logger logger = LoggerFactory.getLogger(BaixadorBase.class);
    public final EstrategiaDeCacheAbstract<K, V> cache;
    /**
     * Maps the string form of each URL to its download task. Every access shown here happens
     * inside synchronized(controlador), because a HashMap cannot be shared across threads without
     * a lock.
     */
    protected Map<String, FutureTask<Boolean>> controlador = new HashMap<String, FutureTask<Boolean>>();
    /**
     * Passed unchanged to ComunicacaoHTTP.setTimeOut on each download, and logged by the setter as
     * milliseconds.
     */
    private int timeout;
    private Proxy proxy;

    public BaixadorBase(EstrategiaDeCacheAbstract<K, V> cache) {
        this.cache = cache;
    }

    public V baixar(K chave, URL url) throws Exception {
        return baixarObjeto(chave, url, true);
    }

    protected V baixarObjeto(K chave, URL url, boolean tentarNovamente) throws Exception {
        V resultado;

        // An entry that is present but expired falls through to a new download instead of being
        // returned.
        if ((resultado = cache.get(chave)) != null && !isExpirado(resultado))
            return resultado;
        // With no URL there is nothing to fetch, so a missing or expired entry gives null.
        if (url == null)
            return null;

        boolean iniciarDownload;
        FutureTask<Boolean> tarefa;
        // Registering and reading the task under one lock ties tarefa to the entry this thread
        // just saw, even if another thread replaces it right afterwards.
        synchronized (controlador) {
            iniciarDownload = registrarDownload(url);
            tarefa = controlador.get(url.toString());
        }

        // Only the thread that created the task runs it, and it runs synchronously; the others
        // wait on it inside getObjetoBaixado.
        if (iniciarDownload)
            tarefa.run();

        return getObjetoBaixado(chave, url, tarefa, tentarNovamente);
    }

    public V baixar(URL url) throws Exception {
        if (url == null)
            return null;

        InputStream arquivo = baixarArquivoStream(url);
        V objeto;
        try {
            objeto = toObjeto(arquivo);
        } finally {
            // Closing in finally releases the stream even when toObjeto throws.
            arquivo.close();
        }
        // The cache key is taken from the downloaded object, not supplied by the caller.
        cache.put(getChave(objeto), objeto);
        logger.debug("Arquivo baixado adicionado ao cache!");
        return objeto;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        logger.debug("Timeout configurado: " + timeout + " milissegundos");
        this.timeout = timeout;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public void setProxy(Proxy proxy) {
        logger.debug("Proxy configurado: " + (proxy != null ? proxy.address() : null));
        this.proxy = proxy;
    }

    protected abstract boolean isExpirado(V valor);

    protected abstract V toObjeto(byte[] arquivo) throws Exception;

    protected abstract V toObjeto(InputStream arquivo) throws Exception;

    public abstract K getChave(V objeto);

    /**
     * <p><b>Resumo</b></p>
     * <p>Baixa o arquivo da URL indicada e retorna como InputStream.</p>
     *
     * <p><b>Uso ideal</b></p>
     * <p>Objetos que demandam grandes quantidades de espaço em memória.</p>
     *
     * @param url URL de onde será obtido o arquivo.
     * @return InputStream do arquivo baixado.
     * @throws ExcecaoX509 Sempre que o protocolo não for válido, a conexão não for possível ou o arquivo estiver vazio.
     */
    protected InputStream baixarArquivoStream(URL url) throws ExcecaoX509 {
        logger.debug("Baixando arquivo do endereço: " + url);

        String protocolo = url.getProtocol();
        // matches needs the whole string to fit, so only "http" and "https" pass; for example
        // "ftp" or "file" raises the protocol error.
        if (!protocolo.matches("https{0,1}"))
            throw new ExcecaoX509("excecao.x509.baixador.protocolo", protocolo);

        ComunicacaoHTTP comunicacao = new ComunicacaoHTTP();
        comunicacao.setTimeOut(getTimeout());
        comunicacao.setProxy(getProxy());
        if ("https".equals(protocolo)) {
            String versaoJava = System.getProperty("java.version");
            // On 1.6 runtimes this sets the JVM-wide https.protocols property, which affects every
            // later HTTPS connection in the process.
            if (versaoJava.startsWith("1.6"))
                System.setProperty("https.protocols", "TLSv1");
        }

        InputStream arquivoComprimido;
        try {
            arquivoComprimido = comunicacao.baixarArquivoStream(url);
        } catch (ExcecaoAbrirConexao e) {
            throw new ExcecaoX509("excecao.x509.conexao.abrir", e);
        } catch (ExcecaoEstouroDeTempo e) {
            throw new ExcecaoX509("excecao.x509.conexao.timeout", e);
        } catch (ExcecaoComunicacao e) {
            throw new ExcecaoX509("Ocorreu um erro com a conexão", "excecao.x509.conexao", e);
        }

        try {
            // The stream is closed before the empty-file error is thrown, so it is not left open.
            if (arquivoComprimido == null || arquivoComprimido.available() == 0) {
                if (arquivoComprimido != null)
                    arquivoComprimido.close();
                throw new ExcecaoX509(chaveExcecaoArquivo, url);
            }
        } catch (IOException e) {
            // If available() fails, the stream is still closed, any error from close is ignored,
            // and the URL is passed as the message argument.
            try {
                arquivoComprimido.close();
            } catch (IOException ignorada) { }
            throw new ExcecaoX509(chaveExcecaoArquivo, e, new Object[]{url});
        }
        return arquivoComprimido;
    }

    /**
     * <p><b>Resumo</b></p>
     * <p>Baixa o arquivo da URL indicada e retorna como um vetor de bytes.</p>
     *
     * <p><b>Uso ideal</b></p>
     * <p>Objetos que podem ser duplicados sem consumir muita memória.</p>
     *
     * @param url URL de onde será obtido o arquivo.
     * @return Bytes do arquivo baixado.
     * @throws ExcecaoX509 Sempre que o protocolo não for válido, a conexão não for possível ou o arquivo estiver vazio.
     * @see #baixarArquivoStream(URL)
     */
    protected byte[] baixarArquivo(URL url) throws ExcecaoX509 {
        logger.debug("Baixando arquivo do endereço: " + url);

        String protocolo = url.getProtocol();
        if (!protocolo.matches("https{0,1}"))
            throw new ExcecaoX509("excecao.x509.baixador.protocolo", protocolo);

        ComunicacaoHTTP comunicacao = new ComunicacaoHTTP();
        comunicacao.setTimeOut(getTimeout());
        comunicacao.setProxy(getProxy());

        byte[] arquivoBaixado;
        try {
            arquivoBaixado = comunicacao.baixarArquivo(url);
        } catch (ExcecaoAbrirConexao e) {
            throw new ExcecaoX509("excecao.x509.conexao.abrir", e);
        } catch (ExcecaoEstouroDeTempo e) {
            throw new ExcecaoX509("excecao.x509.conexao.timeout", e);
        } catch (ExcecaoComunicacao e) {
            throw new ExcecaoX509("Ocorreu um erro com a conexão", "excecao.x509.conexao", e);
        }
        // A null or zero-length body is rejected with the same file error key that the stream
        // variant uses.
        if (arquivoBaixado == null || arquivoBaixado.length == 0)
            throw new ExcecaoX509(chaveExcecaoArquivo, url);
        return arquivoBaixado;
    }

    protected boolean registrarDownload(URL url) {
        boolean iniciarDownload;
        synchronized (controlador) {
            FutureTask<Boolean> tarefa = controlador.get(url.toString());
            try {
                // A new task is needed when the URL has none, or when the last one finished and
                // returned false, or when get threw because that task failed. A task that is still
                // running, or that returned true, is reused.
                iniciarDownload = tarefa == null || (tarefa.isDone() && !tarefa.get());
            } catch (Exception e) {
                iniciarDownload = true;
            }

            if (iniciarDownload) {
                tarefa = new FutureTask<Boolean>(criarTarefaDownload(url));
                // Replacing the entry makes later callers wait on the new task.
                controlador.put(url.toString(), tarefa);
                return true;
            } else {
                return false;
            }
        }
    }

    private Callable<Boolean> criarTarefaDownload(URL url) {
        return new DownloadTask(this, url);
    }

    protected V getObjetoBaixado(K chave, URL url, FutureTask<Boolean> tarefa, boolean tentarNovamente) throws Exception {
        // Null here means the task timed out, failed, or finished without leaving the object in
        // the cache.
        V objeto = aguardarDownload(chave, tarefa);
        if (objeto == null)
            throw new Exception("Objeto não encontrado.");
        // Removing the expired task lets the retry register a fresh download. The recursive call
        // passes false, so there is at most one retry.
        if (isExpirado(objeto)) {
            synchronized (controlador) {
                controlador.remove(url.toString());
            }
            if (tentarNovamente)
                return baixarObjeto(chave, url, false);
        }
        return objeto;
    }

    private V aguardarDownload(K chave, FutureTask<Boolean> tarefa) {
        try {
            // Waits at most ten seconds. Timeouts and failures are swallowed and the cache is read
            // anyway, so an object cached meanwhile can still be returned.
            tarefa.get(10, TimeUnit.SECONDS);
        } catch (Throwable e) { }
        return cache.getUltima(chave);
    }
}

/*
 * Serves files, an image and multipart uploads to tests over plain HTTP on the loopback address.
 * The constructor binds a free port and starts serving right away, and url turns a path into an
 * address on that port. Tests fill arquivos or imagem before requests are made, then read uploads
 * and consultasImagem to see what arrived. One handler, atende, routes every request, reading the
 * body first and answering with responde. comoProxy can also turn the server into the JVM-wide
 * HTTP proxy, and close stops the server and removes those proxy settings.
 */
package br.com.torlavia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Servidor HTTP de teste em 127.0.0.1 (porta livre): GET /arquivos/NOME devolve o arquivo publicado (como anexo),
 * GET /imagem a imagem publicada, POST /upload recebe o multipart enviado (partes por nome, o arquivo em "file");
 * o resto responde 404 com {"mensagem": ...}.
 */
public class ServidorArquivosTeste implements AutoCloseable {

	/**
	 * Keyed by the file name that follows "/arquivos/". The map is concurrent because tests fill
	 * it while the server's threads read it.
	 */
	public final Map<String, byte[]> arquivos = new ConcurrentHashMap<String, byte[]>();
	/** Uploads recebidos: fileId -> partes (nome -> bytes). */
	public final Map<String, Map<String, byte[]>> uploads = new ConcurrentHashMap<String, Map<String, byte[]>>();
	/** Query strings recebidas em /imagem. */
	public final List<String> consultasImagem = new ArrayList<String>();
	/**
	 * Volatile, so an image set by the test thread is seen by the handler threads; while it is
	 * null, /imagem answers 404.
	 */
	public volatile byte[] imagem;
	private final HttpServer servidor;
	/**
	 * Records whether comoProxy set the system properties, so close clears only properties that
	 * this instance set.
	 */
	private boolean proxy;

	public ServidorArquivosTeste() throws IOException {
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidor.createContext("/", this::atende);
		servidor.start();
	}

	public String url(String caminho) {
		return "http://127.0.0.1:" + servidor.getAddress().getPort() + caminho;
	}

	/**
	 * Leva as URLs fixas do código (LPA e políticas ICP-Brasil) a este servidor pelo proxy HTTP da JVM; desfeito no
	 * close(). Sem o arquivo publicado, o pedido recebe 404.
	 */
	public ServidorArquivosTeste comoProxy() {
		// These are JVM-wide system properties, so while this is set, every plain-HTTP connection
		// made in the process goes through this server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(servidor.getAddress().getPort()));
		proxy = true;
		return this;
	}

	private void atende(HttpExchange troca) throws IOException {
		String caminho = troca.getRequestURI().getPath();
		// The body is read before routing, so the upload branch can parse it, and every request is
		// consumed before the response is sent.
		byte[] corpo = troca.getRequestBody().readAllBytes();
		// The offset 10 is the length of "/arquivos/"; for example, "/arquivos/a.txt" gives the
		// key "a.txt". A name that was never published falls through to the 404 branch.
		if (caminho.startsWith("/arquivos/") && arquivos.containsKey(caminho.substring(10))) {
			troca.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + caminho.substring(10) + "\"");
			responde(troca, 200, arquivos.get(caminho.substring(10)));
		} else if (caminho.equals("/imagem") && imagem != null) {
			// The list is a plain ArrayList, and concurrent requests add to it, so each add is
			// made under the list's own lock.
			synchronized (consultasImagem) {
				consultasImagem.add(troca.getRequestURI().getRawQuery());
			}
			responde(troca, 200, imagem);
		} else if (caminho.equals("/upload") && troca.getRequestMethod().equals("POST")) {
			String tipo = troca.getRequestHeaders().getFirst("Content-Type");
			// Adding 9, the length of "boundary=", keeps only the boundary value from the
			// Content-Type header. The "fileId" part then becomes the key under which all the
			// parts are stored.
			Map<String, byte[]> partes = multipart(corpo, tipo.substring(tipo.indexOf("boundary=") + 9));
			uploads.put(new String(partes.get("fileId"), StandardCharsets.UTF_8), partes);
			responde(troca, 200, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
		} else {
			responde(troca, 404, "{\"mensagem\":\"Arquivo inexistente no servidor\"}".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void responde(HttpExchange troca, int codigo, byte[] corpo) throws IOException {
		// Sending the exact length before writing lets the client read the whole body without
		// chunked encoding.
		troca.sendResponseHeaders(codigo, corpo.length);
		try (OutputStream os = troca.getResponseBody()) {
			os.write(corpo);
		}
	}

	/**
	 * Walks the body from separator to separator and maps each part's form name to its raw bytes;
	 * when a name repeats, the later part replaces the earlier one. The loop ends at the closing
	 * "--boundary--", because no header end follows it.
	 */
	private static Map<String, byte[]> multipart(byte[] corpo, String limite) {
		Map<String, byte[]> partes = new ConcurrentHashMap<String, byte[]>();
		byte[] separador = ("--" + limite).getBytes(StandardCharsets.ISO_8859_1);
		int inicio = indice(corpo, separador, 0);
		while (inicio >= 0) {
			// The 2 skips the CRLF that ends the separator line, so the part's headers begin here.
			int cabecalho = inicio + separador.length + 2;
			int fimCabecalho = indice(corpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), cabecalho);
			int proximo = indice(corpo, separador, cabecalho);
			if (fimCabecalho < 0 || proximo < 0) {
				break;
			}
			String cabecalhos = new String(corpo, cabecalho, fimCabecalho - cabecalho, StandardCharsets.UTF_8);
			// The "; " before name= keeps filename="..." from matching; for name="file";
			// filename="a.txt", the result is "file".
			String nome = cabecalhos.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
			// The value starts after the blank line (4 bytes of CRLF CRLF) and stops 2 bytes
			// before the next separator, dropping the CRLF that comes before it.
			byte[] valor = new byte[proximo - 2 - (fimCabecalho + 4)];
			System.arraycopy(corpo, fimCabecalho + 4, valor, 0, valor.length);
			partes.put(nome, valor);
			inicio = proximo;
		}
		return partes;
	}

	/**
	 * Plain byte search for the first match at or after position de, returning -1 when none
	 * exists. The loop bound keeps i + j inside the array, and a pattern longer than the data
	 * gives -1 at once.
	 */
	private static int indice(byte[] dados, byte[] procura, int de) {
		externo: for (int i = de; i <= dados.length - procura.length; i++) {
			for (int j = 0; j < procura.length; j++) {
				if (dados[i + j] != procura[j]) {
					continue externo;
				}
			}
			return i;
		}
		return -1;
	}

	public static byte[] le(InputStream is) throws IOException {
		// Try-with-resources closes the caller's stream after it has been read completely.
		try (InputStream in = is) {
			return in.readAllBytes();
		}
	}

	@Override
	public void close() {
		// A delay of 0 stops the server at once, without waiting for exchanges still in progress.
		servidor.stop(0);
		if (proxy) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}

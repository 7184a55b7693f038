/*
 * Builds the fixture shared by the CMS/CAdES tests and releases it through close(). The
 * constructor starts the file server first, because the PKI is created with that server's base
 * URL. It then publishes both CRLs, issues the signer, stores it in a PKCS#12 repository and
 * starts a timestamp server. Tests pair contextoAssinador, which wires the repository, online CRLs
 * and the TSA, with contexto, which describes what to sign. They check the output with verificar.
 */
package br.com.seldetra.signer.cms;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.teste.PkiTeste;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.util.AlgoritmoHash;

import br.com.seldetra.ts.base.Carimbador;
import br.com.seldetra.ts.protocolos.CarimbadorHTTP;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import stubs.tsa.ServidorCarimbo;

/**
 * Ambiente dos testes CMS/CAdES: PKI de teste, repositório PKCS#12 do signatário e um servidor HTTP em 127.0.0.1
 * (porta livre) que serve as LCRs da PKI e, como proxy HTTP, os arquivos de static/politicas do classpath; a TSA
 * de teste (stubs/tsa) roda na mesma JVM com um certificado de carimbo da PKI.
 */
public final class AmbienteCms implements AutoCloseable {

	public static final byte[] DOCUMENTO = "conteudo de teste\n".getBytes();

	public final PkiTeste pki;
	public final PkiTeste.Entidade signatario;
	public final RepositorioArquivo repositorio;
	public final X509Certificado certificado;
	public final HttpServer servidor;
	public final int porta;
	public final ServidorCarimbo tsa;
	public final String urlTsa;
	/**
	 * Name-to-bytes map the handler reads on every request, so entries put after the server starts
	 * are served too.
	 */
	private final Map<String, byte[]> arquivos = new HashMap<String, byte[]>();

	public AmbienteCms() throws Exception {
		// The server has to exist before the PKI, so that its port is known when the PKI gets its
		// base URL.
		servidor = servidorArquivos(arquivos);
		porta = servidor.getAddress().getPort();
		pki = new PkiTeste("http://127.0.0.1:" + porta + "/", null);
		// The CRLs go in under PkiTeste's own names, so requests for them are answered from the
		// map and not from the classpath.
		arquivos.put(PkiTeste.LCR_RAIZ, pki.lcr(pki.raiz).getEncoded());
		arquivos.put(PkiTeste.LCR_AC, pki.lcr(pki.ac).getEncoded());
		signatario = pki.emitirPessoa("Fulano de Tal", "12345678909", "fulano@teste.br");
		repositorio = repositorio(signatario);
		// The repository holds exactly one entry, so the first alias is the signer's.
		certificado = repositorio.getCertificado(repositorio.getTodosAlias().get(0));
		PkiTeste.Entidade carimbo = pki.emitirTSA("TSA de Teste");
		tsa = new ServidorCarimbo(carimbo.getChavePrivada(), carimbo.cadeia, ServidorCarimbo.POLITICA_PADRAO);
		// Port 0 asks for any free port; iniciarHttp returns the port actually bound, and that
		// port goes into the URL.
		urlTsa = "http://127.0.0.1:" + tsa.iniciarHttp("127.0.0.1", 0) + "/tsa";
	}

	/**
	 * Servidor HTTP em 127.0.0.1 (porta livre, já iniciado) que responde pelo nome do arquivo pedido: primeiro
	 * {@code arquivos}, depois static/politicas do classpath; o resto é 404.
	 */
	public static HttpServer servidorArquivos(Map<String, byte[]> arquivos) throws java.io.IOException {
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidor.createContext("/", troca -> {
			// Only the last path segment is kept, so both /a/b/x.crl and /x.crl resolve to x.crl.
			// This is also what lets the server answer as an HTTP proxy, where the request path
			// holds a full URL.
			String nome = new File(troca.getRequestURI().getPath()).getName();
			byte[] corpo = arquivos.get(nome);
			if (corpo == null) {
				InputStream in = AmbienteCms.class.getClassLoader().getResourceAsStream("static/politicas/" + nome);
				corpo = in == null ? null : in.readAllBytes();
			}
			// A length of -1 tells HttpServer that no body follows, which is what a 404 needs. An
			// empty array would give 0, which HttpServer treats as a chunked body of unknown
			// length.
			troca.sendResponseHeaders(corpo == null ? 404 : 200, corpo == null ? -1 : corpo.length);
			if (corpo != null) {
				try (OutputStream out = troca.getResponseBody()) {
					out.write(corpo);
				}
			}
			// Closes the exchange in every case, including a 404 where no response stream was
			// opened.
			troca.close();
		});
		servidor.start();
		return servidor;
	}

	public RepositorioArquivo repositorio(PkiTeste.Entidade entidade) throws Exception {
		// Each call writes a new temporary file that is deleted when the JVM exits, so
		// repositories for different entities never share a file.
		File p12 = File.createTempFile("cms-teste", ".p12");
		p12.deleteOnExit();
		PkiTeste.gravarPkcs12(p12, "assinante", entidade, PkiTeste.SENHA);
		return new RepositorioArquivo(TipoRepositorioArquivo.PKCS12, p12.getAbsolutePath(), PkiTeste.SENHA);
	}

	public ContextoAssinador contextoAssinador(RepositorioArquivo repositorio) {
		return preparar(new ContextoAssinador(), repositorio, urlTsa);
	}

	/** O contexto com o repositório, LCRs obtidas online e a TSA de teste em {@code urlTsa}. */
	public static ContextoAssinador preparar(ContextoAssinador contexto, RepositorioArquivo repositorio, String urlTsa) {
		contexto.setRepositorio(repositorio);
		contexto.setObterLCROnline(true);
		// The timestamper's checked exception is rethrown unchecked, which keeps preparar free of
		// a throws clause.
		try {
			CarimbadorHTTP carimbador = new CarimbadorHTTP();
			carimbador.setServidor(urlTsa);
			// With one timestamper in the set, every timestamp request goes to urlTsa.
			contexto.setCarimbadoras(new HashSet<Carimbador>(Collections.singleton(carimbador)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return contexto;
	}

	public ContextoAssinaturaCMS contexto(X509Certificado cert, Perfil perfil, boolean attached) throws Exception {
		ContextoAssinaturaCMS contexto = new ContextoAssinaturaCMS(cert, perfil);
		contexto.setAttached(attached);
		contexto.setAlgoritmoHash(AlgoritmoHash.SHA256);
		contexto.addConteudo(new ByteArrayInputStream(DOCUMENTO));
		return contexto;
	}

	/** Verifica com o BouncyCastle cada signatário (e o conteúdo, attached ou dado) e devolve a estrutura. */
	public static CMSSignedData verificar(byte[] cms, byte[] conteudoDetached) throws Exception {
		// Without detached content the CMS must carry its own content; with it, the given bytes
		// are taken as the signed content.
		CMSSignedData dados = conteudoDetached == null ? new CMSSignedData(cms)
				: new CMSSignedData(new CMSProcessableByteArray(conteudoDetached), cms);
		for (Object o : dados.getSignerInfos().getSigners()) {
			SignerInformation signatario = (SignerInformation) o;
			// The signer's certificate must be inside the CMS. A SID with no match makes next()
			// throw NoSuchElementException, so a CMS without certificates fails here.
			org.bouncycastle.cert.X509CertificateHolder cert = (org.bouncycastle.cert.X509CertificateHolder) dados.getCertificates()
					.getMatches(signatario.getSID()).iterator().next();
			if (!signatario.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider()).build(cert))) {
				throw new AssertionError("assinatura inválida");
			}
		}
		return dados;
	}

	public static byte[] ler(InputStream in) throws Exception {
		return in.readAllBytes();
	}

	public static byte[] ler(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Override
	public void close() {
		// A zero delay stops the file server at once; the TSA is stopped after it.
		servidor.stop(0);
		tsa.parar();
	}
}

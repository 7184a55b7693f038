/*
 * Tests the message handlers of LSAAssinaturaDigital by building a fresh handler per call and
 * invoking the handler method named by the process string through reflection. Class setup builds a
 * test PKI with a person certificate (CPF) and a company certificate (CNPJ), imports both into an
 * NSS database under a temporary home folder, and points user.home there. It also fills a local
 * file server with text, XML and PDF documents and a PNG image. Tests build parameter JSON with
 * the filtros, arquivo and assinatura helpers, then check success, message and data, plus what the
 * server received, keyed by arquivo.id. Every helper that builds URLs reads the static servidor,
 * so prepara must have run first.
 */
package br.com.torlavia.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import br.com.seldetra.teste.PkiTeste;
import br.com.torlavia.LSGMessage;
import br.com.torlavia.LSGPrincipal;
import br.com.torlavia.LSGPropriedades;
import br.com.torlavia.ServidorArquivosTeste;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collection;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Os handlers de mensagem do plug-in, chamados como o programa hospedeiro LSG os chama. Os certificados ficam no
 * repositório pessoal (perfil NSS do Firefox em user.home); documentos, imagem e upload num servidor em 127.0.0.1.
 */
public class LSAAssinaturaDigitalTest {

	/**
	 * CPF is the person certificate's number and the default filter in assinatura(); CNPJ is the
	 * company certificate's number, used alone as a filter in the listing test.
	 */
	private static final String CPF = "12345678909";
	private static final String CNPJ = "11222333000181";

	private static File dir;
	private static PkiTeste pki;
	private static PkiTeste.Entidade pessoa;
	private static ServidorArquivosTeste servidor;
	/**
	 * Saved so finaliza can put user.home back, since the property is global to the whole JVM.
	 */
	private static String userHome;

	@BeforeClass
	public static void prepara() throws Exception {
		// Holds the NSS profile, the PKCS#12 files and the folders used by the save and temp-file
		// tests.
		dir = Files.createTempDirectory("torlavia-lsa").toFile();
		pki = new PkiTeste();
		pessoa = pki.emitirPessoa("Fulano de Tal", CPF, "fulano@teste.br");
		PkiTeste.Entidade empresa = pki.emitirEmpresa("Empresa Teste", CNPJ, "Beltrano", "98765432100", "empresa@teste.br");
		File perfil = new File(dir, ".mozilla/firefox/teste.default");
		perfil.mkdirs();
		// The "dbm:" prefix makes NSS use the legacy database format; the database gets an empty
		// password, which the -K "" arguments below repeat; a nonzero exit fails the setup through
		// executa.
		executa("certutil", "-N", "--empty-password", "-d", "dbm:" + perfil);
		// -W is the password of the PKCS#12 file and -K the password of the target database; the
		// person and company entries are imported one after the other into the same profile.
		executa("pk12util", "-i", PkiTeste.gravarPkcs12(new File(dir, "p.p12"), "pessoa", pessoa, PkiTeste.SENHA).getPath(),
				"-d", "dbm:" + perfil, "-W", PkiTeste.SENHA, "-K", "");
		executa("pk12util", "-i", PkiTeste.gravarPkcs12(new File(dir, "e.p12"), "empresa", empresa, PkiTeste.SENHA).getPath(),
				"-d", "dbm:" + perfil, "-W", PkiTeste.SENHA, "-K", "");
		userHome = System.getProperty("user.home");
		// Switched only after the imports, so every handler call in the tests reads the temporary
		// home.
		System.setProperty("user.home", dir.getPath());

		// Documents go into the arquivos map by name, matching the "/arquivos/" + nome URLs that
		// arquivo() builds.
		servidor = new ServidorArquivosTeste().comoProxy();
		servidor.arquivos.put("doc1.txt", "Primeiro documento".getBytes(StandardCharsets.UTF_8));
		servidor.arquivos.put("doc2.txt", "Segundo documento".getBytes(StandardCharsets.UTF_8));
		servidor.arquivos.put("doc.xml", "<documento><item>valor</item></documento>".getBytes(StandardCharsets.UTF_8));
		// Two blank pages, so paginaExibicao 1 in the stamp test names a page that exists.
		servidor.arquivos.put("doc.pdf", pdf(2));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40x200 image that is all black (new TYPE_INT_RGB pixels are zero); it is served for
		// url.imagem and also sent as the base64 stamp.
		ImageIO.write(new java.awt.image.BufferedImage(40, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		servidor.imagem = png.toByteArray();
	}

	@AfterClass
	public static void finaliza() {
		servidor.close();
		System.setProperty("user.home", userHome);
	}

	private static void executa(String... comando) throws Exception {
		// Merging stderr into stdout lets a single read drain all output before waitFor, so the
		// child cannot block on a full pipe; the output becomes the failure message when the exit
		// code is not 0.
		Process p = new ProcessBuilder(comando).redirectErrorStream(true).start();
		String saida = new String(p.getInputStream().readAllBytes());
		assertEquals(saida, 0, p.waitFor());
	}

	/**
	 * The document is closed by try-with-resources only after save has written it to memory.
	 */
	private static byte[] pdf(int paginas) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < paginas; i++) {
				doc.addPage(new PDPage());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	/**
	 * Both day count and certificate hash go out as empty strings; in the listing test empty cpf
	 * and cnpj return both certificates.
	 */
	private static JSONObject filtros(String cpf, String cnpj) {
		return new JSONObject().put("filtro.cpf", cpf).put("filtro.cnpj", cnpj).put("exibe.certificados.invalidos", false)
				.put("qnt.dias.certificado.valido", "").put("hash.certificado", "");
	}

	/**
	 * The upload lands in servidor.uploads under arquivo.id, so each test uses its own ids (11,
	 * 12, 21, ...) and none reads another test's upload from the shared server.
	 */
	private static JSONObject arquivo(String nome, String id) {
		return new JSONObject().put("url.entrada", servidor.url("/arquivos/" + nome)).put("arquivo.nome", nome)
				.put("url.saida", servidor.url("/upload")).put("arquivo.id", id);
	}

	/**
	 * Always filters by the person's CPF, so signing tests pick the person certificate; chain
	 * included, no online chain fetch, input and output format 0.
	 */
	private static JSONObject assinatura(String padrao, JSONObject... arquivos) {
		return filtros(CPF, "").put("padrao.assinatura", padrao).put("formato.dados.entrada", 0).put("formato.dados.saida", 0)
				.put("inclui.cadeia", true).put("obter.cadeia.online", false).put("arquivos.assinatura", new JSONArray(arquivos));
	}

	/**
	 * A new principal per call keeps getMensagensFuturas limited to the messages of that one call.
	 */
	private static LSGPrincipal principal() {
		return new LSGPrincipal(new LSGPropriedades());
	}

	/**
	 * processo is both the process field and the name of the public no-arg method invoked; an
	 * exception thrown inside the handler reaches the test wrapped in InvocationTargetException.
	 */
	private static LSAAssinaturaDigital chama(String processo, JSONObject params, LSGPrincipal principal) throws Exception {
		LSAAssinaturaDigital mensagem = new LSAAssinaturaDigital();
		mensagem.setId("m1");
		mensagem.setProcess(processo);
		mensagem.setParams(params);
		mensagem.setPrincipal(principal);
		LSAAssinaturaDigital.class.getMethod(processo).invoke(mensagem);
		return mensagem;
	}

	/**
	 * Expects attached CMS: the encapsulated bytes must decode to conteudo, and the first signer's
	 * certificate, found among the embedded ones by its SID, must be the person's and must verify
	 * the signature.
	 */
	private static void verificaCms(byte[] assinado, String conteudo) throws Exception {
		CMSSignedData cms = new CMSSignedData(assinado);
		assertEquals(conteudo, new String((byte[]) cms.getSignedContent().getContent(), StandardCharsets.UTF_8));
		SignerInformation signer = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
		@SuppressWarnings("unchecked")
		Collection<X509CertificateHolder> certs = cms.getCertificates().getMatches(signer.getSID());
		// With no embedded certificate matching the SID, next() throws and the test errors instead
		// of failing an assertion.
		X509CertificateHolder cert = certs.iterator().next();
		assertEquals(pessoa.certificado.getSerialNumber(), cert.getSerialNumber());
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
	}

	@Test
	public void listaCertificadosComStatusEFiltro() throws Exception {
		// No CPF or CNPJ filter, so both imported certificates are expected.
		LSAAssinaturaDigital todos = chama("doListaCertificado", filtros("", "").put("qnt.dias.certificado.valido", "400"), principal());
		assertTrue(todos.getSuccess());
		assertEquals(2, todos.getData().length());
		JSONObject primeiro = todos.getData().getJSONObject(0);
		// vence antes dos 400 dias pedidos: status 3 com a mensagem de dias
		assertEquals("3", primeiro.getString("status"));
		assertTrue(primeiro.getString("mensagem").startsWith("O certificado selecionado expira em"));

		// With the default empty day count, the company certificate is expected with status "1".
		LSAAssinaturaDigital porCnpj = chama("doListaCertificado", filtros("", CNPJ), principal());
		assertEquals(1, porCnpj.getData().length());
		assertEquals(CNPJ, porCnpj.getData().getJSONObject(0).getString("cnpj"));
		assertEquals("1", porCnpj.getData().getJSONObject(0).getString("status"));
	}

	@Test
	public void assinaCmsDeVariosArquivosComProgresso() throws Exception {
		LSGPrincipal principal = principal();
		// Two files with ids 11 and 12 in one call, with progress reporting turned on.
		LSAAssinaturaDigital m = chama("doAssinatura", assinatura("CMS", arquivo("doc1.txt", "11"), arquivo("doc2.txt", "12"))
				.put("comentario.conteudo", "comentario").put("exibe.progresso.assinatura", true), principal);
		assertEquals(m.getMessage(), Boolean.TRUE, m.getSuccess());
		JSONArray assinados = m.getData().getJSONObject(0).getJSONArray("arquivosAssinados");
		assertEquals(2, assinados.length());
		assertEquals("doc2.txt", assinados.getJSONObject(1).getString("fileName"));
		assertTrue(assinados.getJSONObject(1).getBoolean("atualizado"));
		// Each upload is a map of part names: "file" holds the signed bytes and "dados" a JSON
		// with the signer's cpf.
		verificaCms(servidor.uploads.get("11").get("file"), "Primeiro documento");
		verificaCms(servidor.uploads.get("12").get("file"), "Segundo documento");
		assertEquals(CPF, new JSONObject(new String(servidor.uploads.get("12").get("dados"), StandardCharsets.UTF_8)).getString("cpf"));

		// Two future messages are expected; the second must be the progress message carrying the
		// request id "m1" and 100 percent after both files.
		assertEquals(2, principal.getMensagensFuturas().size());
		LSGMessage progresso = principal.getMensagensFuturas().toArray(new LSGMessage[0])[1];
		assertEquals("m1", progresso.getId());
		assertEquals("progressoAssinatura", progresso.getProcess());
		assertEquals(100, progresso.getData().getJSONObject(0).getInt("percentual"));
	}

	@Test
	public void assinaXml() throws Exception {
		LSAAssinaturaDigital m = chama("doAssinatura", assinatura("XML", arquivo("doc.xml", "21")), principal());
		assertEquals(m.getMessage(), Boolean.TRUE, m.getSuccess());
		String xml = new String(servidor.uploads.get("21").get("file"), StandardCharsets.UTF_8);
		// The signed XML must still hold the original element and carry a signature value and a
		// SHA-256 reference.
		assertTrue(xml, xml.contains("<item>valor</item>") && xml.contains("SignatureValue") && xml.contains("sha256"));
	}

	@Test
	public void assinaPdfComTarjaECarimbo() throws Exception {
		// url.imagem sits on the file entry while the stamp settings go on the whole request; the
		// test expects the last image request to the server to carry carimbo=true.
		JSONObject arquivo = arquivo("doc.pdf", "31").put("url.imagem", servidor.url("/imagem"));
		String carimbo = Base64.getEncoder().encodeToString(servidor.imagem);
		JSONObject params = assinatura("PDF", arquivo).put("atributo.assinatura.pdf.local", "Florianopolis")
				.put("atributo.assinatura.pdf.razao", "Aprovacao").put("assinatura.pdf.carimbo", new JSONObject()
						.put("posicaoExibicao", 3).put("paginaExibicao", 1).put("qtdeMaximaLinha", 3)
						.put("deslocamentoHorizontal", 0).put("deslocamentoVertical", 0).put("imagem", carimbo));
		LSAAssinaturaDigital m = chama("doAssinatura", params, principal());
		assertEquals(m.getMessage(), Boolean.TRUE, m.getSuccess());
		assertTrue(servidor.consultasImagem.get(servidor.consultasImagem.size() - 1).contains("carimbo=true"));
		try (PDDocument doc = PDDocument.load(servidor.uploads.get("31").get("file"))) {
			PDSignature assinatura = doc.getLastSignatureDictionary();
			assertEquals("Aprovacao", assinatura.getReason());
			// The first signature field's name must start with the stamp prefix followed by an
			// index.
			assertTrue(doc.getSignatureFields().get(0).getPartialName().startsWith("assinaturaDigitalIPMCarimbo_0_"));
		}
	}

	@Test
	public void assinaPdfSemTarjaQuandoNaoHaImagem() throws Exception {
		// No url.imagem and no stamp object, yet signing must still succeed and store the reason.
		LSAAssinaturaDigital m = chama("doAssinatura", assinatura("PDF", arquivo("doc.pdf", "32"))
				.put("atributo.assinatura.pdf.local", "").put("atributo.assinatura.pdf.razao", "Sem imagem"), principal());
		assertEquals(m.getMessage(), Boolean.TRUE, m.getSuccess());
		try (PDDocument doc = PDDocument.load(servidor.uploads.get("32").get("file"))) {
			assertEquals("Sem imagem", doc.getLastSignatureDictionary().getReason());
		}
	}

	@Test
	public void padraoDesconhecidoECertificadoInexistente() throws Exception {
		// "TXT" is not a known standard and must fail with this exact message.
		LSAAssinaturaDigital desconhecido = chama("doAssinatura", assinatura("TXT", arquivo("doc1.txt", "41")), principal());
		assertEquals(Boolean.FALSE, desconhecido.getSuccess());
		assertEquals("Tipo de padrão de assinatura não encontrado.", desconhecido.getMessage());

		// A CPF no certificate carries must fail before anything is uploaded, which is checked by
		// the absence of id 42.
		LSAAssinaturaDigital semCertificado = chama("doAssinatura",
				assinatura("CMS", arquivo("doc1.txt", "42")).put("filtro.cpf", "00000000000").put("comentario.conteudo", ""), principal());
		assertEquals(Boolean.FALSE, semCertificado.getSuccess());
		assertEquals("O certificado selecionado não pode ser encontrado no repositório", semCertificado.getMessage());
		assertFalse(servidor.uploads.containsKey("42"));
	}

	@Test
	public void erroNoDownloadTrazAMensagemDoServidor() throws Exception {
		// The file is not in the server map, so the download fails and its error text is expected
		// back unchanged as the message.
		LSAAssinaturaDigital m = chama("doAssinatura", assinatura("CMS", arquivo("inexistente.txt", "51"))
				.put("comentario.conteudo", ""), principal());
		assertEquals(Boolean.FALSE, m.getSuccess());
		assertEquals("Arquivo inexistente no servidor", m.getMessage());
	}

	@Test
	public void nomeDoCabecalhoComMaisFicaComoVeio() throws Exception {
		// arquivo.nome is empty here, so the returned fileName must come from elsewhere and keep
		// the "+" rather than turning it into a space, as form decoding would.
		servidor.arquivos.put("contrato+anexo.txt", "Contrato".getBytes(StandardCharsets.UTF_8));
		LSAAssinaturaDigital m = chama("doAssinatura", assinatura("CMS", arquivo("contrato+anexo.txt", "61").put("arquivo.nome", ""))
				.put("comentario.conteudo", ""), principal());
		assertEquals(m.getMessage(), Boolean.TRUE, m.getSuccess());
		assertEquals("contrato+anexo.txt", m.getData().getJSONObject(0).getJSONArray("arquivosAssinados").getJSONObject(0).getString("fileName"));
	}

	@Test
	public void falhaNoDownloadNaoDeixaArquivosTemporarios() throws Exception {
		// A private java.io.tmpdir for this test, so leftovers of the failed PDF call can be
		// counted.
		File tmp = new File(dir, "tmp-falha");
		tmp.mkdirs();
		String tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getPath());
		try {
			LSAAssinaturaDigital m = chama("doAssinatura", assinatura("PDF", arquivo("inexistente.pdf", "71"))
					.put("atributo.assinatura.pdf.local", "").put("atributo.assinatura.pdf.razao", ""), principal());
			assertEquals(Boolean.FALSE, m.getSuccess());
		} finally {
			// Restored in finally, so later tests get the real temp folder even when the call
			// throws.
			System.setProperty("java.io.tmpdir", tmpdir);
		}
		// list() gives null when tmp/Assinatura was never created, so the test also expects the
		// handler to have made that folder.
		assertEquals(0, new File(tmp, "Assinatura").list().length);
	}

	@Test
	public void buscaChaveDeUmCertificadoSo() throws Exception {
		// The CPF filter matches exactly one certificate; its public key must come back as base64
		// of the X.509 encoding.
		LSAAssinaturaDigital um = chama("doBuscaChaveCertificado", filtros(CPF, ""), principal());
		assertEquals(Boolean.TRUE, um.getSuccess());
		JSONObject chaves = um.getData().getJSONObject(0).getJSONObject("chaves");
		assertEquals(Base64.getEncoder().encodeToString(pessoa.certificado.getPublicKey().getEncoded()), chaves.getString("chavePublica"));

		// Without a filter both certificates match, and this must fail with the same message as
		// when none matches.
		LSAAssinaturaDigital varios = chama("doBuscaChaveCertificado", filtros("", ""), principal());
		assertEquals(Boolean.FALSE, varios.getSuccess());
		assertEquals("O certificado selecionado não pode ser encontrado no repositório", varios.getMessage());
	}

	/** Espera a janela modal aberta pelo handler e age nela. */
	private static <T> Thread operador(Class<T> tipo, Consumer<T> acao) {
		// Polls up to 300 times, 100 ms apart (about 30 s); the thread ends after scheduling the
		// action once, on timeout without acting, or when interrupted.
		Thread t = new Thread(() -> {
			for (int i = 0; i < 300; i++) {
				for (Window w : Window.getWindows()) {
					// Only dialogs that are showing are searched, so hidden windows left over from
					// earlier steps are skipped.
					T alvo = w instanceof JDialog && w.isShowing() ? procura((Container) w, tipo) : null;
					if (alvo != null) {
						// Swing components must be handled on the event thread, hence invokeLater;
						// the poller returns right away so the action runs only once.
						SwingUtilities.invokeLater(() -> acao.accept(alvo));
						return;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		t.start();
		return t;
	}

	/**
	 * Depth-first search that checks the container itself before its children and returns the
	 * first match, or null.
	 */
	private static <T> T procura(Container c, Class<T> tipo) {
		if (tipo.isInstance(c)) {
			return tipo.cast(c);
		}
		for (java.awt.Component filho : c.getComponents()) {
			if (filho instanceof Container) {
				T achado = procura((Container) filho, tipo);
				if (achado != null) {
					return achado;
				}
			}
		}
		return null;
	}

	@Test
	public void salvaArquivosAssinadosNoDiretorioEscolhido() throws Exception {
		// Modal dialogs need a display, so the test is skipped in headless mode.
		assumeFalse("precisa de um display (Xvfb)", GraphicsEnvironment.isHeadless());
		// Stands for a signed output file; fileName is the name it must get in the chosen folder.
		File origem = new File(dir, "tmpSaida1.tmp");
		Files.write(origem.toPath(), "assinado".getBytes(StandardCharsets.UTF_8));
		File destino = new File(dir, "destino");
		destino.mkdirs();
		JSONObject params = new JSONObject().put("arquivos.assinados",
				new JSONArray().put(new JSONObject().put("path", origem.getPath()).put("fileName", "contrato.pdf.p7s")));

		// Started before chama because the handler blocks on the modal chooser until the operator
		// picks destino and approves.
		operador(JFileChooser.class, fc -> {
			fc.setSelectedFile(destino);
			fc.approveSelection();
		});
		LSAAssinaturaDigital m = chama("doSalvaArquivosAssinados", params, principal());
		assertEquals(Boolean.TRUE, m.getSuccess());
		assertEquals("Arquivos salvos com sucesso", m.getMessage());
		assertEquals("assinado", new String(Files.readAllBytes(new File(destino, "contrato.pdf.p7s").toPath()), StandardCharsets.UTF_8));

		// o arquivo já existe: o usuário recusa substituir
		Files.write(origem.toPath(), "outro".getBytes(StandardCharsets.UTF_8));
		// Second round: the same file now exists at the destination and origem holds different
		// bytes.
		Thread escolhe = operador(JFileChooser.class, fc -> {
			fc.setSelectedFile(destino);
			fc.approveSelection();
		});
		// The confirmation operator starts only after the chooser operator has finished, so its 30
		// s wait begins once the chooser is handled; setting NO_OPTION answers the overwrite
		// question with No.
		new Thread(() -> {
			try {
				escolhe.join();
			} catch (InterruptedException e) {
				return;
			}
			operador(JOptionPane.class, op -> op.setValue(JOptionPane.NO_OPTION));
		}).start();
		LSAAssinaturaDigital recusa = chama("doSalvaArquivosAssinados", params, principal());
		// Refusing still counts as success, with a different message, and the file keeps its first
		// content.
		assertEquals(Boolean.TRUE, recusa.getSuccess());
		assertEquals("Arquivos não foram salvos", recusa.getMessage());
		assertEquals("assinado", new String(Files.readAllBytes(new File(destino, "contrato.pdf.p7s").toPath()), StandardCharsets.UTF_8));
	}
}

/*
 * Tests the signing and verification API end to end, with one person certificate from a test PKI
 * saved in a PKCS#12 file. prepara runs once and routes the JVM's HTTP traffic to a local
 * ServidorArquivosTeste, so fixed URLs reached during signing get local 404s rather than network
 * calls; finaliza undoes this. Each signing test injects the certificate with comCertificado,
 * registers files on disk with arquivo, calls processaAssinatura and checks isError before reading
 * the output. It then hands the bytes or the path to the matching Valida class. Other tests cover
 * CMS download and upload, enveloped XML, stacked PDF stamps, raw string signatures, bad input and
 * passwords, chain loading from a URL, and certificate filtering and status.
 */
package br.com.torlavia.assinatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.seldetra.teste.PkiTeste;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.torlavia.ServidorArquivosTeste;
import br.com.torlavia.assinatura.arquivo.AssinaturaDigitalArquivo;
import br.com.torlavia.assinatura.arquivo.AssinaturaDigitalArquivoPdf;
import br.com.torlavia.assinatura.certificado.CertificadoManager;
import br.com.torlavia.assinatura.certificado.InformacaoCertificado;
import br.com.torlavia.assinatura.enums.AssinaturaDigitalFormatoEnum;
import br.com.torlavia.assinatura.repositorio.RepositorioManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A API de assinatura e verificação (br.com.torlavia.assinatura) com certificados em PKCS#12.
 */
public class AssinaturaDigitalApiTest {

	/**
	 * The PKI puts this CPF into the person certificate, and the tests expect it back from every
	 * verifier and repository.
	 */
	private static final String CPF = "12345678909";
	private static File dir;
	private static PkiTeste pki;
	private static PkiTeste.Entidade pessoa;
	private static File p12;
	private static ServidorArquivosTeste proxy;

	@BeforeClass
	public static void prepara() throws Exception {
		// Started before any signing, so the proxy properties are already in force when the API
		// first makes an HTTP request.
		proxy = new ServidorArquivosTeste().comoProxy();
		dir = Files.createTempDirectory("torlavia-api").toFile();
		pki = new PkiTeste();
		pessoa = pki.emitirPessoa("Fulano de Tal", CPF, "fulano@teste.br");
		// The same file backs every test: comCertificado reads it as Base64 content, and the
		// repository tests open it by path or as bytes.
		p12 = PkiTeste.gravarPkcs12(new File(dir, "pessoa.p12"), "pessoa", pessoa, PkiTeste.SENHA);
	}

	@AfterClass
	public static void finaliza() {
		proxy.close();
	}

	private static <T extends AssinaturaDigitalBase> T comCertificado(T assinatura) throws Exception {
		// The certificate is passed as the Base64 text of the whole PKCS#12 file, not as a path.
		assinatura.setConteudoCertificado(Base64.getEncoder().encodeToString(Files.readAllBytes(p12.toPath())));
		assinatura.setSenhaCertificado(PkiTeste.SENHA);
		return assinatura;
	}

	/**
	 * Writes the content to the temporary directory and sets the output to the same path plus
	 * ".assinado", so tests find the result by reading getPathSaida.
	 */
	private static AssinaturaDigitalArquivo arquivo(AssinaturaDigitalBase assinatura, byte[] conteudo, String nome) throws Exception {
		AssinaturaDigitalArquivo arquivo = assinatura.getNewArquivoAssinatura();
		File entrada = new File(dir, nome);
		Files.write(entrada.toPath(), conteudo);
		arquivo.setPathEntrada(entrada.getPath());
		arquivo.setPathSaida(entrada.getPath() + ".assinado");
		arquivo.setNomeArquivo(nome);
		assinatura.addArquivo(arquivo);
		return arquivo;
	}

	@Test
	public void cmsBaixaAssinaEnviaValidaEExtraiOConteudo() throws Exception {
		try (ServidorArquivosTeste servidor = new ServidorArquivosTeste()) {
			servidor.arquivos.put("a.txt", "Conteúdo assinado".getBytes(StandardCharsets.UTF_8));
			// The API reads these keys to download from the server and upload back to it;
			// arquivo.id "7" is the fileId under which the server stores the upload.
			JSONObject parametrosArquivo = new JSONObject().put("url.entrada", servidor.url("/arquivos/a.txt"))
					.put("url.saida", servidor.url("/upload")).put("arquivo.nome", "a.txt").put("arquivo.id", "7");
			AssinaturaDigitalCms cms = comCertificado(new AssinaturaDigitalCms());
			cms.loadParametros(new JSONObject().put("formato.dados.entrada", 0).put("formato.dados.saida", 2).put("inclui.cadeia", true)
					.put("comentario.conteudo", "comentario").put("arquivos.assinatura", new JSONArray().put(parametrosArquivo)));
			AssinaturaDigitalArquivo arquivo = cms.getNewArquivoAssinatura();
			// The file object is loaded from the same JSON that is listed in arquivos.assinatura,
			// so its URLs and id come from these keys.
			arquivo.doLoadParametros(parametrosArquivo);
			arquivo.doLoadUrlRequest(parametrosArquivo);
			cms.addArquivo(arquivo);
			cms.processaAssinatura();
			assertFalse(cms.getLastError(), cms.isError());

			// o servidor recebe o CMS binário; o conteúdo em memória sai em Base64 (formato 2)
			byte[] enviado = servidor.uploads.get("7").get("file");
			assertEquals(Base64.getEncoder().encodeToString(enviado), new String(arquivo.getConteudo(), StandardCharsets.US_ASCII));
			ValidaAssinaturaDigitalCms valida = new ValidaAssinaturaDigitalCms();
			AssinaturaDigitalArquivo assinado = new AssinaturaDigitalArquivo();
			// The binary CMS that the server received is verified, not the Base64 copy held in
			// memory.
			assinado.setConteudo(enviado);
			valida.addArquivo(assinado);
			valida.doProcessaVerificacao();
			assertTrue(valida.getLastError(), valida.isAssinado());
			assertEquals(CPF, valida.getAssinaturas().get(0).getCertificado().getCPF());
			// Extraction replaces the file's content with the signed payload, which is why the
			// original text is read back from assinado.
			valida.doExtrairConteudoOriginal();
			assertEquals("Conteúdo assinado", new String(assinado.getConteudo(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void xmlAssinaEnvelopadoEValida() throws Exception {
		AssinaturaDigitalXml xml = comCertificado(new AssinaturaDigitalXml());
		xml.loadParametros(new JSONObject().put("formato.dados.entrada", 0).put("formato.dados.saida", 0)
				.put("assinatura.tipo.canonicalizador", 3).put("arquivos.assinatura", new JSONArray().put(new JSONObject())));
		AssinaturaDigitalArquivo arquivo = arquivo(xml, "<nota><valor>10</valor></nota>".getBytes(StandardCharsets.UTF_8), "n.xml");
		xml.processaAssinatura();
		assertFalse(xml.getLastError(), xml.isError());
		String assinado = new String(Files.readAllBytes(new File(arquivo.getPathSaida()).toPath()), StandardCharsets.UTF_8);
		// envelopado, SHA-1 por omissão da API, canonicalização exclusiva (código 3)
		assertTrue(assinado, assinado.startsWith("<?xml") && assinado.contains("<valor>10</valor>")
				&& assinado.contains("http://www.w3.org/2000/09/xmldsig#sha1") && assinado.contains("http://www.w3.org/2001/10/xml-exc-c14n#"));

		ValidaAssinaturaDigitalXml valida = new ValidaAssinaturaDigitalXml();
		AssinaturaDigitalArquivo verificar = new AssinaturaDigitalArquivo();
		// The verifier reads the signed XML from disk through its input path.
		verificar.setPathEntrada(arquivo.getPathSaida());
		valida.addArquivo(verificar);
		valida.doProcessaVerificacao();
		assertTrue(valida.getLastError(), valida.isAssinado());
		assertEquals(CPF, valida.getAssinaturas().get(0).getCertificado().getCPF());
	}

	/**
	 * Signs one PDF with fixed place and reason attributes. A stamp is added only when carimbo is
	 * given, and a tarja only when an image file is given, so the two can be combined across
	 * calls.
	 */
	private static byte[] assinaPdf(byte[] pdf, JSONObject carimbo, File tarja) throws Exception {
		AssinaturaDigitalPdf assinatura = comCertificado(new AssinaturaDigitalPdf());
		JSONObject parametros = new JSONObject().put("formato.dados.entrada", 0).put("formato.dados.saida", 0)
				.put("atributo.assinatura.pdf.local", "Florianopolis").put("atributo.assinatura.pdf.razao", "Aprovacao")
				.put("arquivos.assinatura", new JSONArray().put(new JSONObject()));
		assinatura.loadParametros(carimbo == null ? parametros : parametros.put("assinatura.pdf.carimbo", carimbo));
		AssinaturaDigitalArquivo arquivo = arquivo(assinatura, pdf, "c.pdf");
		if (tarja != null) {
			((AssinaturaDigitalArquivoPdf) arquivo).setPathImagem(tarja.getPath());
		}
		assinatura.processaAssinatura();
		assertFalse(assinatura.getLastError(), assinatura.isError());
		return Files.readAllBytes(new File(arquivo.getPathSaida()).toPath());
	}

	private static PDRectangle retangulo(PDDocument doc, int indice) throws Exception {
		// Only the first widget of the field is read, which is the one the stamp was drawn on.
		return doc.getSignatureFields().get(indice).getWidgets().get(0).getRectangle();
	}

	/**
	 * Two blank A4 pages, so that page 2 of the stamp settings refers to the last page.
	 */
	private static byte[] pdfA4() throws Exception {
		ByteArrayOutputStream original = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage(PDRectangle.A4));
			doc.addPage(new PDPage(PDRectangle.A4));
			doc.save(original);
		}
		return original.toByteArray();
	}

	private static byte[] png(int largura, int altura) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image has every pixel zero, so the PNG is solid black; only its size
		// matters.
		ImageIO.write(new BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB), "png", png);
		return png.toByteArray();
	}

	/** Carimbo no canto inferior direito (9) da última página (2). */
	private static JSONObject carimbo() throws Exception {
		// qtdeMaximaLinha and both offsets are 0, and the image is a 55 by 160 PNG sent as a data
		// URL.
		return new JSONObject().put("posicaoExibicao", 9).put("paginaExibicao", 2).put("qtdeMaximaLinha", 0)
				.put("deslocamentoHorizontal", 0).put("deslocamentoVertical", 0)
				.put("imagem", "data:image/png;base64," + Base64.getEncoder().encodeToString(png(55, 160)));
	}

	@Test
	public void pdfComCarimboPosicionadoEValidado() throws Exception {
		byte[] umaVez = assinaPdf(pdfA4(), carimbo(), null);
		// Signing the signed output again puts the second stamp into the same slot, which
		// exercises how the API places a stamp next to an existing one.
		byte[] duasVezes = assinaPdf(umaVez, carimbo(), null);

		try (PDDocument doc = PDDocument.load(duasVezes)) {
			assertEquals(2, doc.getSignatureDictionaries().size());
			// The field names carry the stamp's order of signing, so index 0 is the first
			// signature and index 1 the second.
			assertTrue(doc.getSignatureFields().get(0).getPartialName().startsWith("assinaturaDigitalIPMCarimbo_0_"));
			assertTrue(doc.getSignatureFields().get(1).getPartialName().startsWith("assinaturaDigitalIPMCarimbo_1_"));
			PDRectangle primeiro = retangulo(doc, 0);
			PDRectangle segundo = retangulo(doc, 1);
			// o segundo carimbo fica à esquerda do primeiro, na mesma linha, na última página
			assertEquals(primeiro.getLowerLeftY(), segundo.getLowerLeftY(), 0.5f);
			assertTrue(segundo.getUpperRightX() < primeiro.getLowerLeftX());
			// The widget's page object is compared with page index 1, which confirms that the
			// stamp went to the last page and not the first.
			assertEquals(doc.getPage(1).getCOSObject(), doc.getSignatureFields().get(1).getWidgets().get(0).getPage().getCOSObject());
		}

		ValidaAssinaturaDigitalPdf valida = new ValidaAssinaturaDigitalPdf();
		AssinaturaDigitalArquivo assinado = new AssinaturaDigitalArquivo();
		assinado.setConteudo(duasVezes);
		valida.addArquivo(assinado);
		valida.doProcessaVerificacao();
		assertEquals(2, valida.getAssinaturas().size());
		// Index 1 is the second signature, and it keeps the reason set in assinaPdf.
		InformacaoAssinaturaPdf info = (InformacaoAssinaturaPdf) valida.getAssinaturas().get(1);
		assertEquals("Aprovacao", info.getRazao());
		assertEquals(CPF, info.getCertificado().getCPF());
	}

	@Test
	public void pdfComCarimboDepoisDeUmaAssinaturaComTarja() throws Exception {
		File tarja = new File(dir, "tarja.png");
		Files.write(tarja.toPath(), png(40, 200));
		byte[] comTarja = assinaPdf(pdfA4(), null, tarja);
		byte[] comCarimbo = assinaPdf(comTarja, carimbo(), null);
		try (PDDocument doc = PDDocument.load(comCarimbo)) {
			// A signature with a tarja and no stamp is named with index 0 and no suffix, and the
			// stamp added after it still counts from that signature and takes index 1.
			assertEquals("assinaturaDigitalIPMTarja_0", doc.getSignatureFields().get(0).getPartialName());
			assertTrue(doc.getSignatureFields().get(1).getPartialName().startsWith("assinaturaDigitalIPMCarimbo_1_"));
		}
	}

	@Test
	public void strAssinaComOAlgoritmoHashPadraoSha256() throws Exception {
		AssinaturaDigitalStr str = comCertificado(new AssinaturaDigitalStr());
		str.setFormataDadosEntrada(AssinaturaDigitalFormatoEnum.BINARIO);
		str.setFormataDadosSaida(AssinaturaDigitalFormatoEnum.BINARIO);
		AssinaturaDigitalArquivo arquivo = arquivo(str, "texto".getBytes(StandardCharsets.UTF_8), "s.txt");
		str.processaAssinatura();
		assertFalse(str.getLastError(), str.isError());
		// The output file holds a bare signature over the input bytes, so a JCA SHA256withRSA
		// check with the person's certificate confirms both the default algorithm and the key.
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(pessoa.certificado);
		sig.update("texto".getBytes(StandardCharsets.UTF_8));
		assertTrue(sig.verify(Files.readAllBytes(new File(arquivo.getPathSaida()).toPath())));

		// assinaString: Base64 de entrada e de saída
		String assinatura = str.assinaString(Base64.getEncoder().encodeToString("abc".getBytes(StandardCharsets.UTF_8)));
		// initVerify is called again to reset the Signature object before the second check.
		sig.initVerify(pessoa.certificado);
		sig.update("abc".getBytes(StandardCharsets.UTF_8));
		assertTrue(sig.verify(Base64.getDecoder().decode(assinatura)));
	}

	@Test
	public void entradaHexadecimalInvalidaDaErroSemAssinar() throws Exception {
		AssinaturaDigitalStr str = comCertificado(new AssinaturaDigitalStr());
		str.setFormataDadosEntrada(AssinaturaDigitalFormatoEnum.HEXADECIMAL);
		str.setFormataDadosSaida(AssinaturaDigitalFormatoEnum.BINARIO);
		// "texto" não é hexadecimal (caracteres inválidos, tamanho ímpar): não se assina o conteúdo sem decodificar
		AssinaturaDigitalArquivo arquivo = arquivo(str, "texto".getBytes(StandardCharsets.UTF_8), "h.txt");
		str.processaAssinatura();
		assertTrue(str.isError());
		assertFalse(new File(arquivo.getPathSaida()).exists());
	}

	@Test
	public void senhaErradaDaErroNaAssinatura() throws Exception {
		AssinaturaDigitalCms cms = comCertificado(new AssinaturaDigitalCms());
		// Overrides the password that comCertificado set, leaving the PKCS#12 content unchanged.
		cms.setSenhaCertificado("errada");
		cms.setFormataDadosEntrada(AssinaturaDigitalFormatoEnum.BINARIO);
		arquivo(cms, "x".getBytes(StandardCharsets.UTF_8), "e.txt");
		cms.processaAssinatura();
		assertTrue(cms.isError());
	}

	@Test
	public void validaCadeiaComCertificadosDoServico() throws Exception {
		ValidaCadeiaAssinaturaDigital cadeia = new ValidaCadeiaAssinaturaDigital();
		try (ServidorArquivosTeste servico = new ServidorArquivosTeste()) {
			// The service body is JSON with "raizes" and "ca" arrays, each holding the Base64 DER
			// of one certificate.
			servico.arquivos.put("cadeia", new JSONObject()
					.put("raizes", new JSONArray().put(Base64.getEncoder().encodeToString(pki.raiz.certificado.getEncoded())))
					.put("ca", new JSONArray().put(Base64.getEncoder().encodeToString(pki.ac.certificado.getEncoded())))
					.toString().getBytes(StandardCharsets.UTF_8));
			// The certificates are loaded while the server is running; validation afterwards uses
			// the copies kept in memory.
			cadeia.doLoadCertificadosFromUrl(servico.url("/arquivos/cadeia"));
		}
		cadeia.setCertificado(new X509Certificado(pessoa.certificado.getEncoded()));
		cadeia.setData(new Date());
		cadeia.doValida();
		// modo ICP-Brasil: a PKI de teste não é ICP-Brasil, mas a cadeia fecha
		assertFalse(cadeia.isValido());
		assertTrue(cadeia.getErros().toString(), cadeia.getErros().contains("O certificado não pertence à ICP-Brasil."));
		assertFalse(cadeia.getErros().toString(), cadeia.getErros().contains("Cadeia de certificação incompleta."));

		// sem a AC intermediária a cadeia não fecha
		ValidaCadeiaAssinaturaDigital incompleta = new ValidaCadeiaAssinaturaDigital();
		// Only the root is added and the intermediate AC is left out, so the path from the person
		// certificate to the root has a gap.
		incompleta.addRaiz(new X509Certificado(pki.raiz.certificado.getEncoded()));
		incompleta.setCertificado(new X509Certificado(pessoa.certificado.getEncoded()));
		incompleta.setData(new Date());
		incompleta.doValida();
		assertTrue(incompleta.getErros().toString(), incompleta.getErros().contains("Cadeia de certificação incompleta."));
	}

	@Test
	public void certificadoManagerFiltraECalculaStatus() throws Exception {
		// 86400000 is one day in milliseconds, so this certificate was valid from 20 days ago
		// until yesterday.
		PkiTeste.Entidade expirado = pki.emitir(pki.ac, "CN=Expirado:" + CPF + ",O=ICP-Teste,C=BR",
				new Date(System.currentTimeMillis() - 20L * 86400000), new Date(System.currentTimeMillis() - 86400000L), 0, null, false, null);
		RepositorioArquivo repositorio = (RepositorioArquivo) RepositorioManager.getRepositorioArquivo(p12.getPath(), PkiTeste.SENHA);
		InformacaoCertificado valido = CertificadoManager.getAllCertificadosFromRepositorioArquivo(repositorio).get(0);
		InformacaoCertificado vencido = new InformacaoCertificado(new X509Certificado(expirado.certificado.getEncoded()));

		CertificadoManager manager = new CertificadoManager();
		// The filter holds two CPFs written with punctuation and separated by a comma; the second
		// one matches the certificate's digits.
		manager.setFiltroCPF("111.111.111-11, 123.456.789-09");
		assertTrue(manager.getPodeAdicionar(valido));
		manager.setFiltroCPF("11111111111");
		assertFalse(manager.getPodeAdicionar(valido));

		manager.setFiltroCPF("");
		manager.setHash(valido.getHash());
		assertTrue(manager.getPodeAdicionar(valido));
		// The same hash in lower case is rejected, so the hash comparison is case-sensitive and
		// getHash returns letters in upper case.
		manager.setHash(valido.getHash().toLowerCase());
		assertFalse(manager.getPodeAdicionar(valido));

		manager.setHash("");
		manager.setSomenteValido(true);
		assertFalse(manager.getPodeAdicionar(vencido));
		// The expired certificate is refused when only valid ones are wanted, and gets status 2.
		assertEquals(2, manager.getStatusCertificado(vencido));
		// The status of the valid certificate depends on the day threshold: the test expects 3
		// with 400 days and 1 with 30 days.
		manager.setQtdDiasValido(400);
		assertEquals(3, manager.getStatusCertificado(valido));
		manager.setQtdDiasValido(30);
		assertEquals(1, manager.getStatusCertificado(valido));
		assertEquals(valido, CertificadoManager.doLoadX509FromByteArray(pessoa.certificado.getEncoded()));
	}

	@Test
	public void repositorioArquivoComErros() throws Exception {
		List<InformacaoCertificado> certificados = new br.com.torlavia.assinatura.repositorio.InformacaoRepositorio(
				RepositorioManager.getRepositorioArquivo(Files.readAllBytes(p12.toPath()), PkiTeste.SENHA)).getAllCertificado();
		assertEquals(1, certificados.size());
		assertEquals(CPF, certificados.get(0).getCPF());
		try {
			RepositorioManager.getRepositorioArquivo(p12.getPath(), "errada");
			// AssertionError is an Error, not an Exception, so it passes the catch below and fails
			// the test if the call succeeds.
			throw new AssertionError("senha errada aceita");
		} catch (Exception e) {
			assertEquals("Senha do certificado inválida", e.getMessage());
		}
		try {
			RepositorioManager.getRepositorioArquivo(new File(dir, "nao-existe.p12").getPath(), PkiTeste.SENHA);
			throw new AssertionError("arquivo inexistente aceito");
		} catch (Exception e) {
			assertEquals("Arquivo não encontrado", e.getMessage());
		}
	}
}

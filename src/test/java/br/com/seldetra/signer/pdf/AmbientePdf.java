package br.com.seldetra.signer.pdf;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.pdf.assinatura.ContextoAssinaturaPDF;
import br.com.seldetra.teste.PkiTeste;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmMemoria;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmMemoria;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.util.AlgoritmoHash;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import stubs.tsa.ServidorCarimbo;

/**
 * Ambiente dos testes PDF: PKI de teste, servidor HTTP local (LCRs e politicas), repositorio PKCS#12 do signatario
 * e documentos PDF gerados com o pdfbox.
 */
public final class AmbientePdf implements AutoCloseable {

	public final PkiTeste pki;
	public final PkiTeste.Entidade signatario;
	public final RepositorioArquivo repositorio;
	public final X509Certificado certificado;
	public final HttpServer servidor;
	public final int porta;
	public final ServidorCarimbo tsa;
	public final String urlTsa;
	private final Map<String, byte[]> arquivos = new HashMap<String, byte[]>();

	public AmbientePdf() throws Exception {
		servidor = br.com.seldetra.signer.cms.AmbienteCms.servidorArquivos(arquivos);
		porta = servidor.getAddress().getPort();
		// cache de LPAs proprio (o diretorio padrao, no temporario do sistema, e compartilhado entre execucoes)
		if (System.getProperty("br.com.seldetra.signer.lpa.repositorio") == null) {
			System.setProperty("br.com.seldetra.signer.lpa.repositorio",
					java.nio.file.Files.createTempDirectory("lpa-pdf").toFile().getAbsolutePath() + File.separator);
		}
		// URLs fixas (LPA e politicas ICP-Brasil) chegam a este servidor pelo proxy HTTP da JVM.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(porta));
		pki = new PkiTeste("http://127.0.0.1:" + porta + "/", null);
		arquivos.put(PkiTeste.LCR_RAIZ, pki.lcr(pki.raiz).getEncoded());
		arquivos.put(PkiTeste.LCR_AC, pki.lcr(pki.ac).getEncoded());
		signatario = pki.emitirPessoa("Fulano de Tal", "12345678909", "fulano@teste.br");
		File p12 = File.createTempFile("pdf-teste", ".p12");
		p12.deleteOnExit();
		PkiTeste.gravarPkcs12(p12, "assinante", signatario, PkiTeste.SENHA);
		repositorio = new RepositorioArquivo(TipoRepositorioArquivo.PKCS12, p12.getAbsolutePath(), PkiTeste.SENHA);
		certificado = repositorio.getCertificado(repositorio.getTodosAlias().get(0));
		PkiTeste.Entidade carimbo = pki.emitirTSA("TSA de Teste");
		tsa = new ServidorCarimbo(carimbo.getChavePrivada(), carimbo.cadeia, ServidorCarimbo.POLITICA_PADRAO);
		urlTsa = "http://127.0.0.1:" + tsa.iniciarHttp("127.0.0.1", 0) + "/tsa";
	}

	/** Um PDF de {@code paginas} paginas A4, cada uma com uma linha de texto. */
	public static byte[] pdf(int paginas) throws Exception {
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream saida = new ByteArrayOutputStream()) {
			for (int i = 1; i <= paginas; i++) {
				PDPage pagina = new PDPage(PDRectangle.A4);
				doc.addPage(pagina);
				try (PDPageContentStream conteudo = new PDPageContentStream(doc, pagina)) {
					conteudo.beginText();
					conteudo.setFont(PDType1Font.HELVETICA, 14);
					conteudo.newLineAtOffset(72, 760);
					conteudo.showText("Documento de teste - pagina " + i);
					conteudo.endText();
				}
			}
			doc.save(saida);
			return saida.toByteArray();
		}
	}

	public ContextoAssinador contextoAssinador() {
		ContextoAssinador contexto;
		try {
			// a cadeia de teste (AC e raiz) fica no cache de certificados: os certificados de teste nao tem AIA
			contexto = new ContextoAssinador(new CacheX509CertificadoEmMemoria(java.util.Arrays.asList(new X509Certificado(pki.ac.certificado),
					new X509Certificado(pki.raiz.certificado))), new CacheX509LCREmMemoria(new java.util.ArrayList<X509LCR>()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return br.com.seldetra.signer.cms.AmbienteCms.preparar(contexto, repositorio, urlTsa);
	}

	public ContextoAssinaturaPDF contexto(Perfil perfil, byte[] pdf) throws Exception {
		ContextoAssinaturaPDF contexto = new ContextoAssinaturaPDF(certificado, perfil);
		contexto.setAlgoritmoHash(AlgoritmoHash.SHA256);
		contexto.addConteudo(new ByteArrayInputStream(pdf));
		return contexto;
	}

	/** Assinador PDF sobre o contexto deste ambiente, confiando na raiz de teste. */
	public br.com.seldetra.signer.pdf.assinatura.Assinador assinador() throws Exception {
		br.com.seldetra.signer.pdf.assinatura.Assinador assinador = new br.com.seldetra.signer.pdf.assinatura.Assinador(contextoAssinador());
		assinador.setConfiaveis(java.util.Arrays.asList(new X509Certificado(pki.raiz.certificado)));
		return assinador;
	}

	public byte[] assinar(Perfil perfil, byte[] pdf) throws Exception {
		return assinador().assinar(contexto(perfil, pdf)).get(0).readAllBytes();
	}

	/** Verificador PDF que confia na raiz e na AC de teste. */
	public br.com.seldetra.signer.pdf.verificacao.Verificador verificador() throws Exception {
		br.com.seldetra.signer.pdf.verificacao.Verificador verificador = new br.com.seldetra.signer.pdf.verificacao.Verificador();
		verificador.setConfiaveis(java.util.Arrays.asList(new X509Certificado(pki.raiz.certificado), new X509Certificado(pki.ac.certificado)));
		return verificador;
	}

	public br.com.seldetra.comuns.status.StatusVerificacao verificar(byte[] pdf) throws Exception {
		return verificador().verificarAssinatura(new br.com.seldetra.signer.pdf.util.PDFUtil().getFileHandler(new ByteArrayInputStream(pdf)));
	}

	/** Dicionarios /V dos campos de assinatura, na ordem do documento. */
	public static java.util.List<org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature> assinaturas(byte[] pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return doc.getSignatureDictionaries();
		}
	}

	/** O CMS de /Contents de uma assinatura. */
	public static org.bouncycastle.cms.CMSSignedData cms(byte[] pdf, org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature assinatura) throws Exception {
		return new org.bouncycastle.cms.CMSSignedData(new org.bouncycastle.cms.CMSProcessableByteArray(assinatura.getSignedContent(pdf)),
				assinatura.getContents(pdf));
	}

	@Override
	public void close() {
		tsa.parar();
		servidor.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}

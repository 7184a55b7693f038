/*
 * Checks DocMDP restrictions recorded at signing and read back by PDFUtil, then password
 * encryption round trips through Cifrador and Decifrador. The restriction tests sign through the
 * shared AmbientePdf and inspect the resulting bytes, while the encryption tests use AmbientePdf
 * only to obtain input PDFs and work through PDFUtil file handlers.
 */
package br.com.seldetra.signer.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.pdf.assinatura.ContextoAssinaturaPDF;
import br.com.seldetra.signer.pdf.cifrador.Cifrador;
import br.com.seldetra.signer.pdf.cifrador.CifradorPermissao;
import br.com.seldetra.signer.pdf.cifrador.Decifrador;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.util.PDFUtil;
import br.com.seldetra.signer.pdf.util.TipoRestricaoPDF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Restricoes DocMDP na assinatura ({@code TipoRestricaoPDF}) e cifragem/decifragem por senha ({@code pdf.cifrador}).
 */
public class RestricaoCifragemPdfTest {

	private static AmbientePdf amb;

	@BeforeClass
	public static void iniciar() throws Exception {
		amb = new AmbientePdf();
	}

	@AfterClass
	public static void parar() {
		amb.close();
	}

	@Test
	public void restricaoGravadaNaAssinaturaEBloqueiaNovaAssinatura() throws Exception {
		ContextoAssinaturaPDF contexto = amb.contexto(Perfil.BASICA, AmbientePdf.pdf(1));
		// The restriction is recorded in the signature, and once it is present any further signing
		// attempt must fail at initialization.
		contexto.setTipoRestricao(TipoRestricaoPDF.DESABILITAR_QUALQUER_ALTERACAO);
		byte[] pdf = amb.assinador().assinar(contexto).get(0).readAllBytes();
		PDFUtil util = new PDFUtil();
		assertEquals(TipoRestricaoPDF.DESABILITAR_QUALQUER_ALTERACAO, util.getTipoRestricao(new ByteArrayInputStream(pdf)));
		// Confirms the restricted signature is the only one before the second signing attempt.
		assertEquals(1, util.getQuantidadeAssinaturas(new ByteArrayInputStream(pdf)));
		try {
			// Re-signing the already signed bytes must throw this specific key, not merely some
			// PDF error.
			amb.assinar(Perfil.BASICA, pdf);
			fail();
		} catch (ExcecaoPDF e) {
			assertEquals("excecao.signer.pdf.inicializar.desabilitar.alteracao", e.getChave());
		}
	}

	@Test
	public void semRestricao() throws Exception {
		byte[] pdf = amb.assinar(Perfil.BASICA, AmbientePdf.pdf(1));
		assertEquals(TipoRestricaoPDF.NENHUMA_RESTRICAO, new PDFUtil().getTipoRestricao(new ByteArrayInputStream(pdf)));
	}

	/** Referencia DocMDP gravada como dicionario direto, como a maioria dos geradores a escreve. */
	@Test
	public void restricaoComReferenciaDireta() throws Exception {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		try (PDDocument doc = PDDocument.load(AmbientePdf.pdf(1))) {
			COSDictionary parametros = new COSDictionary(), referencia = new COSDictionary(), docMdp = new COSDictionary(), perms = new COSDictionary();
			// P=2 in TransformParams is the DocMDP level that allows form filling and signing,
			// which getTipoRestricao must map to PERMITIR_SOMENTE_PREENCHIMENTO_FORMULARIOS.
			parametros.setInt(COSName.P, 2);
			referencia.setItem("TransformParams", parametros);
			// A direct reference is written inline in the array rather than as an indirect object,
			// and getTipoRestricao has to resolve that layout too.
			referencia.setDirect(true);
			COSArray referencias = new COSArray();
			referencias.add(referencia);
			docMdp.setItem("Reference", referencias);
			perms.setItem("DocMDP", docMdp);
			// Perms is placed on the catalog with no signature in the file, so the restriction can
			// only be found from the catalog entry.
			doc.getDocumentCatalog().getCOSObject().setItem("Perms", perms);
			doc.save(saida);
		}
		assertEquals(TipoRestricaoPDF.PERMITIR_SOMENTE_PREENCHIMENTO_FORMULARIOS, new PDFUtil().getTipoRestricao(new ByteArrayInputStream(saida.toByteArray())));
	}

	@Test
	public void cifrarEDecifrarComSenha() throws Exception {
		PDFUtil util = new PDFUtil();
		CifradorPermissao permissao = new CifradorPermissao();
		// Printing is allowed and copying denied; PDFBox exposes the copy permission as
		// canExtractContent, which is asserted false below.
		permissao.setImprimir(true);
		permissao.setCopiar(false);
		byte[] cifrado = new Cifrador().cifrarPDF(util.getFileHandler(new ByteArrayInputStream(AmbientePdf.pdf(1))), "usuario", "dono", permissao)
				.readAllBytes();
		try {
			// With a user password set, loading without any password must throw
			// InvalidPasswordException.
			PDDocument.load(cifrado).close();
			fail();
		} catch (InvalidPasswordException e) {
			// sem a senha o documento nao abre
		}
		// Opening with the user password applies the restricted permissions, which is why the
		// print and extract checks reflect permissao.
		try (PDDocument doc = PDDocument.load(cifrado, "usuario")) {
			assertTrue(doc.isEncrypted());
			assertTrue(doc.getCurrentAccessPermission().canPrint());
			assertFalse(doc.getCurrentAccessPermission().canExtractContent());
		}
		// Decryption here uses the owner password, and the resulting bytes must no longer be
		// encrypted.
		byte[] decifrado = new Decifrador().decifrarPDF(util.getFileHandler(new ByteArrayInputStream(cifrado)), "dono").readAllBytes();
		try (PDDocument doc = PDDocument.load(decifrado)) {
			assertFalse(doc.isEncrypted());
		}
	}

	@Test
	public void decifrarComSenhaErradaFalha() throws Exception {
		PDFUtil util = new PDFUtil();
		byte[] cifrado = new Cifrador().cifrarPDF(util.getFileHandler(new ByteArrayInputStream(AmbientePdf.pdf(1))), "usuario", "dono",
				new CifradorPermissao()).readAllBytes();
		try {
			// A password matching neither the user nor the owner password must surface as an
			// ExcecaoPDF with a PDF-module key, not as a raw PDFBox exception.
			new Decifrador().decifrarPDF(util.getFileHandler(new ByteArrayInputStream(cifrado)), "errada");
			fail();
		} catch (ExcecaoPDF e) {
			assertTrue(e.getChave(), e.getChave().startsWith("excecao.signer.pdf"));
		}
	}
}

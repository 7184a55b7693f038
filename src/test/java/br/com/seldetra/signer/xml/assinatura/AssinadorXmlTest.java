/*
 * Tests plain XML-DSig signing under the BASICA profile through Assinador, covering every format
 * and canonicalizer, node selection by Id or by name, the refusal cases, and a file-backed input
 * whose prolog declares the wrong encoding. All tests share one environment and Assinador built in
 * preparar, and contexto builds the common signing context over DOCUMENTO. Each successful
 * signature is parsed back and checked with validarComJdk; error cases go through esperarErro,
 * which compares the ExcecaoSigner message key.
 */
package br.com.seldetra.signer.xml.assinatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.xml.AmbienteXmlTeste;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.xml.util.ConfiguracaoNodo;
import br.com.seldetra.signer.xml.util.FormatoAssinatura;
import br.com.seldetra.signer.xml.util.TipoCanonicalizador;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** Assinatura XML-DSig pelo Assinador do SDK e seus caminhos de erro. */
public class AssinadorXmlTest {

	private static AmbienteXmlTeste ambiente;
	private static Assinador assinador;

	@BeforeClass
	public static void preparar() throws Exception {
		ambiente = new AmbienteXmlTeste();
		assinador = new Assinador(ambiente.novoContextoAssinador());
	}

	@AfterClass
	public static void encerrar() {
		ambiente.close();
	}

	/**
	 * Each context signs DOCUMENTO with SHA-256 under the BASICA profile; callers add URLs or node
	 * configurations afterwards.
	 */
	private static ContextoAssinaturaXML contexto(FormatoAssinatura formato, TipoCanonicalizador canonicalizador) throws Exception {
		ContextoAssinaturaXML contexto = new ContextoAssinaturaXML(ambiente.certificado, Perfil.BASICA);
		contexto.setFormatoAssinatura(formato);
		contexto.setCanonicalizador(canonicalizador);
		contexto.setAlgoritmoHash(AlgoritmoHash.SHA256);
		contexto.addConteudo(new ByteArrayInputStream(AmbienteXmlTeste.DOCUMENTO.getBytes(StandardCharsets.UTF_8)));
		return contexto;
	}

	@Test
	public void assinaEmCadaFormatoECanonicalizadorEValidaNoJdk() throws Exception {
		byte[] documento = AmbienteXmlTeste.DOCUMENTO.getBytes(StandardCharsets.UTF_8);
		for (FormatoAssinatura formato : FormatoAssinatura.values()) {
			for (TipoCanonicalizador canonicalizador : TipoCanonicalizador.values()) {
				ContextoAssinaturaXML contexto = contexto(formato, canonicalizador);
				// Detached signatures also get the document's server URL, and validarComJdk is
				// then given DOCUMENTO's bytes to resolve that external reference.
				if (formato == FormatoAssinatura.DETACHED) {
					contexto.addURL(new URL(ambiente.getUrl("/nota.xml")));
				}
				byte[] assinado = assinador.assinar(contexto).get(0).readAllBytes();
				Document lido = AmbienteXmlTeste.ler(assinado);
				// The CanonicalizationMethod Algorithm attribute must equal the URI of the chosen
				// canonicalizer.
				assertEquals(formato + " " + canonicalizador, canonicalizador.getUriAlgoritmo(),
						lido.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod").item(0)
								.getAttributes().getNamedItem("Algorithm").getNodeValue());
				assertEquals(formato + " " + canonicalizador, 1,
						AmbienteXmlTeste.validarComJdk(assinado, formato == FormatoAssinatura.DETACHED ? documento : null));
			}
		}
	}

	@Test
	public void assinaNodoEscolhidoPorIdOuPorNome() throws Exception {
		// Each case is {value, namespace}: a null namespace means selection by the Id i2,
		// otherwise selection by local name item in urn:teste, for which the test expects the
		// reference #i1.
		String[][] casos = { { "i2", null }, { "item", "urn:teste" } };
		for (String[] caso : casos) {
			ContextoAssinaturaXML contexto = contexto(FormatoAssinatura.ENVELOPED, TipoCanonicalizador.EXCLUSIVO);
			ConfiguracaoNodo nodo = new ConfiguracaoNodo();
			if (caso[1] == null) {
				nodo.addIDNodo(caso[0]);
			} else {
				nodo.addNomeNodo(caso[0], caso[1]);
			}
			contexto.addConfiguracaoNodo(nodo);
			byte[] assinado = assinador.assinar(contexto).get(0).readAllBytes();
			String texto = new String(assinado, StandardCharsets.UTF_8);
			String id = caso[1] == null ? "i2" : "i1";
			assertTrue(texto, texto.contains("URI=\"#" + id + "\""));
			// a assinatura fica dentro do nodo assinado
			assertEquals(id, AmbienteXmlTeste.ler(assinado).getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature")
					.item(0).getParentNode().getAttributes().getNamedItem("Id").getNodeValue());
			assertEquals(1, AmbienteXmlTeste.validarComJdk(assinado, null));
		}
	}

	@Test
	public void recusaNodoForaDoEnvelopadoSemIdOuInexistente() throws Exception {
		// A detached signature with a selected node must fail with the invalid-node-format key.
		ContextoAssinaturaXML destacado = contexto(FormatoAssinatura.DETACHED, TipoCanonicalizador.INCLUSIVO);
		destacado.addURL(new URL(ambiente.getUrl("/nota.xml")));
		ConfiguracaoNodo nodo = new ConfiguracaoNodo();
		nodo.addIDNodo("i1");
		destacado.addConfiguracaoNodo(nodo);
		esperarErro(destacado, "excecao.signer.xml.formato.invalido.nodo");

		// total has no Id attribute, so selecting it by name must fail.
		ContextoAssinaturaXML semId = contexto(FormatoAssinatura.ENVELOPED, TipoCanonicalizador.INCLUSIVO);
		ConfiguracaoNodo total = new ConfiguracaoNodo();
		total.addNomeNodo("total", "urn:teste");
		semId.addConfiguracaoNodo(total);
		esperarErro(semId, "excecao.signer.xml.nodo.atributo.id.ausente");

		// An Id that does not occur in the document must fail.
		ContextoAssinaturaXML ausente = contexto(FormatoAssinatura.ENVELOPED, TipoCanonicalizador.INCLUSIVO);
		ConfiguracaoNodo inexistente = new ConfiguracaoNodo();
		inexistente.addIDNodo("nao-existe");
		ausente.addConfiguracaoNodo(inexistente);
		esperarErro(ausente, "excecao.signer.xml.nodo.assinar.ausente");
	}

	@Test
	public void assinaDocumentoEmArquivoCujoPrologoDeclaraOutraCodificacao() throws Exception {
		// o prólogo declara US-ASCII, mas o texto é UTF-8: a primeira leitura falha e a segunda lê o conteúdo como UTF-8
		FileHandlerOutputStream arquivo = new FileHandlerOutputStream(0, "teste-", ".xml");
		arquivo.write("<?xml version=\"1.0\" encoding=\"US-ASCII\"?><nota xmlns=\"urn:teste\"><item Id=\"i1\">ação</item></nota>"
				.getBytes(StandardCharsets.UTF_8));
		arquivo.close();
		assertTrue("conteúdo em arquivo", !arquivo.isInMemory());
		ContextoAssinaturaXML contexto = new ContextoAssinaturaXML(ambiente.certificado, Perfil.BASICA);
		contexto.setFormatoAssinatura(FormatoAssinatura.ENVELOPED);
		contexto.setCanonicalizador(TipoCanonicalizador.EXCLUSIVO);
		contexto.setAlgoritmoHash(AlgoritmoHash.SHA256);
		contexto.addConteudo(arquivo);
		byte[] assinado = assinador.assinar(contexto).get(0).readAllBytes();
		// The non-ASCII text must come through intact in the signed output.
		assertEquals("ação", AmbienteXmlTeste.ler(assinado).getElementsByTagNameNS("urn:teste", "item").item(0).getTextContent());
		assertEquals(1, AmbienteXmlTeste.validarComJdk(assinado, null));
	}

	private static void esperarErro(ContextoAssinaturaXML contexto, String chave) throws Exception {
		try {
			// Reaching fail means no exception was thrown; an ExcecaoSigner with another key fails
			// assertEquals, and any other exception propagates.
			assinador.assinar(contexto);
			fail("esperada " + chave);
		} catch (ExcecaoSigner e) {
			assertEquals(chave, e.getChave());
		}
	}
}

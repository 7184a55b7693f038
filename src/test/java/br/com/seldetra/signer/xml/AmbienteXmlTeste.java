/*
 * Builds a self-contained signing environment for the XML tests and shuts it down on close. The
 * constructor starts an HTTP file server over the shared arquivos map and creates a test PKI given
 * that server's base URL. It then issues a signer and a TSA certificate, starts the stub TSA on a
 * loopback port and loads the signer from an in-memory PKCS#12 into a file repository. Tests then
 * take signer contexts and HTTP stampers bound to these servers, and use the static helpers to
 * parse XML and to check each ds:Signature with the JDK's own XML-DSig validator rather than the
 * code under test.
 */
package br.com.seldetra.signer.xml;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.teste.PkiTeste;
import br.com.seldetra.ts.protocolos.CarimbadorHTTP;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.tsa.ServidorCarimbo;

/**
 * Ambiente dos testes XML: AC de teste com LCRs servidas em 127.0.0.1, a TSA substituta (stubs.tsa) e o signatário
 * num PKCS#12; o mesmo servidor HTTP atende, como proxy, pedidos de políticas (static/politicas do classpath).
 */
public final class AmbienteXmlTeste implements AutoCloseable {

	/**
	 * Sample document shared by the tests: the two item elements carry Id attributes (i1, i2) so
	 * they can be signed by reference, while total has none, which the node-selection error test
	 * relies on.
	 */
	public static final String DOCUMENTO = "<?xml version=\"1.0\"?><nota xmlns=\"urn:teste\"><!-- nota --><item Id=\"i1\">um</item>"
			+ "<item Id=\"i2\">dois</item><total>3</total></nota>";

	public final PkiTeste pki;
	public final PkiTeste.Entidade signatario;
	public final IRepositorio repositorio;
	public final X509Certificado certificado;
	/**
	 * Path-to-content map handed to the HTTP server; the constructor puts the root and AC CRLs
	 * here under PkiTeste's paths.
	 */
	public final Map<String, byte[]> arquivos = new HashMap<>();
	private final HttpServer web;
	private final ServidorCarimbo tsa;
	private final int portaTsa;

	public AmbienteXmlTeste() throws Exception {
		// The server has to start first because its port forms the base URL passed to the PKI, and
		// the CRLs can be added only after the PKI exists to produce them.
		web = br.com.seldetra.signer.cms.AmbienteCms.servidorArquivos(arquivos);
		pki = new PkiTeste(getUrl("/"), null);
		signatario = pki.emitirPessoa("Fulano de Tal", "12345678901", "fulano@teste.br");
		arquivos.put(PkiTeste.LCR_RAIZ, pki.lcr(pki.raiz).getEncoded());
		arquivos.put(PkiTeste.LCR_AC, pki.lcr(pki.ac).getEncoded());
		PkiTeste.Entidade entidadeTsa = pki.emitirTSA("TSA de Teste");
		tsa = new ServidorCarimbo(entidadeTsa.getChavePrivada(), entidadeTsa.cadeia, null);
		// Port 0 lets the system choose a free port; the port actually bound is kept for
		// novoCarimbador.
		portaTsa = tsa.iniciarHttp("127.0.0.1", 0);
		// The signer's key and chain are written out as PKCS#12 bytes and read back through
		// RepositorioArquivo, so signing goes through the same repository path as a keystore file.
		KeyStore ks = PkiTeste.keyStore("PKCS12", "fulano", signatario, PkiTeste.SENHA);
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		ks.store(p12, PkiTeste.SENHA.toCharArray());
		repositorio = new RepositorioArquivo(TipoRepositorioArquivo.PKCS12, new ByteArrayInputStream(p12.toByteArray()), PkiTeste.SENHA);
		// Takes the first certificate the repository lists; the tests pass it to
		// ContextoAssinaturaXML as the signing certificate.
		certificado = repositorio.getTodosCertificados().get(0);
	}

	public String getUrl(String caminho) {
		return "http://127.0.0.1:" + web.getAddress().getPort() + caminho;
	}

	public int getPortaHttp() {
		return web.getAddress().getPort();
	}

	/** Contexto do assinador: repositório do signatário, LCRs baixadas da AC de teste e a TSA substituta. */
	public ContextoAssinador novoContextoAssinador() throws Exception {
		ContextoAssinador contexto = new ContextoAssinador();
		contexto.setRepositorio(repositorio);
		// Chain download is off while CRL download is on, so revocation data is fetched from the
		// CRLs the test AC publishes.
		contexto.setObterCadeiaOnline(false);
		contexto.setObterLCROnline(true);
		// A mutable set holding one stub-TSA stamper; each call builds a new stamper.
		contexto.setCarimbadoras(new HashSet<>(Collections.singleton(novoCarimbador())));
		return contexto;
	}

	/** Carimbador HTTP apontado para a TSA substituta. */
	public CarimbadorHTTP novoCarimbador() throws Exception {
		CarimbadorHTTP carimbador = new CarimbadorHTTP();
		carimbador.setServidor("http://127.0.0.1:" + portaTsa + "/");
		return carimbador;
	}

	public static byte[] lerRecurso(String nome) throws java.io.IOException {
		try (InputStream in = AmbienteXmlTeste.class.getClassLoader().getResourceAsStream(nome)) {
			// Returns null when the classpath resource does not exist instead of throwing.
			return in == null ? null : in.readAllBytes();
		}
	}

	public static Document ler(byte[] xml) throws Exception {
		DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookups done here and in
		// the tests.
		fabrica.setNamespaceAware(true);
		return fabrica.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/**
	 * Valida todas as ds:Signature do documento com o validador XML-DSig do JDK (chave do X509Data; referências externas
	 * resolvidas para {@code destacado}). Retorna quantas foram validadas.
	 */
	public static int validarComJdk(byte[] xml, byte[] destacado) throws Exception {
		Document documento = ler(xml);
		// All elements are gathered once so that every Id attribute can be registered in each
		// signature's context below.
		NodeList elementos = documento.getElementsByTagName("*");
		NodeList assinaturas = documento.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		XMLSignatureFactory fabrica = XMLSignatureFactory.getInstance("DOM");
		for (int i = 0; i < assinaturas.getLength(); i++) {
			// The key selector returns the public key of the first X509Certificate found in any
			// X509Data of the KeyInfo, with no chain check, and returns null when there is none.
			DOMValidateContext contexto = new DOMValidateContext(new KeySelector() {
				@Override
				public KeySelectorResult select(javax.xml.crypto.dsig.keyinfo.KeyInfo keyInfo, Purpose proposito,
						javax.xml.crypto.AlgorithmMethod metodo, javax.xml.crypto.XMLCryptoContext c) {
					for (Object dado : keyInfo.getContent()) {
						if (dado instanceof X509Data) {
							for (Object x : ((X509Data) dado).getContent()) {
								if (x instanceof java.security.cert.X509Certificate) {
									final PublicKey chave = ((java.security.cert.X509Certificate) x).getPublicKey();
									return () -> chave;
								}
							}
						}
					}
					return null;
				}
			}, assinaturas.item(i));
			// Without a DTD the Id attributes are not ID-typed, so each is registered on the
			// context; otherwise same-document references such as #i1 could not be resolved.
			for (int j = 0; j < elementos.getLength(); j++) {
				Element e = (Element) elementos.item(j);
				if (e.hasAttribute("Id")) {
					contexto.setIdAttributeNS(e, null, "Id");
				}
			}
			// For detached signatures, empty and fragment URIs go to the default dereferencer and
			// any other URI is answered with the destacado bytes instead of being fetched; for
			// example, a reference to the server's /nota.xml is checked against DOCUMENTO's bytes.
			if (destacado != null) {
				contexto.setURIDereferencer((referencia, c) -> referencia.getURI().isEmpty() || referencia.getURI().startsWith("#")
						? fabrica.getURIDereferencer().dereference(referencia, c)
						: new OctetStreamData(new ByteArrayInputStream(destacado)));
			}
			XMLSignature assinatura = fabrica.unmarshalXMLSignature(contexto);
			// On failure the message gives the signature-value result and each reference's URI
			// with its result, which shows whether a digest or the signature itself failed.
			if (!assinatura.validate(contexto)) {
				StringBuilder motivo = new StringBuilder("assinatura " + i + " inválida: valor=" + assinatura.getSignatureValue().validate(contexto));
				for (Object r : assinatura.getSignedInfo().getReferences()) {
					motivo.append(", ").append(((Reference) r).getURI()).append('=').append(((Reference) r).validate(contexto));
				}
				throw new AssertionError(motivo.toString());
			}
		}
		// Returns how many signatures were found, all of which passed; it is zero when the
		// document has none.
		return assinaturas.getLength();
	}

	@Override
	public void close() {
		// Stops the stub TSA, then the HTTP server with no delay.
		tsa.parar();
		web.stop(0);
	}
}

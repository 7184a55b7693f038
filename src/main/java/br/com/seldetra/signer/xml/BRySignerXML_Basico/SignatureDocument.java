/*
 * Holds the DOM that the signer works on, built in one of three ways: by parsing a
 * FileHandlerOutputStream, by copying a Node into a fresh Document, or by wrapping an existing
 * Document. The XPath evaluator and DocumentBuilder used on it are kept alongside. Only the stream
 * constructor then finds the XMLDSig Signature elements, wraps each in an XAdESSignature, and
 * derives the format from where they sit and what their Object elements hold. serializeToStream
 * writes the DOM through a JAXP Transformer into a temporary FileHandlerOutputStream and returns
 * an input stream over it, and closeStreams later closes that temporary stream and outputStream.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.ObjectType;
import br.com.seldetra.signer.xml.util.FormatoAssinatura;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Documento XML que o assinador deve assinar.
 */

public final class SignatureDocument {

	/**
	 * DOM being signed; the stream constructor and parseStream replace it, while the Document
	 * constructor stores the caller's instance without copying it.
	 */
	public Document document;
	/**
	 * Temporary file holding the last serialization, replaced on each write by serializeToStream
	 * or saveToTempFile and closed by closeStreams.
	 */
	private FileHandlerOutputStream tempStream;
	/**
	 * No constructor assigns this field, not even the one taking a stream; only setOutputStream
	 * does, and closeStreams closes it.
	 */
	public FileHandlerOutputStream outputStream;

	/**
	 * Evaluates the Signature and Reference lookups; each constructor substitutes a new
	 * XPathFactory evaluator when given null.
	 */
	private XPath xpath;


	/**
	 * Parser for stream input; each constructor falls back to createDocumentBuilder when given
	 * null.
	 */
	private DocumentBuilder documentBuilder;
	/**
	 * Set by findSignatureNodes when the root is not a Signature, meaning signatures were searched
	 * among descendants; detectFormat then treats any found signature as enveloped and skips the
	 * detached default.
	 */
	private boolean wildcardSearch;
	/**
	 * Formato da assinatura que este documento ira assinar
	 */
	public FormatoAssinatura format;
	/**
	 * Elementos Signature do documento;
	 */
	public final List<XAdESSignature> signatures;

	/**
	 * Leaves document, xpath and documentBuilder null and format unset, so document must be filled
	 * before any lookup here, since each one dereferences it.
	 */
	public SignatureDocument() {
		signatures = new ArrayList<XAdESSignature>();
	}

	/**
	 * Build a SignatureDocument by parsing the content of a FileHandlerOutputStream with a DocumentBuilder documentBuilder.
	 *
	 * @param outputStream    Stream holding the XML to be parsed.
	 * @param xpath           XPath evaluator that will be used during the signing.
	 * @param documentBuilder DocumentBuilder that will parse the XML.
	 */

	public SignatureDocument(FileHandlerOutputStream outputStream, XPath xpath, DocumentBuilder documentBuilder) throws ExcecaoXML {
		signatures = new ArrayList<XAdESSignature>();
		if (xpath != null) {
			this.xpath = xpath;
		} else {
			this.xpath = XPathFactory.newInstance().newXPath();
		}
		if (documentBuilder != null) {
			this.documentBuilder = documentBuilder;
		} else {
			this.documentBuilder = createDocumentBuilder();
		}
		// The first parse hands the parser raw bytes, so it takes the encoding from the XML
		// declaration or byte order mark.
		InputStream inputStream = outputStream.getInputStream();
		try {
			this.document = this.documentBuilder.parse(inputStream);
			inputStream.close();
		} catch (SAXException e) {
			// Problema com o encoding
			try {
				// The first stream may be partly consumed, so it is closed and a fresh one is
				// opened for the retry.
				inputStream.close();
				inputStream = outputStream.getInputStream();
				// The retry forces UTF-8 decoding through a Reader, for input whose bytes did not
				// parse under the declared or detected encoding.
				InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
				InputSource is = new InputSource(isr);
				is.setEncoding("UTF-8");
				this.document = this.documentBuilder.parse(is);
				inputStream.close();
			} catch (Exception ex) {
				// A failed retry and any non-SAX failure of the first attempt both end in the same
				// ExcecaoXML key, with the stream closed quietly.
				IOUtils.closeQuietly(inputStream);
				throw new ExcecaoXML("excecao.signer.xml.documento.parsing", ex);
			}
		} catch (Exception e) {
			IOUtils.closeQuietly(inputStream);
			throw new ExcecaoXML("excecao.signer.xml.documento.parsing", e);
		}
		// Runs only after a successful parse, filling signatures and format from the new DOM.
		this.detectFormat();
	}

	/**
	 * Build a SignatureDocument based in a Node node contained in Document document to be parsed by a DocumentBuilder documentBuilder.
	 *
	 * @param node            Node to add to the Document document.
	 * @param xpath           XPath evaluator that will be used during the signing.
	 * @param documentBuilder DocumentBuilder that will parse the XML.
	 * @throws ExcecaoXML to be treated during the signature.
	 */

	public SignatureDocument(Node node, XPath xpath, DocumentBuilder documentBuilder) throws ExcecaoXML {
		signatures = new ArrayList<XAdESSignature>();
		if (documentBuilder != null) {
			this.documentBuilder = documentBuilder;
		} else {
			this.documentBuilder = createDocumentBuilder();
		}

		// The node is deep-copied with importNode because DOM forbids appending a node owned by
		// another document; the caller's node is left in its own document.
		this.document = this.documentBuilder.newDocument();
		Node nodeToSign = this.document.importNode(node, true);
		this.document.appendChild(nodeToSign);

		// Unlike the stream constructor, no detection runs here, so signatures stays empty and
		// format stays null.
		if (xpath != null) {
			this.xpath = xpath;
		} else {
			this.xpath = XPathFactory.newInstance().newXPath();
		}
	}

	/**
	 * Build a SignatureDocument based in a Document document.
	 *
	 * @param document        Document to be parsed.
	 * @param xpath           XPath evaluator that will be used during the signing.
	 * @param documentBuilder DocumentBuilder that will parse the Document.
	 * @throws ExcecaoXML to be treated during the signature.
	 */

	public SignatureDocument(Document document, XPath xpath, DocumentBuilder documentBuilder) throws ExcecaoXML {
		signatures = new ArrayList<XAdESSignature>();
		if (xpath != null) {
			this.xpath = xpath;
		} else {
			this.xpath = XPathFactory.newInstance().newXPath();
		}

		if (documentBuilder != null) {
			this.documentBuilder = documentBuilder;
		} else {
			this.documentBuilder = createDocumentBuilder();
		}

		// The caller's Document is shared, so edits made through this object show in it;
		// signatures and format are not detected.
		this.document = document;
	}


	/**
	 * Examples: a root ds:Signature whose first signature has an Object holding
	 * non-QualifyingProperties content gives ENVELOPING; a root ds:Signature whose Objects hold
	 * only QualifyingProperties, or that has no Objects, gives DETACHED; a Signature nested under
	 * another root gives ENVELOPED; a non-Signature root without any Signature leaves format null.
	 */
	private void detectFormat() throws ExcecaoXML {
		// Must run before the wildcardSearch test below, since findSignatureNodes sets that flag.
		List<Node> signatureNodes = this.findSignatureNodes();
		for (int i = 0; i < signatureNodes.size(); i++) {
			this.signatures.add(new XAdESSignature(signatureNodes.get(i), false));
		}
		if (!this.wildcardSearch) {
			if (!this.signatures.isEmpty()) {
				if (this.format == null) {

					boolean containsElementObjects = false;
					boolean containsJAXBElementObjects = false;
					boolean containsOtherObjects = false;
					// Only the first signature's Objects are inspected, and the loop stops at the
					// first Object whose first content item qualifies.
					for (ObjectType ot : this.signatures.get(0).signature.getObject()) {

						// Elemento
						if (!ot.getContent().isEmpty() && ot.getContent().get(0) instanceof Element
								&& !((Element) ot.getContent().get(0)).getLocalName().equals(SignatureQNames.QUALIFYING_PROPERTIES.getLocalPart())) {
							this.format = FormatoAssinatura.ENVELOPING;
							containsElementObjects = true;
						} else if (!ot.getContent().isEmpty() && ot.getContent().get(0) instanceof JAXBElement
								&& !((JAXBElement) ot.getContent().get(0)).getName().equals(SignatureQNames.QUALIFYING_PROPERTIES)) {
							this.format = FormatoAssinatura.ENVELOPING;
							containsJAXBElementObjects = true;
						} else if (!ot.getContent().isEmpty() && ot.getContent().get(0).getClass().getName().contains("TextImpl")) {
							// Text content is recognised by its runtime class name containing
							// "TextImpl", not by a DOM type check.
							this.format = FormatoAssinatura.ENVELOPING;
							containsOtherObjects = true;
						}

						if (containsElementObjects || containsJAXBElementObjects || containsOtherObjects) {
							break;
						}
					}
				}
			}
		} else if (!signatureNodes.isEmpty()) {
			// Any Signature found below a non-Signature root means enveloped, whatever its Objects
			// hold.
			this.format = FormatoAssinatura.ENVELOPED;
		}
		// With wildcardSearch set and no Signature found, format stays null rather than becoming
		// DETACHED.
		if (this.format == null && !this.wildcardSearch) {
			this.format = FormatoAssinatura.DETACHED;
		}

	}

	/**
	 * Repeats detectFormat's scan over the first signature's Objects, returning whether any Object
	 * qualifies and setting format to ENVELOPING as a side effect. signatures must not be empty,
	 * since get(0) on an empty list throws IndexOutOfBoundsException.
	 */
	private boolean hasEnvelopingContent() {
		boolean containsElementObjects = false;
		boolean containsJAXBElementObjects = false;
		boolean containsOtherObjects = false;
		for (ObjectType ot : this.signatures.get(0).signature.getObject()) {

			// Elemento
			if (!ot.getContent().isEmpty() && ot.getContent().get(0) instanceof Element
					&& !((Element) ot.getContent().get(0)).getLocalName().equals(SignatureQNames.QUALIFYING_PROPERTIES.getLocalPart())) {
				this.format = FormatoAssinatura.ENVELOPING;
				containsElementObjects = true;
			} else if (!ot.getContent().isEmpty() && ot.getContent().get(0) instanceof JAXBElement
					&& !((JAXBElement) ot.getContent().get(0)).getName().equals(SignatureQNames.QUALIFYING_PROPERTIES)) {
				this.format = FormatoAssinatura.ENVELOPING;
				containsJAXBElementObjects = true;
			} else if (!ot.getContent().isEmpty() && ot.getContent().get(0).getClass().getName().contains("TextImpl")) {
				this.format = FormatoAssinatura.ENVELOPING;
				containsOtherObjects = true;
			}

			if (containsElementObjects || containsJAXBElementObjects || containsOtherObjects) {
				break;
			}
		}
		return containsElementObjects || containsJAXBElementObjects || containsOtherObjects;
	}

	/**
	 * Tests one Object: true, with format set to ENVELOPING, when its first content item is a DOM
	 * Element whose local name differs from QualifyingProperties; the namespace is not compared.
	 */
	private boolean checkElementContent(ObjectType ot) {
		if (!ot.getContent().isEmpty() && ot.getContent().get(0) instanceof Element
				&& !((Element) ot.getContent().get(0)).getLocalName().equals(SignatureQNames.QUALIFYING_PROPERTIES.getLocalPart())) {
			this.format = FormatoAssinatura.ENVELOPING;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same test for JAXBElement content, compared by full QName, so only a matching namespace and
	 * local part exclude it.
	 */
	private boolean checkJaxbContent(ObjectType ot) {
		if (!ot.getContent().isEmpty() && ot.getContent().get(0) instanceof JAXBElement
				&& !((JAXBElement) ot.getContent().get(0)).getName().equals(SignatureQNames.QUALIFYING_PROPERTIES)) {
			this.format = FormatoAssinatura.ENVELOPING;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same test for content whose class name contains "TextImpl"; an empty content list gives
	 * false in all three checks.
	 */
	private boolean checkTextContent(ObjectType ot) {
		if (!ot.getContent().isEmpty() && ot.getContent().get(0).getClass().getName().contains("TextImpl")) {
			this.format = FormatoAssinatura.ENVELOPING;
			return true;
		} else {
			return false;
		}
	}

	private List<Node> findSignatureNodes() throws ExcecaoXML {
		List<Node> arrayList = new ArrayList<Node>();

		// Picks a root-only or a descendant search; for example, a document starting with a
		// comment followed by <ds:Signature> yields "Signature" and a root-only search.
		String rootLocalName = this.getRootLocalName();
		String expression;

		try {
			NodeList list;

			// Signature is root element
			if (rootLocalName.equals(SignatureQNames.SIGNATURE.getLocalPart())) {
				// Matching on local-name() and namespace-uri() finds the element whatever prefix
				// it uses.
				expression = "/*[local-name()='Signature' and namespace-uri()='"
						+ XmlNamespace.XMLDSIG.namespaceUri + "']";
				list = (NodeList) this.xpath.evaluate(expression, this.document,

						XPathConstants.NODESET);
			}
			// Signature is inner Element
			else {
				// The descendant search returns Signatures at any depth in document order,
				// including ones nested inside other signatures.
				expression = "//*[local-name()='Signature' and namespace-uri()='"
						+ XmlNamespace.XMLDSIG.namespaceUri + "']";
				list = (NodeList) this.xpath.evaluate(expression, this.document,

						XPathConstants.NODESET);

				this.wildcardSearch = true;
			}

			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				// Skips Signatures whose parent's local name is CounterSignature in any case, so
				// countersignatures are not counted as top-level; a root Signature's parent is the
				// Document, whose null local name never matches.
				if (!"CounterSignature".equalsIgnoreCase(node.getParentNode().getLocalName())) {
					arrayList.add(node);
				}
			}
		} catch (XPathExpressionException e) {
			throw new ExcecaoXML(e);
		}
		return arrayList;
	}

	/**
	 * Find a Reference Node whose URI points to external content (not empty and not starting with '#').
	 *
	 * @return The Node containing the external reference, or null if none is found.
	 */
	public final Node findExternalReference() {
		Node node = null;

		// Example: URI="contrato.pdf" matches, while URI="#obj-1", URI="" and a Reference with no
		// URI do not, since a missing attribute has string length zero.
		String expression = "//*[local-name()='Reference' and namespace-uri()='"
				+ XmlNamespace.XMLDSIG.namespaceUri
				+ "' and not(starts-with(@URI,'#')) and string-length(@URI)!=0]";
		try {
			// NODE yields only the first match in document order; an evaluation error is reported
			// as null, the same as no match.
			node = (Node) this.xpath.evaluate(expression, this.document, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			node = null;
		}

		return node;
	}


	/**
	 * Returns the live list, so a caller's changes alter this document's signature set.
	 */
	private List<XAdESSignature> getSignatures() {
		return this.signatures;
	}

	/**
	 * Skips leading nodes whose local name is null, such as comments, processing instructions or a
	 * doctype, to reach the root element; returns null when no top-level node has one.
	 */
	private String getRootLocalName() {
		Node node = this.document.getFirstChild();
		String localName = node.getLocalName();
		Node sibling = node.getNextSibling();
		while (localName == null && sibling != null) {
			localName = sibling.getLocalName();
			sibling = sibling.getNextSibling();
		}
		return localName;
	}

    /**
     * Same two-attempt parse as the stream constructor, but it neither reruns detectFormat nor
     * clears signatures, so those still describe the previous DOM.
     */
    private void parseStream (FileHandlerOutputStream outputStream) throws ExcecaoXML {
        InputStream inputStream = outputStream.getInputStream();
        try {
			this.document = this.documentBuilder.parse(inputStream);
			inputStream.close();
		} catch (SAXException e) {
			// Problema com o encoding
			try {
				inputStream.close();
				inputStream = outputStream.getInputStream();
				InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
				InputSource is = new InputSource(isr);
				is.setEncoding("UTF-8");
				this.document = this.documentBuilder.parse(is);
				inputStream.close();
			} catch (Exception ex) {
				IOUtils.closeQuietly(inputStream);
				throw new ExcecaoXML("excecao.signer.xml.documento.parsing", ex);
			}
		} catch (Exception e) {
			IOUtils.closeQuietly(inputStream);
			throw new ExcecaoXML("excecao.signer.xml.documento.parsing", e);
		}
	}

	private Document getDocument() {
		return this.document;
	}

	private FormatoAssinatura getFormat() {
		return this.format;
	}

	/**
	 * The only writer of outputStream; a previous stream is replaced without being closed.
	 */
	private void setOutputStream(FileHandlerOutputStream outputStream) {
		this.outputStream = outputStream;
	}

	private FileHandlerOutputStream getOutputStream() {
		return this.outputStream;
	}

	/**
	 * Namespace awareness is required because the XPath local-name() and namespace-uri() tests and
	 * the getLocalName calls rely on it; without it getLocalName returns null.
	 */
	private static DocumentBuilder createDocumentBuilder() throws ExcecaoXML {

		try {
			DocumentBuilderFactory factory;
			factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Stops the parser from loading DTD grammars or external DTD files; these are Apache
			// parser feature names, and a factory that rejects any of them makes this method throw
			// ExcecaoXML.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Impede a resolucao de entidades externas (XXE)
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return factory.newDocumentBuilder();
		} catch (Exception e) {
			throw new ExcecaoXML("excecao.signer.xml.documento", e);
		}
	}

	/**
	 * Metódo que serializa o Documento para dentro de um InputStream.
	 *
	 * @param transformerFactory TransformerFactory que sera utilizada no momento da persistencia dos dados. Caso nulo o método cria um default
	 *                           (Xalan).
	 * @throws ExcecaoXML lança uma exceção para ser tratada durante o metodo.
	 */

	public final InputStream serializeToStream (TransformerFactory transformerFactory) throws ExcecaoXML {
		// Every call writes a fresh temporary stream and replaces tempStream.
		try {
			this.tempStream = new FileHandlerOutputStream("bry-xml-");
			TransformerFactory factory = transformerFactory;
			if (factory == null) {
				// When no factory is given, this sets the JVM-wide
				// javax.xml.transform.TransformerFactory property to the XSLTC implementation,
				// which also affects every later TransformerFactory.newInstance call in the
				// process.
				System.setProperty("javax.xml.transform.TransformerFactory",
						"org.apache.xalan.xsltc.trax.TransformerFactoryImpl");
				factory = TransformerFactory.newInstance();
			}
			Transformer transformer = factory.newTransformer();
			// Keeps the encoding from the parsed declaration, or UTF-8 when there was none, as
			// with a DOM built by the Node constructor.
			String encoding = this.document.getXmlEncoding();
			if (encoding == null) {
				encoding = "UTF-8";
			}
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			// Sets standalone on the DOM itself, so the change remains after serialization.
			this.document.setXmlStandalone(true);
			transformer.transform(new DOMSource(this.document), new StreamResult(this.tempStream));
		} catch (Exception e) {
			throw new ExcecaoXML("excecao.signer.xml.documento.salvar_local", e);
		}

		// The reader is obtained before the temporary writer is closed; tempStream keeps its
		// reference, so closeStreams closes it again quietly.
		InputStream inputStream = tempStream.getTempInputStream();

		this.tempStream.closeQuietly();

		return inputStream;
	}

	/**
	 * Matches on namespace URI and local name, ignoring the prefix, and the returned NodeList is
	 * live.
	 */
	private NodeList getElementsByName(QName elementName) {
		return this.document.getElementsByTagNameNS(elementName.getNamespaceURI(), elementName.getLocalPart());
	}

	/**
	 * Writes only when no temporary copy exists yet or saveAgain is true; otherwise the earlier
	 * copy is kept even if the DOM changed since. The body mirrors serializeToStream but returns
	 * nothing and leaves tempStream open.
	 */
	private void saveToTempFile(boolean saveAgain, TransformerFactory transformerFactory) throws ExcecaoXML {
		if (this.tempStream == null || saveAgain) {
			try {
				this.tempStream = new FileHandlerOutputStream("bry-xml-");
				TransformerFactory factory = transformerFactory;
				if (factory == null) {
					System.setProperty("javax.xml.transform.TransformerFactory",
							"org.apache.xalan.xsltc.trax.TransformerFactoryImpl");
					factory = TransformerFactory.newInstance();
				}
				Transformer transformer = factory.newTransformer();
				String encoding = this.document.getXmlEncoding();
				if (encoding == null) {
					encoding = "UTF-8";
				}
				transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
				this.document.setXmlStandalone(true);
				transformer.transform(new DOMSource(this.document), new StreamResult(this.tempStream));
			} catch (Exception e) {
				throw new ExcecaoXML("excecao.signer.xml.documento.salvar_local", e);
			}
		}
	}

	/**
	 * Uses the same fallback as serialization: the declared encoding, or UTF-8 when there is none.
	 */
	private String getEncoding() {
		String encoding = this.document.getXmlEncoding();
		if (encoding == null) {
			encoding = "UTF-8";
		}
		return encoding;
	}

	/**
	 * Fecha todos os Streams auxiliares do Documento.
	 */
	public final void closeStreams() {
		// Either stream may never have been set, hence the null checks; the references are not
		// cleared, so a later saveToTempFile without saveAgain still skips rewriting.
		if (this.tempStream != null) {
			this.tempStream.closeQuietly();
		}
		if (this.outputStream != null) {
			this.outputStream.closeQuietly();
		}
	}
}

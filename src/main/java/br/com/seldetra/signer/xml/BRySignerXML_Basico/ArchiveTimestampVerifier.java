package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import br.com.seldetra.signer.xml.schema.ReferenceType;
import br.com.seldetra.signer.xml.util.FormatoAssinatura;
import br.com.seldetra.signer.xml.util.TipoCanonicalizador;

import com.sun.org.apache.xml.internal.security.signature.XMLSignatureInput;

import java.security.MessageDigest;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.apache.commons.io.IOUtils;
import org.jcp.xml.dsig.internal.dom.ApacheData;
import org.jcp.xml.dsig.internal.dom.ApacheNodeSetData;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class ArchiveTimestampVerifier.
 */
public final class ArchiveTimestampVerifier extends TimestampVerifier {

	/** The transformador. */
	private final XmlDsigTransforms transformador = new XmlDsigTransforms();
	
	/** The xpath. */
	private final XPath xpath = XPathFactory.newInstance().newXPath();

	/** The document builder. */
	private DocumentBuilder documentBuilder;

	/**
	 * Instantiates a new timestamp digest verifier.
	 *
	 * @param statusAssinatura the status assinatura
	 * @param contexto the contexto
	 * @param dados the dados
	 * @param politica the politica
	 * @param gerenciadorCadeia the gerenciador cadeia
	 * @param ctxVerificacao the ctx verificacao
	 */
	public ArchiveTimestampVerifier(StatusAssinaturaAbstract statusAssinatura, SignatureDocument contexto, XAdESSignature dados,
			PoliticaAssinatura politica, GerenciadorDeCadeiaELCR gerenciadorCadeia, ContextoVerificacao ctxVerificacao) {
		// The chain manager and verification context are passed up so the base class can build its
		// token checker for the ArchiveTimeStamp element.
		super(statusAssinatura, contexto, dados, politica, gerenciadorCadeia, ctxVerificacao);

		criarDocumentBuilder();
	}

	/**
	 * Obtem element name.
	 *
	 * @return the element name
	 */
	@Override
	protected final String getNomeElemento() {
		return SignatureQNames.ARCHIVE_TIME_STAMP.getLocalPart();
	}

	/**
	 * Obtem timestamps.
	 *
	 * @return the timestamps
	 */
	@Override
	protected final List<Object> getCarimbos() {
		return dados.getArchiveTimeStamps();
	}

	/**
	 * Obtem bytes of timestamp.
	 *
	 * @param timeStamp the time stamp
	 * @return the byte[]
	 */
	@Override
	protected final byte[] obterBytesCarimbo(StatusCarimbo timeStamp) {
		// Only a status that holds a token gets a digest; otherwise null is handed to the checker
		// as the bytes to compare.
		if (timeStamp.getCarimbo() != null) {
			return calcularDigestCarimbo(timeStamp);
		}

		return null;
	}

	/**
	 * Calculate Digest of TimeStampToken / ATS.
	 *
	 * @param tst the TimeStampToken ou ATS
	 * @return the byte[]
	 */
	private byte[] calcularDigestCarimbo(StatusCarimbo tst) {
		try {
			// The hash algorithm is read from the token's own TSTInfo, so the recomputed value is
			// comparable with the hash the token carries. The provider is requested by the name
			// "BC".
			MessageDigest digest = MessageDigest.getInstance(tst.getCarimbo().getTSTInfo().getAlgoritmoHash().toString(), "BC");

			// One canonicalization method, taken from SignedInfo, is used for every element hashed
			// below.
			TipoCanonicalizador canonicalizador = TipoCanonicalizador
					.fromUriAlgoritmo(dados.signature.getSignedInfo().getCanonicalizationMethod().getAlgorithm());

			// References from SignedInfo
			for (ReferenceType reference : dados.signature.getSignedInfo().getReference()) {
				// Reference bytes are fed in SignedInfo order. A null result makes update throw,
				// and the whole method then returns null.
				digest.update(obterBytesReferencia(reference));
			}

			// SignedInfo
			digest.update(canonicalizarElemento(SignatureQNames.SIGNED_INFO, canonicalizador));

			// SignatureValue
			digest.update(canonicalizarElemento(SignatureQNames.SIGNATURE_VALUE, canonicalizador));

			// KeyInfo
			digest.update(canonicalizarElemento(SignatureQNames.KEY_INFO, canonicalizador));

			// The order of updates is part of the value: references, SignedInfo, SignatureValue,
			// KeyInfo, unsigned properties, then Object contents. Any of SignedInfo,
			// SignatureValue or KeyInfo missing gives null bytes, so the digest fails.
			NodeList dsiglist = dados.signature.getNodoOriginal().getChildNodes();

			// Unsigned Elements
			for (int dsigIndex = 0; dsigIndex < dsiglist.getLength(); dsigIndex++) {
				// The path
				// Object/QualifyingProperties/UnsignedProperties/UnsignedSignatureProperties is
				// matched by local name only, without namespace checks.
				if ("Object".equals(dsiglist.item(dsigIndex).getLocalName())) {
					NodeList objectlist = dsiglist.item(dsigIndex).getChildNodes();
					for (int objectIndex = 0; objectIndex < objectlist.getLength(); objectIndex++) {
						if ("QualifyingProperties".equals(objectlist.item(objectIndex).getLocalName())) {
							NodeList qualifyinglist = objectlist.item(objectIndex).getChildNodes();
							for (int qualIndex = 0; qualIndex < qualifyinglist.getLength(); qualIndex++) {
								if ("UnsignedProperties".equals(qualifyinglist.item(qualIndex).getLocalName())) {
									NodeList unsignedpropertieslist = qualifyinglist.item(qualIndex).getChildNodes();
									for (int unsignedIndex = 0; unsignedIndex < unsignedpropertieslist.getLength(); unsignedIndex++) {
										if ("UnsignedSignatureProperties"
												.equals(unsignedpropertieslist.item(unsignedIndex).getLocalName())) {
											NodeList unsignedslist = unsignedpropertieslist.item(unsignedIndex).getChildNodes();
											for (int unsIndex = 0; unsIndex < unsignedslist.getLength(); unsIndex++) {
												Node node = unsignedslist.item(unsIndex);
												// Every child except ArchiveTimeStamp elements is
												// hashed in document order. Text nodes have a null
												// local name, so they pass this test too.
												if (!"ArchiveTimeStamp".equals(node.getLocalName())) {
													byte[] c14nAttribute = XmlCanonicalizer.canonicalizeNode(node, canonicalizador);
													digest.update(c14nAttribute);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// Xml documento
			for (int dsigIndex = 0; dsigIndex < dsiglist.getLength(); dsigIndex++) {
				Node node = dsiglist.item(dsigIndex);

				if ("Object".equals(node.getLocalName())) {
					NodeList objectlist = node.getChildNodes();
					boolean contemQualifying = false;
					for (int objectIndex = 0; objectIndex < objectlist.getLength(); objectIndex++) {
						if ("QualifyingProperties".equals(objectlist.item(objectIndex).getLocalName())) {
							contemQualifying = true;
						}
					}
					// The Object holding QualifyingProperties is left out of this pass; any other
					// Object is hashed whole, once.
					if (!contemQualifying) {
						byte[] c14nObject = XmlCanonicalizer.canonicalizeNode(node, canonicalizador);
						digest.update(c14nObject);
					}
				}
			}

			return digest.digest();
		} catch (Exception e) {
			// Any failure, such as an unknown algorithm or a missing element, yields null instead
			// of an exception.
			return null;
		}
	}

	/**
	 * Canonicalizar elemento.
	 *
	 * @param element the element
	 * @param canonicalizador the canonicalizador
	 * @return the byte[]
	 */
	private byte[] canonicalizarElemento(QName element, TipoCanonicalizador canonicalizador) {
		try {
			NodeList assinaturaNodos = dados.signature.getNodoOriginal().getChildNodes();

			for (int i = 0; i < assinaturaNodos.getLength(); i++) {
				Node assinaturaNodo = assinaturaNodos.item(i);

				// Only direct children of the Signature node are searched, and the first match by
				// local name wins. The result is null when nothing matches or canonicalization
				// fails.
				if (element.getLocalPart().equals(assinaturaNodo.getLocalName())) {
					return XmlCanonicalizer.canonicalizeNode(assinaturaNodo, canonicalizador);
				}
			}

			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Obtem bytes of reference.
	 *
	 * @param reference the reference
	 * @return the byte[]
	 */
	private byte[] obterBytesReferencia(ReferenceType reference) {
		String URI = reference.getURI();
		String type = reference.getType();
		ApacheNodeSetData data;
		Node originalSignatureNode;

		// Referencia para documento completo
		if (contexto.format == FormatoAssinatura.DETACHED && type == null) {
			// A detached signature's reference without a Type is hashed over the stored raw data,
			// with no transforms applied.
			return contexto.outputStream.getData();
		} else if (URI.isEmpty()) {
			// URI vazia referencia o documento inteiro
			data = new ApacheNodeSetData(new XMLSignatureInput(contexto.document));

			originalSignatureNode = dados.signature.getNodoOriginal();
		} else {

			// Remove # (URI da referencia de um refType deve comecar por #)
			final String ID = URI.substring(1);

			// This binds $id to the URI without its first character, e.g. "#obj1" gives "obj1".
			// Any other variable resolves to null. It replaces any resolver set earlier on the
			// shared XPath field.
			this.xpath.setXPathVariableResolver(new XPathVariableResolver() {
				@Override
				public Object resolveVariable(QName variableName) {
					return "id".equals(variableName.getLocalPart()) ? ID : null;
				}
			});

			// Xpath que busca Id's em atributos que contenham sem sensibilidade a letra maiuscula e minuscula
			String xpath = "//*[@ID=$id] | //*[@Id=$id] | //*[@iD=$id] | //*[@id=$id]";

			// The first node in document order whose ID, Id, iD or id attribute equals the value
			// is taken, or null if there is none.
			Node content = avaliarXPath(contexto.document, xpath);

			data = new ApacheNodeSetData(new XMLSignatureInput(content));

			originalSignatureNode = dados.signature.getNodoOriginal();
		}
		Data transformedData;

		try {
			transformedData = transformador.applyTransforms(data, reference.getTransforms(), originalSignatureNode);

			byte[] bytes = null;

			// An octet stream is read whole. A node set is serialized and then canonicalized
			// inclusively. Any other result type returns null.
			if (transformedData instanceof OctetStreamData) {
				bytes = IOUtils.toByteArray(((OctetStreamData) transformedData).getOctetStream());
			} else if (transformedData instanceof ApacheData) {
				bytes = XmlCanonicalizer.canonicalizeBytes(((ApacheNodeSetData) transformedData).getXMLSignatureInput().getBytes(),
						TipoCanonicalizador.INCLUSIVO);
			}

			return bytes;
		} catch (Exception e) {
			// Transform or read failures return null, which makes the caller's digest fail.
			return null;
		}
	}

	/**
	 * aplica e avalia uma expressao XPATH em um nodo.
	 *
	 * @param doc the doc
	 * @param expressao the expressao
	 * @return the node
	 */
	private Node avaliarXPath(Node doc, String expressao) {
		try {
			// Only the first node of the match is returned. Expression errors also give null.
			Node XPathResult = (Node) xpath.evaluate(expressao, doc, XPathConstants.NODE);

			if (XPathResult == null) {
				return null;
			}

			return XPathResult;
		} catch (XPathExpressionException e) {
			return null;
		}
	}

	/**
	 * Instancia um DocumentBuilder.
	 *
	 * @return the document builder
	 */
	private static DocumentBuilder criarDocumentBuilder() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is on, and DTD grammar and external DTD loading are off. Any
			// failure returns null.
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return dbf.newDocumentBuilder();
		} catch (Exception e) {
			return null;
		}
	}
}

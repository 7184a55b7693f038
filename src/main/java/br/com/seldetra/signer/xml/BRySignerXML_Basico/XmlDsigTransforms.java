/*
 * Applies, in order, the Transform chain of an XML-DSig reference to a piece of signed data, and
 * each step's output becomes the next step's input. The data starts as an ApacheNodeSetData.
 * Canonicalization turns it into an OctetStreamData, and toNodeSetData turns bytes back into a
 * node set before an enveloped or XPath step. A single signing context is built per call and
 * shared by every step, so a namespace prefix set by an XPath step stays for later steps. The
 * Transforms DOM node passed in is changed: after each XPath step its first XPath child is
 * removed. The private static helpers split the same steps into one method each, dispatched by
 * applyTransform.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.TransformType;
import br.com.seldetra.signer.xml.schema.TransformsType;

import com.sun.org.apache.xml.internal.security.c14n.CanonicalizationException;
import com.sun.org.apache.xml.internal.security.c14n.InvalidCanonicalizerException;
import com.sun.org.apache.xml.internal.security.c14n.implementations.Canonicalizer20010315ExclOmitComments;
import com.sun.org.apache.xml.internal.security.c14n.implementations.Canonicalizer20010315ExclWithComments;
import com.sun.org.apache.xml.internal.security.c14n.implementations.Canonicalizer20010315OmitComments;
import com.sun.org.apache.xml.internal.security.c14n.implementations.Canonicalizer20010315WithComments;
import com.sun.org.apache.xml.internal.security.c14n.implementations.CanonicalizerBase;
import com.sun.org.apache.xml.internal.security.signature.XMLSignatureInput;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;

import javax.xml.bind.JAXBElement;
import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.jcp.xml.dsig.internal.dom.ApacheNodeSetData;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Classe que implementa as Transformações do XML Core.
 */
public final class XmlDsigTransforms {
	
	/**
	 * Used only to build the DOMSignContext in applyTransforms, since that constructor requires a
	 * KeySelector.
	 */
	private final KeySelector keySelector = new PublicKeySelector();

	/**
	 * Aplica as transformações do elemento Transforms sobre os dados.
	 */
	public final Data applyTransforms(Data data, TransformsType transforms, Node transformsNode) throws ExcecaoXML {
		// With null transforms the input data is returned as is.
		if (transforms != null) {
			try {

				// The first input must be an ApacheNodeSetData; any other type throws
				// ClassCastException, which is wrapped at the catch below.
				ApacheNodeSetData xmlDSigData = (ApacheNodeSetData) data;
				XMLSignatureInput inData = xmlDSigData.getXMLSignatureInput();

				// Pega o subNode dos dados de entrada
				Node node = inData.getSubNode();

				// Created once from the input's sub-node and reused by every transform in the
				// loop.
				final XMLCryptoContext context = new DOMSignContext(keySelector, node);

				for (TransformType transform : transforms.getTransform()) {
					final TransformType t = transform;

					// An algorithm URI with no DOM provider throws here, and that ends the whole
					// chain through the catch below.
					TransformService transformService = TransformService.getInstance(t.getAlgorithm(), "DOM");

					String algorithm = t.getAlgorithm();

					// Aplica o Envelopment Transform para remover o nó de
					// assinatura gerado previamente.
					if (algorithm.equals(TransformService.ENVELOPED)) {
						// Enveloped parameters are marshalled under transformsNode with no
						// context; earlier byte output is turned back into a node set first.
						transformService.marshalParams(new DOMStructure(transformsNode), null);
						data = transformService.transform(toNodeSetData(data), (DOMSignContext) context);
					} else {
						// Aplica as transformações presentes no próprio nó
						// com filtro XPATH
						if (algorithm.equals(TransformService.XPATH) && !t.getContent().isEmpty()) {
							// Takes the first JAXBElement in the transform content as the XPath
							// filter expression.
							JAXBElement<String> je = getFilterElement(t);
							String xPath = je.getValue();

							transformService.init(new XPathFilterParameterSpec(xPath));

							// Example: for "not(ancestor-or-self::ds:Signature)" there is no
							// "::Signature", "::" starts the prefix and ":Signature" ends it, so
							// the default prefix becomes "ds"; an unprefixed "::Signature" leaves
							// the context untouched.
							if (xPath.indexOf("::Signature") == -1) {
								int inicioDoisPontos = xPath.indexOf("::");
								int fimSignature = xPath.indexOf(":Signature");
								if (inicioDoisPontos >= 0 && fimSignature >= 0) {
									String defaultPrefix = xPath.substring(inicioDoisPontos + 2, fimSignature);
									context.setDefaultNamespacePrefix(defaultPrefix);
								}
							}

							// Writes the filter parameters as children of transformsNode, with the
							// prefix set just above.
							transformService.marshalParams(new DOMStructure(transformsNode), context);
 
							data = transformService.transform(toNodeSetData(data), context);

							// Removes the first XPath child found under transformsNode once the
							// transform has run.
							removeXPathNode(transformsNode);
						} else if (algorithm.equals(CanonicalizationMethod.EXCLUSIVE)
								|| algorithm.equals(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS)
								||
								// Adicionando suporte aos Algoritmo de
								// canonicalização XMLC14N
								algorithm.equals(CanonicalizationMethod.INCLUSIVE)
								|| algorithm.equals(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS)) {
							// Picks the canonicalizer implementation that matches the URI:
							// exclusive or inclusive, with or without comments.
							CanonicalizerBase canonicalizerBase;

							if (algorithm.equals(CanonicalizationMethod.EXCLUSIVE)) {
								canonicalizerBase = new Canonicalizer20010315ExclOmitComments();
							} else if (algorithm.equals(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS)) {
								canonicalizerBase = new Canonicalizer20010315ExclWithComments();
							} else if (algorithm.equals(CanonicalizationMethod.INCLUSIVE)) {
								canonicalizerBase = new Canonicalizer20010315OmitComments();
							} else if (algorithm.equals(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS)) {
								canonicalizerBase = new Canonicalizer20010315WithComments();
							} else {
								canonicalizerBase = null;
							}
							// Reads the input directly from the current data, with no
							// toNodeSetData conversion, so the data must still be a node set at
							// this step.
							inData = ((ApacheNodeSetData) data).getXMLSignatureInput();

							java.io.ByteArrayOutputStream saidaCanonica = new java.io.ByteArrayOutputStream();
							// The two exclusive variants are called through the overload that
							// takes an extra inclusive-namespace argument; the inclusive ones use
							// the three-argument call.
							if (canonicalizerBase instanceof Canonicalizer20010315ExclWithComments) {
								((Canonicalizer20010315ExclWithComments) canonicalizerBase)
										.engineCanonicalize(inData, "", saidaCanonica, false);
							} else if (canonicalizerBase instanceof Canonicalizer20010315ExclOmitComments) {
								((Canonicalizer20010315ExclOmitComments) canonicalizerBase)
										.engineCanonicalize(inData, "", saidaCanonica, false);
							} else {
								canonicalizerBase.engineCanonicalize(inData, saidaCanonica, false);
							}

							// The canonical bytes become an octet stream; a later enveloped or
							// XPath step turns them back into a node set.
							data = new OctetStreamData(new ByteArrayInputStream(saidaCanonica.toByteArray()));
						} else if (algorithm.equals(TransformService.BASE64)) {
							// Unlike the other branches, Base64 marshals its parameters under the
							// input's sub-node and transforms the data without conversion.
							transformService.marshalParams(new DOMStructure(node), (DOMSignContext) context);
							data = transformService.transform(data, context);
						}
					}
				}

			} catch (Exception ex) {
				// Any failure in any step is wrapped in ExcecaoXML and stops the remaining
				// transforms.
				throw new ExcecaoXML(ex);
			}
		}

		// Holds the last step's output; an algorithm that matches no branch leaves the data
		// unchanged.
		return data;
	}

	/**
	 * Checks are made in a fixed order: enveloped first, then any transform with content goes to
	 * the XPath filter whatever its URI, then canonicalization, then Base64; otherwise the data
	 * passes through.
	 */
	private static Data applyTransform(
			Node transformNode,
			Data data,
			Node node,
			XMLCryptoContext context,
			TransformType transformType,
			TransformService transformService
	) throws
			ExcecaoXML, MarshalException, IOException, TransformException, InvalidAlgorithmParameterException, InvalidCanonicalizerException, CanonicalizationException, ParserConfigurationException, SAXException {
		String algoritmo = transformType.getAlgorithm();

		// Aplica o Envelopment Transform para remover o nó de assinatura gerado previamente.
		if (algoritmo.equals(TransformService.ENVELOPED)) {
			return applyEnvelopedSignature(transformNode, data, context, transformService);
		}

		// Aplica as transformações presentes no próprio nó com filtro XPATH
		if (!transformType.getContent().isEmpty()) {
			return applyXPathFilter(transformNode, data, context, transformService, transformType);
		}

		// Adicionando suporte aos Algoritmo de canonicalização XMLC14N
		if (isCanonicalizationAlgorithm(algoritmo)) {
			return canonicalize(data, algoritmo);
		}

		// Base64 facilita a adoção de Dados Binários.
		if (algoritmo.equals(TransformService.BASE64)) {
			return applyBase64(data, node, context, transformService);
		}

		return data;
	}

	/**
	 * Turns byte input back into a node set before applying the enveloped transform with the given
	 * context.
	 */
	private static Data applyEnvelopedSignature(Node transformNode, Data data, XMLCryptoContext context, TransformService transformService) throws ExcecaoXML, MarshalException, IOException, TransformException {
		transformService.marshalParams(new DOMStructure(transformNode), null);
		return transformService.transform(toNodeSetData(data), context);
	}

	/**
	 * Same steps as the inline XPath branch: init with the filter, set the prefix, marshal,
	 * transform, then remove the XPath child of node.
	 */
	private static Data applyXPathFilter(
			Node node,
			Data data,
			XMLCryptoContext context,
			TransformService transformService,
			TransformType transformType
	) throws InvalidAlgorithmParameterException, ExcecaoXML, MarshalException, TransformException, IOException {
		JAXBElement<String> je = getFilterElement(transformType);
		String xpath = je.getValue();
		transformService.init(new XPathFilterParameterSpec(xpath));
		setNamespacePrefix(context, xpath);


		transformService.marshalParams(new DOMStructure(node), context);
		data = transformService.transform(toNodeSetData(data), context);

		removeXPathNode(node);
		return data;
	}

	/**
	 * Requires node-set data and returns the canonical form as an OctetStreamData held in memory.
	 */
	private static Data canonicalize(Data data, String algoritmo) throws CanonicalizationException {
		CanonicalizerBase canonicalizerBase = getCanonicalizer(algoritmo);
		XMLSignatureInput inData = ((ApacheNodeSetData) data).getXMLSignatureInput();

		java.io.ByteArrayOutputStream saidaCanonica = new java.io.ByteArrayOutputStream();
		if (canonicalizerBase instanceof Canonicalizer20010315ExclWithComments) {
			((Canonicalizer20010315ExclWithComments) canonicalizerBase).engineCanonicalize(inData, "", saidaCanonica, false);
		} else if (canonicalizerBase instanceof Canonicalizer20010315ExclOmitComments) {
			((Canonicalizer20010315ExclOmitComments) canonicalizerBase).engineCanonicalize(inData, "", saidaCanonica, false);
		} else {
			canonicalizerBase.engineCanonicalize(inData, saidaCanonica, false);
		}

		return new OctetStreamData(new ByteArrayInputStream(saidaCanonica.toByteArray()));
	}

	/**
	 * Passes the data to the transform unconverted, after marshalling parameters under node.
	 */
	private static Data applyBase64(Data data, Node node, XMLCryptoContext context, TransformService transformService) throws MarshalException, TransformException {
		transformService.marshalParams(new DOMStructure(node), context);
		return transformService.transform(data, context);
	}

	/**
	 * Maps each of the four canonicalization URIs to a new canonicalizer instance and returns null
	 * for any other URI.
	 */
	private static CanonicalizerBase getCanonicalizer(String algoritmo) {
		if (algoritmo.equals(CanonicalizationMethod.EXCLUSIVE)) {
			return new Canonicalizer20010315ExclOmitComments();
		} else if (algoritmo.equals(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS)) {
			return new Canonicalizer20010315ExclWithComments();
		} else if (algoritmo.equals(CanonicalizationMethod.INCLUSIVE)) {
			return new Canonicalizer20010315OmitComments();
		} else if (algoritmo.equals(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS)) {
			return new Canonicalizer20010315WithComments();
		}
		return null;
	}

	/**
	 * True for exactly the four URIs that getCanonicalizer maps.
	 */
	private static boolean isCanonicalizationAlgorithm(String algoritmo) {
		return algoritmo.equals(CanonicalizationMethod.EXCLUSIVE)
				|| algoritmo.equals(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS)
				|| algoritmo.equals(CanonicalizationMethod.INCLUSIVE)
				|| algoritmo.equals(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS);
	}

	/**
	 * Returns the first JAXBElement in the content, or null when the content has none.
	 */
	private static JAXBElement<String> getFilterElement(TransformType transformType) {
		JAXBElement<String> je = null;
		for (Object object : transformType.getContent()) {
			if (object instanceof JAXBElement<?>) {
				return (JAXBElement<String>) object;
			}
		}
		return je;
	}

	/**
	 * Sets the context's default prefix to the text between "::" and ":Signature", only when the
	 * expression has no unprefixed "::Signature".
	 */
	private static void setNamespacePrefix(XMLCryptoContext context, String xpath) {
		if (xpath.indexOf("::Signature") == -1) {
			int inicioDoisPontos = xpath.indexOf("::");
			int fimSignature = xpath.indexOf(":Signature");
			if (inicioDoisPontos >= 0 && fimSignature >= 0) {
				String defaultPrefix = xpath.substring(inicioDoisPontos + 2, fimSignature);
				context.setDefaultNamespacePrefix(defaultPrefix);
			}
		}
	}

	// Remove o primeiro filho chamado XPath; sem ele, remove o último filho.
	private static void removeXPathNode(Node node) {
		// Requires node to have at least one child; the scan starts from the first one.
		Node xPath = node.getFirstChild();
		Node transform = xPath.getNextSibling();
		// Stops at the first child whose local name is XPath, or at the last child when none
		// matches.
		while (!"XPath".equals(xPath.getLocalName()) && transform != null) {
			xPath = transform;
			transform = transform.getNextSibling();
		}
		node.removeChild(xPath);
	}

	/**
	 * An octet stream is read fully into memory and parsed into a node set; any other data is
	 * returned unchanged.
	 */
	private static Data toNodeSetData(Data data) throws IOException {
		Data nodeSetData;
		if (data instanceof OctetStreamData) {
			nodeSetData = new ApacheNodeSetData(new XMLSignatureInput(IOUtils.toByteArray(((OctetStreamData) data).getOctetStream())));
		} else {
			nodeSetData = data;
		}
		return nodeSetData;
	}
}

/*
 * Computes the hash that an archive time stamp covers for an XML signature, and lets the inherited
 * generator build the attribute from it. The constructor prepares the transform descriptions once.
 * For each Reference in SignedInfo, getReferenceStream picks the node or external content it
 * points to, buildTransforms chooses which transforms apply, and the transformed bytes feed the
 * digest. computeDigest then adds, in a fixed order, the canonical forms of SignedInfo,
 * SignatureValue, KeyInfo, the unsigned properties and the remaining Object elements.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.signer.xml.schema.TransformType;
import br.com.seldetra.signer.xml.schema.TransformsType;
import br.com.seldetra.signer.xml.util.FormatoAssinatura;
import br.com.seldetra.signer.xml.util.TipoCanonicalizador;

import com.sun.org.apache.xml.internal.security.signature.XMLSignatureInput;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.xml.bind.JAXBElement;

import org.jcp.xml.dsig.internal.dom.ApacheNodeSetData;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("restriction")
public class ArchiveTimeStampGenerator extends AbstractTimeStampGenerator {

	private final XmlDsigTransforms transformExecutor = new XmlDsigTransforms();
	/**
	 * These transforms are built once per generator, and buildTransforms puts these same instances
	 * into each new list it returns.
	 */
	private final TransformType canonicalizationTransform;
	private final TransformType envelopedTransform;
	private final TransformType base64Transform;
	private final TransformType xpathTransform;

	// Form looked up by reflection with the signed generators; signature and position are unused here.
	public ArchiveTimeStampGenerator(ContextoAssinaturaXML contextoXML, ContextoAssinador contextoAssinador, ObjectFactory fabrica,
	        SignatureType assinatura, int posicao, NodeTriple nodeTriple, IdGenerator idGenerator) {
	    this(contextoXML, contextoAssinador, fabrica, nodeTriple, idGenerator);
	}

	public ArchiveTimeStampGenerator(ContextoAssinaturaXML contextoXML, ContextoAssinador contextoAssinador,
			ObjectFactory fabrica, NodeTriple contextoNodo, IdGenerator idGenerator) {
		super(contextoXML, contextoAssinador, fabrica, contextoNodo, idGenerator);
		id = SignatureQNames.ARCHIVE_TIME_STAMP;
		canonicalizationTransform = fabrica.createTransformType();
		// The canonicalization URI is read from the context once, here at construction.
		canonicalizationTransform.setAlgorithm(contextoXML.getCanonicalizador().getUriAlgoritmo());
		envelopedTransform = fabrica.createTransformType();
		envelopedTransform.setAlgorithm("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
		base64Transform = fabrica.createTransformType();
		base64Transform.setAlgorithm("http://www.w3.org/2000/09/xmldsig#base64");
		xpathTransform = fabrica.createTransformType();
		xpathTransform.setAlgorithm("http://www.w3.org/TR/1999/REC-xpath-19991116");
		// The XPath filter keeps only nodes that are neither a ds:Signature element nor inside
		// one, so the signature itself drops out of enveloped content.
		JAXBElement<String> elementoXpath = new JAXBElement<String>(SignatureQNames.XPATH, String.class,
				"not(ancestor-or-self::ds:Signature)");
		xpathTransform.getContent().add(elementoXpath);
	}

	@Override
	public void gerarAtributo() throws ExcecaoXML {
		// Adds nothing when the context does not ask for a complete signature or when the
		// operation is a counter-signature; otherwise the inherited generation runs.
		if (!contextoXML.isGerarAssinaturaCompleta()
				|| contextoXML.getTipoOperacao() == TipoOperacao.Contra_Assinatura)
			return;

		super.gerarAtributo();
	}

	@Override
	protected final byte[] computeDigest() throws ExcecaoXML {
		final TipoCanonicalizador canonicalizador = contextoXML.getCanonicalizador();
		try {
			// The hash algorithm name comes from the context and the provider is fixed to Bouncy
			// Castle; if that provider is not registered, getInstance throws a
			// GeneralSecurityException, which is rethrown below as ExcecaoXML.
			final MessageDigest md = MessageDigest.getInstance(contextoXML.getAlgoritmoHashString(), "BC");
			final NodeList signatureChildren = nodoAssinatura.getChildNodes();
			// SignedInfo is matched by local name only, so any namespace prefix is accepted, and
			// the first match wins.
			final Node signedInfo = findChildByLocalName(signatureChildren, "SignedInfo");

			// Content of every Reference in SignedInfo, after its transforms
			final NodeList signedInfoChildren = signedInfo.getChildNodes();
			for (int i = 0; i < signedInfoChildren.getLength(); i++) {
				final Node reference = signedInfoChildren.item(i);
				// Whitespace text children have a null local name and are skipped; Reference
				// contents are streamed into the hash in document order.
				if ("Reference".equals(reference.getLocalName())) {
					final InputStream contentStream = getReferenceStream(reference);
					updateDigest(contentStream, md);
				}
			}

			// After the references, the canonical bytes of SignedInfo, SignatureValue and KeyInfo
			// are hashed in that order; changing the order changes the digest and so what the time
			// stamp covers.
			md.update(XmlCanonicalizer.canonicalizeNode(signedInfo, canonicalizador));

			md.update(XmlCanonicalizer.canonicalizeNode(nodoSignatureValue, canonicalizador));

			md.update(
					XmlCanonicalizer.canonicalizeNode(findChildByLocalName(signatureChildren, "KeyInfo"), canonicalizador));

			// Only the first child of nodoNaoAssinados is walked. Each of its children is
			// canonicalized and hashed separately, in order.
			final NodeList signedPropertiesChildren = nodoNaoAssinados.getFirstChild().getChildNodes();
			for (int i = 0; i < signedPropertiesChildren.getLength(); i++) {
				md.update(XmlCanonicalizer.canonicalizeNode(signedPropertiesChildren.item(i), canonicalizador));
			}

			// Object elements that do not hold QualifyingProperties, each hashed whole, once
			for (int i = 0; i < signatureChildren.getLength(); i++) {
				// Each Object is scanned in full, and a QualifyingProperties child anywhere among
				// its children leaves the whole Object out of the hash.
				final Node object = signatureChildren.item(i);
				if ("Object".equals(object.getLocalName())) {
					final NodeList children = object.getChildNodes();
					boolean contemQualifying = false;
					for (int ii = 0; ii < children.getLength(); ii++) {
						if ("QualifyingProperties".equals(children.item(ii).getLocalName())) {
							contemQualifying = true;
						}
					}
					if (!contemQualifying) {
						md.update(XmlCanonicalizer.canonicalizeNode(object, canonicalizador));
					}
				}
			}

			return md.digest();
		} catch (final GeneralSecurityException e) {
			throw new ExcecaoXML(e);
		} catch (IOException e) {
			throw new ExcecaoXML(e);
		}
	}

	/**
	 * Resolves one Reference to the bytes it covers from its URI and Type attributes, then runs
	 * the transforms from buildTransforms over them against the chosen context node.
	 */
	private InputStream getReferenceStream(Node reference) throws ExcecaoXML {
		final String uri = getAttributeValue(reference.getAttributes(), "URI");
		final String type = getAttributeValue(reference.getAttributes(), "Type");

		// Obtem a stream de entrada.
		if (contextoXML.getFormatoAssinatura() == FormatoAssinatura.DETACHED && type == null) {
			return contextoXML.getConteudo(posicao).getInputStream();
		} else {
			Node contextNode = contextoNodo.nodoAssinatura;
			final XMLSignatureInput xmlSignatureInput;

			// An empty URI is resolved to the whole content document held in nodoConteudo.
			if (uri.isEmpty()) {
				xmlSignatureInput = new XMLSignatureInput(contextoNodo.nodoConteudo);
			} else if (type != null) {
				// A CountersignedSignature Type resolves to the SignatureValue child of the signed
				// node; any other Type resolves to SignedProperties inside this signature's
				// Object, with nodoConteudo as the transform context.
				if ("http://uri.etsi.org/01903#CountersignedSignature".equals(type)) {
					Node target = findSignatureValueNode(contextoNodo.nodoAssinado);
					xmlSignatureInput = new XMLSignatureInput(target);
				} else {
					Node target = findSignedPropertiesNode(contextoNodo.nodoAssinatura);
					xmlSignatureInput = new XMLSignatureInput(target);
					contextNode = contextoNodo.nodoConteudo;
				}
			} else {
				// A non-empty URI without Type targets the signed node, or the Object chosen by
				// findObjectNode when no signed node is set.
				Node target = contextoNodo.nodoAssinado;
				if (target == null) {
					target = findObjectNode(contextoNodo.nodoAssinatura);
				}
				contextNode = contextoNodo.nodoAssinatura;
				xmlSignatureInput = new XMLSignatureInput(target);
			}

			final javax.xml.crypto.Data dadosAposTransform = transformExecutor.applyTransforms(
					new ApacheNodeSetData(xmlSignatureInput), buildTransforms(type), contextNode);
			// The transformed data arrives either as an octet stream or as Apache data; the latter
			// is read to bytes and wrapped in memory, and any other Data type raises ExcecaoXML.
			if (dadosAposTransform instanceof javax.xml.crypto.OctetStreamData) {
				return ((javax.xml.crypto.OctetStreamData) dadosAposTransform)
						.getOctetStream();
			} else if (dadosAposTransform instanceof org.jcp.xml.dsig.internal.dom.ApacheData) {
				try {
					((org.jcp.xml.dsig.internal.dom.ApacheData) dadosAposTransform).getXMLSignatureInput()
							.getOctetStream();
					return new ByteArrayInputStream(
							((org.jcp.xml.dsig.internal.dom.ApacheData) dadosAposTransform).getXMLSignatureInput()
									.getBytes());
				} catch (Exception e) {
					throw new ExcecaoXML(e);
				}
			}

			throw new ExcecaoXML("excecao.signer.xml.conteudo");
		}
	}

	/**
	 * Returns the first Object that has a child whose local name is not QualifyingProperties; text
	 * nodes have a null local name, so whitespace inside an Object counts as such a child.
	 */
	private static Node findObjectNode(Node parent) throws ExcecaoXML {
		final NodeList children = parent.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if ("Object".equals(child.getLocalName())) {
				final NodeList grandChildren = children.item(i).getChildNodes();
				for (int ii = 0; ii < grandChildren.getLength(); ii++) {
					final Node grandChild = grandChildren.item(ii);
					if (!"QualifyingProperties".equals(grandChild.getLocalName())) {
						return children.item(i);
					}
				}
			}
		}

		throw new ExcecaoXML("excecao.signer.xml.nodo.ausente");
	}

	/**
	 * Searches only the direct children of parent and returns the first SignatureValue; if none is
	 * found, it raises ExcecaoXML.
	 */
	private static Node findSignatureValueNode(Node parent) throws ExcecaoXML {
		final NodeList children = parent.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if ("SignatureValue".equals(child.getLocalName())) {
				return children.item(i);
			}
		}

		throw new ExcecaoXML("excecao.signer.xml.nodo.ausente");
	}

	/**
	 * Descends three levels, through Object and QualifyingProperties to SignedProperties, and
	 * returns the first SignedProperties found in document order.
	 */
	private static Node findSignedPropertiesNode(Node parent) throws ExcecaoXML {
		final NodeList children = parent.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if ("Object".equals(child.getLocalName())) {
				final NodeList grandChildren = children.item(i).getChildNodes();
				for (int ii = 0; ii < grandChildren.getLength(); ii++) {
					final Node grandChild = grandChildren.item(ii);
					if ("QualifyingProperties".equals(grandChild.getLocalName())) {
						final NodeList child3Children = grandChild.getChildNodes();
						for (int iii = 0; iii < child3Children.getLength(); iii++) {
							final Node child3Child = child3Children.item(iii);
							if ("SignedProperties".equals(child3Child.getLocalName())) {
								return child3Children.item(iii);
							}
						}
					}
				}
			}
		}

		throw new ExcecaoXML("excecao.signer.xml.nodo.ausente");
	}

	/**
	 * Chooses the transforms from the Reference Type and the signature format. For example, an
	 * enveloped Reference without Type and with XPath enabled gets enveloped-signature, then the
	 * XPath filter, then canonicalization; an enveloping Reference with binary content gets only
	 * base64.
	 */
	private TransformsType buildTransforms(final String type) {
		final TransformsType result = fabrica.createTransformsType();

		if (type == null) {
			// Any format other than enveloped or enveloping, such as detached, leaves the list
			// empty here.
			final FormatoAssinatura formatoAssinatura = contextoXML.getFormatoAssinatura();

			if (formatoAssinatura == FormatoAssinatura.ENVELOPED) {
				result.getTransform().add(envelopedTransform);
				if (contextoXML.isIncluirXPathEnveloped()) {
					result.getTransform().add(xpathTransform);
				}
				result.getTransform().add(canonicalizationTransform);
			} else if (formatoAssinatura == FormatoAssinatura.ENVELOPING) {
				if (!contextoXML.isConteudoBinario()) {
					result.getTransform().add(canonicalizationTransform);
				} else {
					result.getTransform().add(base64Transform);
				}
			}
		} else {
			// A Reference with any Type is only canonicalized.
			result.getTransform().add(canonicalizationTransform);
		}

		return result;
	}

	/**
	 * Matches on local name, ignoring the prefix, and returns null when no such attribute exists.
	 */
	private static String getAttributeValue(NamedNodeMap attributes, String attributeName) {
		for (int i = 0; i < attributes.getLength(); i++) {
			final Node attribute = attributes.item(i);
			if (attributeName.equals(attribute.getLocalName())) {
				return attribute.getNodeValue();
			}
		}
		return null;
	}

	/**
	 * Reads the stream to its end in chunks of at most 8192 bytes and hashes only the bytes
	 * actually read. The stream is closed here.
	 */
	private static void updateDigest(InputStream is, MessageDigest digest) throws IOException {
		byte[] buffer = new byte[8192];
		int read;

		while ((read = is.read(buffer, 0, buffer.length)) != -1) {
			digest.update(buffer, 0, read);
		}
		is.close();
	}

	/**
	 * Returns the first child with the given local name, or null when none matches.
	 */
	private static Node findChildByLocalName(NodeList children, String localName) {
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (localName.equals(child.getLocalName())) {
				return child;
			}
		}
		return null;
	}
}

package br.com.seldetra.signer.xades.assinatura.atributos;

import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.XmlCanonicalizer;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.NodeTriple;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.IdGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignatureQNames;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.XmlDsigTransforms;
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
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;

import org.jcp.xml.dsig.internal.dom.ApacheData;
import org.jcp.xml.dsig.internal.dom.ApacheNodeSetData;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementação do atributo  <strong>ArchiveTimeStampToken</strong>.
 *
 */
public class GeracaoArchiveTimeStampToken extends GeracaoCarimbo {
	
	/** Gerenciador das operações relacionadas à transformações. */
	private final XmlDsigTransforms transformador = new XmlDsigTransforms();
	
	/** Transformada de canonicalização do conteúdo assinado. */
	private final TransformType transformCanonicalizacao = fabrica.createTransformType();
	
	/** Transformada para assinaturas de formato envelopada. */
	private final TransformType transformEnveloped = fabrica.createTransformType();
	
	/** Transformada base64 para assinaturas envelopantes de conteúdo binário. */
	private final TransformType transformBase64 = fabrica.createTransformType();
	
	/** Transformada XPath para assinaturas de formato envelopada. */
	private final TransformType transformXPath = fabrica.createTransformType();
	
	/**
	 * Construtor da classe.
	 *
	 * @param contextoXML O contexto da assinatura XML
	 * @param contextoAssinador O contexto do assinador
	 * @param fabrica O fabricador de objetos JAXB
	 * @param nodoAssinatura O nodo de assinatura
	 * @param posicao A posicao da assinatura
	 * @param contextoNodo O contexto com os nodos de assinatura
	 * @param geradorId O gerador de identificadores
	 */
	public GeracaoArchiveTimeStampToken(ContextoAssinaturaXML contextoXML,
			ContextoAssinador contextoAssinador, ObjectFactory fabrica, SignatureType nodoAssinatura, int posicao, 
			NodeTriple contextoNodo, IdGenerator geradorId) {
		
		super(contextoXML, contextoAssinador, fabrica, nodoAssinatura, posicao, contextoNodo, geradorId);
		
		// GeracaoCarimbo.gerarAtributo uses this id as the QName of the timestamp element, so it
		// must be set before generation.
		this.id = SignatureQNames.ARCHIVE_TIME_STAMP;
		
		// Uses the same canonicalization URI that GeracaoCarimbo writes into
		// CanonicalizationMethod, so the transform applied here matches the declared method.
		transformCanonicalizacao.setAlgorithm(super.contextoXML.getCanonicalizador().getUriAlgoritmo());
		transformEnveloped.setAlgorithm("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
		transformBase64.setAlgorithm("http://www.w3.org/2000/09/xmldsig#base64");
		transformXPath.setAlgorithm("http://www.w3.org/TR/1999/REC-xpath-19991116");
		
		// Removes every ds:Signature element and its descendants from the node set. It is added
		// after enveloped-signature only when isIncluirXPathEnveloped is set (see
		// createTransforms).
		JAXBElement xPath = new JAXBElement(SignatureQNames.XPATH, String.class, "not(ancestor-or-self::ds:Signature)");
		transformXPath.getContent().add(xPath);
	}
	
	/* (non-Javadoc)
	 * @see br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo#gerarAtributo()
	 */
	@Override
	public void gerarAtributo()	throws ExcecaoXML {
		// Archive timestamps are produced only for complete signatures and never during a
		// counter-signature operation. Otherwise atributo is left untouched.
		if ((super.contextoXML.isGerarAssinaturaCompleta()) && (super.contextoXML.getTipoOperacao() != TipoOperacao.Contra_Assinatura))
			super.gerarAtributo();
	}
	
	/* (non-Javadoc)
	 * @see br.com.seldetra.signer.xades.assinatura.atributos.GeracaoCarimbo#gerarConteudo()
	 */
	@Override
	protected byte[] gerarConteudo() throws ExcecaoXML {
		
		TipoCanonicalizador canonicalizador = contextoXML.getCanonicalizador();
		
		try {
			// Needs a provider registered as "BC". A missing provider or algorithm raises
			// GeneralSecurityException, which is wrapped in ExcecaoXML below.
			MessageDigest md = MessageDigest.getInstance(contextoXML.getAlgoritmoHashString(), "BC");
				
			// Retrieve digest values for all references of the signature
			NodeList childNodes = super.nodoAssinatura.getChildNodes();
			// SignedInfo must be a direct child of nodoAssinatura, because the result is used on
			// the next line without a null check.
			Node signedInfoElement = findChildByLocalName(childNodes, "SignedInfo");
			NodeList signedInfoChildNodes = signedInfoElement.getChildNodes();
			
			// Only Reference children contribute here, in document order. Other SignedInfo
			// children enter only through the canonicalized SignedInfo below.
			for (int i = 0; i < signedInfoChildNodes.getLength(); i++) {
				Node candidateChildNode = signedInfoChildNodes.item(i);
				if (!"Reference".equals(candidateChildNode.getLocalName())) 
					continue;
				
				InputStream referenceInputStream = getReferenceStream(candidateChildNode);
				digestStream(referenceInputStream, md);
			} 
			
			// The update order fixes the digest: reference outputs, then SignedInfo,
			// SignatureValue, KeyInfo, each unsigned property, and finally the Object elements. A
			// different order or canonicalization method gives a different hash and therefore a
			// different timestamp.
			md.update(XmlCanonicalizer.canonicalizeNode(signedInfoElement, canonicalizador));
			md.update(XmlCanonicalizer.canonicalizeNode(super.nodoSignatureValue, canonicalizador));
			md.update(XmlCanonicalizer.canonicalizeNode(findChildByLocalName(childNodes, "KeyInfo"), canonicalizador));
		
			// Only the first child of nodoNaoAssinados is used as the container. Every node in its
			// child list, whitespace text nodes included, is passed to canonicalizar and hashed
			// separately.
			Node unsignedProperties = super.nodoNaoAssinados.getFirstChild();
			
			NodeList unsignedPropChilds = unsignedProperties.getChildNodes();
			
			for (int j = 0; j < unsignedPropChilds.getLength(); j++) {
			
				Node child = unsignedPropChilds.item(j);
				
				md.update(XmlCanonicalizer.canonicalizeNode(child, canonicalizador));
			}
		
			for (int a = 0; a < childNodes.getLength(); a++) {
				Node aChild = childNodes.item(a);
				
				if ("Object".equals(aChild.getLocalName())){
					
					NodeList childObjetos = aChild.getChildNodes();
					boolean contemQualifying = false;
					
					for (int i = 0; i < childObjetos.getLength(); i++) {
						
						Node objChild  = childObjetos.item(i);
						
						if("QualifyingProperties".equals(objChild.getLocalName())){
							contemQualifying = true;
						}
					}
					
					if (!contemQualifying) {
						md.update(XmlCanonicalizer.canonicalizeNode(aChild, canonicalizador));
					}
				}
			}
			
			return md.digest();
			
		} catch (GeneralSecurityException e) {
			throw new ExcecaoXML(e);
		} catch (IOException e) {
			throw new ExcecaoXML(e);
		} 
	}
	
	/**
	 * Obtém o stream correspondente à referência.
	 *
	 * @param referenceElement O Node da referência
	 * @return O stream correspondente à referência
	 * @throws ExcecaoXML Saltada caso ocorra alguma exceção.
	 */
	private InputStream getReferenceStream(Node referenceElement) throws ExcecaoXML {
		NamedNodeMap referenceAttributes = referenceElement.getAttributes();
		String uri = getAttributeValue(referenceAttributes, "URI");
		String type = getAttributeValue(referenceAttributes, "Type");

		Node countersignatureUnsignedSignatureProperties = super.contextoNodo.nodoConteudo;
		
		// Detached content without a Type attribute is hashed as the raw content at posicao, with
		// no transforms applied.
		if (contextoXML.getFormatoAssinatura() == FormatoAssinatura.DETACHED && type == null) {
			return super.contextoXML.getConteudo(super.posicao).getInputStream();
		}
		
		ApacheNodeSetData inputData = null;
		
		Node signatureElement = super.contextoNodo.nodoAssinatura;
		
		// An empty URI takes the node in contextoNodo.nodoConteudo as input.
		if (uri.isEmpty()) {
			inputData = new ApacheNodeSetData(new XMLSignatureInput(countersignatureUnsignedSignatureProperties));
		} else if (type == null) {
			Node newElement = super.contextoNodo.nodoAssinado;
			if (newElement == null) {
				Node signatureNode = super.contextoNodo.nodoAssinatura;
				String id = uri.substring(1);
				newElement = findObjectNodeById(signatureNode, id);
			}
			inputData = new ApacheNodeSetData(new XMLSignatureInput(newElement));
			signatureElement = super.contextoNodo.nodoAssinatura;
		} else if ("http://uri.etsi.org/01903#CountersignedSignature".equals(type)) {
			Node counterSignatureElement = super.contextoNodo.nodoAssinado;
			String id = uri.substring(1);
			Node newElement = findSignatureValue(counterSignatureElement);
			inputData = new ApacheNodeSetData(new XMLSignatureInput(newElement));
		} else {
			String id = uri.substring(1);
			Node newElement = findSignedProperties(signatureElement);
			inputData = new ApacheNodeSetData(new XMLSignatureInput(newElement));
			signatureElement = countersignatureUnsignedSignatureProperties;
		}
		
		// The transforms depend only on Type and the signature format.
		TransformsType transformType = createTransforms(type);
		
		Data data = transformador.applyTransforms(inputData, transformType, signatureElement);
		
		if (data instanceof OctetStreamData) {
			return ((OctetStreamData) data).getOctetStream();
		} else if (data instanceof ApacheData) {
			try {
				InputStream dados = ((ApacheData) data).getXMLSignatureInput().getOctetStream();
				// The bytes are copied into a ByteArrayInputStream, whose available() reports the
				// full remaining length. digestStream sizes its reads from available().
				dados = new ByteArrayInputStream(((ApacheData) data).getXMLSignatureInput().getBytes());
				return dados;
			} catch (Exception e) {
				throw new ExcecaoXML(e);
			}
		}
		
		// Any other Data kind is rejected.
		throw new ExcecaoXML("excecao.signer.xml.conteudo");
	}
	
	/**
	 * Busca o nodo de objeto.
	 *
	 * @param assinaturaElemento O elemento node de assinatura
	 * @return O elemento objeto
	 * @throws ExcecaoXML Saltada caso o elemento não exista.
	 */
	private static Node findObjectNode(Node assinaturaElemento) throws ExcecaoXML {
		// Returns the first Object with at least one child not named QualifyingProperties. A
		// whitespace text child also qualifies, since its local name is null. Throws when no
		// Object qualifies.
		NodeList assinaturaChildList = assinaturaElemento.getChildNodes();
		
		for (int i = 0; i < assinaturaChildList.getLength(); i++) {
			if (!"Object".equals(assinaturaChildList.item(i).getLocalName())) 
				continue;
			
			NodeList objectChilds = assinaturaChildList.item(i).getChildNodes();
			
			for (int j = 0; j < objectChilds.getLength(); j++) {
				// Se não é o Qualifying ou o node do documento..
				if (!"QualifyingProperties".equals(objectChilds.item(j).getLocalName())) { 
					return assinaturaChildList.item(i);
				}
			}
		}
		
		throw new ExcecaoXML("excecao.signer.xml.nodo.ausente");
	}
	
	
	/**
	 * Busca o nodo de objeto pelo identificador, usando a busca padrão caso não o encontre.
	 *
	 * @param assinaturaElemento O elemento node de assinatura
	 * @param id O identificador do objeto
	 * @return O elemento objeto
	 * @throws ExcecaoXML Saltada caso o elemento não exista.
	 */
	private static Node findObjectNodeById(Node assinaturaElemento, String id) throws ExcecaoXML {
		NodeList assinaturaChildList = assinaturaElemento.getChildNodes();
		
		for (int i = 0; i < assinaturaChildList.getLength(); i++) {
			Node filho = assinaturaChildList.item(i);
			if ("Object".equals(filho.getLocalName()) && filho.getAttributes() != null
					&& id.equals(getAttributeValue(filho.getAttributes(), "Id")))
				return filho;
		}
		
		return findObjectNode(assinaturaElemento);
	}
	
	/**
	 * Busca o elemento de valor de assinatura.
	 *
	 * @param elementoAssinatura O elemento de assinatura.
	 * @return O elemento de valor de assinatura
	 * @throws ExcecaoXML Saltada caso o elemento não exista.
	 */
	private static Node findSignatureValue(Node elementoAssinatura) throws ExcecaoXML {
		// Searches direct children only and returns the first SignatureValue.
		NodeList assinaturaChildList = elementoAssinatura.getChildNodes();
		
		for (int i = 0; i < assinaturaChildList.getLength(); i++) {
			if (!"SignatureValue".equals(assinaturaChildList.item(i).getLocalName()))
				continue;
			
			return assinaturaChildList.item(i);
		}
		
		throw new ExcecaoXML("excecao.signer.xml.nodo.ausente");
	}
	
	/**
	 * Busca o nodo de propriedades da assinatura.
	 *
	 * @param elementoAssinatura O elemento de assinatura
	 * @return O elemento de propriedades da assinatura.
	 * @throws ExcecaoXML Saltada caso o elemento não exista.
	 */
	private static Node findSignedProperties(Node elementoAssinatura) throws ExcecaoXML {
		// Follows Object, QualifyingProperties and SignedProperties by local name only, ignoring
		// namespaces, and returns the first match.
		NodeList assinaturaChildList = elementoAssinatura.getChildNodes();
		
		for (int i = 0; i < assinaturaChildList.getLength(); i++) {
			if (!"Object".equals(assinaturaChildList.item(i).getLocalName()))
				continue;
			
			NodeList objectChildList = assinaturaChildList.item(i).getChildNodes();
			
			for (int j = 0; j < objectChildList.getLength(); j++) {
				if (!"QualifyingProperties".equals(objectChildList.item(j).getLocalName()))
					continue;
				
				NodeList qualifyingChildList = objectChildList.item(j).getChildNodes();
				
				for (int k = 0; k < qualifyingChildList.getLength(); k++) {
					if (!"SignedProperties".equals(qualifyingChildList.item(k).getLocalName()))
						continue;
					
					return qualifyingChildList.item(k);
				}
			}
		}
		
		throw new ExcecaoXML("excecao.signer.xml.nodo.ausente");
	}
	
	/**
	 * Cria as transformadas para representação XML.
	 *
	 * @param referenceType O tipo de referência
	 * @return O elemento de transformadas para representação XML
	 */
	private TransformsType createTransforms(String referenceType) {
		// The TransformType instances are fields built once in the constructor and shared by every
		// list created here.
		TransformsType transformsElement = fabrica.createTransformsType();
		List<TransformType> transforms = transformsElement.getTransform();
		
		// With no Type, enveloped signatures get enveloped-signature, the optional XPath and then
		// canonicalization, in that order. Enveloping signatures get canonicalization for XML
		// content or base64 decoding for binary content. Any other format yields an empty
		// transform list.
		if (referenceType == null) {
			FormatoAssinatura formatoAssinatura = super.contextoXML.getFormatoAssinatura();
			if (formatoAssinatura == FormatoAssinatura.ENVELOPED) {
				transforms.add(transformEnveloped);
				if(super.contextoXML.isIncluirXPathEnveloped())
					transforms.add(transformXPath);
				transforms.add(transformCanonicalizacao);
			} else if (formatoAssinatura == FormatoAssinatura.ENVELOPING) {
				if (!super.contextoXML.isConteudoBinario()){
					transforms.add(transformCanonicalizacao);
				}else{
					transforms.add(transformBase64);
				}
			} 
		} else {
			// References with a Type are only canonicalized.
			transforms.add(transformCanonicalizacao);
		}
		
		return transformsElement;
	}
	
	/**
	 * Obtém o valor referente ao atributo.
	 *
	 * @param attributes A lista de atributos
	 * @param localName O nome local do atributo
	 * @return O retorno referente ao atributo, caso não consiga encontrá-lo retorna null
	 */
	private static String getAttributeValue(NamedNodeMap attributes, String localName) {
		// Matches on local name regardless of namespace and returns null when the attribute is
		// absent. A missing Type drives the branching in getReferenceStream.
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			
			if (!localName.equals(attribute.getLocalName()))
				continue;
			
			return attribute.getNodeValue();
		}
		
		return null;
	}
	
	/**
	 * Calcula o hash de um stream de entrada.
	 *
	 * @param inputStream o stream de entrada
	 * @param messageDigest O algoritmo de hash utilizado
	 * @throws IOException Saltada caso ocorra alguma exceção.
	 */
	private static void digestStream(InputStream inputStream,
			MessageDigest messageDigest) throws IOException {
		
		// Reads in blocks of at most 8192 bytes until the end of the stream. Only the bytes
		// actually read are digested. This method closes the stream.
		int tamanhoLeitura = 8192;        
		int bytesLidos;         
		byte[] data = new byte[tamanhoLeitura];
		
		while ((bytesLidos = inputStream.read(data, 0, tamanhoLeitura)) != -1) {
			messageDigest.update(data, 0, bytesLidos);
		}
		
		inputStream.close();
	}

	/**
	 * Calcula os bytes restantes após a leitura.
	 *
	 * @param restante Quantidade de bytes para serem lidos
	 * @param tamanhoLeitura Tamanho do bloco previsto para a leitura
	 * @param bytesLidos Quantidade de bytes que foram lidos
	 * @return A quantidade de bytes restantes com base nos valores informados
	 */
	private static int computeRemaining(int restante, int tamanhoLeitura,
			int bytesLidos) {
		
		int newRemaining;
		// A read shorter than requested, including -1 at end of stream, ends the loop. A full read
		// reduces the count, e.g. 20000 minus 8192 leaves 11808.
		if (bytesLidos < tamanhoLeitura){
			newRemaining = 0;
		}else{
			newRemaining = restante - bytesLidos;
		}
			
		return newRemaining;
	}
	
	/**
	 * Encontra um node filho por um nome local específico.
	 *
	 * @param childNodes Lista de node filhos
	 * @param localName Nome local para busca correspondente
	 * @return Node filho que contém o nome local correspondente, caso não encontre retorna null
	 */
	private static Node findChildByLocalName(NodeList childNodes, String localName) {
		// Returns the first child whose local name matches, or null.
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node childNode = childNodes.item(i);
			if (!localName.equals(childNode.getLocalName())) {
				continue;
			}
			return childNode;
		}
		
		return null;
	}
}

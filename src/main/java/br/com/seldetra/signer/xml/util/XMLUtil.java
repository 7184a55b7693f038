package br.com.seldetra.signer.xml.util;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.base.enums.IdentificadorPolitica;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.XAdESSignature;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignatureDocument;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.SignaturePolicyIdentifierType;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Classe utilitária para validação de arquivos Xml.
 * 
 */
public class XMLUtil {

	/**
	 * Built once per instance and handed to every SignatureDocument. DocumentBuilder and XPath
	 * are not thread-safe, so one XMLUtil should not serve concurrent calls.
	 */
	private final DocumentBuilder documentBuilder;
	private final XPath xpath;

    public XMLUtil() {
        super();
        this.documentBuilder = createDocumentBuilder();
		this.xpath = XPathFactory.newInstance().newXPath();
    }

    private static DocumentBuilder createDocumentBuilder() {
    	try {
    		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();	
    		// Namespace awareness makes elements match by namespace URI rather than by prefix.
    		factory.setNamespaceAware(true);
    		// These features stop the parser from loading DTDs and external entities named inside
    		// the document.
    		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false); //$NON-NLS-1$
    		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
    		return factory.newDocumentBuilder();
    	} catch (final Exception e) {
    		return null;
    	}
    }
    
	/**
	 * Retorna um FileHandlerOutputStream para o InputStream informado.
	 * @param is InputStream do Xml.
	 * @return FileHandlerOutputStream do arquivo informado como outputStream.
	 * @throws ExcecaoXML 
	 */
    public FileHandlerOutputStream getFileHandler(final InputStream is) throws ExcecaoXML {
		try {
    		 return UteisIO.getFileHandlerOutputStream("bry-xml-", is); //$NON-NLS-1$	
		} catch (final Exception e) {
			// Any failure, I/O included, is reported as ExcecaoXML with a message key.
			throw new ExcecaoXML("excecao.signer.xml.criacao.fileHandler",e); //$NON-NLS-1$
		}
    }
    
    /**
     * Método que verifica se existe politica no XML para o perfil informado.
     * 
     * @param is
     *            InputStream do Xml.
     * @param perfil
     *            Perfil esperado (Can Be Null).
     * @param verificarContraAssinatura
     *            Indica se a verificação de politica deve ser verificada nas
     *            contra-assinaturas.
     * @return True se está de acordo com o esperado, senão False.
     * @throws ExcecaoXML
     */
    public boolean hasPolitica(final InputStream is, final Perfil perfil, final boolean verificarContraAssinatura) throws ExcecaoXML {
        boolean passou = false;
        final FileHandlerOutputStream fos = this.getFileHandler(is);
		final SignatureDocument contextoXML;
		try {
			contextoXML = new SignatureDocument(fos,xpath,documentBuilder);
		} finally {
			// The handler is closed as soon as the context is built. The context is released only
			// after every signature is checked.
			fos.closeQuietly();
		}
		try {
			List<XAdESSignature> assinaturas = contextoXML.signatures;
			for (final XAdESSignature assinaturaXML : assinaturas) {
				passou = checkPerfil(assinaturaXML,perfil);
				// Counter-signatures are consulted only when the signature itself does not match the
				// profile.
				if ( !passou && verificarContraAssinatura) {
					final List<XAdESSignature> contraAssinaturas = assinaturaXML.getCounterSignatures();
					for (final XAdESSignature contraAssinatura : contraAssinaturas) {
						passou = passou || checkPerfil(contraAssinatura, perfil);
					}
				}
				if (passou) {
					break;
				}
			}
		} finally {
			contextoXML.closeStreams();
		}
        return passou;
    }
    
	private static boolean checkPerfil(final XAdESSignature assinaturaXML, final Perfil perfilEsperado) {
		final SignaturePolicyIdentifierType spi = assinaturaXML.getSignaturePolicyIdentifier();
		if (spi != null && spi.getSignaturePolicyId() != null) {
			// Trims the identifier and removes the URN prefix, e.g. " urn:oid:1.2.3 " becomes
			// "1.2.3".
			final String oidPolitica = spi.getSignaturePolicyId().getSigPolicyId().getIdentifier().getValue().trim()
					.replace("urn:oid:", "");
			// Profiles are compared by identity, so a null expected profile matches only a policy
			// whose profile is null.
			return IdentificadorPolitica.getIdentificador(oidPolitica).getPerfil() == perfilEsperado;
		}
		// A signature without SignaturePolicyIdentifier never matches.
		return false;
	}

    /**
     * Etapas para verificação do formato da assinatura, se envelopada, destacada ou envelopante
     * 
     * @param is
     *            InputStream do Xml.
     * @return formato de assinatura, se a mesma for do padrão XMLDSIG, senão <code>null</code>
     */
	public FormatoAssinatura getFormatoAssinatura(final InputStream is) throws ExcecaoXML {
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// The factory is not namespace-aware, so qName keeps its prefix and xmlns declarations
			// arrive as ordinary attributes, which the handler relies on.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			final SAXParser parser = factory.newSAXParser();
			final XMLSignatureHandler handler = new XMLSignatureHandler();
			parser.parse(is, handler);
			
			// Checks run in order: a Signature that is not the first element gives ENVELOPED;
			// otherwise an http Reference URI gives DETACHED; otherwise ENVELOPING.
			if(handler.hasXmldsigNamespace) {
				if(handler.nestedSignature) {
				    return FormatoAssinatura.ENVELOPED;
				} else if(handler.hasExternalReference) {
				    return FormatoAssinatura.DETACHED;
				} else {
				    return FormatoAssinatura.ENVELOPING;
				}
			}
			return null;
		} catch (Exception e) {
			// Any parse or setup error gives null, the same as an unsigned document.
			return null;
		}
	}
	
    /**
     * Método utilitário que retorna a quantidade de assinaturas e contra-assinaturas
     * de um documento XML.
     * @param is InputStream do XML assinado.
     * @return Vetor de duas posições, no índice de posição 0 (zero) representando
     * a quantidade de assinaturas do XML e no índice de posição 1 representando
     * a quantidade de contra-assinaturas.
     * @throws ExcecaoXML 
     */
	public int[] obterQuantidadeAssinaturas(final InputStream is) throws ExcecaoXML {
		// Index 0 holds the signature count and index 1 the counter-signature total across them.
		// For example, 2 signatures with 1 and 3 counter-signatures give {2, 4}.
		final int[] qtdes = new int[2];
		final FileHandlerOutputStream fos = this.getFileHandler(is);
		final SignatureDocument contextoXML = new SignatureDocument(fos,xpath,documentBuilder);
		fos.closeQuietly();
		final List<XAdESSignature> assinaturas = contextoXML.signatures;
		qtdes[0] = assinaturas.size();
		int quantidadeContraAssinaturas = 0;
		for (final XAdESSignature assinatura : assinaturas) {
			quantidadeContraAssinaturas += assinatura.getCounterSignatures().size();
		}
		qtdes[1] = quantidadeContraAssinaturas;
		contextoXML.closeStreams();
		return qtdes;
	}

    /**
     * True only when a Signature element itself declares the xmldsig namespace. Parse errors give
     * false.
     */
    public boolean isAssinado(final InputStream is) {
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			final SAXParser parser = factory.newSAXParser();
			final XMLSignatureHandler handler = new XMLSignatureHandler();
			parser.parse(is, handler);
			return handler.hasXmldsigNamespace;
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Holds per-parse state, so a fresh instance is created for every parse.
	 */
	final class XMLSignatureHandler extends DefaultHandler {
		private static final String XMLDSIG_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";
		private static final String XMLNS_PREFIX      = "xmlns";
		
		private boolean hasXmldsigNamespace  = false;
		private boolean inRootSignature      = false;
		private boolean nestedSignature      = false;
		private boolean hasExternalReference = false;
		private boolean localReference       = false;
		private boolean firstElement         = true;

		@Override
		public final void startElement(final String uri, final String localName, final String qName, final Attributes attrs) throws SAXException {

			// Matches by name suffix, so prefixed names such as ds:Signature count, as does any
			// element name ending in "Signature".
			if (qName.endsWith("Signature")) {
				// A Signature as the document's first element is a root signature; any later one
				// counts as nested.
				if (firstElement == true) {
					inRootSignature = true;
				} else {
					nestedSignature = true;
				}

				for (int i = 0, tam = attrs.getLength(); i < tam; i++) {
					String s = attrs.getValue(i);					
					// Only an xmlns or xmlns:prefix attribute on this element counts. A
					// declaration on an ancestor is not seen.
					if (s.equals(XMLDSIG_NAMESPACE) && attrs.getQName(i).startsWith(XMLNS_PREFIX)) {
						hasXmldsigNamespace = true;
					}
				}
			}
			
			if (qName.endsWith("Reference")) {
				for (int i = 0, tam = attrs.getLength(); i < tam; i++) {
					// Only URIs starting with "http" count as external; "#id" and empty URIs do
					// not.
					if (attrs.getQName(i).equals("URI") && attrs.getValue(i).startsWith("http")) {
						hasExternalReference = true;
						inRootSignature = false;
					}
				}
			}

			// Cleared after the first start tag, so no later element is treated as the root.
			if (firstElement == true) {
				firstElement = false;
			}
			
		}

		@SuppressWarnings("unused")
		private FormatoAssinatura getFormatoAssinatura() {
			FormatoAssinatura formato = null;
			
			if(hasXmldsigNamespace) {
				if(nestedSignature) {
					formato = FormatoAssinatura.ENVELOPED;
				} else {
					if(hasExternalReference) {
						formato = FormatoAssinatura.DETACHED;
					} else {
						formato = FormatoAssinatura.ENVELOPING;	
					}		
				}
			}
			return formato;
		}

		@SuppressWarnings("unused")
		private boolean isSigned() {
			return hasXmldsigNamespace;
		}
	
	}

}

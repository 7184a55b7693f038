/*
 * Signs XML content in two calls that share data through the signing context.
 * inicializarAssinatura builds one XMLDSig or XAdES Signature per document and target node and
 * inserts it into a copy of the content. It returns each canonical SignedInfo so the caller can
 * sign it, and stores a serialized snapshot of each signature in the context. finalizarAssinatura
 * re-parses those snapshots in the same document-then-node order, places each one in the content,
 * writes the matching signature block into SignatureValue, and adds unsigned properties and
 * timestamps before serializing one stream per document. One template SignatureType and several
 * shared transform objects are overwritten for every node, so each node's output is captured
 * before the next iteration changes them.
 */
package br.com.seldetra.signer.xml.assinatura.framework;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.assinatura.framework.AssinadorFrameworkAbstract;
import br.com.seldetra.signer.base.enums.IdentificadorPolitica;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.xades.assinatura.atributos.GeracaoArchiveTimeStampToken;
import br.com.seldetra.signer.xades.assinatura.atributos.GeracaoCRLs;
import br.com.seldetra.signer.xades.assinatura.atributos.GeracaoCarimbo;
import br.com.seldetra.signer.xades.assinatura.atributos.GeracaoCertValues;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.CompleteCertificateRefsGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.CertificateValuesSetGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.CommitmentTypeGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.DataObjectFormatGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SigAndRefsTimeStampGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.CompleteRevocationRefsGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.RevocationValuesGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignaturePolicyIdentifierGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignatureTimeStampGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignerRoleGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignerRoleV2Generator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SigningCertificateGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SigningCertificateV2Generator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SigningTimeGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.PoliticaAssinaturaXAdESETSIB;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.PoliticaAssinaturaXAdESLT;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.PoliticaAssinaturaXAdESLTA;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.PoliticaAssinaturaXAdEST;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.XAdESSignature;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.XmlCanonicalizer;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.NodeTriple;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignatureDocument;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.IdGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignatureQNames;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoKeyInfo;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoReferences;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoSignatureValue;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.politica.PoliticaAssinaturaXMLBasica;
import br.com.seldetra.signer.xml.politica.PoliticaAssinaturaXMLCadeia;
import br.com.seldetra.signer.xml.politica.PoliticaAssinaturaXMLCadeiaLCR;
import br.com.seldetra.signer.xml.politica.PoliticaAssinaturaXMLCompleta;
import br.com.seldetra.signer.xml.schema.CanonicalizationMethodType;
import br.com.seldetra.signer.xml.schema.CounterSignatureType;
import br.com.seldetra.signer.xml.schema.DigestMethodType;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.ObjectType;
import br.com.seldetra.signer.xml.schema.QualifyingPropertiesType;
import br.com.seldetra.signer.xml.schema.ReferenceType;
import br.com.seldetra.signer.xml.schema.SignatureMethodType;
import br.com.seldetra.signer.xml.schema.SignaturePolicyIdentifierType;
import br.com.seldetra.signer.xml.schema.SignatureType;
import br.com.seldetra.signer.xml.schema.SignatureValueType;
import br.com.seldetra.signer.xml.schema.SignedDataObjectPropertiesType;
import br.com.seldetra.signer.xml.schema.SignedInfoType;
import br.com.seldetra.signer.xml.schema.SignedPropertiesType;
import br.com.seldetra.signer.xml.schema.TransformType;
import br.com.seldetra.signer.xml.schema.TransformsType;
import br.com.seldetra.signer.xml.schema.UnsignedPropertiesType;
import br.com.seldetra.signer.xml.schema.UnsignedSignaturePropertiesType;
import br.com.seldetra.signer.xml.util.ConfiguracaoNodo;
import br.com.seldetra.signer.xml.util.FormatoAssinatura;
import br.com.seldetra.signer.xml.util.PosicaoNodoSignature;
import br.com.seldetra.signer.xml.util.XMLUtil;
import br.com.seldetra.signer.xml.util.interno.Namespaces;
import br.com.seldetra.signer.xml.util.interno.NomeNodo;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;

import com.sun.org.apache.xerces.internal.dom.TextImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBElement;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instance fields hold the parsers, the shared transforms, the name-to-generator table and, during
 * finalization, the certificate and CRL generators, so an instance carries state from one call to
 * the next. The context given to finalizarAssinatura must hold the snapshots that
 * inicializarAssinatura stored in it.
 */
public class AssinadorFramework extends AssinadorFrameworkAbstract {
	
	/**
	 * Shared by every SignatureDocument parse and by the id and element-name lookups below.
	 */
	private final XPath xpath = XPathFactory.newInstance().newXPath();
	/**
	 * Built in inicializarConfiguracoes as namespace aware, with DTD loading and external entities
	 * turned off; every parse and every getNode conversion in this class goes through it.
	 */
	private DocumentBuilder documentBuilder;
	private TransformerFactory transformerFactory;
	
	private final ObjectFactory objectFactory = new ObjectFactory();
	/**
	 * Each of these four transform objects is a single instance placed by reference into the data
	 * Reference of every signature built here. transformXPath has its expression replaced in
	 * validarContexto and transformC14n gets its algorithm from the context's canonicalizer, so a
	 * later call changes what earlier templates hold.
	 */
	private final TransformType transformEnveloped = objectFactory.createTransformType();
	private final TransformType transformXPath = objectFactory.createTransformType();
	private final TransformType transformC14n = objectFactory.createTransformType();
	private final TransformType transformBase64 = objectFactory.createTransformType();
	
	/**
	 * Maps an element local name to the generator class that produces it. gerarAtributo and
	 * carimbarAtributo look names up here and instantiate through the seven-argument constructor,
	 * so every registered class must have that constructor.
	 */
	private final Map<String, Class<? extends GeracaoAtributo>> classesAtributos = new HashMap<>();
	/**
	 * gerarAtributo applies a name only if it is in the list its two flags select:
	 * assinaturaContem with assinada picks this list, assinaturaContem alone picks the next one,
	 * and assinada alone picks atributosNaoAssinados.
	 */
	private final List<String> atributosAssinadosAssinatura = new ArrayList<>();
	private final List<String> atributosAssinadosContraAssinatura = new ArrayList<>();
	private final List<String> atributosNaoAssinados = new ArrayList<>();
	private final List<String> atributosCarimbo = new ArrayList<>();
	
	/**
	 * Turns the stored snapshot bytes back into a FileHandlerOutputStream in obterArquivoAssinado.
	 */
	private XMLUtil xmlUtil = new XMLUtil();
	
	private static final String chaveOperacaoInvalida = "excecao.signer.xml.operacao.invalida";
	
	/**
	 * Set only by inicializarCertificadosCRLs while finalizing ETSI profiles, and read in
	 * carimbarAtributo after a SignatureTimeStamp for the LT and LTA input profiles; both keep
	 * their values between calls on the same instance.
	 */
	private CertificateValuesSetGenerator geracaoCerts;
	private GeracaoCRLs geracaoCrls;
	
	/**
	 * Each constructor runs the base constructor first and then inicializarConfiguracoes, which
	 * writes into the inherited politicas map.
	 */
	public AssinadorFramework() {
		super();
		inicializarConfiguracoes();
	}
	
	public AssinadorFramework(EstrategiaDeCacheAbstract<String, X509Certificado> estrategiaDeCacheDeCertificado,
			EstrategiaDeCacheAbstract<String, X509LCR> estrategiaDeCacheDeLCR) {
		super(estrategiaDeCacheDeCertificado, estrategiaDeCacheDeLCR);
		inicializarConfiguracoes();
	}
	
	public AssinadorFramework(ContextoAssinador contextoAssinador) {
		super(contextoAssinador);
		inicializarConfiguracoes();
	}
	
	/**
	 * The BouncyCastle provider is registered only when no "BC" provider exists yet. The lists
	 * below decide which attributes gerarAtributo applies in each phase.
	 */
	private void inicializarConfiguracoes() {
		if(Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		
		// Keys are the local parts of the element QNames. The names in a policy's attribute lists
		// must equal these strings, or gerarAtributo and carimbarAtributo throw
		// oidNaoIdentificado.
		classesAtributos.put(SignatureQNames.SIGNATURE_VALUE.getLocalPart().intern(), GeracaoSignatureValue.class);
		classesAtributos.put(SignatureQNames.KEY_INFO.getLocalPart().intern(), GeracaoKeyInfo.class);
		classesAtributos.put(SignatureQNames.SIGNING_CERTIFICATE.getLocalPart().intern(), SigningCertificateGenerator.class);
		classesAtributos.put(SignatureQNames.SIGNING_CERTIFICATE_V2.getLocalPart().intern(), SigningCertificateV2Generator.class);
		classesAtributos.put(SignatureQNames.SIGNATURE_POLICY_IDENTIFIER.getLocalPart().intern(), SignaturePolicyIdentifierGenerator.class);
		classesAtributos.put(SignatureQNames.SIGNING_TIME.getLocalPart().intern(), SigningTimeGenerator.class);
		classesAtributos.put(SignatureQNames.DATA_OBJECT_FORMAT.getLocalPart().intern(), DataObjectFormatGenerator.class);
		classesAtributos.put(SignatureQNames.COMMITMENT_TYPE_INDICATION.getLocalPart().intern(), CommitmentTypeGenerator.class);
		classesAtributos.put(SignatureQNames.SIGNER_ROLE.getLocalPart().intern(), SignerRoleGenerator.class);
		classesAtributos.put(SignatureQNames.SIGNER_ROLE_V2.getLocalPart().intern(), SignerRoleV2Generator.class);
		classesAtributos.put(SignatureQNames.SIGNATURE_TIME_STAMP.getLocalPart().intern(), SignatureTimeStampGenerator.class);
		classesAtributos.put(SignatureQNames.COMPLETE_CERTIFICATE_REFS.getLocalPart().intern(), CompleteCertificateRefsGenerator.class);
		classesAtributos.put(SignatureQNames.COMPLETE_REVOCATION_REFS.getLocalPart().intern(), CompleteRevocationRefsGenerator.class);
		classesAtributos.put(SignatureQNames.SIG_AND_REFS_TIME_STAMP.getLocalPart().intern(), SigAndRefsTimeStampGenerator.class);
		classesAtributos.put(SignatureQNames.CERTIFICATE_VALUES.getLocalPart().intern(), GeracaoCertValues.class);
		classesAtributos.put(SignatureQNames.REVOCATION_VALUES.getLocalPart().intern(), RevocationValuesGenerator.class);
		classesAtributos.put(SignatureQNames.ARCHIVE_TIME_STAMP.getLocalPart().intern(), GeracaoArchiveTimeStampToken.class);
		
		// Applied once per call to the shared template in montarAssinaturas, before the document
		// loop, with no node state and no id generator.
		atributosAssinadosAssinatura.add(SignatureQNames.KEY_INFO.getLocalPart().intern());
		atributosAssinadosAssinatura.add(SignatureQNames.SIGNING_CERTIFICATE.getLocalPart().intern());
		atributosAssinadosAssinatura.add(SignatureQNames.SIGNING_CERTIFICATE_V2.getLocalPart().intern());
		atributosAssinadosAssinatura.add(SignatureQNames.SIGNATURE_POLICY_IDENTIFIER.getLocalPart().intern());
		atributosAssinadosAssinatura.add(SignatureQNames.COMMITMENT_TYPE_INDICATION.getLocalPart().intern());
		
		// Applied per target node by adicionarAtributosObrigatorios, after ids and references are
		// set, with that node's NodeTriple and IdGenerator.
		atributosAssinadosContraAssinatura.add(SignatureQNames.SIGNATURE_VALUE.getLocalPart().intern());
		atributosAssinadosContraAssinatura.add(SignatureQNames.SIGNING_TIME.getLocalPart().intern());
		atributosAssinadosContraAssinatura.add(SignatureQNames.DATA_OBJECT_FORMAT.getLocalPart().intern());
		atributosAssinadosContraAssinatura.add(SignatureQNames.SIGNER_ROLE.getLocalPart().intern());
		atributosAssinadosContraAssinatura.add(SignatureQNames.SIGNER_ROLE_V2.getLocalPart().intern());
		
		// Applied during finalization for PBAD profiles; the results are collected in one
		// UnsignedSignatureProperties that is copied into every signature.
		atributosNaoAssinados.add(SignatureQNames.COMPLETE_CERTIFICATE_REFS.getLocalPart().intern());
		atributosNaoAssinados.add(SignatureQNames.COMPLETE_REVOCATION_REFS.getLocalPart().intern());
		atributosNaoAssinados.add(SignatureQNames.CERTIFICATE_VALUES.getLocalPart().intern());
		atributosNaoAssinados.add(SignatureQNames.REVOCATION_VALUES.getLocalPart().intern());
		
		atributosCarimbo.add(SignatureQNames.SIGNATURE_TIME_STAMP.getLocalPart().intern());
		atributosCarimbo.add(SignatureQNames.SIG_AND_REFS_TIME_STAMP.getLocalPart().intern());
		atributosCarimbo.add(SignatureQNames.ARCHIVE_TIME_STAMP.getLocalPart().intern());
		
		try {
			// Fills the inherited politicas map with one policy object per profile; the ETSI B and
			// T policies are built with a null argument.
			politicas.put(Perfil.BASICA, new PoliticaAssinaturaXMLBasica());
			politicas.put(Perfil.CADEIA, new PoliticaAssinaturaXMLCadeia());
			politicas.put(Perfil.CADEIA_LCR, new PoliticaAssinaturaXMLCadeiaLCR());
			politicas.put(Perfil.COMPLETA, new PoliticaAssinaturaXMLCompleta());
			politicas.put(Perfil.ETSI_B, new PoliticaAssinaturaXAdESETSIB(null));
			politicas.put(Perfil.ETSI_T, new PoliticaAssinaturaXAdEST(null));
			politicas.put(Perfil.ETSI_LT, new PoliticaAssinaturaXAdESLT());
			politicas.put(Perfil.ETSI_LTA, new PoliticaAssinaturaXAdESLTA());
		}catch(Exception erroInterno) {}
		
		
		// The canonicalization transform gets its algorithm later, from the context, because it
		// depends on the canonicalizer chosen for each call.
		transformEnveloped.setAlgorithm("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
		transformXPath.setAlgorithm("http://www.w3.org/TR/1999/REC-xpath-19991116");
		transformBase64.setAlgorithm("http://www.w3.org/2000/09/xmldsig#base64");
		
		try {
			// Namespace awareness is required because every element lookup here compares
			// getLocalName, which is null for nodes parsed without it. DTD grammars, external
			// DTDs, external entities and XInclude are turned off, so parsing fetches nothing
			// outside the input.
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			
			documentBuilder = factory.newDocumentBuilder();
		}catch(Exception erroInterno) {
		}
		
		try {
			// Sets a process-wide system property, so TransformerFactory.newInstance anywhere else
			// in the same JVM also gets this implementation; here the factory is used only to
			// serialize SignatureDocument content.
			System.setProperty("javax.xml.transform.TransformerFactory","org.apache.xalan.xsltc.trax.TransformerFactoryImpl");
			transformerFactory = TransformerFactory.newInstance();
		}catch(Exception erroInterno) {
		}
	}
	
	/**
	 * First phase. It validates the context and checks the existing signatures when co-signing or
	 * counter-signing; for counter-signatures this check also fills the node configuration. It
	 * returns one canonical SignedInfo per target node in document order, and the caller signs
	 * these bytes and passes the results to finalizarAssinatura in the same order.
	 */
	@Override
	public List<byte[]> inicializarAssinatura(ContextoAssinaturaAbstract contexto) throws ExcecaoSigner {
		final ContextoAssinaturaXML contextoXML = validarContexto(contexto);
		
		switch (contextoXML.getTipoOperacao()) {
		case Coassinatura:
		case Contra_Assinatura:
			validarAssinaturasExistentes(contextoXML);
			break;
		default:break;
		}
		
		return montarAssinaturas(contextoXML);
	}
	
	/**
	 * Checks run in a fixed order and the first failure throws with its message key; a null or
	 * non-XML context falls through to contexto.invalido. On success the context gains a default
	 * node configuration when it has none, and the shared XPath transform gets its expression.
	 */
	private ContextoAssinaturaXML validarContexto(ContextoAssinaturaAbstract contexto) throws ExcecaoSigner {
		if(contexto != null && contexto instanceof ContextoAssinaturaXML) {
			verificarInstalacaoPolitica(contexto);
			final ContextoAssinaturaXML contextoXML = (ContextoAssinaturaXML) contexto;
			
			validarCertificado(contextoXML.getCertificado());
			validarPolitica(contextoXML);
			
			// Counter-signing needs QualifyingProperties in the target, which only XAdES templates
			// carry, so this pair is rejected here and again in validarContextoFinalizacao.
			if(contextoXML.getTipoOperacao() == TipoOperacao.Contra_Assinatura
					&& contextoXML.getPoliticaAssinatura().getPadrao() == Padrao.XML) {
				throw new ExcecaoXML("excecao.signer.xml.operacao.invalida");
			}
			
			if(contextoXML.isConteudoBinario() && contextoXML.getFormatoAssinatura() == FormatoAssinatura.ENVELOPED) {
				throw new ExcecaoXML("excecao.signer.xml.inicializar.binario.enveloped");
			}
			
			if(contextoXML.getFormatoAssinatura() == null) {
				throw new ExcecaoXML("excecao.signer.xml.inicializar.formato.ausente");
			}
			
			// Node configurations select elements inside the document, which only the enveloped
			// format uses; enveloping and detached requests must arrive with none and receive the
			// default below.
			if(contextoXML.getFormatoAssinatura() != FormatoAssinatura.ENVELOPED && contextoXML.getQuantidadeConfiguracoesNodos() != 0) {
				throw new ExcecaoXML("excecao.signer.xml.formato.invalido.nodo");
			}
			
			// Detached signatures need URLs and may have no content yet, because montarAssinaturas
			// downloads it; every other format needs at least one content.
			if(contextoXML.getFormatoAssinatura() != FormatoAssinatura.DETACHED) {
				if(contextoXML.getQuantidadeConteudos() == 0) {
					throw new ExcecaoXML("excecao.signer.xml.documento.ausente");
				}
			}else if(contextoXML.getQuantidadeURLs() == 0) {
				throw new ExcecaoXML("excecao.signer.xml.url.ausente");
			}
			
			// A configuration holding only the empty id means the whole document:
			// inserirNodoAssinatura then appends the signature to the root element, and
			// configurarReferencias gives an enveloped reference the URI "". Counter-signing gets
			// no default because validarAssinaturasExistentes builds its configuration from the
			// existing signatures.
			if(contextoXML.getQuantidadeConfiguracoesNodos() == 0 && contextoXML.getTipoOperacao() != TipoOperacao.Contra_Assinatura) {
				final ConfiguracaoNodo configuracao = new ConfiguracaoNodo();
				configuracao.addIDNodo("");
				contextoXML.addConfiguracaoNodo(configuracao);
			}
			
			final JAXBElement<String> expressaoXPath;
			// The filter excludes every Signature element and its descendants from the digest. The
			// ds prefix is used when the signature carries Object elements, that is for XAdES or
			// full XMLDSig, and the unprefixed name otherwise.
			if(contextoXML.getPoliticaAssinatura().getPadrao() == Padrao.XADES || !contextoXML.isGerarXMLDSigSimplificado()) {
				expressaoXPath = new JAXBElement<>(SignatureQNames.XPATH, String.class, "not(ancestor-or-self::ds:Signature)");
			}else {
				expressaoXPath = new JAXBElement<>(SignatureQNames.XPATH, String.class, "not(ancestor-or-self::Signature)");
			}
			// The same transform object is reused by every reference built afterwards; it holds one XPath.
			transformXPath.getContent().clear();
			transformXPath.getContent().add(expressaoXPath);
			
			return contextoXML;
		}
		
		throw new ExcecaoXML("excecao.signer.xml.contexto.invalido");
	}
	
	/**
	 * CARIMBO profiles are refused here, before the inherited policy checks run.
	 */
	@Override
	protected void validarPolitica(ContextoAssinaturaAbstract contexto) throws ExcecaoSigner {
		/*
		 * Antes de validar a política, validamos se o perfil é carimbo
		 */
		if(contexto.getPerfilPolitica() == Perfil.CARIMBO) {
			throw new ExcecaoXML("excecao.signer.xml.perfil.invalido");
		}
		
		super.validarPolitica(contexto);
	}
	
	/**
	 * Checks by reflection that SignaturePolicyIdentifierGenerator has the seven-argument constructor
	 * gerarAtributo calls. This is checked only for XAdES or non-basic profiles.
	 */
	private static void verificarInstalacaoPolitica(ContextoAssinaturaAbstract contexto) throws ExcecaoXML {
		boolean verificarBusca;
		
		// A XAdES policy forces the check even for a basic profile; with no policy set, or with a
		// non-XAdES policy, the profile alone decides. Example: an XML policy with a basic profile
		// skips the reflection lookup.
		if(contexto.getPoliticaAssinatura() != null && contexto.getPoliticaAssinatura().getPadrao() == Padrao.XADES) {
			verificarBusca = true;
		}else {
			verificarBusca = !contexto.getPerfilPolitica().isBasica();
		}
		
		if(verificarBusca) {
			try {
				SignaturePolicyIdentifierGenerator.class.getConstructor(ContextoAssinaturaXML.class, ContextoAssinador.class, 
						ObjectFactory.class, SignatureType.class, int.class, NodeTriple.class, IdGenerator.class);
			}catch(NoSuchMethodException exception) {
				throw new ExcecaoXML("excecao.signer.xml.instalacao.invalida");
			}
		}
	}
	
	/**
	 * Parses every content again, so a co-signed or counter-signed document must already hold
	 * signatures. It fails on a format other than the one requested, on zero signatures, or on an
	 * ADRA signature outside enveloping. For counter-signing it appends one ConfiguracaoNodo per
	 * document holding the SignatureValue ids of the top-level signatures, and that count later
	 * sets how many counter-signatures each document gets.
	 */
	private void validarAssinaturasExistentes(ContextoAssinaturaXML contexto) throws ExcecaoXML {
		for (int indice = 0; indice < contexto.getQuantidadeConteudos(); indice++) {
			final SignatureDocument documento = new SignatureDocument(contexto.getConteudo(indice), xpath, documentBuilder);
			
			if(documento.format != null && contexto.getFormatoAssinatura() != documento.format) {
				throw new ExcecaoXML("excecao.signer.xml.inicializar.tipo.incompativeis", contexto.getFormatoAssinatura(),
						documento.format);
			}
			// The policy check runs before the empty check; with no signatures its loop does
			// nothing and the next line rejects the document.
			if(contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura) validarContraAssinatura(documento, contexto);
			if(documento.signatures.isEmpty()) throw new ExcecaoXML("excecao.signer.xml.inicializar.documento.sem_assinatura");
			
			/*
			 * Assinaturas ADRA somente podem ser coassinadas no formato enveloping.
			 */
			for (XAdESSignature assinatura : documento.signatures) {
				verificarADRA(assinatura, documento.format);
				// Counter-signatures already nested in a signature are checked too, so a single
				// ADRA counter-signature forces the enveloping format.
				for (XAdESSignature assinaturaInterna : assinatura.getCounterSignatures()) {
					verificarADRA(assinaturaInterna, documento.format);
				}
			}
			
			if(contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura) {
				final ConfiguracaoNodo configuracoes = new ConfiguracaoNodo();
				
				for (XAdESSignature assinatura : documento.signatures) {
					configuracoes.addIDNodo(assinatura.signature.getSignatureValue().getId());
				}
				
				contexto.addConfiguracaoNodo(configuracoes);
			}
		}
	}
	
	/**
	 * The match is a substring test of the ADRA OID against the policy identifier value. Any
	 * exception other than ExcecaoXML from the getter chain, such as one raised for a signature
	 * with no policy identifier, is dropped, so that signature passes.
	 */
	private static void verificarADRA(XAdESSignature assinatura, FormatoAssinatura formato) throws ExcecaoXML {
		try {
			if(assinatura.getSignaturePolicyIdentifier().getSignaturePolicyId().getSigPolicyId().getIdentifier().getValue()
					.contains(IdentificadorPolitica.ADRA_XAdES.getOid())
					&& formato != FormatoAssinatura.ENVELOPING) {
				throw new ExcecaoXML("excecao.signer.xades.inicializar.adra");
			}
		}catch(ExcecaoXML exception) {
			throw exception;
		}catch(Exception erro) {}
	}
	
	private static void validarContraAssinatura(SignatureDocument documento, ContextoAssinaturaXML contexto) throws ExcecaoXML {
		for (XAdESSignature assinatura : documento.signatures) {
			// Only a XAdES signature (with QualifyingProperties) takes a counter-signature; missing
			// UnsignedProperties are created when it is inserted.
			if(assinatura.qualifyingProperties == null) {
				throw new ExcecaoXML("excecao.signer.xml.operacao.invalida");
			}
			
			// The identifier is compared with the context policy's OID after removing the
			// "urn:oid:" prefix. When they differ, the profile of the existing policy must still
			// equal the context profile, so a different OID of the same profile is accepted.
			// Signatures with no policy identifier are not checked.
			final SignaturePolicyIdentifierType politicaAssinatura = assinatura.getSignaturePolicyIdentifier();
			if(politicaAssinatura != null && politicaAssinatura.getSignaturePolicyId() != null) {
				final String oid = politicaAssinatura.getSignaturePolicyId().getSigPolicyId().getIdentifier().getValue()
						.replace("urn:oid:", "");
				
				if(!oid.equals(contexto.getPoliticaAssinatura().getOid())) {
					final Perfil perfil = IdentificadorPolitica.getIdentificador(oid).getPerfil();
					if(!perfil.equals(contexto.getPerfilPolitica())) {
						throw new ExcecaoXML("excecao.signer.xml.inicializar.contraassinatura.politica.pbad.diferente", perfil);
					}
				}
			}
		}
	}
	
	private static void validarFormatoCompativel(FormatoAssinatura formatoAtual, FormatoAssinatura formatoAnterior) throws ExcecaoXML {
		final boolean enveloped = formatoAtual == FormatoAssinatura.ENVELOPED; 
		
		if(enveloped) {
			if(formatoAnterior != null 
					&& formatoAnterior != FormatoAssinatura.ENVELOPED) {
				throw new ExcecaoXML("excecao.signer.xml.inicializar.documento.incompativel", formatoAnterior);
			}
		}
	}
	
	/**
	 * Builds one template and then, per document and target node, sets its ids, Object and
	 * references, applies the per-node signed attributes, inserts a DOM copy into the working
	 * content and generates the reference digests. For each node it records the canonical
	 * SignedInfo returned to the caller and a serialized signature snapshot stored in the context.
	 * Both lists grow in the same order, one entry per node.
	 */
	private List<byte[]> montarAssinaturas(ContextoAssinaturaXML contexto) throws ExcecaoXML {
		try {
			final List<byte[]> bytesASeremAssinados = new ArrayList<>();
			
			// This single SignatureType is overwritten for every node; only the DOM copy made
			// below by getNode or criarNodoNaoAssinados keeps a node's own values.
			final SignatureType assinaturaBase = criarAssinaturaBase(contexto);
			/*
			 * Aplicar os atributos assinados em todas as assinaturas.
			 */
			adicionarAtributosAssinatura(contexto, assinaturaBase, null, true);
			
			// Detached signatures iterate over URLs, all other formats over contents.
			final int totalDocumentos = contexto.getFormatoAssinatura() == FormatoAssinatura.DETACHED ? 
					contexto.getQuantidadeURLs() : 
						contexto.getQuantidadeConteudos();
					
					// When there is exactly one configuration, every document shares it; otherwise
					// configuration i belongs to document i.
					final boolean unicoConfiguracaoNodos = contexto.getQuantidadeConfiguracoesNodos() == 1;
					final boolean contexoAssinatura = contexto.getTipoOperacao() != TipoOperacao.Contra_Assinatura;
					// True when the template has an Object, that is for XAdES or full XMLDSig;
					// getNode receives its negation.
					final boolean possuiObjectNaAssinatura = contexto.getPoliticaAssinatura().getPadrao() == Padrao.XADES || 
							!contexto.isGerarXMLDSigSimplificado();
					
					for(int indiceDocumento = 0; indiceDocumento < totalDocumentos; indiceDocumento++) {
						final NodeTriple estadoDocumento = new NodeTriple();
						// Only a detached sign or co-sign downloads missing content; a
						// counter-signature works on the content it was given.
						if(contexto.getFormatoAssinatura() == FormatoAssinatura.DETACHED) {
							if(contexto.getConteudo(indiceDocumento) == null) {
								if(contexoAssinatura) {
									baixarConteudoRemoto(contexto, indiceDocumento);
								}
							}
						}
						
						final SignatureDocument documento = criarDocumento(contexto, indiceDocumento);
						
						final FormatoAssinatura formatoAssinaturaContexto = contexto.getFormatoAssinatura();
						final FormatoAssinatura formatoAssinaturaDocumento = documento.format;
						
						// A new enveloped signature can only join a document whose detected format
						// is enveloped or not set.
						if(formatoAssinaturaContexto == FormatoAssinatura.ENVELOPED && formatoAssinaturaDocumento != null
								&& formatoAssinaturaDocumento != FormatoAssinatura.ENVELOPED) {
							throw new ExcecaoXML("excecao.signer.xml.inicializar.documento.incompativel", formatoAssinaturaDocumento);
						}
						
						// Starts null for each document and carries the working copy returned by
						// inserirNodoAssinatura to the next node, so several enveloped signatures
						// or counter-signatures land in the same copy.
						Node nodoConteudo = null;
						final ConfiguracaoNodo configuracaoNodo = unicoConfiguracaoNodos ?
								contexto.getConfiguracaoNodo(0) :
									contexto.getConfiguracaoNodo(indiceDocumento);
								
								// Signing iterates over the configured node ids; counter-signing
								// iterates over the document's top-level signatures.
								final int totalASeremAssinados = contexoAssinatura ? configuracaoNodo.getQuantidadeNodos() : 
									documento.signatures.size();
								
								for(int indiceNodo = 0; indiceNodo < totalASeremAssinados; indiceNodo++) {
									final XAdESSignature assinaturaASerContraAssinada = contexoAssinatura ? null : 
										documento.signatures.get(indiceNodo);
									
									final String nodoASerAssinado = contexoAssinatura ? configuracaoNodo.getNodo(indiceNodo) : 
										assinaturaASerContraAssinada.signature.getId();
									
									// Order matters here. configurarIdsAssinatura advances the
									// generator's counter and sets lastId, which
									// configurarReferencias reads. adicionarObjetoCoassinatura
									// must put the data Object in place before obterIdObjeto looks
									// for an Object with an id.
									IdGenerator geradorIds = criarContextoGeracao(contexoAssinatura, contexto, indiceNodo, configuracaoNodo, 
											assinaturaASerContraAssinada, documento);
									
									configurarIdsAssinatura(contexto, assinaturaBase, geradorIds);
									
									adicionarObjetoCoassinatura(contexto, assinaturaBase, documento, indiceDocumento, geradorIds);
									
									final String idNodoAssinado = obterIdObjeto(nodoASerAssinado, assinaturaBase, configuracaoNodo.getNomeNodo(indiceNodo), documento);
									configurarReferencias(contexto, assinaturaBase, idNodoAssinado, indiceDocumento, geradorIds);
									
									adicionarAtributosObrigatorios(contexto, assinaturaBase, indiceDocumento, estadoDocumento, geradorIds);
									
									// The shape of a counter-signature's fragment depends on
									// whether the target already has UnsignedProperties; a plain
									// signature always takes the full Signature element.
									final boolean possuiAtributosNaoAssinados = contexoAssinatura || assinaturaASerContraAssinada.qualifyingProperties.getUnsignedProperties() != null;
									
									// For counter-signing, the Signature is wrapped in
									// CounterSignature, and also in UnsignedProperties when the
									// target lacks it, ready to go under the target's
									// QualifyingProperties.
									final Node nodoAssinaturaClonada = contexoAssinatura ? 
											assinaturaBase.getNode(documentBuilder, !possuiObjectNaAssinatura) :  
												criarNodoNaoAssinados(assinaturaBase, possuiAtributosNaoAssinados);
									
									nodoConteudo = inserirNodoAssinatura(contexto, nodoAssinaturaClonada, nodoConteudo, documento, nodoASerAssinado,
											possuiAtributosNaoAssinados, estadoDocumento, configuracaoNodo, indiceNodo);
									
									// References are generated only now, after the copy sits in
									// the working content, because GeracaoReferences works from
									// the NodeTriple that inserirNodoAssinatura just filled.
									final GeracaoReferences geracaoReferences = new GeracaoReferences(contexto, contextoAssinador, objectFactory, assinaturaBase,
											indiceDocumento, estadoDocumento, geradorIds);
									
									geracaoReferences.gerarAtributo();
									
									// These canonical bytes are what the caller signs; entry k
									// matches signature block k and snapshot k during
									// finalization.
									final byte[] signedInfo = canonicalizarSignedInfo(contexto, new XmlCanonicalizer(), estadoDocumento); 
									bytesASeremAssinados.add(signedInfo);
									
									// Stores the serialized signature in the context;
									// inserirAssinaturaFinalizada reads it back by the same index.
									final byte[] atributosAssinados = extrairBytesAssinatura(contexto, estadoDocumento);
									contexto.addAtributosAssinados(atributosAssinados);
									
									// Empties the DataObjectFormat list of the shared template so
									// the next node starts without this node's entries.
									if(contexto.getPoliticaAssinatura().getPadrao() == Padrao.XADES) {
										final QualifyingPropertiesType qualifyingProperties = (QualifyingPropertiesType) 
												assinaturaBase.getObject().get(0).getContent().get(0);
										
										final SignedDataObjectPropertiesType sdop = 
												qualifyingProperties.getSignedProperties().getSignedDataObjectProperties();
										
										if(sdop != null) {
											sdop.getDataObjectFormat().clear();
										}
									}
								}
					}
					
					return bytesASeremAssinados;
		} catch (ExcecaoXML exception) {
			contexto.apagarArquivos();
			throw exception;
		}
	}
	
	/**
	 * For signing, the generator gets one number: existing signature count plus node index plus
	 * one, so a document with two signatures and node 0 gives 3. For counter-signing it gets a
	 * signature number, the count of counter-signatures the target already has plus one, and the
	 * target's id.
	 */
	private static IdGenerator criarContextoGeracao(boolean contexoAssinatura, ContextoAssinaturaXML contexto, int indiceNodo, 
			ConfiguracaoNodo configuracaoNodo, XAdESSignature assinaturaASerContraAssinada, SignatureDocument documento) {
		final String nodoASerAssinado = contexoAssinatura ? configuracaoNodo.getNodo(indiceNodo) : 
			assinaturaASerContraAssinada.signature.getId();
		
		IdGenerator geradorIds = new IdGenerator(documento.signatures.size() + indiceNodo +1);
		
		if(!contexoAssinatura) {
			final boolean possuiConfiguracoes = contexto.getQuantidadeConfiguracoesNodos() != 0;
			
			// Walks back over trailing digits: for "Sign-12", of length 7, it stops at index 5. An
			// id with no trailing digits leaves it at the length, which sends control to the else
			// branch.
			int inicioNumero = nodoASerAssinado == null ? 0 : nodoASerAssinado.length();
			while(inicioNumero > 0 && Character.isDigit(nodoASerAssinado.charAt(inicioNumero - 1))) {
				inicioNumero--;
			}
			
			if(possuiConfiguracoes && nodoASerAssinado != null && inicioNumero < nodoASerAssinado.length()) {
				// The signature number is taken from the trailing digits of the target id, so
				// "Sign-3" gives 3 and "Sign-12" gives 12. The second argument continues after the
				// attributes the target already holds.
				int idAssinatura = Integer.parseInt(nodoASerAssinado.substring(inicioNumero));
				geradorIds = new IdGenerator(idAssinatura, documento.signatures.get(indiceNodo).getCounterSignatures().size() + 1, nodoASerAssinado);
			}
			else {
				geradorIds = new IdGenerator(indiceNodo +1, documento.signatures.get(indiceNodo).getCounterSignatures().size() + 1, nodoASerAssinado);
			}
		}
		return geradorIds;
	}
	
	/**
	 * Returns the signature serialized on its own. For enveloped and detached formats it is the
	 * element as built. For enveloping, the first child of the data Object (the signed content) is
	 * removed first, so the snapshot keeps an empty Object that inserirAssinaturaFinalizada fills
	 * again.
	 */
	private byte[] extrairBytesAssinatura(ContextoAssinaturaXML contexto, NodeTriple estadoDocumento) throws ExcecaoXML {
		if(contexto.getFormatoAssinatura() == FormatoAssinatura.ENVELOPED || contexto.getFormatoAssinatura() == FormatoAssinatura.DETACHED) {
			final SignatureDocument auxiliar = new SignatureDocument(estadoDocumento.nodoAssinatura, xpath, documentBuilder);
			final InputStream inputStream = auxiliar.serializeToStream(transformerFactory);
			
			try {
				final byte[] bytes = IOUtils.toByteArray(inputStream);
				inputStream.close();
				
				return bytes;
			}catch(IOException exception) {
				throw new ExcecaoXML(exception);
			}	
		}else {
			// Runs against the working copy, so from this point that copy's data Object is empty
			// too.
			final Node nodoEnveloping = localizarObjectDados(estadoDocumento.nodoAssinatura);
			if(nodoEnveloping != null) {
				final Node nodoObject = nodoEnveloping.getFirstChild();
				nodoEnveloping.removeChild(nodoObject);
			}
			
			final SignatureDocument auxiliar = new SignatureDocument(estadoDocumento.nodoAssinatura, xpath, documentBuilder);
			final InputStream inputStream = auxiliar.serializeToStream(transformerFactory);
			
			try {
				final byte[] bytes = IOUtils.toByteArray(inputStream);
				inputStream.close();
				
				return bytes;
			}catch(IOException exception) {
				throw new ExcecaoXML(exception);
			}
		}
	}
	
	/**
	 * Wraps the template in CounterSignature inside UnsignedSignatureProperties. When
	 * incluirQualifying is false, which happens when the target has no UnsignedProperties, the
	 * wrapper also gets UnsignedProperties and that element is returned; otherwise the
	 * CounterSignature element is returned.
	 */
	private Node criarNodoNaoAssinados(SignatureType assinaturaBase, boolean incluirQualifying) throws ExcecaoXML {
		final UnsignedSignaturePropertiesType uspEtsi = objectFactory.createUnsignedSignaturePropertiesType();
		final CounterSignatureType csType = objectFactory.createCounterSignatureType();
		csType.setSignature(assinaturaBase);
		uspEtsi.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs().add(csType);
		
		if(!incluirQualifying) {
			final QualifyingPropertiesType qualifyingProperties = objectFactory.createQualifyingPropertiesType();
			final UnsignedPropertiesType uspXMLDSIG = objectFactory.createUnsignedPropertiesType();
			uspXMLDSIG.setUnsignedSignatureProperties(uspEtsi);
			qualifyingProperties.setUnsignedProperties(uspXMLDSIG);
			
			final Node novoNoEtsi = qualifyingProperties.getNode(documentBuilder, false);
			return novoNoEtsi.getFirstChild();
		}
		
		final Node novoNoEtsi = uspEtsi.getNode(documentBuilder, false);
		return novoNoEtsi.getFirstChild();
	}
	
	/**
	 * Canonicalizes the first child of the signature whose local name is SignedInfo, in any letter
	 * case, using the context's canonicalizer; any failure is wrapped in ExcecaoXML.
	 */
	private static byte[] canonicalizarSignedInfo(ContextoAssinaturaXML contexto, XmlCanonicalizer canon, NodeTriple estado) throws ExcecaoXML {
		try {
			Node nodo = estado.nodoAssinatura.getFirstChild();
			Node next = nodo.getNextSibling();
			
			// Localiza o nodo SignedInfo entre os filhos da assinatura
			while(!"SignedInfo".equalsIgnoreCase(nodo.getLocalName()) && next != null) {
				nodo = next;
				next = next.getNextSibling();
			}
			
			return XmlCanonicalizer.canonicalizeNode(nodo, contexto.getCanonicalizador());
		}catch(Exception exception) {
			throw new ExcecaoXML(exception);
		}
		
	}
	
	private void aplicarReferencias(ContextoAssinaturaXML contexto, SignatureType assinaturaBase, int indiceArquivo, NodeTriple estado, IdGenerator geradorIds) throws ExcecaoXML {
		final GeracaoReferences geracaoReferences = new GeracaoReferences(contexto, contextoAssinador, objectFactory, assinaturaBase,
				indiceArquivo, estado, geradorIds);
		
		geracaoReferences.gerarAtributo();
		
	}
	
	/**
	 * Reads snapshot number indice, stored by montarAssinaturas; any failure, including an index
	 * past the end of the list, becomes the atributos.assinados error.
	 */
	private FileHandlerOutputStream obterArquivoAssinado(ContextoAssinaturaXML contexto, int indice) throws ExcecaoXML {
		try {
			final byte[] bytes = contexto.getAtributosAssinados().get(indice);
			
			final InputStream inputStream = new ByteArrayInputStream(bytes);
			return xmlUtil.getFileHandler(inputStream);
		}catch(Exception erroInterno) {
			throw new ExcecaoXML("excecao.signer.xml.atributos.assinados");
		}
	}
	
	/**
	 * Rebuilds signature indiceAssinatura from its snapshot and places it in the content. A
	 * counter-signature goes under the target's unsigned properties, an enveloped signature inside
	 * the document, and an enveloping signature around the content. The NodeTriple is updated to
	 * the inserted signature, and the returned node is what later steps treat as the signature.
	 */
	private Node inserirAssinaturaFinalizada(Node nodoConteudos, ContextoAssinaturaXML contexto, int indiceAssinatura, NodeTriple estado) throws ExcecaoXML {
		final FileHandlerOutputStream fos = obterArquivoAssinado(contexto, indiceAssinatura);
		final SignatureDocument documentoAssinado = new SignatureDocument(fos, xpath, documentBuilder);
		
		// The snapshot's root is the Signature; its document is already fully built, so closing
		// the streams leaves the node usable.
		final Node assinaturaClonada = documentoAssinado.document.getFirstChild();
		documentoAssinado.closeStreams();
		
		try {
			fos.close();
		}catch(Exception exception) {
			throw new ExcecaoXML(exception);
		}
		
		// Without SignedInfo there is no reference URI to locate the target with below.
		final Node signedInfo = localizarFilho(assinaturaClonada, "SignedInfo");
		if(signedInfo == null) {
			throw new ExcecaoXML("excecao.signer.xml.finalizar.signed.info");
		}
		
		if(contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura) {
			final Node novoNodoAssinatura = ((Document) nodoConteudos).adoptNode(assinaturaClonada);
			// When counter-signing, the node configuration holds SignatureValue ids, so the node
			// found is the target's SignatureValue and its parent is the Signature that receives
			// the counter-signature.
			final String uri = obterUriReferencia(signedInfo);
			final Node nodoASerContraAssinado = localizarNodoPorId(nodoConteudos, uri);
			
			if(nodoASerContraAssinado != null) {
				final Node nodoAssinaturaPai = nodoASerContraAssinado.getParentNode();
				final Node nodoAssinaturaPaiEtsi = localizarQualifyingProperties(nodoAssinaturaPai);
				
				// Three cases follow. With no UnsignedProperties, UnsignedProperties,
				// UnsignedSignatureProperties and CounterSignature are built. An existing
				// UnsignedSignatureProperties receives a new CounterSignature. An
				// UnsignedProperties without one receives a new UnsignedSignatureProperties
				// holding a CounterSignature. In each case the signature ends up inside the
				// CounterSignature.
				final Node unsignedProperties = localizarFilho(nodoAssinaturaPaiEtsi, "UnsignedProperties");
				
				if(unsignedProperties == null) {
					final UnsignedPropertiesType uspEtsi = objectFactory.createUnsignedPropertiesType();
					final UnsignedSignaturePropertiesType uspXMLDsig = objectFactory.createUnsignedSignaturePropertiesType();
					final CounterSignatureType csType = objectFactory.createCounterSignatureType();
					uspXMLDsig.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs().add(csType);
					uspEtsi.setUnsignedSignatureProperties(uspXMLDsig);
					
					final Node novoQualifyingProperties = uspEtsi.getNode(documentBuilder, false);
					final Node clone = ((Document) nodoConteudos).adoptNode(novoQualifyingProperties);
					nodoAssinaturaPaiEtsi.appendChild(clone);
					removerAtributosNamespace(clone, contexto.getPoliticaAssinatura().getPadrao(), false);
					
					// clone is UnsignedProperties, so two getFirstChild steps reach the new
					// CounterSignature.
					final Node nodoUspXML = clone.getFirstChild().getFirstChild();
					nodoUspXML.appendChild(novoNodoAssinatura);
				}else {
					final Node unsignedSignedProperties = localizarFilho(unsignedProperties, "UnsignedSignatureProperties");
					if(unsignedSignedProperties != null) {
						final CounterSignatureType csType = objectFactory.createCounterSignatureType();
						final Node novoNodo = csType.getNode(documentBuilder, false);
						
						final Node clone = ((Document) nodoConteudos).adoptNode(novoNodo);
						clone.appendChild(novoNodoAssinatura);
						removerAtributosNamespace(clone, contexto.getPoliticaAssinatura().getPadrao(), false);
						
						unsignedSignedProperties.appendChild(novoNodo);
					}else {
						final UnsignedSignaturePropertiesType uspXMLDsig = objectFactory.createUnsignedSignaturePropertiesType();
						final CounterSignatureType csType = objectFactory.createCounterSignatureType();
						uspXMLDsig.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs().add(csType);
						
						final Node novoNodo = uspXMLDsig.getNode(documentBuilder, false);
						final Node clone = ((Document) nodoConteudos).adoptNode(novoNodo);
						unsignedProperties.appendChild(clone);
						removerAtributosNamespace(clone, contexto.getPoliticaAssinatura().getPadrao(), false);
						
						final Node csNode = clone.getFirstChild();
						csNode.appendChild(novoNodoAssinatura);
					}
				}
			}
			
			estado.nodoAssinatura = novoNodoAssinatura;
			return novoNodoAssinatura;
		}else if (contexto.getFormatoAssinatura() == FormatoAssinatura.ENVELOPED) {
			
			final Node novoNodoAssinatura = ((Document) nodoConteudos).adoptNode(assinaturaClonada);
			final String uri = obterUriReferencia(signedInfo);
			final Node nodoAssinado = localizarNodoPorId(nodoConteudos, uri);
			
			// An empty URI means the whole document. With an empty URI or the NODO_RAIZ position,
			// the signature becomes the last child of the root element; otherwise it becomes the
			// last child of the signed element.
			final boolean assinarRaiz = uri.isEmpty() || contexto.getPosicaoNodoSignature() == PosicaoNodoSignature.NODO_RAIZ;
			
			if(assinarRaiz) {
				final Node elementoRaiz = ((Document) nodoConteudos).getDocumentElement();
				elementoRaiz.insertBefore(novoNodoAssinatura, null);
			}else {
				nodoAssinado.insertBefore(novoNodoAssinatura, null);
			}
			
			estado.nodoAssinado = nodoAssinado;
			estado.nodoAssinatura = novoNodoAssinatura;
			return novoNodoAssinatura;
		} else if(contexto.getFormatoAssinatura() == FormatoAssinatura.ENVELOPING) {
			// Skips siblings until it reaches an Object with no children. The QualifyingProperties
			// Object has children, while the data Object was emptied before the snapshot was
			// taken. If no Object is empty, object is null.
			Node nodo = assinaturaClonada.getFirstChild();
			Node next = nodo.getNextSibling();
			
			while(!"Object".equalsIgnoreCase(nodo.getLocalName()) && next != null || 
					"Object".equalsIgnoreCase(nodo.getLocalName()) && 
					nodo.getChildNodes().getLength() != 0) {
				nodo = next;
				next = next.getNextSibling();
			}
			
			Node object = nodo.getChildNodes().getLength() == 0 ? nodo : null;
			
			// Plain binary signing puts the content's bytes back as one base64 text node.
			// Otherwise the first child of the content node moves into the Object: the document
			// element for a new signature, or the existing data for an enveloping co-signature.
			if(contexto.isConteudoBinario() && contexto.getTipoOperacao() == TipoOperacao.Assinatura) {
				try {
					final InputStream inputStream = contexto.getConteudo(indiceAssinatura).getInputStream();
					
					final byte[] bytes = IOUtils.toByteArray(inputStream);
					inputStream.close();
					
					final String base64 = DatatypeConverter.printBase64Binary(bytes);
					
					object.appendChild(documentoAssinado.document.createTextNode(base64));
				}catch(Exception exception) {
					throw new ExcecaoXML(exception);
				}
				
			}else {
				final Node nodoAssinado = nodoConteudos.getFirstChild();
				final Node clone = documentoAssinado.document.adoptNode(nodoAssinado);
				object.appendChild(clone);
			}
		}
		
		// For enveloping, the signature itself becomes the content that finalizarAssinaturas
		// serializes.
		estado.nodoAssinatura = assinaturaClonada;
		estado.nodoConteudo = assinaturaClonada;
		return assinaturaClonada;
	}
	
	/**
	 * The XPath union finds an element whose ID, Id, iD or id attribute has that value, only to
	 * learn its tag name. The loop then returns the first element with that tag that has an
	 * attribute named id, in any letter case, with exactly that value. An empty id, no match or
	 * any error gives null.
	 */
	private Node localizarNodoPorId(Node nodoConteudos, String id) {
		if(id.isEmpty()) {
			return null;
		}
		
		final String expressao = "//*[@ID='"+id+"'] | //*[@Id='"+id+"'] | //*[@iD='"+id+"'] | //*[@id='"+id+"']";
		if(nodoConteudos != null) {
			try {
				final Node nodoOriginal = (Node) xpath.evaluate(expressao, nodoConteudos, XPathConstants.NODE);
				final NodeList nodosDocumento = ((Document) nodoConteudos).getElementsByTagName(nodoOriginal.getNodeName());
				
				for(int indice = 0; indice < nodosDocumento.getLength(); indice++) {
					
					final NamedNodeMap atributos = nodosDocumento.item(indice).getAttributes();
					
					for(int indiceAtributo = 0; indiceAtributo < atributos.getLength(); indiceAtributo++) {
						final Node item = atributos.item(indiceAtributo);
						
						if(item.getNodeName().equalsIgnoreCase("id")) {
							if(item.getNodeValue().equals(id)) {
								return nodosDocumento.item(indice);
							}
						}
					}
				}
			}catch(Exception erro) {
			}
		}
		
		return null;
	}
	
	private static Node localizarObjetoVazio(Node nodoConteudo) {
		Node nodo = nodoConteudo.getFirstChild();
		Node next = nodo.getNextSibling();
		
		while(!"Object".equalsIgnoreCase(nodo.getLocalName()) && next != null || 
				"Object".equalsIgnoreCase(nodo.getLocalName()) && 
				nodo.getChildNodes().getLength() != 0) {
			nodo = next;
			next = next.getNextSibling();
		}
		
		return nodo.getChildNodes().getLength() == 0 ? nodo : null;
	}
	
	/**
	 * Returns the URI of the first Reference that has no Type or a CountersignedSignature Type,
	 * which skips the SignedProperties reference, with its first character removed. For example,
	 * "#obj-1" gives "obj-1" and "" stays "". When no such Reference exists the result is "".
	 */
	private static String obterUriReferencia(Node signedInfo) {
		Node nodo = signedInfo.getFirstChild();
		Node next = nodo.getNextSibling();
		
		boolean referencia = nodo.getAttributes().getNamedItem("Type") == null ||
				nodo.getAttributes().getNamedItem("Type").getTextContent().equals("http://uri.etsi.org/01903#CountersignedSignature");
		
		while(!"Reference".equalsIgnoreCase(nodo.getLocalName()) && next != null ||
				"Reference".equalsIgnoreCase(nodo.getLocalName()) && !referencia) {
			nodo = next;
			next = next.getNextSibling();
			
			referencia = nodo.getAttributes().getNamedItem("Type") == null ||
					nodo.getAttributes().getNamedItem("Type").getTextContent().equals("http://uri.etsi.org/01903#CountersignedSignature");
		}
		
		referencia = nodo.getAttributes().getNamedItem("Type") == null ||
				nodo.getAttributes().getNamedItem("Type").getTextContent().equals("http://uri.etsi.org/01903#CountersignedSignature");
		
		
		String uri = "";
		if("Reference".equalsIgnoreCase(nodo.getLocalName()) && referencia) {
			uri = nodo.getAttributes().getNamedItem("URI").getNodeValue();
		}
		
		return uri.isEmpty() ? uri : uri.substring(1);
	}
	
	/**
	 * Plain binary signing has no XML content, so null is returned and the enveloping step adds
	 * the bytes itself. Otherwise the content is parsed and deep-cloned. For an enveloping
	 * co-signature the existing signature's data Object is returned, and the new signature moves
	 * that Object's first child into its own Object.
	 */
	private Node obterNodoConteudo(ContextoAssinaturaXML contexto, int indice, NodeTriple estado) throws ExcecaoXML {
		if(contexto.isConteudoBinario()) {
			if(contexto.getTipoOperacao() == TipoOperacao.Assinatura) {
				return null;
			}
		}
		
		final SignatureDocument docXML = new SignatureDocument(contexto.getConteudo(indice), xpath, documentBuilder);
		final Node nodoClonado = docXML.document.cloneNode(true);
		
		if(contexto.getFormatoAssinatura() == FormatoAssinatura.ENVELOPING && 
				contexto.getTipoOperacao() == TipoOperacao.Coassinatura) {
			final Node objetoNodo = localizarObjectDados(nodoClonado.getFirstChild());
			estado.nodoConteudo = objetoNodo;
			return objetoNodo;
		}else {
			estado.nodoConteudo = nodoClonado;
			return nodoClonado;
		}
	}
	
	/**
	 * Both the required and the optional names pass through gerarAtributo with assinaturaContem
	 * set and assinada cleared. Only names in atributosAssinadosContraAssinatura produce anything;
	 * the others return null.
	 */
	private void adicionarAtributosObrigatorios(ContextoAssinaturaXML contexto, SignatureType assinaturaBase, 
					int indice, NodeTriple estado, IdGenerator geradorIds) throws ExcecaoXML {
		for(String atributo : (List<String>) (List) contexto.getPoliticaAssinatura().getAtributosObrigatorios()) {
			gerarAtributo(contexto, assinaturaBase, indice, true, false, atributo, estado, geradorIds);
		}
		
		for(String atributo : (List<String>) (List) contexto.getPoliticaAssinatura().getAtributosOpcionais()) {
			gerarAtributo(contexto, assinaturaBase, indice, true, false, atributo, estado, geradorIds);
		}
	}
	
	/**
	 * ADRA policies get a SignatureTimeStamp first. Every required name then passes through the
	 * single-name carimbarAtributo, which acts only on timestamp generators.
	 */
	private void carimbarAtributo(ContextoAssinaturaXML contexto, Node nodoConteudo, Node nodoAssinatura, 
			Node nodoNaoAssinados, int indice, NodeTriple estado, IdGenerator geradorIds) throws ExcecaoXML {
		
		if(contexto.getPoliticaAssinatura().getPerfil() == Perfil.ADRA) {
			carimbarAtributo(contexto, nodoConteudo, nodoAssinatura, nodoNaoAssinados, indice, SignatureQNames.SIGNATURE_TIME_STAMP.getLocalPart(), estado, geradorIds);
		}
		
		for(String atributo : (List<String>) (List) contexto.getPoliticaAssinatura().getAtributosObrigatorios()) {
			carimbarAtributo(contexto, nodoConteudo, nodoAssinatura, nodoNaoAssinados, indice, atributo, estado, geradorIds);
		}
	}
	
	/**
	 * Places the DOM copy of a new signature and fills the NodeTriple. Enveloped signatures and
	 * counter-signatures go into a clone of the parsed document, made on the first node and reused
	 * for the rest. Enveloping and detached signatures stand alone and become their own content.
	 * The returned node is passed as nodoConteudos for the next node.
	 */
	private Node inserirNodoAssinatura(ContextoAssinaturaXML contexto, Node nodoAssinaturaClonada, Node nodoConteudos, 
			SignatureDocument documento, String nodoASerAssinado, boolean assinaturaContemNodoNaoAssinado, 
			NodeTriple estado, ConfiguracaoNodo configuracaoNodo, int indiceNodo) throws ExcecaoXML {
		
		removerAtributosNamespace(nodoAssinaturaClonada, contexto.getPoliticaAssinatura().getPadrao(), false);
		
		final boolean contraAssinatura = contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura;
		 
		if(contexto.getFormatoAssinatura() == FormatoAssinatura.ENVELOPED || 
				contraAssinatura) {
			
			if(nodoConteudos == null) {
				nodoConteudos = documento.document.cloneNode(true);
				estado.nodoConteudo = nodoConteudos;
			}
			
			// An empty id targets the whole document: the signature is appended as the last child
			// of the root element.
			if(nodoASerAssinado.isEmpty()) {
				final Node clone = ((Document) nodoConteudos).adoptNode(nodoAssinaturaClonada);
				
				final Node elementoRaiz = ((Document) nodoConteudos).getDocumentElement();
				elementoRaiz.insertBefore(clone, null);
				
				estado.nodoAssinatura = clone;
			}else {
				// A missing target node stops the call, with its id in the message.
				final Node nodoSelecionado = localizarNodoAssinado(nodoConteudos, nodoASerAssinado, configuracaoNodo.getNomeNodo(indiceNodo));
				if(nodoSelecionado == null) {
					throw new ExcecaoXML("excecao.signer.xml.nodo.assinar.ausente", nodoASerAssinado);
				}
				
				final Node clone = nodoSelecionado.getOwnerDocument().adoptNode(nodoAssinaturaClonada);
				
				if(!contraAssinatura) {
					// With NODO_RAIZ the signature is appended to the selected node's parent
					// instead of the node itself.
					final boolean paiDocumento = (contexto.getFormatoAssinatura() == FormatoAssinatura.ENVELOPED && 
							contexto.getPosicaoNodoSignature() == PosicaoNodoSignature.NODO_RAIZ) ? true : false;
					
					if(paiDocumento) {
						nodoSelecionado.getParentNode().insertBefore(clone, null);
					}else {
						nodoSelecionado.insertBefore(clone, null);
					}
					estado.nodoAssinatura = clone;
				}else {
					// The inserted fragment is the one built by criarNodoNaoAssinados, and these
					// lookups follow its shape. A CounterSignature goes into the existing
					// UnsignedSignatureProperties, and an UnsignedProperties goes into
					// QualifyingProperties. In both cases the NodeTriple gets the inner Signature.
					if(assinaturaContemNodoNaoAssinado) {
						final Node unsignedProperties = localizarFilho(localizarFilho(
								localizarFilho(localizarFilho(nodoSelecionado, "Object"), "QualifyingProperties"), "UnsignedProperties"), "UnsignedSignatureProperties");
						
						unsignedProperties.insertBefore(clone, null);
						estado.nodoAssinatura = localizarFilho(clone, "Signature");
					}else {
						final Node qualifyingProperties = localizarFilho(localizarFilho(nodoSelecionado, "Object"), "QualifyingProperties");
						qualifyingProperties.insertBefore(clone, null);
						
						final Node counterSignature = localizarFilho(localizarFilho(
								localizarFilho(clone, "UnsignedSignatureProperties"), "CounterSignature"), "Signature");
						
						estado.nodoAssinatura = counterSignature;
					}
				}
				
				estado.nodoAssinado = nodoSelecionado;
			}
		}else {
			estado.nodoAssinatura = nodoAssinaturaClonada;
			estado.nodoConteudo = nodoAssinaturaClonada;
			// For enveloping, the signed node is the data Object; detached signatures have no data
			// Object, so this gives null.
			estado.nodoAssinado = localizarObjectDados(nodoAssinaturaClonada);
			return nodoAssinaturaClonada;
		}
		
		return nodoConteudos;
	}
	
	/*
	 * Retorna o primeiro nodo Object que contenha algum filho diferente de QualifyingProperties.
	 */
	private static Node localizarObjectDados(Node nodo) {
		
		// An empty Object is skipped because the inner loop never runs; a text child counts as
		// data, since its local name is null.
		final NodeList nodosVariaveis = nodo.getChildNodes();
		for(int indice = 0; indice < nodosVariaveis.getLength(); indice++) {
			if("Object".equals(nodosVariaveis.item(indice).getLocalName())) {
				final NodeList childs = nodosVariaveis.item(indice).getChildNodes();
				for(int indiceNo = 0; indiceNo < childs.getLength(); indiceNo++) {
					final String localName = childs.item(indiceNo).getLocalName();
					if(!"QualifyingProperties".equals(localName)) {
						return nodosVariaveis.item(indice);
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the first child whose local name matches in any letter case, or null; the node must
	 * have at least one child.
	 */
	private static Node localizarFilho(Node nodo, String nomeNodo) {
		Node child = nodo.getFirstChild();
		Node next = child.getNextSibling();
		
		while(!nomeNodo.equalsIgnoreCase(child.getLocalName()) && next != null) {
			child = next;
			next = next.getNextSibling();
		}
		
		return nomeNodo.equalsIgnoreCase(child.getLocalName()) ? child : null;
	}
	
	/**
	 * Removes namespace declarations for LPA and PA always, for XAdES 1.4.1 unless manterXades141 is set, and
	 * for XAdES when the standard is plain XML.
	 */
	private static void removerAtributosNamespace(Node nodo, Padrao padrao, boolean manterXades141) {
		final NamedNodeMap atributos = nodo.getAttributes();
		
		for(int indice = 0; indice < atributos.getLength(); indice++) {
			final Node atributo = atributos.item(indice);
			final String nop = atributo.getNodeValue();
			
			final boolean lpa = 
					Namespaces.LPA.uri.equals(nop) ||
					Namespaces.PA.uri.equals(nop);
			
			final boolean namespace141 = !manterXades141 &&
					Namespaces.XADES141.uri.equals(nop);
			
			final boolean nao_etsi = 
					padrao == Padrao.XML && Namespaces.XADES.uri.equals(nop);
			
			if(lpa || namespace141 || nao_etsi) {
				atributos.removeNamedItemNS(atributo.getNamespaceURI(), atributo.getLocalName());
				// The map is live, so removing an item shifts the later ones down; stepping back
				// keeps the next attribute from being skipped. Matching is on the attribute value,
				// so any attribute that holds one of these URIs is removed.
				--indice;
			}
		}
	}
	
	/**
	 * Finds the element to sign. For NOME configurations it matches by local name and namespace
	 * and returns the first match; otherwise it matches by id, the same way localizarNodoPorId
	 * does. An empty id, no match or any error gives null.
	 */
	private Node localizarNodoAssinado(Node nodo, String id, NomeNodo nomeNodo) {
		if(id.isEmpty()) {
			return null;
		}
		
		final String expressao;
		if(nomeNodo.tipo == NomeNodo.Tipo.NOME) {
			expressao =  "//*[local-name()='"+id+"'and namespace-uri()='"+nomeNodo.namespace+"']\n";
		}else {
			expressao = "//*[@ID='"+id+"'] | //*[@Id='"+id+"'] | //*[@iD='"+id+"'] | //*[@id='"+id+"']";
		}
		
		if(nodo != null) {
			try {
				final Node nodoOriginal = (Node) xpath.evaluate(expressao, nodo, XPathConstants.NODE);
				
				if(nomeNodo.tipo == NomeNodo.Tipo.NOME) {
					return nodoOriginal;
				}
				
				final NodeList nodosDocumento = ((Document) nodo).getElementsByTagName(nodoOriginal.getNodeName());
				
				for(int indice = 0; indice < nodosDocumento.getLength(); indice++) {
					final NamedNodeMap atributos = nodosDocumento.item(indice).getAttributes();
					
					for(int indiceAtributo = 0; indiceAtributo < atributos.getLength(); indiceAtributo++) {
						final Node item = atributos.item(indiceAtributo);
						if(item.getNodeName().equalsIgnoreCase("id")) {
							if(item.getNodeValue().equals(id)) {
								return nodosDocumento.item(indice);
							}
						}
					}
				}
			}catch(Exception erro) {}
		}
		
		return null;
	}

	/**
	 * Derives every id of one signature from the generator. Without the id format, each id gets
	 * its own random number. Otherwise the counter is read and advanced once: with counter 3 and
	 * no suffix the ids are Sign-3, SigProperties-3 and QualProperties-3 and the counter becomes
	 * 4, and with a suffix "-" plus the batch is appended to each. lastId keeps the
	 * SignedProperties id for configurarReferencias.
	 */
	private static void configurarIdsAssinatura(ContextoAssinaturaXML contexto, SignatureType assinaturaBase, IdGenerator g) 
			throws ExcecaoXML {
		final String idAssinatura;
		if(!g.isSignatureIdFormat) {
			idAssinatura = "Sign-" + (Math.random() * IdGenerator.MAX_RANDOM);
		}else if(g.hasSuffix) {
			idAssinatura = "Sign-" + (g.signCounter++) + "-" + g.batch;
		}else {
			idAssinatura = "Sign-" + (g.signCounter++);
		}
		assinaturaBase.setId(idAssinatura);
		
		if(!g.isSignatureIdFormat) {
			g.lastId = "SigProperties-" + (Math.random() * IdGenerator.MAX_RANDOM);
		}else if(g.hasSuffix) {
			g.lastId = "SigProperties-" + (g.signCounter - 1) + "-" + g.batch;
		}else {
			g.lastId = "SigProperties-" + (g.signCounter - 1);
		}
		final String idPropriedade = g.lastId;
		
		// For XAdES, the QualifyingProperties in the template's first Object points at the
		// signature through Target, and gives SignedProperties the id that the SignedProperties
		// reference will name.
		if(contexto.getPoliticaAssinatura().getPadrao() == Padrao.XADES) {
			final QualifyingPropertiesType qualifyingProperties = (QualifyingPropertiesType) 
					assinaturaBase.getObject().get(0).getContent().get(0);
			
			if(!g.isSignatureIdFormat) {
				qualifyingProperties.setId("QualProperties-" + (Math.random() * IdGenerator.MAX_RANDOM));
			}else if(g.hasSuffix) {
				qualifyingProperties.setId("QualProperties-" + (g.signCounter - 1) + "-" + g.batch);
			}else {
				qualifyingProperties.setId("QualProperties-" + (g.signCounter - 1));
			}
			
			qualifyingProperties.setTarget("#"+idAssinatura);
			qualifyingProperties.getSignedProperties().setId(idPropriedade);
		}
	}
	
	/**
	 * Sets the id and URI of every reference according to its Type. The counter-signature
	 * reference points at the target id. The data reference points at the URL for detached, at ""
	 * or "#id" for enveloped, and at "#id" for enveloping, with a new object id when the id is
	 * empty.
	 */
	private static void configurarReferencias(ContextoAssinaturaXML contexto, SignatureType assinaturaBase, 
			String nodoAtualId, int indice, IdGenerator g) {
		
		for(ReferenceType referenceType : assinaturaBase.getSignedInfo().getReference()) {
			
			// Reads signCounter minus one because configurarIdsAssinatura already advanced it: a
			// counter of 4 after Sign-3 gives RefSignProp-3 and the URI "#SigProperties-3".
			if("http://uri.etsi.org/01903#SignedProperties".equals(referenceType.getType())) {
				if(!g.isSignatureIdFormat) {
					referenceType.setId("RefSignProp-" + (Math.random() * IdGenerator.MAX_RANDOM));
				}else if(g.hasSuffix) {
					referenceType.setId("RefSignProp-" + (g.signCounter - 1) + "-" + g.batch);
				}else {
					referenceType.setId("RefSignProp-" + (g.signCounter - 1));
				}
				referenceType.setURI("#"+g.lastId);
			}else if("http://uri.etsi.org/01903#CountersignedSignature".equals(referenceType.getType())) {
				referenceType.setId(g.newRefElementId());
				referenceType.setURI("#"+nodoAtualId);
			}else {
				referenceType.setId(g.newRefElementId());
				
				if(contexto.getFormatoAssinatura() == FormatoAssinatura.DETACHED) {
					referenceType.setURI(contexto.getURL(indice).toString());
				}else if (contexto.getFormatoAssinatura() == FormatoAssinatura.ENVELOPED) {
					referenceType.setURI(nodoAtualId.isEmpty() ? nodoAtualId : "#"+nodoAtualId);
				}else {
					if(nodoAtualId.isEmpty()) {
						nodoAtualId = g.newObjectId();
					}
					referenceType.setURI("#"+nodoAtualId);
				}
			}
		}
	}
	
	/**
	 * Returns the id the data reference should name, in priority order. First comes the first
	 * template Object with an id, which is the enveloping data Object. Next comes the configured
	 * id for non-NOME configurations. Last comes the id attribute, matched by name in any letter
	 * case, of the first element with that local name and namespace in a clone of the document. A
	 * NOME target with no match or no id attribute throws; an XPath error gives "".
	 */
	private String obterIdObjeto(String nodoAtualId, SignatureType assinaturaBase, NomeNodo nomeNodo, 
			SignatureDocument documento) throws ExcecaoXML {
		
		for(ObjectType objectType : assinaturaBase.getObject()) {
			if(objectType.getId() != null) {
				return objectType.getId();
			}
		}
		
		if(nomeNodo.tipo != NomeNodo.Tipo.NOME) {
			return nomeNodo.id;
		}
		
		final String expressao =  "//*[local-name()='"+nodoAtualId+"'and namespace-uri()='"+nomeNodo.namespace+"']\n";
		final Node nodoAssinado = documento.document.cloneNode(true);
		
		if(nodoAssinado != null) {
			try {
				final Node nodoOriginal = (Node) xpath.evaluate(expressao, nodoAssinado, XPathConstants.NODE);
				if(nodoOriginal == null) {
					throw new ExcecaoXML("excecao.signer.xml.nodo.assinar.ausente", nodoAtualId);
				}
				
				final NamedNodeMap atributos = nodoOriginal.getAttributes();
				for(int indice = 0; indice < atributos.getLength(); indice++) {
					final Node item = atributos.item(indice);
					if(item.getNodeName().equalsIgnoreCase("id")) {
						return item.getNodeValue();
					}
				}
				
				throw new ExcecaoXML("excecao.signer.xml.nodo.atributo.id.ausente", nodoAtualId);
			}catch(XPathExpressionException erro) {
				return "";
			}
		}
		
		return "";
	}
	
	/**
	 * Only enveloping signatures and co-signatures change Objects here. A co-signature reuses the
	 * data Object of the document's first signature, found through its content reference URI, so
	 * both sign the same Object id. In every other case a new Object with a fresh id holds the
	 * document element or the base64 of the binary content.
	 */
	private void adicionarObjetoCoassinatura(ContextoAssinaturaXML contexto, SignatureType assinaturaBase, 
			SignatureDocument documento, int indiceAssinatura, IdGenerator g) throws ExcecaoXML {
		if(contexto.getFormatoAssinatura() == FormatoAssinatura.ENVELOPING && 
				contexto.getTipoOperacao() != TipoOperacao.Contra_Assinatura) {
			
			if(contexto.getTipoOperacao() == TipoOperacao.Coassinatura &&
					!documento.signatures.isEmpty()) {
				final XAdESSignature assinaturaUltima = documento.signatures.get(0);
				final String idObjeto = assinaturaUltima.getContentReference().getURI();
				
				for(ObjectType object : assinaturaUltima.signature.getObject()) {
					if(idObjeto.equals("#"+object.getId())) {
						// A leading DOM text node is replaced by its string data, so the Object
						// content is held as a String.
						if(object.getContent().get(0) instanceof TextImpl) {
							final String texto = ((TextImpl) object.getContent().get(0)).getData();
							object.getContent().clear();
							object.getContent().add(texto);
						}
						
						// Only the first Object with a non-empty id, the one left by the previous
						// node, is removed; the QualifyingProperties Object has no id and stays
						// first. Breaking right after the remove ends the loop before the iterator
						// sees the change.
						for(ObjectType objectExistente : assinaturaBase.getObject()) {
							if(objectExistente.getId() != null && !objectExistente.getId().isEmpty()) {
								assinaturaBase.getObject().remove(objectExistente);
								break;
							}
						}
						
						assinaturaBase.getObject().add(object);
					}
				}
			}else{
				final ObjectType objectEnveloping = objectFactory.createObjectType();
				objectEnveloping.setId(g.newObjectId());
				
				if(!contexto.isConteudoBinario()) {
					objectEnveloping.getContent().add(documento.document.getDocumentElement());
				}else {
					try {
						final InputStream inputStream = contexto.getConteudo(indiceAssinatura).getInputStream();
						
						final byte[] bytes = IOUtils.toByteArray(inputStream);
						inputStream.close();
						
						String base64 = DatatypeConverter.printBase64Binary(bytes);
						base64 = quebrarLinhasBase64(base64);
						objectEnveloping.getContent().add(base64);
						
					}catch(Exception erro) {
						throw new ExcecaoXML(erro);
					}
				}
				
				for(ObjectType objectExistente : assinaturaBase.getObject()) {
					if(objectExistente.getId() != null && !objectExistente.getId().isEmpty()) {
						assinaturaBase.getObject().remove(objectExistente);
						break;
					}
				}
				assinaturaBase.getObject().add(objectEnveloping);
			}
		}
	}
	
	/**
	 * Inserts a newline after every 76 characters; each earlier insertion shifts positions by one,
	 * hence the added indice - 1. A 160-character string gets newlines at 76 and 153, giving lines
	 * of 76, 76 and 8 characters; a 152-character string also ends with a newline.
	 */
	private static String quebrarLinhasBase64(String base64) {
		final StringBuilder builder = new StringBuilder(base64);
		final int total = builder.length() / 76;
		for(int indice = 1; indice <= total; indice++) {
			builder.insert((indice * 76) + (indice -1), "\n");
		}
		
		return builder.toString();
	}
	
	/**
	 * Plain binary signing gets an empty SignatureDocument with no parsing. Co-signing and
	 * counter-signing parse the content even when it is binary, since the content then holds the
	 * existing signatures.
	 */
	private SignatureDocument criarDocumento(ContextoAssinaturaXML contexto, int indice) throws ExcecaoXML {
		if(contexto.isConteudoBinario() && contexto.getTipoOperacao() != TipoOperacao.Coassinatura
				&& contexto.getTipoOperacao() != TipoOperacao.Contra_Assinatura) {
			return new SignatureDocument();
		}else {
			return new SignatureDocument(contexto.getConteudo(indice), xpath, documentBuilder);
		}
	}
	
	/**
	 * Fetches the URL through the signer's downloader and stores the stream as the document's
	 * content; any failure becomes the naoBaixado error with the cause attached.
	 */
	private void baixarConteudoRemoto(ContextoAssinaturaXML contexto, int indice) throws ExcecaoXML {
		try {
			final InputStream inputStream = contextoAssinador.getBaixadorDeArquivos().baixarArquivoStream(
					contexto.getURL(indice));
			
			contexto.addConteudo(inputStream);
			inputStream.close();
		}catch(Exception exception) {
			throw new ExcecaoXML("excecao.signer.xml.inicializar.documento.remoto.naoBaixado", exception);
		}
	}
	
	/**
	 * Runs the required names through gerarAtributo with the given flags, and the optional names
	 * too when assinaturaContem is set. In montarAssinaturas it fills the template with the first
	 * group. During finalization for PBAD it runs with no template and collects each generated
	 * node in uspEtsi. Counter-signatures skip SignaturePolicyIdentifier.
	 */
	private void adicionarAtributosAssinatura(ContextoAssinaturaXML contexto, 
		SignatureType assinaturaBase, UnsignedSignaturePropertiesType uspEtsi, 
		boolean assinaturaContem) throws ExcecaoXML {
		
		// Sets the shared canonicalization transform before any reference built from the template
		// is serialized.
		transformC14n.setAlgorithm(contexto.getCanonicalizador().getUriAlgoritmo());
		final List<String> atributos = (List<String>) (List) contexto.getPoliticaAssinatura().getAtributosObrigatorios();
		
		for(String atributo : atributos) {
			if(contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura) {
				if(atributo.equals(SignatureQNames.SIGNATURE_POLICY_IDENTIFIER.getLocalPart().intern())) {
					continue;
				}
			}
			
			final AbstractXmlType node = gerarAtributo(contexto, assinaturaBase, 0, 
				assinaturaContem, true, atributo, null, null);
			
			if(uspEtsi != null && node != null) {
				uspEtsi.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs().add(node);
			}
		}
		
		if(assinaturaContem) {
			for(String atributo : (List<String>) (List) contexto.getPoliticaAssinatura().getAtributosOpcionais()) {
				gerarAtributo(contexto, assinaturaBase, 0, assinaturaContem, true, atributo, null, null);
			}
		}
	}
	
	/**
	 * Prepares the ETSI long-term data once per finalization: the certificate generator validates
	 * the chain and the CRL generator is initialized. Both are kept in fields for
	 * carimbarAtributo.
	 */
	private void inicializarCertificadosCRLs(ContextoAssinaturaXML contexto) throws ExcecaoXML {
		transformC14n.setAlgorithm(contexto.getCanonicalizador().getUriAlgoritmo());
		
		geracaoCerts = new CertificateValuesSetGenerator(contexto, contextoAssinador, objectFactory);
		geracaoCerts.validateChain();
		
		geracaoCrls = new GeracaoCRLs(contexto, contextoAssinador, objectFactory, null, 0, null, null);
		geracaoCrls.inicializarAtributo();
	}
	
	/**
	 * Builds the template shared by all nodes. It holds SignedInfo with the canonicalization and
	 * signature methods, an optional SignedProperties reference, the data reference with its
	 * transforms, a SignatureValue and, for XAdES, one Object holding QualifyingProperties. The
	 * empty ids, URIs and digests are filled later by configurarIdsAssinatura,
	 * configurarReferencias and GeracaoReferences.
	 */
	private SignatureType criarAssinaturaBase(ContextoAssinaturaXML contexto) {
		final SignatureType assinaturaBase = objectFactory.createSignatureType();

		final SignedInfoType si = objectFactory.createSignedInfoType();
		final CanonicalizationMethodType canonicalizationMethod = objectFactory.createCanonicalizationMethodType();
		canonicalizationMethod.setAlgorithm(contexto.getCanonicalizador().getUriAlgoritmo());
		si.setCanonicalizationMethod(canonicalizationMethod);
		
		final SignatureMethodType signatureMethod = objectFactory.createSignatureMethodType();
		// Closing parentheses are removed from the algorithm URIs before use.
		signatureMethod.setAlgorithm(contexto.getAlgoritmoAssinatura().getUriXml().replace(")", ""));
		si.setSignatureMethod(signatureMethod);
		
		final DigestMethodType digestMethod = objectFactory.createDigestMethodType();
		digestMethod.setAlgorithm(contexto.getAlgoritmoHash().getUriXml().replace(")", ""));
		
		// Both references share one DigestMethodType; obterUriReferencia and configurarReferencias
		// tell them apart by Type, not by position.
		if(contexto.getPoliticaAssinatura().getPadrao() == Padrao.XADES) {
			final ReferenceType referenciaSP = objectFactory.createReferenceType();
			referenciaSP.setId("");
			referenciaSP.setType("http://uri.etsi.org/01903#SignedProperties");
			referenciaSP.setURI("");
			referenciaSP.setDigestMethod(digestMethod);
			referenciaSP.setDigestValue("");
			
			final TransformsType transformsSP = objectFactory.createTransformsType();
			final TransformType transformC14N = objectFactory.createTransformType();
			transformC14N.setAlgorithm(contexto.getCanonicalizador().getUriAlgoritmo());
			transformsSP.getTransform().add(transformC14N);
			referenciaSP.setTransforms(transformsSP);
			
			si.getReference().add(referenciaSP);
		}
		
		final ReferenceType referenciaASerAssinada = objectFactory.createReferenceType();
		referenciaASerAssinada.setId("");
		referenciaASerAssinada.setURI("");
		referenciaASerAssinada.setDigestMethod(digestMethod);
		referenciaASerAssinada.setDigestValue("");
		
		if(contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura) {
			referenciaASerAssinada.setType("http://uri.etsi.org/01903#CountersignedSignature");
		}
		
		// Enveloped counter-signatures take only canonicalization. Enveloping uses
		// canonicalization for XML content and base64 for binary content. Detached references get
		// no transforms.
		if(contexto.getFormatoAssinatura() != FormatoAssinatura.DETACHED) {			
			final TransformsType transforms = objectFactory.createTransformsType();
			
			if(contexto.getFormatoAssinatura() == FormatoAssinatura.ENVELOPED) {
				if(contexto.getTipoOperacao() != TipoOperacao.Contra_Assinatura) {
					transforms.getTransform().add(transformEnveloped);
					
					if(contexto.isIncluirXPathEnveloped()) {
						transforms.getTransform().add(transformXPath);
					}
				}
				transforms.getTransform().add(transformC14n);
			}else {
				if(!contexto.isConteudoBinario()) {
					transforms.getTransform().add(transformC14n);	
				}else {
					transforms.getTransform().add(transformBase64);
				}
			}
			
			referenciaASerAssinada.setTransforms(transforms);
		}
		
		si.getReference().add(referenciaASerAssinada);
		assinaturaBase.setSignedInfo(si);
		
		final SignatureValueType signatureValue = objectFactory.createSignatureValueType();
		// A non-empty value gives SignatureValue a text child, which inserirValorAssinatura
		// overwrites during finalization.
		signatureValue.setValue("0");
		assinaturaBase.setSignatureValue(signatureValue);
		
		// This Object must stay first in the list, because configurarIdsAssinatura and
		// montarAssinaturas read the QualifyingProperties at
		// getObject().get(0).getContent().get(0).
		if(contexto.getPoliticaAssinatura().getPadrao() == Padrao.XADES) {
			final ObjectType objectAssinatura = objectFactory.createObjectType();
			final QualifyingPropertiesType qualifyingProperties = objectFactory.createQualifyingPropertiesType();
			
			qualifyingProperties.setId("");
			qualifyingProperties.setTarget("");
			objectAssinatura.getContent().add(qualifyingProperties);
			
			final SignedPropertiesType signedProperties = objectFactory.createSignedPropertiesType();
			signedProperties.setId("");
			qualifyingProperties.setSignedProperties(signedProperties);
			
			signedProperties.setSignedSignatureProperties(objectFactory.createSignedSignaturePropertiesType());
			
			assinaturaBase.getObject().add(objectAssinatura);
		}
		
		return assinaturaBase;
	}
	
	private ObjectType criarObjetoQualificado() {
		final ObjectType objectAssinatura = objectFactory.createObjectType();
		final QualifyingPropertiesType qualifyingProperties = objectFactory.createQualifyingPropertiesType();
		
		qualifyingProperties.setId("");
		qualifyingProperties.setTarget("");
		objectAssinatura.getContent().add(qualifyingProperties);
		
		final SignedPropertiesType signedProperties = objectFactory.createSignedPropertiesType();
		signedProperties.setId("");
		qualifyingProperties.setSignedProperties(signedProperties);
		
		signedProperties.setSignedSignatureProperties(objectFactory.createSignedSignaturePropertiesType());
		
		return objectAssinatura;
	}
	
	private SignedInfoType criarSignedInfo(ContextoAssinaturaXML contexto) {
		final SignedInfoType si = objectFactory.createSignedInfoType();
		
		final CanonicalizationMethodType canonicalizationMethod = objectFactory.createCanonicalizationMethodType();
		canonicalizationMethod.setAlgorithm(contexto.getCanonicalizador().getUriAlgoritmo());
		si.setCanonicalizationMethod(canonicalizationMethod);
		
		final SignatureMethodType signatureMethod = objectFactory.createSignatureMethodType();
		signatureMethod.setAlgorithm(contexto.getAlgoritmoAssinatura().getUriXml().replace(")", ""));
		si.setSignatureMethod(signatureMethod);
		
		final DigestMethodType digestMethod = objectFactory.createDigestMethodType();
		digestMethod.setAlgorithm(contexto.getAlgoritmoHash().getUriXml().replace(")", ""));
		
		if(contexto.getPoliticaAssinatura().getPadrao() == Padrao.XADES) {
			final ReferenceType referenciaSP = criarReferenciaPropriedades(contexto, digestMethod);
			si.getReference().add(referenciaSP);
		}
		
		final ReferenceType referenciaASerAssinada = criarReferenciaAssinatura(contexto, digestMethod);
		si.getReference().add(referenciaASerAssinada);
		
		return si;
	}
	
	private ReferenceType criarReferenciaPropriedades(ContextoAssinaturaXML contexto, DigestMethodType digestMethod) {
		final ReferenceType referenciaSP = objectFactory.createReferenceType();
		
		referenciaSP.setId("");
		referenciaSP.setType("http://uri.etsi.org/01903#SignedProperties");
		referenciaSP.setURI("");
		referenciaSP.setDigestMethod(digestMethod);
		referenciaSP.setDigestValue("");
		
		final TransformsType transformsSP = objectFactory.createTransformsType();
		final TransformType transformC14N = objectFactory.createTransformType();
		transformC14N.setAlgorithm(contexto.getCanonicalizador().getUriAlgoritmo());
		transformsSP.getTransform().add(transformC14N);
		referenciaSP.setTransforms(transformsSP);
		
		return referenciaSP;
	}
	
	private ReferenceType criarReferenciaAssinatura(ContextoAssinaturaXML contexto, DigestMethodType digestMethod) {
		final ReferenceType referenciaASerAssinada = objectFactory.createReferenceType();
		
		referenciaASerAssinada.setId("");
		referenciaASerAssinada.setURI("");
		referenciaASerAssinada.setDigestMethod(digestMethod);
		referenciaASerAssinada.setDigestValue("");
		
		if(contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura) {
			referenciaASerAssinada.setType("http://uri.etsi.org/01903#CountersignedSignature");
		}
		
		if(contexto.getFormatoAssinatura() != FormatoAssinatura.DETACHED) {				
			referenciaASerAssinada.setTransforms(criarTransforms(contexto));
		}
		
		return referenciaASerAssinada;
	}
	
	private TransformsType criarTransforms(ContextoAssinaturaXML contexto) {
		final TransformsType transforms = objectFactory.createTransformsType();
		
		if(contexto.getFormatoAssinatura() == FormatoAssinatura.ENVELOPED) {
			if(contexto.getTipoOperacao() != TipoOperacao.Contra_Assinatura) {
				transforms.getTransform().add(transformEnveloped);
				
				if(contexto.isIncluirXPathEnveloped()) {
					transforms.getTransform().add(transformXPath);
				}
			}
			transforms.getTransform().add(transformC14n);
		}else {
			if(!contexto.isConteudoBinario()) {
				transforms.getTransform().add(transformC14n);	
			}else {
				transforms.getTransform().add(transformBase64);
			}
		}
		
		return transforms;
	}
	
	/**
	 * Gera o atributo indicado pelo nome, caso ele pertença ao grupo selecionado.
	 */
	private AbstractXmlType gerarAtributo(ContextoAssinaturaXML contexto, 
			SignatureType assinaturaBase, final int indice, boolean assinaturaContem, 
			boolean assinada, String oid, NodeTriple estado, IdGenerator g) 
					throws ExcecaoXML {
		
		// An unknown name fails even when its group would not apply it.
		final Class<? extends GeracaoAtributo> clazz = classesAtributos.get(oid);
		if(clazz == null) {
			throw new ExcecaoXML("excecao.signer.xml.criacao.oidNaoIdentificado", oid);
		}
		
		boolean aplicar;
		
		// Example: a required SigningTime is skipped in montarAssinaturas' first call (true,
		// true), and is generated in adicionarAtributosObrigatorios (true, false), where it is in
		// the second list.
		if(assinaturaContem) {
			aplicar = assinada ? atributosAssinadosAssinatura.contains(oid) : 
				atributosAssinadosContraAssinatura.contains(oid);
		}else {
			aplicar = assinada ? atributosNaoAssinados.contains(oid) : 
				atributosCarimbo.contains(oid);
		}
		
		if(aplicar) {
			try {
				// An ExcecaoXML thrown by the constructor arrives wrapped in
				// InvocationTargetException and is wrapped again by the generic catch; one thrown
				// by gerarAtributo or getAtributo passes through unchanged.
				final Constructor<? extends GeracaoAtributo> constructor = clazz.getConstructor(
						ContextoAssinaturaXML.class, ContextoAssinador.class, ObjectFactory.class, 
						SignatureType.class, int.class, NodeTriple.class, IdGenerator.class);
					
				final GeracaoAtributo geracao = constructor.newInstance(contexto, contextoAssinador, objectFactory, 
						assinaturaBase, indice, estado, g);
				geracao.gerarAtributo();
				
				return geracao.getAtributo();
			}catch(ExcecaoXML exception) {
				throw exception;
			}catch(Exception erro) {
				throw new ExcecaoXML(erro);
			}
		}
		return null;
	}
	
	/**
	 * Gera e insere nos dados não assinados o atributo de carimbo indicado pelo nome.
	 */
	private void carimbarAtributo(ContextoAssinaturaXML contexto, Node nodoConteudo, Node nodoAssinatura, 
			Node nodoNaoAssinados, int indice, String oid, NodeTriple estado, IdGenerator g) 
					throws ExcecaoXML {
		
		// The generator is built with no template, so it works only from the DOM nodes it is
		// given; a class that is not a GeracaoCarimbo is built and then left unused.
		final Class<? extends GeracaoAtributo> clazz = classesAtributos.get(oid);
		if(clazz == null) {
			throw new ExcecaoXML("excecao.signer.xml.criacao.oidNaoIdentificado", oid);
		}
		
		try {
			final Constructor<? extends GeracaoAtributo> constructor = clazz.getConstructor(
					ContextoAssinaturaXML.class, ContextoAssinador.class, ObjectFactory.class, 
					SignatureType.class, int.class, NodeTriple.class, IdGenerator.class);
				
			final GeracaoAtributo geracao = constructor.newInstance(contexto, contextoAssinador, objectFactory, 
					null, indice, estado, g);
			
			/*
			 * Os atributos de carimbo necessitam de dados não assinados...
			 */
			if(geracao instanceof GeracaoCarimbo) {
				final Perfil perfilEntrada = contexto.getPerfilPolitica();
				
				final GeracaoCarimbo geracaoCarimbo = (GeracaoCarimbo) geracao;
				// Callers pass the SignatureValue node as nodoAssinatura and the Signature as
				// nodoConteudo, so each setter receives the node its own name refers to.
				geracaoCarimbo.setNodoSignatureValue(nodoAssinatura);
				geracaoCarimbo.setNodoAssinatura(nodoConteudo);
				geracaoCarimbo.setNodoNaoAssinados(nodoNaoAssinados);
				
				geracaoCarimbo.gerarAtributo();
				final AbstractXmlType atributoFinalizado = geracaoCarimbo.getAtributo();
				
				if(atributoFinalizado != null) {
					// The finished timestamp is appended as the last child of the
					// UnsignedSignatureProperties under nodoNaoAssinados; XAdES 1.4.1 declarations
					// are kept for ADRA and ETSI LTA policies.
					final Node nodo = atributoFinalizado.getNode(documentBuilder, false);
					final Node clone = nodoNaoAssinados.getFirstChild().getOwnerDocument().adoptNode(nodo);
					final PoliticaAssinatura politica = contexto.getPoliticaAssinatura();
					
					Perfil perfilPoliticaAtual = politica.getPerfil();
					
					final boolean registrarTodos = perfilPoliticaAtual == Perfil.ADRA || 
							perfilPoliticaAtual == Perfil.ETSI_LTA;
					
					removerAtributosNamespace(clone, politica.getPadrao(), registrarTodos);
					nodoNaoAssinados.getFirstChild().insertBefore(clone, null);
					
					// After the SignatureTimeStamp of an ETSI policy requested with the LT or LTA
					// profile, certificate values and revocation values follow it. geracaoCerts
					// and geracaoCrls must already have been set by inicializarCertificadosCRLs in
					// the same finalization.
					if(contexto.getPoliticaAssinatura().getPerfil().isETSI() && 
							(perfilEntrada == Perfil.ETSI_LT || 
							perfilEntrada == Perfil.ETSI_LTA) &&
							oid.equals(SignatureQNames.SIGNATURE_TIME_STAMP.getLocalPart())) {
						
						final UnsignedSignaturePropertiesType uspEtsiLTV = objectFactory.createUnsignedSignaturePropertiesType();
						
						geracaoCerts.loadCertificates();
						
						geracaoCerts.gerarAtributo();
						final AbstractXmlType atributoCerts = geracaoCerts.getAtributo();
						uspEtsiLTV.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs().add(atributoCerts);
						
						geracaoCrls.atualizarAtributo();
						
						geracaoCrls.gerarAtributo();
						final AbstractXmlType atributoCrls = geracaoCrls.getAtributo();
						uspEtsiLTV.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs().add(atributoCrls);
						
						final Node novoNodo = uspEtsiLTV.getNode(documentBuilder, 
								contexto.isGerarXMLDSigSimplificado());
						
						// Adopting the first child removes it from novoNodo, so the next
						// getFirstChild returns the former second child: the certificate values
						// are appended first, then the revocation values.
						final Node fn = novoNodo.getFirstChild();
						final Node fnClone = nodoNaoAssinados.getFirstChild().getOwnerDocument().adoptNode(fn);
						removerAtributosNamespace(fnClone, politica.getPadrao(), false);
						nodoNaoAssinados.getFirstChild().insertBefore(fnClone, null);
						
						final Node chain = novoNodo.getFirstChild();
						final Node chainClone = nodoNaoAssinados.getFirstChild().getOwnerDocument().adoptNode(chain);
						removerAtributosNamespace(chainClone, politica.getPadrao(), false);
						nodoNaoAssinados.getFirstChild().insertBefore(chainClone, null);
					}
				}
			}
		}catch(ExcecaoXML exception) {
			throw exception;
		}catch(Exception erro) {
			throw new ExcecaoXML(erro);
		}
	}
	
	/**
	 * Second phase. It validates the context, checks existing signatures again for co-signing and
	 * counter-signing, and returns one serialized document per content or URL. It needs the
	 * snapshots stored by inicializarAssinatura and one signature block per snapshot, in the same
	 * order.
	 */
	@Override
	public List<InputStream> finalizarAssinatura(ContextoAssinaturaAbstract contexto) throws ExcecaoSigner {
		final ContextoAssinaturaXML contextoXML = validarContextoFinalizacao(contexto);
		
		switch (contextoXML.getTipoOperacao()) {
		case Coassinatura:
		case Contra_Assinatura:
			validarAssinaturasExistentes(contextoXML);
			break;
		default:break;
		}
		
		return finalizarAssinaturas(contextoXML);
	}
	
	/**
	 * Rebuilds each document. For each target node it inserts the stored signature and writes its
	 * signature block. When the policy requires unsigned attributes, it also appends
	 * UnsignedProperties and timestamps. indiceAssinatura runs across all documents, matching the
	 * order in which montarAssinaturas stored snapshots and returned SignedInfo bytes.
	 */
	private List<InputStream> finalizarAssinaturas(ContextoAssinaturaXML contexto) throws ExcecaoXML {
		try {
			final List<InputStream> documentosAssinados = new ArrayList<>();
			
			// One UnsignedProperties template serves every signature. getNode makes a fresh DOM
			// copy each time, so PBAD unsigned attributes generated once appear in each signature.
			final QualifyingPropertiesType qualifyingProperties = objectFactory.createQualifyingPropertiesType();
			final UnsignedPropertiesType unsignedProperties = objectFactory.createUnsignedPropertiesType();
			qualifyingProperties.setUnsignedProperties(unsignedProperties);
			final UnsignedSignaturePropertiesType uspEtsi = objectFactory.createUnsignedSignaturePropertiesType();
			unsignedProperties.setUnsignedSignatureProperties(uspEtsi);
			
			final int totalDocumentos = contexto.getFormatoAssinatura() == FormatoAssinatura.DETACHED ? 
					contexto.getQuantidadeURLs() : 
						contexto.getQuantidadeConteudos();
			
			if(contexto.getPoliticaAssinatura().getPadrao() == Padrao.XADES) {
				if(contexto.getPoliticaAssinatura().getPerfil().isPBAD()) {
					adicionarAtributosAssinatura(contexto, null, uspEtsi, false);
				}else if(contexto.getPoliticaAssinatura().getPerfil().isETSI()) {
					inicializarCertificadosCRLs(contexto);
				}
			}
			
			int indiceAssinatura = 0;
			final boolean contexoAssinatura = contexto.getTipoOperacao() != TipoOperacao.Contra_Assinatura;
			final boolean unicoConfiguracaoNodos = contexto.getQuantidadeConfiguracoesNodos() == 1;
			
			for(int indiceDocumento = 0; indiceDocumento < totalDocumentos; indiceDocumento++) {
				if(contexto.getFormatoAssinatura() == FormatoAssinatura.DETACHED && contexto.getConteudo(indiceDocumento) == null
						&& contexto.getTipoOperacao() != TipoOperacao.Contra_Assinatura) {
					baixarConteudoRemoto(contexto, indiceDocumento);
				}
				
				final SignatureDocument documento = criarDocumento(contexto, indiceDocumento);
				final ConfiguracaoNodo configuracaoNodo = unicoConfiguracaoNodos ?
						contexto.getConfiguracaoNodo(0) :
							contexto.getConfiguracaoNodo(indiceDocumento);
				
				final NodeTriple estado = new NodeTriple();
				// Obtained once per document; every node of that document inserts into the same
				// content, and the NodeTriple follows the latest signature.
				final Node nodoConteudo = obterNodoConteudo(contexto, indiceDocumento, estado);
				
				int indiceNodo = 0;
				while(indiceNodo < configuracaoNodo.getQuantidadeNodos()) {
					final IdGenerator geradorIds = criarContextoGeracao(contexoAssinatura, contexto, indiceNodo, configuracaoNodo, 
							contexoAssinatura ? null : documento.signatures.get(indiceNodo), documento);
					
					final Node nodoAssinatura = inserirAssinaturaFinalizada(nodoConteudo, contexto, indiceAssinatura, estado);
					final Node nodoSignatureValue = inserirValorAssinatura(nodoAssinatura, contexto.getBlocoDeAssinatura(indiceAssinatura));
					
					// Only policies with required unsigned attributes get UnsignedProperties, and
					// timestamps are added only when the signer also allows them.
					if(!contexto.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().isEmpty()) {
						final Node nodoQualifying = localizarQualifyingProperties(nodoAssinatura);
						final Node novoQualifying = qualifyingProperties.getNode(documentBuilder, false);
						final Node nodoNaoAssinados = nodoQualifying.getOwnerDocument().adoptNode(localizarUnsignedProperties(novoQualifying));
						
						final PoliticaAssinatura politica = contexto.getPoliticaAssinatura();
						removerAtributosNamespace(nodoNaoAssinados, politica.getPadrao(),
								politica.getPerfil() == Perfil.ADRA || politica.getPerfil() == Perfil.ETSI_LTA);
						// Appended as the last child of the signature's QualifyingProperties;
						// carimbarAtributo inserts under its first child, the
						// UnsignedSignatureProperties.
						nodoQualifying.insertBefore(nodoNaoAssinados, null);
						
						if(contextoAssinador.isPodeCarimbar()) {
							carimbarAtributo(contexto, nodoAssinatura, nodoSignatureValue, nodoNaoAssinados, indiceAssinatura, estado, geradorIds);
						}
					}
					
					indiceNodo++;
					indiceAssinatura++;
				}
				
				final SignatureDocument documentoFinal;
				// Enveloping and detached content is the signature element itself; enveloped and
				// counter-signed content is the whole Document.
				if(contexto.getFormatoAssinatura() != FormatoAssinatura.ENVELOPED
						&& contexto.getTipoOperacao() != TipoOperacao.Contra_Assinatura) {
					documentoFinal = new SignatureDocument(estado.nodoConteudo, xpath, documentBuilder);
				}else {
					documentoFinal = new SignatureDocument((Document) estado.nodoConteudo, xpath, documentBuilder);
				}
				
				documentosAssinados.add(documentoFinal.serializeToStream(transformerFactory));
			}
			
			// Temporary files are removed on success too, after every document is serialized.
			contexto.apagarArquivos();
			return documentosAssinados;
		} catch (ExcecaoXML exception) {
			contexto.apagarArquivos();
			throw exception;
		}
	}
	
	/**
	 * Returns the QualifyingProperties of the first Object that holds one, looking only at the
	 * node's direct children; if none is found it throws an ExcecaoXML with no key.
	 */
	private static Node localizarQualifyingProperties(Node nodo) throws ExcecaoXML {
		final NodeList filhos = nodo.getChildNodes();
		for(int indice = 0; indice < filhos.getLength(); indice++) {
			final Node filho = filhos.item(indice);
			if("Object".equals(filho.getLocalName())) {
				final NodeList filhosObject = filho.getChildNodes();
				for(int indiceObject = 0; indiceObject < filhosObject.getLength(); indiceObject++) {
					final Node filhoObject = filhosObject.item(indiceObject);
					if("QualifyingProperties".equals(filhoObject.getLocalName())) {
						return filhoObject;
					}
				}
			}
		}
		
		throw new ExcecaoXML();
	}
	
	/**
	 * Looks only at direct children; if no UnsignedProperties is found it throws an ExcecaoXML
	 * with no key.
	 */
	private static Node localizarUnsignedProperties(Node nodo) throws ExcecaoXML {
		final NodeList filhos = nodo.getChildNodes();
		for(int indice = 0; indice < filhos.getLength(); indice++) {
			final Node filho = filhos.item(indice);
			if("UnsignedProperties".equals(filho.getLocalName())) {
				return filho;
			}
		}
		
		throw new ExcecaoXML();
	}
	
	/*
	 * Preenche o nodo SignatureValue com o valor da assinatura em base64.
	 */
	private static Node inserirValorAssinatura(Node nodoAssinatura, byte[] valorAssinatura) throws ExcecaoXML {
		// The text of the first SignatureValue child, the value set in the template, is replaced
		// by the block in base64, broken every 76 characters. The SignatureValue node is returned
		// for the timestamp step. A null block throws an ExcecaoXML with no key.
		if(valorAssinatura != null) {
			try {
				Node nodo = nodoAssinatura.getFirstChild();
				Node next = nodo.getNextSibling();
				
				while(!"SignatureValue".equals(nodo.getLocalName()) && next != null) {
					nodo = next;
					next = next.getNextSibling();
				}
				
				nodo.getFirstChild().setNodeValue(quebrarLinhasBase64(DatatypeConverter.printBase64Binary(valorAssinatura)));
				return nodo;
			}catch(Exception exception) {
				throw new ExcecaoXML(exception);
			}
		}
		
		throw new ExcecaoXML();
	}
	
	/**
	 * Mirrors validarContexto for the second phase and adds checks that a hash algorithm, a
	 * policy, signature blocks and stored snapshots exist. Policy errors are rethrown as
	 * ExcecaoXML, keeping their key. The same default node configuration is added, so both phases
	 * iterate over the same nodes, and non-basic profiles load the chain and CRLs through
	 * getCadeiaLCR.
	 */
	private ContextoAssinaturaXML validarContextoFinalizacao(ContextoAssinaturaAbstract contexto) throws ExcecaoSigner {
		if(contexto != null && contexto instanceof ContextoAssinaturaXML) {
			verificarInstalacaoPolitica(contexto);
			final ContextoAssinaturaXML contextoXML = (ContextoAssinaturaXML) contexto;
			
			validarCertificado(contextoXML.getCertificado());
			
			if(contextoXML.getAlgoritmoHash() == null) {
				throw new ExcecaoXML("excecao.signer.xml.finalizar.algoritmo.ausente");
			}
			
			try {
				validarPolitica(contextoXML);
			}catch(ExcecaoSigner exception) {
				throw new ExcecaoXML(exception.getChave(), exception.getMessage(), exception);
			}
			
			if(contextoXML.getPoliticaAssinatura() == null) {
				throw new ExcecaoXML("excecao.signer.xades.finalizar.politica.ausente");
			}
			
			if(contextoXML.getQuantidadeBlocoDeAssinaturas() == 0) {
				throw new ExcecaoXML("excecao.signer.xml.finalizar.assinaturas.ausentes");
			}
			
			if(contextoXML.getFormatoAssinatura() == null) {
				throw new ExcecaoXML("excecao.signer.xml.finalizar.formato.ausente");
			}
			
			if(contextoXML.getTipoOperacao() == TipoOperacao.Contra_Assinatura
					&& contextoXML.getPoliticaAssinatura().getPadrao() == Padrao.XML) {
				throw new ExcecaoXML("excecao.signer.xml.operacao.invalida");
			}
			
			if(contextoXML.getAtributosAssinados().isEmpty()) {
				throw new ExcecaoXML("excecao.signer.xml.documento.inicializado");
			}
			
			if(contextoXML.getFormatoAssinatura() != FormatoAssinatura.DETACHED) {
				if(contextoXML.getQuantidadeConteudos() == 0) {
					throw new ExcecaoXML("excecao.signer.xml.documento.ausente");
				}
			}else if(contextoXML.getQuantidadeURLs() == 0) {
				throw new ExcecaoXML("excecao.signer.xml.url.ausente");
			}
			
			if(contextoXML.getQuantidadeConfiguracoesNodos() == 0 && contextoXML.getTipoOperacao() != TipoOperacao.Contra_Assinatura) {
				final ConfiguracaoNodo configuracao = new ConfiguracaoNodo();
				configuracao.addIDNodo("");
				contextoXML.addConfiguracaoNodo(configuracao);
			}
			
			try {
				if(!contexto.getPoliticaAssinatura().getPerfil().isBasica()) {
					getCadeiaLCR(contextoXML);
				}
				return contextoXML;
			}catch(ExcecaoSigner exception) {
				throw new ExcecaoXML(exception.getChave(), exception.getMessage(), exception);
			}
		}
		
		throw new ExcecaoXML("excecao.signer.xml.contexto.invalido");
	}

}

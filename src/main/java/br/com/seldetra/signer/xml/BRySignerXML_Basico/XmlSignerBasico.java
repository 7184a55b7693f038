/*
 * Builds and completes XML-DSig and XAdES signatures in two phases around an external signing
 * step. inicializarAssinatura checks the ContextoAssinaturaXML and assembles one SignatureType
 * template with SignedInfo, references, transforms and, for XAdES, a QualifyingProperties Object.
 * For each configured node of each document it then assigns ids, generates attributes, places the
 * Signature in a DOM copy and canonicalizes its SignedInfo; it returns those bytes and stores the
 * serialized Signature in the context. finalizarAssinatura must follow on the same context: it
 * reparses each stored Signature by the same running index, attaches it to the content, writes the
 * base64 signature value, adds unsigned properties when the policy asks for them and returns one
 * serialized stream per document. The transform objects held in fields are shared by every
 * reference the instance builds and are rewritten by each call.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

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
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoKeyInfo;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoReferences;
import br.com.seldetra.signer.xml.assinatura.atributos.GeracaoSignatureValue;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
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
import br.com.seldetra.signer.xades.assinatura.atributos.GeracaoCarimbo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;

import com.sun.org.apache.xerces.internal.dom.TextImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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
 * Relies on the superclass for the politicas map, contextoAssinador, validarCertificado,
 * validarPolitica and getCadeiaLCR. Both phases receive the whole job through the context, so one
 * instance can serve many contexts, but only one at a time, because the shared transforms and
 * value generators are instance state.
 */
public final class XmlSignerBasico
  extends AssinadorFrameworkAbstract
{

  /**
   * Maps the local name of each signature attribute to the GeracaoAtributo class that builds it.
   * gerarAtributoAssinado and gerarAtributoNaoAssinado create these classes reflectively through a
   * seven-argument constructor, and a name not registered here makes both of them throw.
   */
  private final Map<String,Class<? extends GeracaoAtributo>> attributeGenerators;

  /**
   * Names that gerarAtributoAssinado builds in the signed pass at initialization, which runs once
   * on the template before any per-node id exists.
   */
  private final List<String> signedAttributeNames;

  /**
   * Names built per node by adicionarAtributos, once ids and reference URIs have been set on the
   * template for that node.
   */
  private final List<String> requiredAttributeNames;

  /**
   * Names built in finalization for PBAD profiles by validateContentsSignature with assinado
   * false. The results are collected into the shared UnsignedSignatureProperties template.
   */
  private final List<String> unsignedAttributeNames;

  /**
   * Names that gerarAtributoAssinado accepts when neither assinado nor inicializacao is set.
   */
  private final List<String> timeStampAttributeNames;

  /**
   * One evaluator serves every id and name lookup in this class and is handed to each
   * SignatureDocument.
   */
  private final XPath xPath;

  private final ObjectFactory objectFactory;

  /**
   * A single instance is placed into every enveloped content reference. Its algorithm is fixed
   * once in initialize.
   */
  private final TransformType envelopedSignatureTransform;

  /**
   * Holds one XPath expression. Both validation paths replace it, choosing the prefixed or
   * unprefixed Signature name.
   */
  private final TransformType xPathTransform;

  /**
   * Its algorithm is copied from the context's canonicalizer by validateContentsSignature and
   * inicializarGeradoresValores. References built before either call carry whatever algorithm the
   * previous context left here.
   */
  private final TransformType canonicalizationTransform;

  /**
   * Added instead of canonicalization when non-enveloped content is binary.
   */
  private final TransformType base64Transform;

  /**
   * Namespace-aware parser, configured in initialize not to load DTDs or resolve external
   * entities. It stays null if that configuration throws.
   */
  private DocumentBuilder documentBuilder;

  /**
   * Serializes every output and every stored Signature block through
   * SignatureDocument.serializeToStream.
   */
  private TransformerFactory transformerFactory;

  private XMLUtil xmlUtil = new XMLUtil();

  private List<Integer> posicoes;

  /**
   * Built only by inicializarGeradoresValores and read when the SignatureTimeStamp of an ETSI LT
   * or LTA profile is appended.
   */
  private CertificateValuesSetGenerator certificateValuesGenerator;

  /**
   * Paired with certificateValuesGenerator. It supplies the revocation values written right after
   * the certificate values.
   */
  private RevocationValuesSetGenerator lcrAttributeGenerator;

  /**
   * Uses the superclass no-argument constructor. All three constructors create the same fields and
   * end with initialize, which fills the map and lists they create.
   */
  public XmlSignerBasico()
  {

    this.attributeGenerators      = new HashMap<String, Class<? extends GeracaoAtributo>>();
    this.signedAttributeNames     = new ArrayList<String>();
    this.requiredAttributeNames   = new ArrayList<String>();
    this.unsignedAttributeNames   = new ArrayList<String>();
    this.timeStampAttributeNames  = new ArrayList<String>();
    this.xPath                    = XPathFactory.newInstance().newXPath();
    this.objectFactory            = new ObjectFactory();
    this.envelopedSignatureTransform = objectFactory.createTransformType();
    this.xPathTransform              = objectFactory.createTransformType();
    this.canonicalizationTransform   = objectFactory.createTransformType();
    this.base64Transform             = objectFactory.createTransformType();
    this.initialize();

  }

  /**
   * Same setup as the other constructors, but the superclass receives the certificate and LCR
   * cache strategies.
   */
  private XmlSignerBasico( 
    final EstrategiaDeCacheAbstract<String,
    X509Certificado>              estrategiaCacheCertificado,
    final EstrategiaDeCacheAbstract<String,
    X509LCR>                      estrategiaCacheLcr)
  {
    super(estrategiaCacheCertificado, estrategiaCacheLcr);

    this.attributeGenerators      = new HashMap<String, Class<? extends GeracaoAtributo>>();
    this.signedAttributeNames     = new ArrayList<String>();
    this.requiredAttributeNames   = new ArrayList<String>();
    this.unsignedAttributeNames   = new ArrayList<String>();
    this.timeStampAttributeNames  = new ArrayList<String>();
    this.xPath                    = XPathFactory.newInstance().newXPath();
    this.objectFactory            = new ObjectFactory();
    this.envelopedSignatureTransform = objectFactory.createTransformType();
    this.xPathTransform              = objectFactory.createTransformType();
    this.canonicalizationTransform   = objectFactory.createTransformType();
    this.base64Transform             = objectFactory.createTransformType();

    this.initialize();

  }

  /**
   * Same setup as the other constructors, but the superclass receives the given ContextoAssinador,
   * whose downloader, chain, LCRs and timestamp permission are read later through
   * contextoAssinador.
   */
  public XmlSignerBasico(ContextoAssinador contextoAssinador)
  {
    super(contextoAssinador);

    this.attributeGenerators      = new HashMap<String, Class<? extends GeracaoAtributo>>();
    this.signedAttributeNames     = new ArrayList<String>();
    this.requiredAttributeNames   = new ArrayList<String>();
    this.unsignedAttributeNames   = new ArrayList<String>();
    this.timeStampAttributeNames  = new ArrayList<String>();
    this.xPath                    = XPathFactory.newInstance().newXPath();
    this.objectFactory            = new ObjectFactory();
    this.envelopedSignatureTransform = objectFactory.createTransformType();
    this.xPathTransform              = objectFactory.createTransformType();
    this.canonicalizationTransform   = objectFactory.createTransformType();
    this.base64Transform             = objectFactory.createTransformType();

    this.initialize();

  }


  /**
   * Runs once per construction and fills the generator registry, the name lists, the policy map,
   * the fixed transform algorithms, the parser and the transformer factory.
   */
  private void initialize()
  {
    // Provider registration is process-wide, so the guard makes repeated construction add
    // BouncyCastle only once.
    if(Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
    {
      Security.addProvider(new BouncyCastleProvider());
    }

    // The keys are the local parts of the qualified names. The lists below and the policies'
    // attribute lists are compared against these same strings with get and contains.
    this.attributeGenerators.put(
        SignatureQNames.SIGNATURE_VALUE.getLocalPart().intern(),
        GeracaoSignatureValue.class);
    this.attributeGenerators.put(
        SignatureQNames.KEY_INFO.getLocalPart().intern(), 
        GeracaoKeyInfo.class);
    this.attributeGenerators.put(
        SignatureQNames.SIGNING_CERTIFICATE.getLocalPart().intern(), 
        SigningCertificateGenerator.class);
    this.attributeGenerators.put(
        SignatureQNames.SIGNING_CERTIFICATE_V2.getLocalPart().intern(), 
        SigningCertificateV2Generator.class);
    this.attributeGenerators.put(
        SignatureQNames.SIGNATURE_POLICY_IDENTIFIER.getLocalPart().intern(), 
        SignaturePolicyIdentifierGenerator.class);
    this.attributeGenerators.put(
        SignatureQNames.SIGNING_TIME.getLocalPart().intern(), 
        SigningTimeGenerator.class);
    this.attributeGenerators.put(
        SignatureQNames.DATA_OBJECT_FORMAT.getLocalPart().intern(), 
        DataObjectFormatGenerator.class);
    this.attributeGenerators.put(
        SignatureQNames.COMMITMENT_TYPE_INDICATION.getLocalPart().intern(), 
        CommitmentTypeGenerator.class);
    this.attributeGenerators.put(
        SignatureQNames.SIGNER_ROLE.getLocalPart().intern(), 
        SignerRoleGenerator.class);
    this.attributeGenerators.put(
        SignatureQNames.SIGNER_ROLE_V2.getLocalPart().intern(), 
        SignerRoleV2Generator.class);
    this.attributeGenerators.put(
        SignatureQNames.SIGNATURE_TIME_STAMP.getLocalPart().intern(), 
        SignatureTimeStampGenerator.class);
    this.attributeGenerators.put(
        SignatureQNames.COMPLETE_CERTIFICATE_REFS.getLocalPart().intern(), 
        CompleteCertificateRefsGenerator.class);
    this.attributeGenerators.put(
        SignatureQNames.COMPLETE_REVOCATION_REFS.getLocalPart().intern(), 
        CompleteRevocationRefsGenerator.class);
    this.attributeGenerators.put(
        SignatureQNames.SIG_AND_REFS_TIME_STAMP.getLocalPart().intern(), 
        SigAndRefsTimeStampGenerator.class);
    this.attributeGenerators.put(
        SignatureQNames.CERTIFICATE_VALUES.getLocalPart().intern(), 
        CertificateValuesGenerator.class);
    this.attributeGenerators.put(
        SignatureQNames.REVOCATION_VALUES.getLocalPart().intern(), 
        RevocationValuesGenerator.class);
    this.attributeGenerators.put(
        SignatureQNames.ARCHIVE_TIME_STAMP.getLocalPart().intern(), 
        ArchiveTimeStampGenerator.class);

    // The four lists decide in which pass gerarAtributoAssinado may build a name. A registered
    // name found in none of them is looked up but never generated, and the call returns null.
    this.signedAttributeNames.add(SignatureQNames.KEY_INFO.getLocalPart().intern());
    this.signedAttributeNames.add(SignatureQNames.SIGNING_CERTIFICATE.getLocalPart().intern());
    this.signedAttributeNames.add(SignatureQNames.SIGNING_CERTIFICATE_V2.getLocalPart().intern());
    this.signedAttributeNames.add(SignatureQNames.SIGNATURE_POLICY_IDENTIFIER.getLocalPart().intern());
    this.signedAttributeNames.add(SignatureQNames.COMMITMENT_TYPE_INDICATION.getLocalPart().intern());

    this.requiredAttributeNames.add(SignatureQNames.SIGNATURE_VALUE.getLocalPart().intern());
    this.requiredAttributeNames.add(SignatureQNames.SIGNING_TIME.getLocalPart().intern());
    this.requiredAttributeNames.add(SignatureQNames.DATA_OBJECT_FORMAT.getLocalPart().intern());
    this.requiredAttributeNames.add(SignatureQNames.SIGNER_ROLE.getLocalPart().intern());
    this.requiredAttributeNames.add(SignatureQNames.SIGNER_ROLE_V2.getLocalPart().intern());

    this.unsignedAttributeNames.add(SignatureQNames.COMPLETE_CERTIFICATE_REFS.getLocalPart().intern());
    this.unsignedAttributeNames.add(SignatureQNames.COMPLETE_REVOCATION_REFS.getLocalPart().intern());
    this.unsignedAttributeNames.add(SignatureQNames.CERTIFICATE_VALUES.getLocalPart().intern());
    this.unsignedAttributeNames.add(SignatureQNames.REVOCATION_VALUES.getLocalPart().intern());

    this.timeStampAttributeNames.add(SignatureQNames.SIGNATURE_TIME_STAMP.getLocalPart().intern());
    this.timeStampAttributeNames.add(SignatureQNames.SIG_AND_REFS_TIME_STAMP.getLocalPart().intern());
    this.timeStampAttributeNames.add(SignatureQNames.ARCHIVE_TIME_STAMP.getLocalPart().intern());

    // The puts run in sequence inside one try, so an exception from any policy constructor leaves
    // that profile and every later one out of politicas, with no error reported.
    try {
      // Inicia o mapa de políticas suportadas
      politicas.put(Perfil.BASICA, new PoliticaAssinaturaXMLBasica());
      politicas.put(Perfil.CADEIA, new PoliticaCadeia());
      politicas.put(Perfil.CADEIA_LCR, new PoliticaCadeiaLcr());
      politicas.put(Perfil.COMPLETA, new PoliticaCompleta());
      politicas.put(Perfil.ETSI_B, new PoliticaAssinaturaXAdESETSIB(null));
      politicas.put(Perfil.ETSI_T, new PoliticaAssinaturaXAdEST(null));
      politicas.put(Perfil.ETSI_LT, new PoliticaAssinaturaXAdESLT());
      politicas.put(Perfil.ETSI_LTA, new PoliticaAssinaturaXAdESLTA());
    } 
    catch (Exception e) {
      // Ignorado
    }

    // The canonicalization transform is not set here because its algorithm comes from each
    // context.
    this.envelopedSignatureTransform.setAlgorithm("http://www.w3.org/2000/09/xmldsig#enveloped-signature"); //$NON-NLS-1$
    this.xPathTransform.setAlgorithm("http://www.w3.org/TR/1999/REC-xpath-19991116"); //$NON-NLS-1$
    this.base64Transform.setAlgorithm("http://www.w3.org/2000/09/xmldsig#base64"); //$NON-NLS-1$

    // If any feature is not supported, the exception is swallowed and documentBuilder stays null.
    try {
      final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
      builderFactory.setNamespaceAware(true);
      builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
      builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // Não resolver entidades externas
      builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      this.documentBuilder = builderFactory.newDocumentBuilder();
    } catch (final Exception e) { /* Ignorado */ }

    // System.setProperty is JVM-wide, so every later TransformerFactory.newInstance in the process
    // also picks this implementation.
    try {
      // Força o uso da implementação XSLTC do Xalan
      System.setProperty(
          "javax.xml.transform.TransformerFactory", //$NON-NLS-1$
          "org.apache.xalan.xsltc.trax.TransformerFactoryImpl");//$NON-NLS-1$
      this.transformerFactory = TransformerFactory.newInstance();
    } catch (final Exception e) { /* Ignorado */ }

  }

  /**
   * Returns one canonicalized SignedInfo per signature, in loop order, to be signed outside this
   * class. The serialized Signature blocks stored in the context follow the same order, and
   * finalizarAssinatura pairs signature values with blocks by that index.
   */
  @Override
  public final List<byte[]> inicializarAssinatura(
    final ContextoAssinaturaAbstract contexto) throws ExcecaoSigner

  {
    // Valida valores necessários antes de prosseguir
    if (contexto == null || !(contexto instanceof ContextoAssinaturaXML)) 
      throw new ExcecaoXML("excecao.signer.xml.contexto.invalido");//$NON-NLS-1$

    // Runs before the cast because it reads only the policy and profile of the abstract context.
    checkInstallation(contexto);

    final ContextoAssinaturaXML contextoAssinaturaXml =
      (ContextoAssinaturaXML) contexto;
    validarCertificado(contextoAssinaturaXml.getCertificado());
    validarPolitica(contextoAssinaturaXml);

    // Valida a operação
    if (contextoAssinaturaXml.getTipoOperacao() == TipoOperacao.Contra_Assinatura &&
        contextoAssinaturaXml.getPoliticaAssinatura().getPadrao() == Padrao.XML)
    {
      // A counter-signature is stored inside XAdES UnsignedProperties of the target signature, so
      // a plain XML policy rejects it.
      throw new ExcecaoXML("excecao.signer.xml.operacao.invalida");//$NON-NLS-1$
    }

    // Conteúdo binário não pode ser assinado no formato enveloped
    if (contextoAssinaturaXml.isConteudoBinario() &&
        contextoAssinaturaXml.getFormatoAssinatura() == FormatoAssinatura.ENVELOPED)
    {
      // An enveloped signature is inserted into the signed XML tree, and binary content has no
      // tree to receive it.
      throw new ExcecaoXML("excecao.signer.xml.inicializar.binario.enveloped");//$NON-NLS-1$
    }

    // Verificar se todos os metadados essenciais estão presentes
    if (contextoAssinaturaXml.getFormatoAssinatura() == null)
      throw new ExcecaoXML("excecao.signer.xml.inicializar.formato.ausente"); //$NON-NLS-1$
    else if (contextoAssinaturaXml.getFormatoAssinatura() !=
      FormatoAssinatura.ENVELOPED &&
      contextoAssinaturaXml.getQuantidadeConfiguracoesNodos() != 0)
    {
      // A node configuration selects elements inside a document, which only the enveloped format
      // signs in place. Other formats must use the default whole-document configuration created
      // below.
      throw new ExcecaoXML("excecao.signer.xml.formato.invalido.nodo");//$NON-NLS-1$
    }
    // Detached references point at URLs, so that format needs URLs; every other format needs
    // inline contents.
    if (contextoAssinaturaXml.getFormatoAssinatura() != FormatoAssinatura.DETACHED) {
      if (contextoAssinaturaXml.getQuantidadeConteudos() == 0)
        throw new ExcecaoXML("excecao.signer.xml.documento.ausente"); //$NON-NLS-1$
    } else if (contextoAssinaturaXml.getQuantidadeURLs() == 0) {
    	throw new ExcecaoXML("excecao.signer.xml.url.ausente");
    }

    // Sem configuração de nodos, assinar o documento inteiro
    if (contextoAssinaturaXml.getQuantidadeConfiguracoesNodos() == 0 &&
      contextoAssinaturaXml.getTipoOperacao() != TipoOperacao.Contra_Assinatura)
    {
      // An empty id means the whole document. inserirAssinatura then appends the Signature under
      // the root element, and readReferenceProperties writes an empty URI for enveloped
      // references. Counter-signatures are left out because validateContents adds their
      // configuration from the existing signatures.
      final ConfiguracaoNodo configuracao = new ConfiguracaoNodo();
      configuracao.addIDNodo("");
      contextoAssinaturaXml.addConfiguracaoNodo(configuracao);
    }

    // The ds-prefixed expression is chosen for XAdES or non-simplified output; simplified XML-DSig
    // output uses the unprefixed Signature name in the filter.
    final JAXBElement xPathElement =
      contextoAssinaturaXml.getPoliticaAssinatura().getPadrao() == Padrao.XADES || !contextoAssinaturaXml.isGerarXMLDSigSimplificado()
      ?
          new JAXBElement(SignatureQNames.XPATH,
            java.lang.String.class, "not(ancestor-or-self::ds:Signature)") //$NON-NLS-1$
      :
        new JAXBElement(SignatureQNames.XPATH,
          java.lang.String.class, "not(ancestor-or-self::Signature)"); //$NON-NLS-1$
    // The shared XPath transform holds exactly one XPath element.
    this.xPathTransform.getContent().clear();
    this.xPathTransform.getContent().add(xPathElement);

    // Verificar os conteúdos já assinados das co e contra-assinaturas
    switch (contextoAssinaturaXml.getTipoOperacao()) {
      // Co-signatures and counter-signatures sign documents that already hold signatures, so those
      // documents are checked before anything is built.
      case Coassinatura:
      case Contra_Assinatura:
        validateContents(contextoAssinaturaXml);
        break;
      default:
        break;
    }

    // All validation has passed by this point, and the context now has at least one node
    // configuration.
    return buildSignatures(contextoAssinaturaXml);

  }

  /**
   * For each content, this parses it, rejects a format that differs from the requested one, checks
   * the counter-signature policy, demands at least one existing signature and applies the ADRA
   * rule. For counter-signatures it also appends one ConfiguracaoNodo per content, listing the
   * SignatureValue ids of that content's signatures, which buildSignatures later uses as reference
   * targets.
   */
  private void validateContents(ContextoAssinaturaXML contexto)
    throws ExcecaoXML
  {
    SignatureDocument contentReader;
    List<XAdESSignature> currentSignatures;

    for (int count = 0; count< contexto.getQuantidadeConteudos(); count++)
    {
      contentReader = new SignatureDocument(
        contexto.getConteudo(count), this.xPath, this.documentBuilder);
      // When the parsed content reports a null format the comparison is skipped.
      if (contentReader.format != null &&
        contexto.getFormatoAssinatura() != contentReader.format)
      {
        throw new ExcecaoXML(
            "excecao.signer.xml.inicializar.tipo.incompativeis", //$NON-NLS-1$
            contexto.getFormatoAssinatura(), contentReader.format);
      }

      if (contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura)
      {
        validateCounterSignaturePolicy(contentReader, contexto);
      }

      currentSignatures = contentReader.signatures;
      // Co-signing or counter-signing requires a signature to exist, so a content without one is
      // rejected.
      if (currentSignatures.isEmpty()) {
        throw new ExcecaoXML("excecao.signer.xml.inicializar.documento.sem_assinatura"); //$NON-NLS-1$
      }

      // Top-level signatures and their direct counter-signatures are checked; counter-signatures
      // nested deeper are not visited.
      for (final XAdESSignature signature : currentSignatures)
      {
        checkAdra(signature, contentReader.format);
        for (final XAdESSignature counterSignature : signature.getCounterSignatures())
        {
          checkAdra(counterSignature, contentReader.format);
        }
      }

      // Se for uma contra-assinatura, carregar os IDs dos SignatureValue
      if (contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura)
      {
        // One configuration is added per content, so its position lines up with the content index
        // used in buildSignatures.
        final ConfiguracaoNodo configuracao = new ConfiguracaoNodo();

        // Carregar os IDs dos nodos assinados na lista interna
        for (XAdESSignature xAdESSignature : currentSignatures)
        {
          // The SignatureValue id becomes the fragment target of the CountersignedSignature
          // reference written by readReferenceProperties.
          configuracao.addIDNodo(
            xAdESSignature.signature.getSignatureValue().getId());
        }

        // Adicionar todos os nodos encontrados a uma configuração de nodo
        contexto.addConfiguracaoNodo(configuracao);
      }
    }
  }

  /**
   * Any failure while walking this chain other than ExcecaoXML, such as a signature without a
   * policy identifier, is ignored. An existing ADRA signature is accepted only in enveloping
   * documents.
   */
  private static void checkAdra(final XAdESSignature signature, final FormatoAssinatura format)
    throws ExcecaoXML
  {
    try
    {
      // A substring test accepts the OID both bare and with a prefix such as urn:oid:.
      if (signature.getSignaturePolicyIdentifier()
        .getSignaturePolicyId()
        .getSigPolicyId()
        .getIdentifier()
        .getValue()
        .contains(IdentificadorPolitica.ADRA_XAdES.getOid()) &&
        format != FormatoAssinatura.ENVELOPING)
      {
        throw new ExcecaoXML("excecao.signer.xades.inicializar.adra"); //$NON-NLS-1$
      }
    }
    catch (final ExcecaoXML e) { throw e; }
    catch (final Exception e) { /* Ignorar */  }
  }

  /**
   * Compares each existing signature's policy OID, with any urn:oid: prefix removed, to the
   * context policy OID. On a mismatch the existing OID is mapped to its profile, and the call
   * throws only when that profile differs from the context profile. Signatures without a policy
   * identifier, or without a SignaturePolicyId, pass.
   */
  private static void validateCounterSignaturePolicy(
    SignatureDocument document, ContextoAssinaturaXML contexto)
    throws ExcecaoXML
  {
    SignaturePolicyIdentifierType signaturePolicy;
    for (XAdESSignature xmlSignature : document.signatures)
    {
      signaturePolicy =
          xmlSignature.getSignaturePolicyIdentifier();
      if (signaturePolicy != null && signaturePolicy.getSignaturePolicyId() != null &&
        !signaturePolicy.getSignaturePolicyId()
          .getSigPolicyId()
          .getIdentifier()
          .getValue()
          .replace("urn:oid:", "")
          .equals(contexto.getPoliticaAssinatura().getOid()))
      {
        // A different OID is still accepted when both OIDs map to the same profile, for example
        // two versions of the same PBAD policy.
        Perfil politicaPbad = IdentificadorPolitica.getIdentificador(
            signaturePolicy.getSignaturePolicyId().getSigPolicyId().getIdentifier().getValue().replace("urn:oid:","")
          ).getPerfil();

        if (!politicaPbad.equals(contexto.getPerfilPolitica())) {
          throw new ExcecaoXML(
            "excecao.signer.xml.inicializar.contraassinatura.politica.pbad.diferente",
            politicaPbad);
        }
      }
    }
  }

  /**
   * Gera o SignedInfo canonicalizado de cada assinatura, salvando os atributos
   * assinados no contexto.
   * 
   * @param contexto Contexto de assinatura
   */
  private List<byte[]> buildSignatures(final ContextoAssinaturaXML contexto)
    throws ExcecaoXML
  {
    try {
      // One entry per signed node, appended in loop order across all documents.
      final List<byte[]> assinaturas = new ArrayList<byte[]>();

      // One template is reused for every node and document. Per-node values such as ids, URIs, the
      // enveloping Object and DataObjectFormat entries are overwritten or cleared on each
      // iteration, so nothing from a previous node may be left on it.
      final SignatureType signatureType =
        this.objectFactory.createSignatureType();

      final SignedInfoType signedInfo = this.objectFactory.createSignedInfoType();

      // Os algoritmos de digest e assinatura
      final CanonicalizationMethodType canonicalizationMethod = 
        this.objectFactory.createCanonicalizationMethodType();
      // The SignedInfo canonicalization uses the same algorithm that canonicalizarSignedInfo
      // applies later.
      canonicalizationMethod.setAlgorithm(
        contexto.getCanonicalizador().getUriAlgoritmo());
      signedInfo.setCanonicalizationMethod(canonicalizationMethod);

      final SignatureMethodType signatureMethod = 
        this.objectFactory.createSignatureMethodType();
      // Any ")" character in the algorithm URI is dropped before it is written.
      signatureMethod.setAlgorithm(
        contexto.getAlgoritmoAssinatura().getUriXml().replace(")","")); //$NON-NLS-1$
      signedInfo.setSignatureMethod(signatureMethod);

      final DigestMethodType digestMethod = 
        this.objectFactory.createDigestMethodType();
      digestMethod.setAlgorithm(
        contexto.getAlgoritmoHash().getUriXml().replace(")","")); //$NON-NLS-1$

      // Caso seja XAdES, adicionar a referência às propriedades assinadas
      if (contexto.getPoliticaAssinatura().getPadrao() == Padrao.XADES)
      {
        // The empty id, URI and digest are placeholders. readReferenceProperties fills the id and
        // URI per node, and GeracaoReferences fills the digest.
        final ReferenceType signedPropertiesReference = 
          this.objectFactory.createReferenceType();
        signedPropertiesReference.setId(""); //$NON-NLS-1$
        signedPropertiesReference.setType("http://uri.etsi.org/01903#SignedProperties"); //$NON-NLS-1$
        signedPropertiesReference.setURI(""); //$NON-NLS-1$
        signedPropertiesReference.setDigestMethod(digestMethod);
        signedPropertiesReference.setDigestValue(""); //$NON-NLS-1$

        final TransformsType signedPropertiesTransforms = this.objectFactory.createTransformsType();
        final TransformType signedPropertiesTransform = 
          this.objectFactory.createTransformType();
        // The signed properties are transformed with the same canonicalization algorithm as
        // SignedInfo.
        signedPropertiesTransform.setAlgorithm(contexto.getCanonicalizador().getUriAlgoritmo());
        signedPropertiesTransforms.getTransform().add(signedPropertiesTransform);
        signedPropertiesReference.setTransforms(signedPropertiesTransforms);

        // For XAdES the SignedProperties reference is added first, so the content reference is
        // second. obterUriReferencia relies on the Type attribute, not on this position, to tell
        // them apart.
        signedInfo.getReference().add(signedPropertiesReference);
      }

      // Adicionar a referência ao conteúdo
      final ReferenceType contentReference = this.objectFactory.createReferenceType();
      contentReference.setId(""); //$NON-NLS-1$
      contentReference.setURI(""); //$NON-NLS-1$
      contentReference.setDigestMethod(digestMethod);
      contentReference.setDigestValue(""); //$NON-NLS-1$
      // The ETSI Type marks a reference whose target is an existing SignatureValue.
      if (contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura)
        contentReference.setType("http://uri.etsi.org/01903#CountersignedSignature"); //$NON-NLS-1$

      // A detached reference points at a URL and gets no transforms.
      if (contexto.getFormatoAssinatura() != FormatoAssinatura.DETACHED)
      {
        final TransformsType contentTransforms = 
          this.objectFactory.createTransformsType();

        // In enveloped mode the enveloped-signature transform, with the optional XPath filter,
        // removes Signature elements from the digest input before canonicalization. A
        // counter-signature gets canonicalization alone because its reference targets a
        // SignatureValue.
        if (contexto.getFormatoAssinatura() == FormatoAssinatura.ENVELOPED)
        {
          if (contexto.getTipoOperacao() != TipoOperacao.Contra_Assinatura)
          {
            contentTransforms.getTransform().add(this.envelopedSignatureTransform);
            if (contexto.isIncluirXPathEnveloped())
            {
              contentTransforms.getTransform().add(this.xPathTransform);
            }
          }
          contentTransforms.getTransform().add(this.canonicalizationTransform);
        }
        else
        {
          // Non-enveloped content is canonicalized when it is XML and base64-decoded when it is
          // binary.
          if (!contexto.isConteudoBinario())
             contentTransforms.getTransform().add(this.canonicalizationTransform);
          else
            contentTransforms.getTransform().add(this.base64Transform);
          
        }

        // The transform objects are the shared instances held in fields, so a later change to
        // their algorithm or content also shows in this reference.
        contentReference.setTransforms(contentTransforms);

      }
      signedInfo.getReference().add(contentReference);

      // Setar os parâmetros do documento da assinatura
      signatureType.setSignedInfo(signedInfo);
      // The non-empty placeholder value makes the serialized SignatureValue carry a text child,
      // which inserirValorAssinatura later overwrites with the real value.
      final SignatureValueType signatureValue = 
        this.objectFactory.createSignatureValueType();
      signatureValue.setValue("0"); //$NON-NLS-1$
      signatureType.setSignatureValue(signatureValue);

      // Caso seja XAdES, inserir as propriedades assinadas
      if (contexto.getPoliticaAssinatura().getPadrao() == Padrao.XADES)
      {
        // The QualifyingProperties Object has no id. That keeps adicionarConteudoEnveloping, which
        // replaces only Objects with a non-empty id, from removing it.
        final ObjectType objectType = 
          this.objectFactory.createObjectType();
        final QualifyingPropertiesType qualifyingProperties = 
          this.objectFactory.createQualifyingPropertiesType();
        qualifyingProperties.setId(""); //$NON-NLS-1$
        qualifyingProperties.setTarget(""); //$NON-NLS-1$
        objectType.getContent().add(qualifyingProperties);
        final SignedPropertiesType signedProperties = 
          this.objectFactory.createSignedPropertiesType();
        signedProperties.setId(""); //$NON-NLS-1$
        qualifyingProperties.setSignedProperties(signedProperties);
        signedProperties.setSignedSignatureProperties(
          this.objectFactory.createSignedSignaturePropertiesType());
        signatureType.getObject().add(objectType);
      }

      // Gerar os atributos assinados da política
      validateContentsSignature(contexto, signatureType, null, true);

      // No formato detached são percorridas as URLs, nos demais os conteúdos
      final int quantidadeDocumentos =
        contexto.getFormatoAssinatura() == FormatoAssinatura.DETACHED ?
          contexto.getQuantidadeURLs() : contexto.getQuantidadeConteudos();

      // Uma única configuração de nodos vale para todos os documentos
      final boolean configurarVariosDocumentos = 
        contexto.getQuantidadeConfiguracoesNodos() == 1;
      // Counter-signatures take their targets from the existing signatures in each content rather
      // than from configured node ids.
      final boolean configurarIds = contexto.getTipoOperacao() != TipoOperacao.Contra_Assinatura;

      // XAdES ou XMLDSig não simplificado
      final boolean criarAtributoIdRef = 
        contexto.getPoliticaAssinatura().getPadrao() == Padrao.XADES ||
        !contexto.isGerarXMLDSigSimplificado();

      NodeTriple nodoAtual;
      SignatureDocument signatureDocument;
      // In detached mode the loop counts URLs, and other modes count contents. The same count is
      // used in finalizeSignatures.
      for (int indiceConteudo = 0; indiceConteudo < quantidadeDocumentos; indiceConteudo++)
      {
        nodoAtual = new NodeTriple();
        // No formato detached, o conteúdo ausente é baixado da URL
        if (contexto.getFormatoAssinatura() == FormatoAssinatura.DETACHED && 
          contexto.getConteudo(indiceConteudo) == null && configurarIds)
        {
          // Only ordinary detached signatures download, and the fetched stream is stored as the
          // content at this index.
          downloadContent(contexto, indiceConteudo);
        }

        // Obter o reader para o conteúdo
        signatureDocument   = createContentReader(contexto, indiceConteudo);
        FormatoAssinatura formatoAssinaturaContexto = contexto.getFormatoAssinatura();
        FormatoAssinatura formatoAssinaturaConteudo = signatureDocument.format;
        // The check matches validarFormatoDocumento: enveloped signing refuses content that
        // already holds enveloping or detached signatures, while content reporting a null format
        // passes.
        if (formatoAssinaturaContexto == FormatoAssinatura.ENVELOPED   && 
          formatoAssinaturaConteudo != null &&
          formatoAssinaturaConteudo != FormatoAssinatura.ENVELOPED)
        {
          throw new ExcecaoXML("excecao.signer.xml.inicializar.documento.incompativel",
            formatoAssinaturaConteudo);
        }
        // With exactly one configuration it applies to every document; otherwise configuration i
        // belongs to document i, so the counts must match.
        final ConfiguracaoNodo configuracaoNodo = 
          configurarVariosDocumentos ?
              contexto.getConfiguracaoNodo(0) 
              : contexto.getConfiguracaoNodo(indiceConteudo);

        // Documento que recebe as assinaturas deste conteúdo
        Node shellDocument = null;

        // Na contra-assinatura, percorrer todas as assinaturas do conteúdo
        int quantidadeItens = 
          configurarIds ? configuracaoNodo.getQuantidadeNodos()
              : signatureDocument.signatures.size();
        // For ordinary signatures the loop runs once per configured node; for counter-signatures,
        // once per existing signature in the content.
        for (int configuracoes = 0; configuracoes < quantidadeItens; configuracoes++)
        {
          // xmlSignature stays null for ordinary signatures, and every later use is guarded by
          // configurarIds.
          XAdESSignature xmlSignature = 
            configurarIds ? null
                : signatureDocument.signatures.get(configuracoes);
          final String signatureId = 
            configurarIds ? configuracaoNodo.getNodo(configuracoes) : xmlSignature.signature.getId();

          final IdGenerator idGenerator = criarGeradorId(
            configurarIds, contexto, configuracoes, configuracaoNodo, xmlSignature, signatureDocument);

          // Criar e inserir o ID que será utilizado pela assinatura
          final String signatureIdId = !idGenerator.isSignatureIdFormat ?
            "Sign-" + Math.random() * IdGenerator.MAX_RANDOM : idGenerator.hasSuffix //$NON-NLS-1$
            ? "Sign-"+ idGenerator.signCounter++ +  "-" + idGenerator.batch : "Sign-" + idGenerator.signCounter++;
          // Three id schemes apply: random when isSignatureIdFormat is false, Sign-N-batch, or
          // Sign-N. N is signCounter, and the post-increment makes the following SigProperties,
          // QualProperties and RefSignProp ids reuse N as signCounter-1. Example: signCounter 3
          // and batch 2 give Sign-3-2, SigProperties-3-2 and QualProperties-3-2.
          signatureType.setId(signatureIdId); 

          // Criar e inserir o ID do SignedProperties
          idGenerator.lastId = !idGenerator.isSignatureIdFormat ?
            "SigProperties-" + Math.random() * IdGenerator.MAX_RANDOM: idGenerator.hasSuffix  //$NON-NLS-1$
            ?
                "SigProperties-" + (idGenerator.signCounter-1) +  "-" + idGenerator.batch  //$NON-NLS-1$
                : "SigProperties-" + (idGenerator.signCounter-1);  //$NON-NLS-1$                             

          final String idSignedProperties = idGenerator.lastId;

          if (contexto.getPoliticaAssinatura().getPadrao() == Padrao.XADES)
          {
            // The QualifyingProperties sits as the first content of the first Object, as built
            // above. Enveloping content Objects are appended after it, so this position holds.
            final QualifyingPropertiesType qualifyingProperties = 
              (QualifyingPropertiesType) signatureType.getObject()
                .get(0)
                .getContent().get(0);

            qualifyingProperties.setId(!idGenerator.isSignatureIdFormat?
                "QualProperties-" + Math.random() * IdGenerator.MAX_RANDOM : idGenerator.hasSuffix ? 
                    "QualProperties-" + (idGenerator.signCounter-1) +  "-" + idGenerator.batch
                    : "QualProperties-" + (idGenerator.signCounter-1));
            // Target links the qualifying properties back to the Signature id just assigned.
            qualifyingProperties.setTarget("#" + signatureIdId); //$NON-NLS-1$
            qualifyingProperties.getSignedProperties().setId(idSignedProperties);
          }

          // No formato enveloping, inserir o conteúdo em um Object
          adicionarConteudoEnveloping(contexto, signatureType, signatureDocument, indiceConteudo, idGenerator);

          // Setar a referência (URI) ao nodo sendo assinado
          final NomeNodo nodeName = configuracaoNodo.getNomeNodo(configuracoes);
          // obterIdObjeto decides what the content reference points at, and
          // readReferenceProperties then writes ids and URIs on every reference of the template.
          readReferenceProperties(
            contexto, signatureType,
            obterIdObjeto(
              signatureId, signatureType,
              nodeName, signatureDocument),
            indiceConteudo, idGenerator);

          // Gerar todos os atributos ...
          adicionarAtributos(
            contexto, signatureType, indiceConteudo, nodoAtual, idGenerator);

          // Gerar o nodo da assinatura; na contra-assinatura, envolvê-lo em CounterSignature
          final boolean deveGerarCounterSignature =
            configurarIds ||
            xmlSignature.qualifyingProperties.getUnsignedProperties() != null;
          // Ordinary signatures insert the Signature element itself. A counter-signature is
          // wrapped in CounterSignature inside new UnsignedSignatureProperties, and the whole
          // UnsignedProperties level is added too when the target has none. configurarIds is
          // tested first, so the null xmlSignature of ordinary signatures is never dereferenced.
          final Node toInsert = configurarIds
            ? signatureType.getNode(documentBuilder, !criarAtributoIdRef)
            : criarNodoContraAssinatura(signatureType, deveGerarCounterSignature);

          // Inserir a assinatura no documento destino
          shellDocument = inserirAssinatura(
            contexto, toInsert, shellDocument, signatureDocument, signatureId,
            deveGerarCounterSignature, nodoAtual, configuracaoNodo, configuracoes);

          // Gerar as referências do SignedInfo
          new GeracaoReferences(contexto, this.contextoAssinador, this.objectFactory, 
            signatureType, indiceConteudo, nodoAtual, idGenerator).gerarAtributo();

          // Canonicalization must follow GeracaoReferences, because SignedInfo holds the digest
          // values computed there.
          final byte[] signedInfoBytes =
            canonicalizarSignedInfo(contexto, new XmlCanonicalizer(), nodoAtual);
          assinaturas.add(signedInfoBytes);

          // The Signature as placed for this node is serialized and stored. finalizeSignatures
          // reads it back by the same running index.
          contexto.addAtributosAssinados(obterBytesAtributo(contexto, nodoAtual));

          // Limpar os DataObjectFormat antes da próxima assinatura
          if (contexto.getPoliticaAssinatura().getPadrao() == Padrao.XADES)
          {
            // DataObjectFormat entries are added per node on the shared template, so they are
            // cleared here to keep one node's entries out of the next node's signature.
            final QualifyingPropertiesType qualifyingProperties = 
              (QualifyingPropertiesType) signatureType.getObject()
                .get(0)
                .getContent().get(0);
            final SignedDataObjectPropertiesType objectProperties = 
              qualifyingProperties.getSignedProperties().getSignedDataObjectProperties();
            if (objectProperties != null) {
              objectProperties.getDataObjectFormat().clear();
            }
          }
        }
      }
      return assinaturas;
    } catch (ExcecaoXML e) {
      // The context's temporary files are removed before any ExcecaoXML is rethrown.
      contexto.apagarArquivos();
      throw e;
    }
  }

  /**
   * Ordinary signatures get a generator built from the existing signature count plus the node
   * index plus one, so two existing signatures and node index 0 give 3. Counter-signatures get one
   * built from a position taken from the target signature id, the target's counter-signature count
   * plus one, and the id itself.
   */
  private static IdGenerator criarGeradorId(
    final boolean configurarIds, final ContextoAssinaturaXML contexto, final int indice,
    final ConfiguracaoNodo configuracaoNodo, final XAdESSignature xmlSignature,
    final SignatureDocument signatureDocument)
  {
    final String signatureId = configurarIds ? configuracaoNodo.getNodo(indice) : xmlSignature.signature.getId();
    IdGenerator idGenerator = new IdGenerator(signatureDocument.signatures.size() + indice + 1);
    if (!configurarIds)
    {
      // Walks back over the trailing digits of the id. inicioNumero ends at the first digit of
      // that suffix, or stays at the length when the id has none.
      int inicioNumero = signatureId == null ? 0 : signatureId.length();
      while (inicioNumero > 0 && Character.isDigit(signatureId.charAt(inicioNumero - 1)))
      {
        inicioNumero--;
      }
      // The parsed position is used only when node configurations exist and the id ends in digits.
      if (contexto.getQuantidadeConfiguracoesNodos() != 0 && signatureId != null && inicioNumero < signatureId.length())
      {
        // Os dígitos finais do ID indicam a posição da assinatura
        final int posicao = Integer.parseInt(signatureId.substring(inicioNumero));
        // The trailing digits of the id are parsed: "Sign-3" gives 3 and "Sign-12" gives 12; an id
        // without them takes the branch below. The second argument is the count of existing
        // counter-signatures plus one, so 1 when there are none.
        idGenerator = new IdGenerator(
          posicao, signatureDocument.signatures.get(indice).getCounterSignatures().size() + 1, signatureId);
      }
      else
      {
        // Without a numeric suffix, the position is the signature's index in the content plus one.
        idGenerator = new IdGenerator(
          indice + 1, signatureDocument.signatures.get(indice).getCounterSignatures().size() + 1, signatureId);
      }
    }
    return idGenerator;
  }

  /**
   * Serializes the Signature placed for the current node. In enveloping mode the first child of
   * the content Object is removed first, so the stored block carries an empty Object that
   * inserirBlocoAssinatura refills in finalization.
   */
  private byte[] obterBytesAtributo(final ContextoAssinaturaXML contexto, final NodeTriple nodoAtual)
    throws ExcecaoXML
  {
    // Only the enveloping format carries content inside the Signature.
    if (contexto.getFormatoAssinatura() != FormatoAssinatura.ENVELOPED
      && contexto.getFormatoAssinatura() != FormatoAssinatura.DETACHED)
    {
      // No formato enveloping, remover o conteúdo do Object
      final Node objeto = encontrarObjectConteudo(nodoAtual.nodoAssinatura);
      if (objeto != null)
      {
        objeto.removeChild(objeto.getFirstChild());
      }
    }
    final InputStream stream =
      new SignatureDocument(nodoAtual.nodoAssinatura, this.xPath, this.documentBuilder).serializeToStream(this.transformerFactory);
    try
    {
      // The whole stream is read into memory before it is closed. Read failures become ExcecaoXML.
      final byte[] bytes = IOUtils.toByteArray(stream);
      stream.close();
      return bytes;
    }
    catch (IOException e)
    {
      throw new ExcecaoXML(e);
    }
  }

  /**
   * Wraps the template in CounterSignature inside a new UnsignedSignatureProperties. When the
   * target signature has no UnsignedProperties, the QualifyingProperties and UnsignedProperties
   * levels are built around it and the first child of the QualifyingProperties DOM is returned, so
   * the fragment can be dropped straight into the target's QualifyingProperties.
   */
  private Node criarNodoContraAssinatura(final SignatureType signatureType, final boolean possuiUnsignedProperties)
    throws ExcecaoXML
  {
    final UnsignedSignaturePropertiesType unsignedSignatureProperties =
      this.objectFactory.createUnsignedSignaturePropertiesType();
    final CounterSignatureType counterSignature = this.objectFactory.createCounterSignatureType();
    counterSignature.setSignature(signatureType);
    unsignedSignatureProperties.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs()
      .add(counterSignature);
    // Sem UnsignedProperties na assinatura original, gerar a estrutura completa
    if (!possuiUnsignedProperties)
    {
      final QualifyingPropertiesType qualifyingProperties = this.objectFactory.createQualifyingPropertiesType();
      final UnsignedPropertiesType unsignedProperties = this.objectFactory.createUnsignedPropertiesType();
      unsignedProperties.setUnsignedSignatureProperties(unsignedSignatureProperties);
      qualifyingProperties.setUnsignedProperties(unsignedProperties);
      return qualifyingProperties.getNode(this.documentBuilder, false).getFirstChild();
    }
    return unsignedSignatureProperties.getNode(this.documentBuilder, false).getFirstChild();
  }

  /**
   * nodoAssinatura is the Signature element. Its children are searched case-insensitively for
   * SignedInfo.
   */
  private static byte[] canonicalizarSignedInfo(
    final ContextoAssinaturaXML contexto, final XmlCanonicalizer canonicalizer, final NodeTriple nodoAtual)
    throws ExcecaoXML
  {
    try
    {
      Node signedInfo = nodoAtual.nodoAssinatura.getFirstChild();
      Node proximo = signedInfo.getNextSibling();
      // If no child is named SignedInfo, the scan stops on the last child, which is then
      // canonicalized.
      while (!"SignedInfo".equalsIgnoreCase(signedInfo.getLocalName()) && proximo != null)
      {
        signedInfo = proximo;
        proximo = proximo.getNextSibling();
      }
      return XmlCanonicalizer.canonicalizeNode(signedInfo, contexto.getCanonicalizador());
    }
    catch (Exception e)
    {
      throw new ExcecaoXML(e);
    }
  }

  /**
   * Fills the digests of the template references for one node, the same step buildSignatures runs
   * inline.
   */
  private void gerarReferencias(
    final ContextoAssinaturaXML contexto, final SignatureType signatureType, final int indice,
    final NodeTriple nodoAtual, final IdGenerator idGenerator) throws ExcecaoXML
  {
    new GeracaoReferences(contexto, this.contextoAssinador, this.objectFactory,
      signatureType, indice, nodoAtual, idGenerator).gerarAtributo();
  }

  /**
   * Wraps the stored Signature block at the given running index in a file handler. Any failure,
   * including an index past the stored list, becomes the atributos.assinados error.
   */
  private FileHandlerOutputStream obterAtributosAssinados(final ContextoAssinaturaXML contexto, final int indice)
    throws ExcecaoXML
  {
    try
    {
      return this.xmlUtil.getFileHandler(
        new ByteArrayInputStream(contexto.getAtributosAssinados().get(indice)));
    }
    catch (Exception e)
    {
      throw new ExcecaoXML("excecao.signer.xml.atributos.assinados");
    }
  }

  /**
   * Reparses a stored Signature and attaches it to the loaded content. Counter-signatures go under
   * the target signature's UnsignedSignatureProperties, enveloped signatures under the referenced
   * element or the root, and enveloping signatures receive their content back into the empty
   * Object. nodoAtual is updated, and the returned node is the Signature that receives the
   * signature value.
   */
  private Node inserirBlocoAssinatura(
    final Node documento, final ContextoAssinaturaXML contexto, final int indice, final NodeTriple nodoAtual)
    throws ExcecaoXML
  {
    final FileHandlerOutputStream atributos = obterAtributosAssinados(contexto, indice);
    final SignatureDocument leitor = new SignatureDocument(atributos, this.xPath, this.documentBuilder);
    // The stored block was serialized from a Signature element, so it is the first child of the
    // parsed document.
    final Node assinatura = leitor.document.getFirstChild();
    leitor.closeStreams();
    try
    {
      atributos.close();
    }
    catch (Exception e)
    {
      throw new ExcecaoXML(e);
    }
    // The reference URI inside SignedInfo is how both the counter-signature and the enveloped
    // branch locate their target.
    final Node signedInfo = encontrarFilho(assinatura, "SignedInfo");
    if (signedInfo == null)
    {
      throw new ExcecaoXML("excecao.signer.xml.finalizar.signed.info");
    }

    // For a counter-signature the reference URI is a SignatureValue id, so the target's parent is
    // the Signature whose QualifyingProperties receives the new element.
    if (contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura)
    {
      final Node assinaturaImportada = ((Document) documento).adoptNode(assinatura);
      final Node assinado = encontrarNodoPorId(documento, obterUriReferencia(signedInfo));
      if (assinado != null)
      {
        final Node qualifyingProperties = encontrarQualifyingProperties(assinado.getParentNode());
        final Node unsignedProperties = encontrarFilho(qualifyingProperties, "UnsignedProperties");
        // Three cases: no UnsignedProperties, which builds the whole chain;
        // UnsignedSignatureProperties present, which appends a CounterSignature; or
        // UnsignedProperties without UnsignedSignatureProperties, which adds that level with a
        // CounterSignature.
        if (unsignedProperties == null)
        {
          final UnsignedPropertiesType unsignedPropertiesType = this.objectFactory.createUnsignedPropertiesType();
          final UnsignedSignaturePropertiesType unsignedSignatureProperties =
            this.objectFactory.createUnsignedSignaturePropertiesType();
          final CounterSignatureType counterSignature = this.objectFactory.createCounterSignatureType();
          unsignedSignatureProperties.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs()
            .add(counterSignature);
          unsignedPropertiesType.setUnsignedSignatureProperties(unsignedSignatureProperties);
          final Node novoNodo = unsignedPropertiesType.getNode(this.documentBuilder, false);
          final Node nodoImportado = ((Document) documento).adoptNode(novoNodo);
          qualifyingProperties.appendChild(nodoImportado);
          removerAtributosNamespace(nodoImportado, contexto.getPoliticaAssinatura().getPadrao(), false);
          // Two levels below the new UnsignedProperties is the CounterSignature created above, and
          // it receives the signature.
          nodoImportado.getFirstChild().getFirstChild().appendChild(assinaturaImportada);
        }
        else
        {
          final Node unsignedSignatureProperties = encontrarFilho(unsignedProperties, "UnsignedSignatureProperties");
          if (unsignedSignatureProperties != null)
          {
            // Each counter-signature gets its own CounterSignature wrapper, appended after the
            // properties already present.
            final Node counterSignature =
              this.objectFactory.createCounterSignatureType().getNode(this.documentBuilder, false);
            ((Document) documento).adoptNode(counterSignature).appendChild(assinaturaImportada);
            removerAtributosNamespace(counterSignature, contexto.getPoliticaAssinatura().getPadrao(), false);
            unsignedSignatureProperties.appendChild(counterSignature);
          }
          else
          {
            final UnsignedSignaturePropertiesType unsignedSignaturePropertiesType =
              this.objectFactory.createUnsignedSignaturePropertiesType();
            final CounterSignatureType counterSignature = this.objectFactory.createCounterSignatureType();
            unsignedSignaturePropertiesType.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs()
              .add(counterSignature);
            final Node novoNodo = unsignedSignaturePropertiesType.getNode(this.documentBuilder, false);
            final Node nodoImportado = ((Document) documento).adoptNode(novoNodo);
            unsignedProperties.appendChild(nodoImportado);
            removerAtributosNamespace(nodoImportado, contexto.getPoliticaAssinatura().getPadrao(), false);
            // The first child of the new UnsignedSignatureProperties is the CounterSignature that
            // receives the signature.
            nodoImportado.getFirstChild().appendChild(assinaturaImportada);
          }
        }
      }
      // If no element carries the referenced id, the adopted signature is returned without being
      // attached to the document.
      nodoAtual.nodoAssinatura = assinaturaImportada;
      return assinaturaImportada;
    }

    if (contexto.getFormatoAssinatura() == FormatoAssinatura.ENVELOPED)
    {
      final Node assinaturaImportada = ((Document) documento).adoptNode(assinatura);
      final String uri = obterUriReferencia(signedInfo);
      final Node assinado = encontrarNodoPorId(documento, uri);
      // An empty URI means the whole document. The root position option also sends the Signature
      // under the document element instead of inside the referenced element.
      if (!uri.isEmpty() && contexto.getPosicaoNodoSignature() != PosicaoNodoSignature.NODO_RAIZ)
      {
        assinado.insertBefore(assinaturaImportada, null);
      }
      else
      {
        ((Document) documento).getDocumentElement().insertBefore(assinaturaImportada, null);
      }
      nodoAtual.nodoAssinado = assinado;
      nodoAtual.nodoAssinatura = assinaturaImportada;
      return assinaturaImportada;
    }

    if (contexto.getFormatoAssinatura() == FormatoAssinatura.ENVELOPING)
    {
      // Devolver o conteúdo ao Object vazio da assinatura
      final Node objetoVazio = encontrarObjectVazio(assinatura);
      // carregarDocumento returns null for binary content signed for the first time, so this
      // branch reads the raw content again and never touches documento.
      if (contexto.isConteudoBinario() && contexto.getTipoOperacao() == TipoOperacao.Assinatura)
      {
        try
        {
          final InputStream inputStream = contexto.getConteudo(indice).getInputStream();
          final byte[] bytes = IOUtils.toByteArray(inputStream);
          inputStream.close();
          final String base64 = DatatypeConverter.printBase64Binary(bytes);
          // The base64 text goes in without line breaks.
          objetoVazio.appendChild(leitor.document.createTextNode(base64));
        }
        catch (Exception e)
        {
          throw new ExcecaoXML(e);
        }
      }
      else
      {
        // The first child of the loaded copy moves into the Object. That child is the content
        // root, or, for an enveloping co-signature, the content taken from the reused Object.
        objetoVazio.appendChild(leitor.document.adoptNode(documento.getFirstChild()));
      }
    }
    // For enveloping and detached formats the Signature itself is the output root that
    // finalizeSignatures serializes.
    nodoAtual.nodoAssinatura = assinatura;
    nodoAtual.nodoConteudo = assinatura;
    return assinatura;
  }

  /**
   * The XPath union tests four spellings of the id attribute, and the first hit only supplies a
   * tag name. The element returned is the first element of that tag, in document order, that has
   * an attribute named id in any case whose value equals id. An empty id, or any exception,
   * including the one raised when nothing matches, yields null.
   */
  private Node encontrarNodoPorId(final Node documento, final String id)
  {
    if (id.isEmpty())
    {
      return null;
    }
    final Node resultado = null;
    final String expressao = "//*[@ID='" + id + "'] | //*[@Id='" + id + "'] | //*[@iD='" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      + id + "'] | //*[@id='" + id + "']"; //$NON-NLS-1$ //$NON-NLS-2$
    if (documento != null)
    {
      try
      {
        final Node encontrado = (Node) this.xPath.evaluate(expressao, documento, XPathConstants.NODE);
        final NodeList elementos = ((Document) documento).getElementsByTagName(encontrado.getNodeName());
        for (int i = 0; i < elementos.getLength(); i++)
        {
          final NamedNodeMap atributos = elementos.item(i).getAttributes();
          for (int j = 0; j < atributos.getLength(); j++)
          {
            final Node atributo = atributos.item(j);
            if (atributo.getNodeName().equalsIgnoreCase("id") && atributo.getNodeValue().equals(id))
            {
              return elementos.item(i);
            }
          }
        }
      }
      catch (Exception e) { /* Ignorado */ }
    }
    return resultado;
  }

  /**
   * Skips children that are not Object and Objects that already have children, then returns the
   * node the scan stops on if it is childless, else null. The stored Signature keeps exactly one
   * empty Object, the one emptied by obterBytesAtributo.
   */
  private static Node encontrarObjectVazio(final Node assinatura)
  {
    Node objeto = assinatura.getFirstChild();
    Node proximo = objeto.getNextSibling();
    while (!"Object".equalsIgnoreCase(objeto.getLocalName()) && proximo != null
      || "Object".equalsIgnoreCase(objeto.getLocalName()) && objeto.getChildNodes().getLength() != 0)
    {
      objeto = proximo;
      proximo = proximo.getNextSibling();
    }
    if (objeto.getChildNodes().getLength() == 0)
    {
      return objeto;
    }
    return null;
  }

  /**
   * Returns the URI, without its leading #, of the first Reference that has no Type or the
   * CountersignedSignature Type, so the SignedProperties reference is skipped. Returns an empty
   * string when no such Reference exists or its URI is empty. Example: URI #Id-1 gives Id-1.
   */
  private static String obterUriReferencia(final Node signedInfo)
  {
    Node referencia = signedInfo.getFirstChild();
    Node proximo = referencia.getNextSibling();
    // Referência sem Type ou do tipo CountersignedSignature
    boolean referenciaConteudo = referencia.getAttributes().getNamedItem("Type") == null
      || referencia.getAttributes().getNamedItem("Type").getTextContent()
        .equals("http://uri.etsi.org/01903#CountersignedSignature");
    while (!"Reference".equalsIgnoreCase(referencia.getLocalName()) && proximo != null
      || "Reference".equalsIgnoreCase(referencia.getLocalName()) && !referenciaConteudo)
    {
      referencia = proximo;
      proximo = proximo.getNextSibling();
      referenciaConteudo = referencia.getAttributes().getNamedItem("Type") == null
        || referencia.getAttributes().getNamedItem("Type").getTextContent()
          .equals("http://uri.etsi.org/01903#CountersignedSignature");
    }
    final boolean encontrada = referencia.getAttributes().getNamedItem("Type") == null
      || referencia.getAttributes().getNamedItem("Type").getTextContent()
        .equals("http://uri.etsi.org/01903#CountersignedSignature");
    String uri = "";
    if ("Reference".equalsIgnoreCase(referencia.getLocalName()) && encontrada)
    {
      uri = referencia.getAttributes().getNamedItem("URI").getNodeValue();
    }
    // A non-empty URI here always begins with # because readReferenceProperties writes
    // same-document URIs that way; URLs occur only in detached mode, which does not reach this
    // method.
    if (!uri.isEmpty())
    {
      // Remover o "#" inicial
      uri = uri.substring(1);
    }
    return uri;
  }

  /**
   * Loads a deep copy of the content that finalization attaches signatures to. Returns null for
   * binary content signed for the first time. For an enveloping co-signature it returns the
   * content Object of the existing signature, whose first child inserirBlocoAssinatura moves into
   * the new Object.
   */
  private Node carregarDocumento(final ContextoAssinaturaXML contexto, final int indice, final NodeTriple nodoAtual)
    throws ExcecaoXML
  {
    if (contexto.isConteudoBinario() && contexto.getTipoOperacao() == TipoOperacao.Assinatura)
    {
      return null;
    }
    final Node documento =
      new SignatureDocument(contexto.getConteudo(indice), this.xPath, this.documentBuilder).document.cloneNode(true);
    if (contexto.getFormatoAssinatura() == FormatoAssinatura.ENVELOPING
      && contexto.getTipoOperacao() == TipoOperacao.Coassinatura)
    {
      // An enveloping document's first child is the existing Signature, so its content Object is
      // searched there.
      final Node objeto = encontrarObjectConteudo(documento.getFirstChild());
      nodoAtual.nodoConteudo = objeto;
      return objeto;
    }
    nodoAtual.nodoConteudo = documento;
    return documento;
  }

  /**
   * Runs the policy's required and then optional attribute names for the current node.
   * gerarAtributoAssinado filters both through requiredAttributeNames, so names outside that list
   * are skipped here.
   */
  private void adicionarAtributos(
    final ContextoAssinaturaXML contexto, final SignatureType signatureType, final int indice,
    final NodeTriple nodoAtual, final IdGenerator idGenerator) throws ExcecaoXML
  {
    for (String atributo : contexto.getPoliticaAssinatura().getAtributosObrigatorios())
    {
      gerarAtributoAssinado(contexto, signatureType, indice, true, false, atributo, nodoAtual, idGenerator);
    }
    for (String atributo : contexto.getPoliticaAssinatura().getAtributosOpcionais())
    {
      gerarAtributoAssinado(contexto, signatureType, indice, true, false, atributo, nodoAtual, idGenerator);
    }
  }

  /**
   * For ADRA a SignatureTimeStamp is requested first, then every required attribute of the policy.
   * Only generators that extend GeracaoCarimbo add anything to the UnsignedProperties.
   */
  private void adicionarAtributosNaoAssinados(
    final ContextoAssinaturaXML contexto, final Node assinatura, final Node signatureValue,
    final Node unsignedProperties, final int indice, final NodeTriple nodoAtual, final IdGenerator idGenerator)
    throws ExcecaoXML
  {
    if (contexto.getPoliticaAssinatura().getPerfil() == Perfil.ADRA)
    {
      gerarAtributoNaoAssinado(contexto, assinatura, signatureValue, unsignedProperties, indice,
        SignatureQNames.SIGNATURE_TIME_STAMP.getLocalPart(), nodoAtual, idGenerator);
    }
    for (String atributo : contexto.getPoliticaAssinatura().getAtributosObrigatorios())
    {
      gerarAtributoNaoAssinado(contexto, assinatura, signatureValue, unsignedProperties, indice,
        atributo, nodoAtual, idGenerator);
    }
  }

  /**
   * Places the freshly built node for the current item and records in nodoAtual the Signature, the
   * signed target and the output root. Non-enveloped ordinary signatures stand alone and become
   * their own root. Otherwise the content is cloned once per document into shellDocument, and each
   * later node of that document goes into the same copy, so callers must pass the returned copy
   * back on the next iteration.
   */
  private Node inserirAssinatura(
    final ContextoAssinaturaXML contexto, final Node toInsert, Node shellDocument,
    final SignatureDocument signatureDocument, final String signatureId, final boolean deveGerarCounterSignature,
    final NodeTriple nodoAtual, final ConfiguracaoNodo configuracaoNodo, final int configuracoes)
    throws ExcecaoXML
  {
    // Remover qualquer atributo de namespace específico que tenha vindo
    // do DOM do SignatureType
    removerAtributosNamespace(toInsert, contexto.getPoliticaAssinatura().getPadrao(), false);

    final boolean isContraAssinatura = contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura;
    // Enveloping and detached ordinary signatures need no host document; the content Object found
    // inside the Signature is recorded as the signed node.
    if (contexto.getFormatoAssinatura() != FormatoAssinatura.ENVELOPED && !isContraAssinatura)
    {
      nodoAtual.nodoAssinatura = toInsert;
      nodoAtual.nodoConteudo = toInsert;
      nodoAtual.nodoAssinado = encontrarObjectConteudo(toInsert);
      return toInsert;
    }

    // Se ainda não carregou o documento destino, cloná-lo do conteúdo
    if (shellDocument == null)
    {
      // The clone is made only on the first node of a document, and later nodes reuse it.
      shellDocument = signatureDocument.document.cloneNode(true);
      nodoAtual.nodoConteudo = shellDocument;
    }

    if (signatureId.isEmpty())
    {
      // Inserir a assinatura abaixo do elemento raiz
      final Node nodoAssinatura = ((Document) shellDocument).adoptNode(toInsert);
      ((Document) shellDocument).getDocumentElement().insertBefore(nodoAssinatura, null);
      nodoAtual.nodoAssinatura = nodoAssinatura;
    }
    else
    {
      // Counter-signature ids are SignatureValue ids; ordinary ids come from the node
      // configuration, either as element names or as id values.
      final Node node = encontrarNodoAssinar(shellDocument, signatureId, configuracaoNodo.getNomeNodo(configuracoes));
      if (node == null)
      {
        throw new ExcecaoXML("excecao.signer.xml.nodo.assinar.ausente", signatureId);
      }
      // Importar o nodo sendo assinado para o novo documento
      final Node nodoAssinatura = node.getOwnerDocument().adoptNode(toInsert);

      if (!isContraAssinatura)
      {
        // With the root position option the signature is appended to the target's parent, after
        // the target's existing siblings, instead of inside the target element.
        final boolean locationRoot = 
          contexto.getFormatoAssinatura() == FormatoAssinatura.ENVELOPED
          &&
          contexto.getPosicaoNodoSignature() == PosicaoNodoSignature.NODO_RAIZ;
        if (locationRoot)
          node.getParentNode().insertBefore(nodoAssinatura, null);
        else
          node.insertBefore(nodoAssinatura, null);
        nodoAtual.nodoAssinatura = nodoAssinatura;
      }
      else if (deveGerarCounterSignature)
      {
        // Inserir dentro do UnsignedSignatureProperties existente
        encontrarFilho(encontrarFilho(encontrarFilho(encontrarFilho(node, "Object"), //$NON-NLS-1$
          "QualifyingProperties"), "UnsignedProperties"), "UnsignedSignatureProperties") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          .insertBefore(nodoAssinatura, null);
        // The Signature is looked up among the children of the inserted node, and
        // GeracaoReferences and canonicalization then use it.
        nodoAtual.nodoAssinatura = encontrarFilho(nodoAssinatura, "Signature"); //$NON-NLS-1$
      }
      else
      {
        // Inserir o UnsignedProperties gerado dentro do QualifyingProperties
        encontrarFilho(encontrarFilho(node, "Object"), "QualifyingProperties") //$NON-NLS-1$ //$NON-NLS-2$
          .insertBefore(nodoAssinatura, null);
        // Descends through the inserted UnsignedProperties fragment to reach the new Signature.
        nodoAtual.nodoAssinatura = encontrarFilho(encontrarFilho(encontrarFilho(nodoAssinatura,
          "UnsignedSignatureProperties"), "CounterSignature"), "Signature"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
      nodoAtual.nodoAssinado = node;
    }
    return shellDocument;
  }

  /**
   * Returns the first Object that has any child whose local name is not QualifyingProperties, or
   * null when none exists. The match is exact and case-sensitive, unlike encontrarFilho.
   */
  private static Node encontrarObjectConteudo(final Node assinatura)
  {
    final NodeList filhos = assinatura.getChildNodes();
    for (int i = 0; i < filhos.getLength(); i++)
    {
      if ("Object".equals(filhos.item(i).getLocalName()))
      {
        final NodeList netos = filhos.item(i).getChildNodes();
        for (int j = 0; j < netos.getLength(); j++)
        {
          if (!"QualifyingProperties".equals(netos.item(j).getLocalName()))
          {
            return filhos.item(i);
          }
        }
      }
    }
    return null;
  }

  /**
   * Matches local names of direct children without regard to case and returns null when none
   * matches. The parent must have at least one child, because the first child is read before any
   * test.
   */
  private static Node encontrarFilho(final Node pai, final String nome)
  {
    Node filho = pai.getFirstChild();
    Node proximo = filho.getNextSibling();
    while (!nome.equalsIgnoreCase(filho.getLocalName()) && proximo != null)
    {
      filho = proximo;
      proximo = proximo.getNextSibling();
    }
    if (nome.equalsIgnoreCase(filho.getLocalName()))
    {
      return filho;
    }
    return null;
  }

  /**
   * Removes from this node only, not its descendants, each attribute whose value equals a policy
   * namespace, the XAdES 1.4.1 namespace unless manterXades141 is set, or, for plain XML policies,
   * the XAdES namespace. These are namespace declarations carried over from the generated DOM.
   */
  private static void removerAtributosNamespace(final Node node, final Padrao padrao, final boolean manterXades141)
  {
    final NamedNodeMap atributos = node.getAttributes();
    for (int i = 0; i < atributos.getLength(); i++)
    {
      final Node atributo = atributos.item(i);
      final String valor = atributo.getNodeValue();
      final boolean namespacePolitica =
        Namespaces.LPA.uri.equals(valor) || Namespaces.PA.uri.equals(valor);
      final boolean namespaceXades141 = !manterXades141 && Namespaces.XADES141.uri.equals(valor);
      final boolean namespaceXades = padrao == Padrao.XML && Namespaces.XADES.uri.equals(valor);
      if (namespacePolitica || namespaceXades141 || namespaceXades)
      {
        atributos.removeNamedItemNS(atributo.getNamespaceURI(), atributo.getLocalName());
        // Removal shifts the following attributes down one slot, so the same index is visited
        // again.
        i--;
      }
    }
  }

  /**
   * For a NOME configuration, id is an element local name matched within the configured namespace,
   * and the first match is returned. Otherwise it is an id value, resolved as in
   * encontrarNodoPorId. An empty id, no match or any exception yields null.
   */
  private Node encontrarNodoAssinar(final Node documento, final String id, final NomeNodo nomeNodo)
  {
    if (id.isEmpty())
    {
      return null;
    }
    final Node resultado = null;
    final String expressao;
    if (nomeNodo.tipo == NomeNodo.Tipo.NOME)
    {
      expressao = "//*[local-name()='" + id + "'and namespace-uri()='" + nomeNodo.namespace //$NON-NLS-1$ //$NON-NLS-2$
        + "']\n"; //$NON-NLS-1$
    }
    else
    {
      expressao = "//*[@ID='" + id + "'] | //*[@Id='" + id + "'] | //*[@iD='" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        + id + "'] | //*[@id='" + id + "']"; //$NON-NLS-1$ //$NON-NLS-2$
    }
    if (documento != null)
    {
      try
      {
        final Node encontrado = (Node) this.xPath.evaluate(expressao, documento, XPathConstants.NODE);
        if (nomeNodo.tipo != NomeNodo.Tipo.NOME)
        {
          final NodeList elementos = ((Document) documento).getElementsByTagName(encontrado.getNodeName());
          for (int i = 0; i < elementos.getLength(); i++)
          {
            final NamedNodeMap atributos = elementos.item(i).getAttributes();
            for (int j = 0; j < atributos.getLength(); j++)
            {
              final Node atributo = atributos.item(j);
              if (atributo.getNodeName().equalsIgnoreCase("id") && atributo.getNodeValue().equals(id))
              {
                return elementos.item(i);
              }
            }
          }
          return resultado;
        }
        return encontrado;
      }
      catch (Exception e)
      {
        return null;
      }
    }
    return resultado;
  }

  /**
   * Assigns the Signature, SignedProperties and QualifyingProperties ids in the same three schemes
   * that buildSignatures uses inline. signCounter advances once per call, and lastId keeps the
   * SignedProperties id for readReferenceProperties.
   */
  private static void configurarIdsAssinatura(
    final ContextoAssinaturaXML contexto, final SignatureType signatureType, final IdGenerator idGenerator)
    throws ExcecaoXML
  {
    final String signatureIdId = !idGenerator.isSignatureIdFormat ?
      "Sign-" + Math.random() * IdGenerator.MAX_RANDOM : idGenerator.hasSuffix //$NON-NLS-1$
      ? "Sign-"+ idGenerator.signCounter++ +  "-" + idGenerator.batch : "Sign-" + idGenerator.signCounter++;
    signatureType.setId(signatureIdId);

    idGenerator.lastId = !idGenerator.isSignatureIdFormat ?
      "SigProperties-" + Math.random() * IdGenerator.MAX_RANDOM: idGenerator.hasSuffix  //$NON-NLS-1$
      ? "SigProperties-" + (idGenerator.signCounter-1) +  "-" + idGenerator.batch  //$NON-NLS-1$
      : "SigProperties-" + (idGenerator.signCounter-1);  //$NON-NLS-1$
    final String idSignedProperties = idGenerator.lastId;

    if (contexto.getPoliticaAssinatura().getPadrao() == Padrao.XADES)
    {
      final QualifyingPropertiesType qualifyingProperties =
        (QualifyingPropertiesType) signatureType.getObject().get(0).getContent().get(0);
      qualifyingProperties.setId(!idGenerator.isSignatureIdFormat ?
        "QualProperties-" + Math.random() * IdGenerator.MAX_RANDOM : idGenerator.hasSuffix ?
          "QualProperties-" + (idGenerator.signCounter-1) + "-" + idGenerator.batch
          : "QualProperties-" + (idGenerator.signCounter-1));
      qualifyingProperties.setTarget("#" + signatureIdId); //$NON-NLS-1$
      qualifyingProperties.getSignedProperties().setId(idSignedProperties);
    }
  }

  /**
   * Fills the Id and URI of each template reference. SignedProperties points at lastId, and
   * CountersignedSignature points at #id, the SignatureValue id. The content reference points at
   * the URL in detached mode, at #id or the empty whole-document URI in enveloped mode, and at #id
   * in enveloping mode, where a fresh Object id is generated when id is empty.
   */
  private static void readReferenceProperties(
    final ContextoAssinaturaXML contexto, final SignatureType signatureType, String id, final int indice,
    final IdGenerator idGenerator)
  {
    for (ReferenceType referencia : signatureType.getSignedInfo().getReference())
    {
      // The SignedProperties reference id reuses signCounter-1, matching the Sign- id assigned
      // just before.
      if ("http://uri.etsi.org/01903#SignedProperties".equals(referencia.getType())) //$NON-NLS-1$
      {
        referencia.setId(!idGenerator.isSignatureIdFormat ?
          "RefSignProp-" + Math.random() * IdGenerator.MAX_RANDOM : idGenerator.hasSuffix ? //$NON-NLS-1$
            "RefSignProp-" + (idGenerator.signCounter-1) + "-" + idGenerator.batch //$NON-NLS-1$
            : "RefSignProp-" + (idGenerator.signCounter-1)); //$NON-NLS-1$
        referencia.setURI("#" + idGenerator.lastId); //$NON-NLS-1$
        continue;
      }
      if ("http://uri.etsi.org/01903#CountersignedSignature".equals(referencia.getType())) //$NON-NLS-1$
      {
        referencia.setId(idGenerator.newRefElementId());
        referencia.setURI("#" + id); //$NON-NLS-1$
        continue;
      }
      // Every remaining reference gets a new element id from the generator.
      referencia.setId(idGenerator.newRefElementId());
      if (contexto.getFormatoAssinatura() == FormatoAssinatura.DETACHED)
      {
        referencia.setURI(contexto.getURL(indice).toString());
        continue;
      }
      if (contexto.getFormatoAssinatura() == FormatoAssinatura.ENVELOPED)
      {
        referencia.setURI(id.isEmpty() ? id : "#" + id); //$NON-NLS-1$
        continue;
      }
      // An empty enveloping target takes a newly generated Object id, and the reassigned id is
      // reused by any later reference in the loop.
      if (id.isEmpty())
      {
        id = idGenerator.newObjectId();
      }
      referencia.setURI("#" + id); //$NON-NLS-1$
    }
  }

  /**
   * Chooses the id the content reference targets. It is the id of the first template Object with a
   * non-null id, which is the enveloping content Object. Without one, a non-NOME configuration
   * gives its configured id. A NOME configuration gives the value of the first id-like attribute,
   * in any case, of the first element with that local name and namespace, and throws when the
   * element or the attribute is absent.
   */
  private String obterIdObjeto(
    final String id, final SignatureType signatureType, final NomeNodo nomeNodo,
    final SignatureDocument signatureDocument) throws ExcecaoXML
  {
    for (ObjectType objeto : signatureType.getObject())
    {
      if (objeto.getId() != null)
      {
        return objeto.getId();
      }
    }
    if (nomeNodo.tipo != NomeNodo.Tipo.NOME)
    {
      return nomeNodo.id;
    }
    final String expressao = "//*[local-name()='" + id + "'and namespace-uri()='" + nomeNodo.namespace //$NON-NLS-1$ //$NON-NLS-2$
      + "']\n"; //$NON-NLS-1$
    // The lookup runs on a deep copy and only reads an attribute value from it.
    final Node documento = signatureDocument.document.cloneNode(true);
    if (documento != null)
    {
      try
      {
        final Node encontrado = (Node) this.xPath.evaluate(expressao, documento, XPathConstants.NODE);
        if (encontrado == null)
        {
          throw new ExcecaoXML("excecao.signer.xml.nodo.assinar.ausente", id);
        }
        final NamedNodeMap atributos = encontrado.getAttributes();
        for (int i = 0; i < atributos.getLength(); i++)
        {
          final Node atributo = atributos.item(i);
          if (atributo.getNodeName().equalsIgnoreCase("id"))
          {
            return atributo.getNodeValue();
          }
        }
        throw new ExcecaoXML("excecao.signer.xml.nodo.atributo.id.ausente", id);
      }
      catch (XPathExpressionException e)
      {
        // An XPath evaluation error yields an empty id, which readReferenceProperties handles like
        // a whole-document target.
        return "";
      }
    }
    return "";
  }

  /**
   * Only enveloping signatures and co-signatures change here. A co-signature reuses the content
   * Object of the first existing signature, and every other case builds a new Object with a fresh
   * id holding the XML root element or wrapped base64 of binary content.
   */
  private void adicionarConteudoEnveloping(
    final ContextoAssinaturaXML contexto, final SignatureType signatureType,
    final SignatureDocument signatureDocument, final int indice, final IdGenerator idGenerator)
    throws ExcecaoXML
  {
    if (contexto.getFormatoAssinatura() == FormatoAssinatura.ENVELOPING
      && contexto.getTipoOperacao() != TipoOperacao.Contra_Assinatura)
    {
      // Na coassinatura, reaproveitar o Object assinado pela primeira assinatura
      if (contexto.getTipoOperacao() == TipoOperacao.Coassinatura && !signatureDocument.signatures.isEmpty())
      {
        final XAdESSignature primeiraAssinatura = signatureDocument.signatures.get(0);
        final String uri = primeiraAssinatura.getContentReference().getURI();
        for (ObjectType objeto : primeiraAssinatura.signature.getObject())
        {
          if (uri.equals("#" + objeto.getId()))
          {
            // A text node from the parsed document is replaced by its string data.
            if (objeto.getContent().get(0) instanceof TextImpl)
            {
              final String data = ((TextImpl) objeto.getContent().get(0)).getData();
              objeto.getContent().clear();
              objeto.getContent().add(data);
            }
            // Only Objects with a non-empty id are removed, which leaves the QualifyingProperties
            // Object in place. The loop stops right after one removal, so the list is never
            // changed while iteration continues.
            for (ObjectType existente : signatureType.getObject())
            {
              if (existente.getId() != null && !existente.getId().isEmpty())
              {
                signatureType.getObject().remove(existente);
                break;
              }
            }
            signatureType.getObject().add(objeto);
          }
        }
        return;
      }
      // A new id is drawn for each node, and obterIdObjeto later returns it as the reference
      // target.
      final ObjectType objeto = this.objectFactory.createObjectType();
      objeto.setId(idGenerator.newObjectId());
      if (!contexto.isConteudoBinario())
      {
        objeto.getContent().add(signatureDocument.document.getDocumentElement());
      }
      else
      {
        try
        {
          final InputStream inputStream = contexto.getConteudo(indice).getInputStream();
          final byte[] bytes = IOUtils.toByteArray(inputStream);
          inputStream.close();
          final String base64 = DatatypeConverter.printBase64Binary(bytes);
          // The base64 text is broken into lines of 76 characters before it is stored in the
          // Object.
          objeto.getContent().add(quebrarLinhas(base64));
        }
        catch (Exception e)
        {
          throw new ExcecaoXML(e);
        }
      }
      // Substituir o Object de conteúdo anterior
      for (ObjectType existente : signatureType.getObject())
      {
        if (existente.getId() != null && !existente.getId().isEmpty())
        {
          signatureType.getObject().remove(existente);
          break;
        }
      }
      signatureType.getObject().add(objeto);
    }
  }

  /**
   * Quebra o texto em linhas de 76 caracteres.
   */
  private static String quebrarLinhas(final String texto)
  {
    // Each inserted newline shifts later text right by one, hence the linha - 1 term. Example: 160
    // characters get newlines at index 76 and 153; exactly 152 characters end with a trailing
    // newline; fewer than 76 get none.
    final StringBuilder builder = new StringBuilder(texto);
    final int quantidadeLinhas = builder.length() / 76;
    for (int linha = 1; linha <= quantidadeLinhas; linha++)
    {
      builder.insert(linha * 76 + linha - 1, "\n");
    }
    return builder.toString();
  }

  /**
   * Enveloped signing refuses content that already holds enveloping or detached signatures; a null
   * content format passes.
   */
  private static void validarFormatoDocumento(
    final FormatoAssinatura formatoContexto, final FormatoAssinatura formatoConteudo) throws ExcecaoXML
  {
    if (formatoContexto == FormatoAssinatura.ENVELOPED && formatoConteudo != null
      && formatoConteudo != FormatoAssinatura.ENVELOPED)
    {
      throw new ExcecaoXML("excecao.signer.xml.inicializar.documento.incompativel", formatoConteudo);
    }
  }

  private SignatureDocument createContentReader(final ContextoAssinaturaXML contexto, final int indice)
    throws ExcecaoXML
  {
    // Binary content signed for the first time is not parsed, and an empty SignatureDocument
    // stands in for it. Co-signatures and counter-signatures always parse, because they need the
    // existing signatures.
    if (contexto.isConteudoBinario() && contexto.getTipoOperacao() != TipoOperacao.Coassinatura
      && contexto.getTipoOperacao() != TipoOperacao.Contra_Assinatura)
    {
      return new SignatureDocument();
    }
    return new SignatureDocument(contexto.getConteudo(indice), this.xPath, this.documentBuilder);
  }

  /**
   * Fetches the URL at indice through the signer's downloader and stores the stream as that
   * index's content. The stream is closed as soon as addConteudo returns, and any failure becomes
   * the remote-download error.
   */
  private void downloadContent(final ContextoAssinaturaXML contexto, final int indice) throws ExcecaoXML
  {
    try
    {
      final InputStream stream =
        this.contextoAssinador.getBaixadorDeArquivos().baixarArquivoStream(contexto.getURL(indice));
      try
      {
        contexto.addConteudo(stream);
      }
      finally
      {
        stream.close();
      }
    }
    catch (Exception e)
    {
      throw new ExcecaoXML("excecao.signer.xml.inicializar.documento.remoto.naoBaixado", e);
    }
  }

  /**
   * Runs policy attributes once against the template, with index 0 and no NodeTriple or
   * IdGenerator, so these generators see only the template or the collecting list. When
   * unsignedSignatureProperties is given, each non-null result is appended to it.
   */
  private void validateContentsSignature(
    final ContextoAssinaturaXML contexto, final SignatureType signatureType,
    final UnsignedSignaturePropertiesType unsignedSignatureProperties, final boolean assinado)
    throws ExcecaoXML
  {
    // This is set before the node loop builds any reference, so every reference carrying the
    // shared transform uses this context's canonicalizer.
    this.canonicalizationTransform.setAlgorithm(contexto.getCanonicalizador().getUriAlgoritmo());
    for (String atributo : contexto.getPoliticaAssinatura().getAtributosObrigatorios())
    {
      // A counter-signature does not carry its own policy identifier;
      // validateCounterSignaturePolicy already checked the target policy.
      if (contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura
        && atributo.equals(SignatureQNames.SIGNATURE_POLICY_IDENTIFIER.getLocalPart().intern()))
      {
        continue;
      }
      final AbstractXmlType gerado =
        gerarAtributoAssinado(contexto, signatureType, 0, assinado, true, atributo, null, null);
      if (unsignedSignatureProperties != null && gerado != null)
      {
        unsignedSignatureProperties.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs().add(gerado);
      }
    }
    // Optional attributes are generated only in the signed pass. With assinado false only required
    // names run, and those are filtered against unsignedAttributeNames.
    if (assinado)
    {
      for (String atributo : contexto.getPoliticaAssinatura().getAtributosOpcionais())
      {
        gerarAtributoAssinado(contexto, signatureType, 0, assinado, true, atributo, null, null);
      }
    }
  }

  /**
   * Called only for ETSI profiles in finalization. validateChain and coletarRevogacao run once
   * here, before the document loop, and the generators then stay on the instance for every
   * SignatureTimeStamp that follows.
   */
  private void inicializarGeradoresValores(final ContextoAssinaturaXML contexto) throws ExcecaoXML
  {
    this.canonicalizationTransform.setAlgorithm(contexto.getCanonicalizador().getUriAlgoritmo());
    this.certificateValuesGenerator =
      new CertificateValuesSetGenerator(contexto, this.contextoAssinador, this.objectFactory);
    this.certificateValuesGenerator.validateChain();
    this.lcrAttributeGenerator = new RevocationValuesSetGenerator(contexto, this.contextoAssinador, this.objectFactory);
    this.lcrAttributeGenerator.coletarRevogacao();
  }

  /**
   * Builds the same template as the opening of buildSignatures: SignedInfo, a placeholder
   * SignatureValue, and for XAdES the QualifyingProperties Object.
   */
  private SignatureType criarSignature(final ContextoAssinaturaXML contexto)
  {
    final SignatureType signatureType = this.objectFactory.createSignatureType();
    signatureType.setSignedInfo(criarSignedInfo(contexto));
    final SignatureValueType signatureValue = this.objectFactory.createSignatureValueType();
    signatureValue.setValue("0"); //$NON-NLS-1$
    signatureType.setSignatureValue(signatureValue);
    if (contexto.getPoliticaAssinatura().getPadrao() == Padrao.XADES)
    {
      signatureType.getObject().add(criarObjectQualifyingProperties());
    }
    return signatureType;
  }

  /**
   * The id-less Object keeps the empty ids and target that are overwritten per node.
   */
  private ObjectType criarObjectQualifyingProperties()
  {
    final ObjectType objectType = this.objectFactory.createObjectType();
    final QualifyingPropertiesType qualifyingProperties = this.objectFactory.createQualifyingPropertiesType();
    qualifyingProperties.setId(""); //$NON-NLS-1$
    qualifyingProperties.setTarget(""); //$NON-NLS-1$
    objectType.getContent().add(qualifyingProperties);
    final SignedPropertiesType signedProperties = this.objectFactory.createSignedPropertiesType();
    signedProperties.setId(""); //$NON-NLS-1$
    qualifyingProperties.setSignedProperties(signedProperties);
    signedProperties.setSignedSignatureProperties(this.objectFactory.createSignedSignaturePropertiesType());
    return objectType;
  }

  /**
   * For XAdES the SignedProperties reference precedes the content reference, and both share one
   * DigestMethod object.
   */
  private SignedInfoType criarSignedInfo(final ContextoAssinaturaXML contexto)
  {
    final SignedInfoType signedInfo = this.objectFactory.createSignedInfoType();
    final CanonicalizationMethodType canonicalizationMethod = this.objectFactory.createCanonicalizationMethodType();
    canonicalizationMethod.setAlgorithm(contexto.getCanonicalizador().getUriAlgoritmo());
    signedInfo.setCanonicalizationMethod(canonicalizationMethod);
    final SignatureMethodType signatureMethod = this.objectFactory.createSignatureMethodType();
    signatureMethod.setAlgorithm(contexto.getAlgoritmoAssinatura().getUriXml().replace(")", "")); //$NON-NLS-1$
    signedInfo.setSignatureMethod(signatureMethod);
    final DigestMethodType digestMethod = this.objectFactory.createDigestMethodType();
    digestMethod.setAlgorithm(contexto.getAlgoritmoHash().getUriXml().replace(")", "")); //$NON-NLS-1$
    if (contexto.getPoliticaAssinatura().getPadrao() == Padrao.XADES)
    {
      signedInfo.getReference().add(criarReferenciaSignedProperties(contexto, digestMethod));
    }
    signedInfo.getReference().add(criarReferenciaConteudo(contexto, digestMethod));
    return signedInfo;
  }

  /**
   * The empty id, URI and digest are placeholders filled per node.
   */
  private ReferenceType criarReferenciaSignedProperties(
    final ContextoAssinaturaXML contexto, final DigestMethodType digestMethod)
  {
    final ReferenceType referencia = this.objectFactory.createReferenceType();
    referencia.setId(""); //$NON-NLS-1$
    referencia.setType("http://uri.etsi.org/01903#SignedProperties"); //$NON-NLS-1$
    referencia.setURI(""); //$NON-NLS-1$
    referencia.setDigestMethod(digestMethod);
    referencia.setDigestValue(""); //$NON-NLS-1$
    final TransformsType transforms = this.objectFactory.createTransformsType();
    final TransformType transform = this.objectFactory.createTransformType();
    transform.setAlgorithm(contexto.getCanonicalizador().getUriAlgoritmo());
    transforms.getTransform().add(transform);
    referencia.setTransforms(transforms);
    return referencia;
  }

  /**
   * A detached reference points at a URL and gets no transforms.
   */
  private ReferenceType criarReferenciaConteudo(
    final ContextoAssinaturaXML contexto, final DigestMethodType digestMethod)
  {
    final ReferenceType referencia = this.objectFactory.createReferenceType();
    referencia.setId(""); //$NON-NLS-1$
    referencia.setURI(""); //$NON-NLS-1$
    referencia.setDigestMethod(digestMethod);
    referencia.setDigestValue(""); //$NON-NLS-1$
    if (contexto.getTipoOperacao() == TipoOperacao.Contra_Assinatura)
    {
      referencia.setType("http://uri.etsi.org/01903#CountersignedSignature"); //$NON-NLS-1$
    }
    if (contexto.getFormatoAssinatura() != FormatoAssinatura.DETACHED)
    {
      referencia.setTransforms(criarTransforms(contexto));
    }
    return referencia;
  }

  /**
   * Chooses transforms in the same way as buildSignatures, adding the shared transform instances
   * held in fields.
   */
  private TransformsType criarTransforms(final ContextoAssinaturaXML contexto)
  {
    final TransformsType transforms = this.objectFactory.createTransformsType();
    if (contexto.getFormatoAssinatura() == FormatoAssinatura.ENVELOPED)
    {
      if (contexto.getTipoOperacao() != TipoOperacao.Contra_Assinatura)
      {
        transforms.getTransform().add(this.envelopedSignatureTransform);
        if (contexto.isIncluirXPathEnveloped())
        {
          transforms.getTransform().add(this.xPathTransform);
        }
      }
      transforms.getTransform().add(this.canonicalizationTransform);
    }
    else if (!contexto.isConteudoBinario())
    {
      transforms.getTransform().add(this.canonicalizationTransform);
    }
    else
    {
      transforms.getTransform().add(this.base64Transform);
    }
    return transforms;
  }

  /**
   * Which list filters the name depends on the two flags. Signed at initialization uses
   * signedAttributeNames, signed per node uses requiredAttributeNames, unsigned at initialization
   * uses unsignedAttributeNames, and otherwise timeStampAttributeNames. A name the chosen list lacks
   * yields null; a name with no generator throws.
   */
  private AbstractXmlType gerarAtributoAssinado(
    final ContextoAssinaturaXML contexto, final SignatureType signatureType, final int indice,
    final boolean assinado, final boolean inicializacao, final String nome, final NodeTriple nodoAtual,
    final IdGenerator idGenerator) throws ExcecaoXML
  {
    // An unregistered name fails before any filtering, so every name a policy lists must appear in
    // attributeGenerators.
    final Class<? extends GeracaoAtributo> classe = this.attributeGenerators.get(nome);
    if (classe == null)
    {
      throw new ExcecaoXML("excecao.signer.xml.criacao.oidNaoIdentificado", nome);
    }
    final boolean gerar;
    if (assinado)
    {
      if (inicializacao)
      {
        gerar = this.signedAttributeNames.contains(nome);
      }
      else
      {
        gerar = this.requiredAttributeNames.contains(nome);
      }
    }
    else if (inicializacao)
    {
      gerar = this.unsignedAttributeNames.contains(nome);
    }
    else
    {
      gerar = this.timeStampAttributeNames.contains(nome);
    }
    if (gerar)
    {
      try
      {
        // Every generator class must expose this exact constructor; checkInstallation probes it
        // for SignaturePolicyIdentifierGenerator.
        final GeracaoAtributo gerador = classe.getConstructor(ContextoAssinaturaXML.class,
          ContextoAssinador.class, ObjectFactory.class, SignatureType.class, int.class, NodeTriple.class,
          IdGenerator.class)
          .newInstance(contexto, this.contextoAssinador, this.objectFactory, signatureType, indice, nodoAtual,
            idGenerator);
        gerador.gerarAtributo();
        // The attribute is returned for callers that collect it; adicionarAtributos ignores it, so
        // those generators must add their output to the template themselves.
        return gerador.getAtributo();
      }
      catch (ExcecaoXML e)
      {
        throw e;
      }
      catch (Exception e)
      {
        // Reflection and generator failures other than ExcecaoXML are wrapped in one.
        throw new ExcecaoXML(e);
      }
    }
    return null;
  }

  /**
   * The generator is built with a null SignatureType because the Signature already exists as DOM.
   * A GeracaoCarimbo receives the SignatureValue, Signature and UnsignedProperties nodes, and its
   * result is appended to the first child of unsignedProperties.
   */
  private void gerarAtributoNaoAssinado(
    final ContextoAssinaturaXML contexto, final Node assinatura, final Node signatureValue,
    final Node unsignedProperties, final int indice, final String nome, final NodeTriple nodoAtual,
    final IdGenerator idGenerator) throws ExcecaoXML
  {
    final Class<? extends GeracaoAtributo> classe = this.attributeGenerators.get(nome);
    if (classe == null)
    {
      throw new ExcecaoXML("excecao.signer.xml.criacao.oidNaoIdentificado", nome);
    }
    try
    {
      final GeracaoAtributo gerador = classe.getConstructor(ContextoAssinaturaXML.class,
        ContextoAssinador.class, ObjectFactory.class, SignatureType.class, int.class, NodeTriple.class,
        IdGenerator.class)
        .newInstance(contexto, this.contextoAssinador, this.objectFactory, null, indice, nodoAtual, idGenerator);
      // Generators that are not GeracaoCarimbo are built and then discarded, adding
      // nothing.
      if (gerador instanceof GeracaoCarimbo)
      {
        final Perfil perfilPolitica = contexto.getPerfilPolitica();
        final GeracaoCarimbo geradorNaoAssinado = (GeracaoCarimbo) gerador;
        geradorNaoAssinado.setNodoSignatureValue(signatureValue);
        geradorNaoAssinado.setNodoAssinatura(assinatura);
        geradorNaoAssinado.setNodoNaoAssinados(unsignedProperties);
        geradorNaoAssinado.gerarAtributo();
        final AbstractXmlType atributo = geradorNaoAssinado.getAtributo();
        if (atributo != null)
        {
          // The generated DOM belongs to another document, so it is adopted into the signature's
          // document before insertion.
          final Node atributoImportado = unsignedProperties.getFirstChild().getOwnerDocument()
            .adoptNode(atributo.getNode(this.documentBuilder, false));
          final PoliticaAssinatura politicaAssinatura = contexto.getPoliticaAssinatura();
          // The XAdES 1.4.1 namespace attribute is kept for ADRA and ETSI LTA profiles and removed
          // for the others.
          removerAtributosNamespace(atributoImportado, politicaAssinatura.getPadrao(),
            politicaAssinatura.getPerfil() == Perfil.ADRA
            || politicaAssinatura.getPerfil() == Perfil.ETSI_LTA);
          unsignedProperties.getFirstChild().insertBefore(atributoImportado, null);

          // Perfis ETSI LT e LTA incluem os valores de certificados e revogação
          // após o carimbo de tempo da assinatura
          if (contexto.getPoliticaAssinatura().getPerfil().isETSI()
            && (perfilPolitica == Perfil.ETSI_LT || perfilPolitica == Perfil.ETSI_LTA)
            && nome.equals(SignatureQNames.SIGNATURE_TIME_STAMP.getLocalPart()))
          {
            // certificateValuesGenerator and lcrAttributeGenerator are set only by
            // inicializarGeradoresValores, which finalizeSignatures calls just for ETSI profiles.
            // This branch runs only after the SignatureTimeStamp has been appended, so certificate
            // and revocation values land after it.
            final UnsignedSignaturePropertiesType valores = this.objectFactory.createUnsignedSignaturePropertiesType();
            final CertificateValuesSetGenerator geradorCertificados = this.certificateValuesGenerator;
            // The signer context's full chain and LCRs feed the values attributes, and an OCSP
            // response is added only when one is present.
            geradorCertificados.certificates.addAll(geradorCertificados.contextoAssinador.getCadeia());
            this.certificateValuesGenerator.gerarAtributo();
            valores.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs()
              .add(this.certificateValuesGenerator.getAtributo());
            final RevocationValuesSetGenerator geradorRevogacao = this.lcrAttributeGenerator;
            geradorRevogacao.lcrs.addAll(geradorRevogacao.contextoAssinador.getLCRs());
            if (geradorRevogacao.contextoAssinador.getRespostaOCSP() != null)
            {
              geradorRevogacao.respostasOcsp.add(geradorRevogacao.contextoAssinador.getRespostaOCSP());
            }
            this.lcrAttributeGenerator.gerarAtributo();
            valores.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs()
              .add(this.lcrAttributeGenerator.getAtributo());
            // valores holds two entries, so its DOM has two children. Adopting the first removes
            // it from valoresNode, which makes the next getFirstChild return the second.
            final Node valoresNode = valores.getNode(this.documentBuilder, contexto.isGerarXMLDSigSimplificado());
            final Node primeiroValor = valoresNode.getFirstChild();
            final Node primeiroImportado =
              unsignedProperties.getFirstChild().getOwnerDocument().adoptNode(primeiroValor);
            removerAtributosNamespace(primeiroImportado, politicaAssinatura.getPadrao(), false);
            unsignedProperties.getFirstChild().insertBefore(primeiroImportado, null);
            final Node segundoValor = valoresNode.getFirstChild();
            final Node segundoImportado =
              unsignedProperties.getFirstChild().getOwnerDocument().adoptNode(segundoValor);
            removerAtributosNamespace(segundoImportado, politicaAssinatura.getPadrao(), false);
            unsignedProperties.getFirstChild().insertBefore(segundoImportado, null);
          }
        }
      }
    }
    catch (ExcecaoXML e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new ExcecaoXML(e);
    }
  }

  /**
   * Applies the same checks and defaults as inicializarAssinatura and resets the shared XPath
   * transform, returning the cast context.
   */
  private ContextoAssinaturaXML validarContextoInicializacao(final ContextoAssinaturaAbstract contexto)
    throws ExcecaoSigner
  {
    if (contexto == null || !(contexto instanceof ContextoAssinaturaXML))
      throw new ExcecaoXML("excecao.signer.xml.contexto.invalido"); //$NON-NLS-1$

    checkInstallation(contexto);

    final ContextoAssinaturaXML contextoAssinaturaXml = (ContextoAssinaturaXML) contexto;
    validarCertificado(contextoAssinaturaXml.getCertificado());
    validarPolitica(contextoAssinaturaXml);

    if (contextoAssinaturaXml.getTipoOperacao() == TipoOperacao.Contra_Assinatura &&
        contextoAssinaturaXml.getPoliticaAssinatura().getPadrao() == Padrao.XML)
    {
      throw new ExcecaoXML("excecao.signer.xml.operacao.invalida"); //$NON-NLS-1$
    }
    if (contextoAssinaturaXml.isConteudoBinario() &&
        contextoAssinaturaXml.getFormatoAssinatura() == FormatoAssinatura.ENVELOPED)
    {
      throw new ExcecaoXML("excecao.signer.xml.inicializar.binario.enveloped"); //$NON-NLS-1$
    }
    if (contextoAssinaturaXml.getFormatoAssinatura() == null)
      throw new ExcecaoXML("excecao.signer.xml.inicializar.formato.ausente"); //$NON-NLS-1$
    if (contextoAssinaturaXml.getFormatoAssinatura() != FormatoAssinatura.ENVELOPED &&
        contextoAssinaturaXml.getQuantidadeConfiguracoesNodos() != 0)
    {
      throw new ExcecaoXML("excecao.signer.xml.formato.invalido.nodo"); //$NON-NLS-1$
    }
    if (contextoAssinaturaXml.getFormatoAssinatura() != FormatoAssinatura.DETACHED) {
      if (contextoAssinaturaXml.getQuantidadeConteudos() == 0)
        throw new ExcecaoXML("excecao.signer.xml.documento.ausente"); //$NON-NLS-1$
    } else if (contextoAssinaturaXml.getQuantidadeURLs() == 0) {
      throw new ExcecaoXML("excecao.signer.xml.url.ausente"); //$NON-NLS-1$
    }
    if (contextoAssinaturaXml.getQuantidadeConfiguracoesNodos() == 0 &&
        contextoAssinaturaXml.getTipoOperacao() != TipoOperacao.Contra_Assinatura)
    {
      final ConfiguracaoNodo configuracao = new ConfiguracaoNodo();
      configuracao.addIDNodo("");
      contextoAssinaturaXml.addConfiguracaoNodo(configuracao);
    }
    final JAXBElement xPathElement =
      contextoAssinaturaXml.getPoliticaAssinatura().getPadrao() == Padrao.XADES || !contextoAssinaturaXml.isGerarXMLDSigSimplificado()
      ? new JAXBElement(SignatureQNames.XPATH, java.lang.String.class, "not(ancestor-or-self::ds:Signature)") //$NON-NLS-1$
      : new JAXBElement(SignatureQNames.XPATH, java.lang.String.class, "not(ancestor-or-self::Signature)"); //$NON-NLS-1$
    this.xPathTransform.getContent().clear();
    this.xPathTransform.getContent().add(xPathElement);
    return contextoAssinaturaXml;
  }

  @Override
  protected final void validarPolitica(final ContextoAssinaturaAbstract contexto) throws ExcecaoSigner
  {
    // The CARIMBO profile is rejected before the superclass runs its own policy checks.
    if (contexto.getPerfilPolitica() == Perfil.CARIMBO)
    {
      throw new ExcecaoXML("excecao.signer.xml.perfil.invalido"); //$NON-NLS-1$
    }
    super.validarPolitica(contexto);
  }

  /**
   * Basic policies that are not XAdES return at once. Every other case only confirms that
   * SignaturePolicyIdentifierGenerator exposes the constructor gerarAtributoAssinado calls
   * reflectively.
   */
  private static void checkInstallation(final ContextoAssinaturaAbstract contexto) throws ExcecaoXML
  {
    final boolean xades = contexto.getPoliticaAssinatura() != null
      && contexto.getPoliticaAssinatura().getPadrao() == Padrao.XADES;
    if (!xades && contexto.getPerfilPolitica().isBasica())
    {
      return;
    }
    // Os geradores de atributos devem estar disponíveis
    try
    {
      SignaturePolicyIdentifierGenerator.class.getConstructor(ContextoAssinaturaXML.class, ContextoAssinador.class,
        ObjectFactory.class, SignatureType.class, int.class, NodeTriple.class, IdGenerator.class);
    }
    catch (NoSuchMethodException e)
    {
      throw new ExcecaoXML("excecao.signer.xml.instalacao.invalida"); //$NON-NLS-1$
    }
  }

  /**
   * Needs the context used by inicializarAssinatura, with the externally computed values added as
   * signature blocks in the order of the returned SignedInfo list. Co-signatures and
   * counter-signatures run validateContents again before finalization.
   */
  @Override
  public final List<InputStream> finalizarAssinatura(final ContextoAssinaturaAbstract contexto)
    throws ExcecaoSigner
  {
    final ContextoAssinaturaXML contextoAssinaturaXml = validarContextoFinalizacao(contexto);
    switch (contextoAssinaturaXml.getTipoOperacao()) {
      case Coassinatura:
      case Contra_Assinatura:
        validateContents(contextoAssinaturaXml);
        break;
      default:
        break;
    }
    return finalizeSignatures(contextoAssinaturaXml);
  }

  /**
   * Visits documents and nodes in the same order as buildSignatures, so indiceAssinatura, counted
   * across all documents, pairs each stored Signature block and signature value with the one
   * produced at initialization. Example: two documents with two nodes each use indices 0 and 1,
   * then 2 and 3.
   */
  private List<InputStream> finalizeSignatures(final ContextoAssinaturaXML contexto) throws ExcecaoXML
  {
    try
    {
      final List<InputStream> documentos = new ArrayList<InputStream>();
      // The QualifyingProperties and UnsignedProperties template is filled once for PBAD profiles,
      // and its UnsignedProperties is copied into every signature.
      final QualifyingPropertiesType qualifyingProperties = this.objectFactory.createQualifyingPropertiesType();
      final UnsignedPropertiesType unsignedProperties = this.objectFactory.createUnsignedPropertiesType();
      qualifyingProperties.setUnsignedProperties(unsignedProperties);
      final UnsignedSignaturePropertiesType unsignedSignatureProperties =
        this.objectFactory.createUnsignedSignaturePropertiesType();
      unsignedProperties.setUnsignedSignatureProperties(unsignedSignatureProperties);

      final int quantidadeDocumentos =
        contexto.getFormatoAssinatura() == FormatoAssinatura.DETACHED ?
          contexto.getQuantidadeURLs() : contexto.getQuantidadeConteudos();

      if (contexto.getPoliticaAssinatura().getPadrao() == Padrao.XADES)
      {
        // PBAD profiles build their unsigned attributes once, up front; ETSI profiles prepare the
        // certificate and revocation value generators instead.
        if (contexto.getPoliticaAssinatura().getPerfil().isPBAD())
        {
          validateContentsSignature(contexto, null, unsignedSignatureProperties, false);
        }
        else if (contexto.getPoliticaAssinatura().getPerfil().isETSI())
        {
          inicializarGeradoresValores(contexto);
        }
      }

      int indiceAssinatura = 0;
      final boolean configurarIds = contexto.getTipoOperacao() != TipoOperacao.Contra_Assinatura;
      final boolean configurarVariosDocumentos = contexto.getQuantidadeConfiguracoesNodos() == 1;
      for (int indiceConteudo = 0; indiceConteudo < quantidadeDocumentos; indiceConteudo++)
      {
        if (contexto.getFormatoAssinatura() == FormatoAssinatura.DETACHED
          && contexto.getConteudo(indiceConteudo) == null
          && contexto.getTipoOperacao() != TipoOperacao.Contra_Assinatura)
        {
          downloadContent(contexto, indiceConteudo);
        }
        final SignatureDocument signatureDocument = createContentReader(contexto, indiceConteudo);
        final ConfiguracaoNodo configuracaoNodo =
          configurarVariosDocumentos ?
              contexto.getConfiguracaoNodo(0)
              : contexto.getConfiguracaoNodo(indiceConteudo);
        final NodeTriple nodoAtual = new NodeTriple();
        // Each document is loaded once, and all of its nodes' signatures are attached to that same
        // copy.
        final Node documento = carregarDocumento(contexto, indiceConteudo, nodoAtual);
        int indiceNodo = 0;
        // Counter-signatures index the existing signatures by indiceNodo, so the configuration
        // added by validateContents must list them in the same order.
        while (indiceNodo < configuracaoNodo.getQuantidadeNodos())
        {
          final IdGenerator idGenerator = criarGeradorId(configurarIds, contexto, indiceNodo, configuracaoNodo,
            configurarIds ? null : signatureDocument.signatures.get(indiceNodo), signatureDocument);
          final Node assinatura = inserirBlocoAssinatura(documento, contexto, indiceAssinatura, nodoAtual);
          // Writes the externally computed value at the same running index as the stored block.
          final Node signatureValue =
            inserirValorAssinatura(assinatura, contexto.getBlocoDeAssinatura(indiceAssinatura));
          // Unsigned properties are added only when the policy lists required unsigned attributes.
          // getNode produces a fresh DOM from the template on each pass, so every signature
          // receives its own UnsignedProperties.
          if (!contexto.getPoliticaAssinatura().getAtributosNaoAssinadosObrigatorios().isEmpty())
          {
            final Node qualifyingPropertiesNode = encontrarQualifyingProperties(assinatura);
            final Node modelo = qualifyingProperties.getNode(this.documentBuilder, false);
            final Node unsignedPropertiesNode =
              qualifyingPropertiesNode.getOwnerDocument().adoptNode(encontrarUnsignedProperties(modelo));
            final PoliticaAssinatura politicaAssinatura = contexto.getPoliticaAssinatura();
            removerAtributosNamespace(unsignedPropertiesNode, politicaAssinatura.getPadrao(),
              politicaAssinatura.getPerfil() == Perfil.ADRA
              || politicaAssinatura.getPerfil() == Perfil.ETSI_LTA);
            qualifyingPropertiesNode.insertBefore(unsignedPropertiesNode, null);
            // Timestamps and value attributes are generated only when the signer may timestamp;
            // otherwise the copied UnsignedProperties is left as it is.
            if (this.contextoAssinador.isPodeCarimbar())
            {
              adicionarAtributosNaoAssinados(contexto, assinatura, signatureValue, unsignedPropertiesNode,
                indiceAssinatura, nodoAtual, idGenerator);
            }
          }
          indiceNodo++;
          indiceAssinatura++;
        }
        final SignatureDocument resultado;
        // Enveloping and detached outputs are the Signature itself, while enveloped and
        // counter-signature outputs are the whole document copy.
        if (contexto.getFormatoAssinatura() != FormatoAssinatura.ENVELOPED
          && contexto.getTipoOperacao() != TipoOperacao.Contra_Assinatura)
        {
          resultado = new SignatureDocument(nodoAtual.nodoConteudo, this.xPath, this.documentBuilder);
        }
        else
        {
          resultado = new SignatureDocument((Document) nodoAtual.nodoConteudo, this.xPath, this.documentBuilder);
        }
        documentos.add(resultado.serializeToStream(this.transformerFactory));
      }
      // Temporary files are removed after success as well as on failure.
      contexto.apagarArquivos();
      return documentos;
    }
    catch (ExcecaoXML e)
    {
      contexto.apagarArquivos();
      throw e;
    }
  }

  /**
   * Exact local-name match. A Signature without a QualifyingProperties inside an Object throws a
   * plain ExcecaoXML.
   */
  private static Node encontrarQualifyingProperties(final Node assinatura) throws ExcecaoXML
  {
    final NodeList filhos = assinatura.getChildNodes();
    for (int i = 0; i < filhos.getLength(); i++)
    {
      final Node filho = filhos.item(i);
      if ("Object".equals(filho.getLocalName()))
      {
        final NodeList netos = filho.getChildNodes();
        for (int j = 0; j < netos.getLength(); j++)
        {
          final Node neto = netos.item(j);
          if ("QualifyingProperties".equals(neto.getLocalName()))
          {
            return neto;
          }
        }
      }
    }
    throw new ExcecaoXML();
  }

  /**
   * Throws a plain ExcecaoXML when the template lacks UnsignedProperties.
   */
  private static Node encontrarUnsignedProperties(final Node qualifyingProperties) throws ExcecaoXML
  {
    final NodeList filhos = qualifyingProperties.getChildNodes();
    for (int i = 0; i < filhos.getLength(); i++)
    {
      final Node filho = filhos.item(i);
      if ("UnsignedProperties".equals(filho.getLocalName()))
      {
        return filho;
      }
    }
    throw new ExcecaoXML();
  }

  /**
   * Overwrites the placeholder text inside SignatureValue with the base64 value in 76-character
   * lines. A null value, or any failure while locating the element, throws.
   */
  private static Node inserirValorAssinatura(final Node assinatura, final byte[] valor) throws ExcecaoXML
  {
    if (valor != null)
    {
      try
      {
        Node signatureValue = assinatura.getFirstChild();
        Node proximo = signatureValue.getNextSibling();
        while (!"SignatureValue".equals(signatureValue.getLocalName()) && proximo != null)
        {
          signatureValue = proximo;
          proximo = proximo.getNextSibling();
        }
        // The text child exists because initialization wrote a non-empty placeholder value.
        signatureValue.getFirstChild().setNodeValue(quebrarLinhas(DatatypeConverter.printBase64Binary(valor)));
        return signatureValue;
      }
      catch (Exception e)
      {
        throw new ExcecaoXML(e);
      }
    }
    throw new ExcecaoXML();
  }

  /**
   * Applies the finalization checks and, for profiles that are not basic, loads the chain and LCRs
   * through getCadeiaLCR. ExcecaoSigner failures from policy or chain loading are rewrapped as
   * ExcecaoXML with the same key and message.
   */
  private ContextoAssinaturaXML validarContextoFinalizacao(final ContextoAssinaturaAbstract contexto)
    throws ExcecaoSigner
  {
    if (contexto == null || !(contexto instanceof ContextoAssinaturaXML))
      throw new ExcecaoXML("excecao.signer.xml.contexto.invalido"); //$NON-NLS-1$

    checkInstallation(contexto);

    final ContextoAssinaturaXML contextoAssinaturaXml = (ContextoAssinaturaXML) contexto;
    validarCertificado(contextoAssinaturaXml.getCertificado());
    if (contextoAssinaturaXml.getAlgoritmoHash() == null)
    {
      throw new ExcecaoXML("excecao.signer.xml.finalizar.algoritmo.ausente"); //$NON-NLS-1$
    }
    try
    {
      validarPolitica(contextoAssinaturaXml);
    }
    catch (ExcecaoSigner e)
    {
      throw new ExcecaoXML(e.getChave(), e.getMessage(), e);
    }
    if (contextoAssinaturaXml.getPoliticaAssinatura() == null)
    {
      throw new ExcecaoXML("excecao.signer.xades.finalizar.politica.ausente"); //$NON-NLS-1$
    }
    // Signature blocks must be added to the context between the two phases.
    if (contextoAssinaturaXml.getQuantidadeBlocoDeAssinaturas() == 0)
    {
      throw new ExcecaoXML("excecao.signer.xml.finalizar.assinaturas.ausentes"); //$NON-NLS-1$
    }
    if (contextoAssinaturaXml.getFormatoAssinatura() == null)
    {
      throw new ExcecaoXML("excecao.signer.xml.finalizar.formato.ausente"); //$NON-NLS-1$
    }
    if (contextoAssinaturaXml.getTipoOperacao() == TipoOperacao.Contra_Assinatura &&
        contextoAssinaturaXml.getPoliticaAssinatura().getPadrao() == Padrao.XML)
    {
      throw new ExcecaoXML("excecao.signer.xml.operacao.invalida"); //$NON-NLS-1$
    }
    // An empty stored list means inicializarAssinatura has not run on this context.
    if (contextoAssinaturaXml.getAtributosAssinados().isEmpty())
    {
      throw new ExcecaoXML("excecao.signer.xml.documento.inicializado"); //$NON-NLS-1$
    }
    if (contextoAssinaturaXml.getFormatoAssinatura() != FormatoAssinatura.DETACHED) {
      if (contextoAssinaturaXml.getQuantidadeConteudos() == 0)
        throw new ExcecaoXML("excecao.signer.xml.documento.ausente"); //$NON-NLS-1$
    } else if (contextoAssinaturaXml.getQuantidadeURLs() == 0) {
      throw new ExcecaoXML("excecao.signer.xml.url.ausente"); //$NON-NLS-1$
    }
    // Restores the whole-document default for contexts that arrive without node configurations, as
    // initialization does.
    if (contextoAssinaturaXml.getQuantidadeConfiguracoesNodos() == 0 &&
        contextoAssinaturaXml.getTipoOperacao() != TipoOperacao.Contra_Assinatura)
    {
      final ConfiguracaoNodo configuracao = new ConfiguracaoNodo();
      configuracao.addIDNodo("");
      contextoAssinaturaXml.addConfiguracaoNodo(configuracao);
    }
    try
    {
      // Basic profiles need no chain or revocation data, so they skip getCadeiaLCR.
      if (!contexto.getPoliticaAssinatura().getPerfil().isBasica())
      {
        getCadeiaLCR(contextoAssinaturaXml);
      }
      return contextoAssinaturaXml;
    }
    catch (ExcecaoSigner e)
    {
      throw new ExcecaoXML(e.getChave(), e.getMessage(), e);
    }
  }
}

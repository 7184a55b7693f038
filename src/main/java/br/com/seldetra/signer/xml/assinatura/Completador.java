/*
 * Completes XAdES signatures read from a stream and returns the serialized document. Depending on
 * the case, it rebuilds each signature's UnsignedProperties and adds timestamps and certificate
 * and revocation references and values, or it adds chain certificates and CRLs to the KeyInfo of
 * signatures without a signing certificate. The public entry points parse the input into a
 * SignatureDocument and send each signature and its counter-signatures to completarAdra,
 * completarAssinaturaBasica or deveCompletarAssinatura, then call serializeToStream. The policy
 * comes from an LPA lookup when the signed policy identifier carries a fixed prefix, and otherwise
 * from the ETSI policies registered in the constructor. The inherited opcionais list decides which
 * attributes are built, and completarAdra replaces it for a while. A timestamp token may be
 * re-encoded with CMS unsigned attributes by gerarCarimboCms, which first checks the chain and
 * CRLs of the timestamp signer's certificate.
 */
package br.com.seldetra.signer.xml.assinatura;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.base.assinatura.CompletadorAbstract;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.assinatura.ContextoAssinaturaAbstract;
import br.com.seldetra.signer.base.assinatura.atributos.carimbo.GeracaoCertValues;
import br.com.seldetra.signer.base.assinatura.atributos.carimbo.GeracaoCertificateRefs;
import br.com.seldetra.signer.base.assinatura.atributos.carimbo.GeracaoRevocationRefs;
import br.com.seldetra.signer.base.assinatura.atributos.carimbo.GeracaoRevocationValues;
import br.com.seldetra.signer.base.enums.AtributoOpcional;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.TipoDadosRevogacao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.lpa.GerenciadorLPA;
import br.com.seldetra.signer.base.lpa.excecoes.ExcecaoLPA;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.ArchiveTimeStampGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.XAdESSignature;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.NodeTriple;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignatureDocument;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.IdGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.XmlNamespace;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignatureQNames;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractXmlType;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.AbstractTimeStampGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.CertificateValuesGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.CompleteCertificateRefsGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SigAndRefsTimeStampGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.CompleteRevocationRefsGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.RevocationValuesGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignatureTimeStampGenerator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.PoliticaAssinaturaXAdESETSIB;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.PoliticaAssinaturaXAdESLT;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.PoliticaAssinaturaXAdESLTA;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.PoliticaAssinaturaXAdEST;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.schema.IdentifierType;
import br.com.seldetra.signer.xml.schema.KeyInfoType;
import br.com.seldetra.signer.xml.schema.ObjectFactory;
import br.com.seldetra.signer.xml.schema.QualifyingPropertiesType;
import br.com.seldetra.signer.xml.schema.ReferenceType;
import br.com.seldetra.signer.xml.schema.SignaturePolicyIdentifierType;
import br.com.seldetra.signer.xml.schema.UnsignedPropertiesType;
import br.com.seldetra.signer.xml.schema.UnsignedSignaturePropertiesType;
import br.com.seldetra.signer.xml.schema.X509DataType;
import br.com.seldetra.signer.xml.util.FormatoAssinatura;
import br.com.seldetra.signer.xml.util.XMLUtil;
import br.com.seldetra.ts.base.Carimbador;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSP;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBElement;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Objeto responsável por Completar o XML assinado com os atributos da Assinatura Avançada: <br>
 * <ul>
 * <li>Assinatura</li>
 * <li>ADRV</li>
 * <li>ADRC</li>
 * <li>ADRT</li>
 * </ul>
 */
public class Completador extends CompletadorAbstract {

	/**
	 * XPath shared by SignatureDocument parsing and by localizarPorId, and reused on every call
	 * made on this instance.
	 */
	private final XPath xPath = XPathFactory.newInstance().newXPath();

	/**
	 * Namespace-aware builder from criarDocumentBuilder, which is null if the factory setup threw.
	 * It is passed to SignatureDocument and to every getNode call that turns a JAXB object into
	 * DOM nodes.
	 */
	private final DocumentBuilder documentBuilder = criarDocumentBuilder();

	/**
	 * Created after criarTransformerFactory sets the JVM-wide TransformerFactory property, and
	 * used only to serialize the completed document.
	 */
	private final TransformerFactory transformerFactory = criarTransformerFactory();

	/**
	 * JAXB factory for the QualifyingProperties, UnsignedProperties, KeyInfo and X509Data objects,
	 * which are built first and then converted to DOM.
	 */
	private final ObjectFactory objectFactory = new ObjectFactory();

	/**
	 * Supplies the FileHandlerOutputStream wrappers that SignatureDocument reads from and that
	 * hold detached content.
	 */
	private final XMLUtil xmlUtil = new XMLUtil();

	/**
	 * These flags are reset for each basic signature, so certificates and CRLs are added to its
	 * KeyInfo at most once.
	 */
	private boolean certificadosAdicionados = false;

	/**
	 * adicionarCrlsElemento sets this to true after its loop even when it appended no CRL node, so
	 * a second X509Data in the same KeyInfo then gets no CRLs.
	 */
	private boolean crlsAdicionadas = false;

	/**
	 * Chain and revocation manager used by verificarCadeiaLcr and by the CMS attribute generators
	 * in adicionarAtributoCms. It is separate from the manager held by contexto.
	 */
	private GerenciadorDeCadeiaELCR gerenciadorCadeia;

	/**
	 * Construtor default para utilização sem caches.
	 */
	@Deprecated
	public Completador() {
		// Without caches, the context and the chain manager each start from their defaults, and
		// this constructor registers no ETSI policies.
		contexto = new ContextoAssinador();
		gerenciadorCadeia = new GerenciadorDeCadeiaELCR();
	}

	/**
	 * Construtor passando instancia das estratégias de cache.
	 * 
	 * @param cacheCertificado
	 *            {@link EstrategiaDeCacheAbstract}
	 * @param cacheLCR
	 *            {@link EstrategiaDeCacheAbstract}
	 * @param carimbadoras
	 *            {@link Set}
	 */
	@Deprecated
	public Completador(EstrategiaDeCacheAbstract<String, X509Certificado> cacheCertificado, EstrategiaDeCacheAbstract<String, X509LCR> cacheLCR,
			Set<Carimbador> carimbadoras) {
		// The context and the chain manager get the same two caches, and only the context gets the
		// timestamp providers.
		contexto = new ContextoAssinador(cacheCertificado, cacheLCR);
		contexto.setCarimbadoras(carimbadoras);
		gerenciadorCadeia = new GerenciadorDeCadeiaELCR(cacheCertificado, cacheLCR);
	}

	/**
	 * Construtor com passagem do contexto.
	 * 
	 * @param contexto
	 *            contexto do assinador
	 */
	public Completador(ContextoAssinador contexto) throws ExcecaoPoliticaAssinatura {
		this.contexto = contexto;
		// The chain manager reuses the context's certification chain manager and CRL cache. It
		// copies the context's OCSP, chain and CRL download switches as boolean values, so
		// changing them on the context later does not reach it.
		gerenciadorCadeia = new GerenciadorDeCadeiaELCR(contexto.getGerenciadorCadeiaCertificacao(), this.contexto.getCacheLCR());
		gerenciadorCadeia.setBaixarOCSP(contexto.isBaixarOCSP());
		gerenciadorCadeia.setBaixarCadeia(contexto.isObterCadeiaOnline());
		gerenciadorCadeia.setBaixarLCR(contexto.isObterLCROnline());
		gerenciadorCadeia.setBaixadorLCR(contexto.getBaixadorLCR());
		// Registers one policy per ETSI profile. completarPerfilXades looks them up by
		// perfilAssinaturaETSI when the signed policy is not an LPA one.
		politicasETSI.put(Perfil.ETSI_B, new PoliticaAssinaturaXAdESETSIB(null));
		politicasETSI.put(Perfil.ETSI_T, new PoliticaAssinaturaXAdEST(null));
		politicasETSI.put(Perfil.ETSI_LT, new PoliticaAssinaturaXAdESLT());
		politicasETSI.put(Perfil.ETSI_LTA, new PoliticaAssinaturaXAdESLTA());
	}

	@Override
	public InputStream completarAssinatura(InputStream inputStream) throws ExcecaoXML {
		// No separate content is given, so signatureDocument.outputStream keeps whatever
		// SignatureDocument set during parsing.
		return completarAssinaturaInterna(inputStream, null);
	}

	/**
	 * Completa a assinatura utilizando o conteúdo informado como conteúdo destacado (detached) da assinatura.
	 * 
	 * @param inputStreamADRx
	 *            assinatura a ser completada
	 * @param inputStreamADRA
	 *            conteúdo destacado
	 * @return assinatura completada
	 */
	public InputStream completarAssinaturaADRADetached(InputStream inputStreamADRx, InputStream inputStreamADRA) throws ExcecaoXML {
		// The second stream replaces signatureDocument.outputStream. It becomes the content given
		// to the context for detached signatures and for counter-signatures in detached documents.
		return completarAssinaturaInterna(inputStreamADRx, inputStreamADRA);
	}

	@Override
	public InputStream adicionarCarimboDeAssinatura(InputStream inputStream) throws ExcecaoSigner {
		// Uses the inherited substituirCarimbo flag. When it is true, every signature is stamped
		// again even if it already has a valid timestamp.
		return adicionarCarimbos(inputStream, substituirCarimbo);
	}

	private InputStream adicionarCarimbos(InputStream inputStream, boolean substituirCarimbo) throws ExcecaoXML, ExcecaoSigner {

		try {

			// The input is buffered into a file handler and parsed, and the handler is closed
			// before any signature is touched.
			FileHandlerOutputStream fileHandlerOutputStream = xmlUtil.getFileHandler(inputStream);

			SignatureDocument signatureDocument = new SignatureDocument(fileHandlerOutputStream, xPath, documentBuilder);
			fileHandlerOutputStream.closeQuietly();

			// counter counts the signatures left alone because they already carry a valid
			// timestamp. signaturesSize grows below to include counter-signatures.
			int counter = 0;
			int signaturesSize = signatureDocument.signatures.size();

			// deveCompletarAssinatura both decides and does the work: when it returns true, the
			// signature has already been completed in the DOM. Counter-signatures are handled
			// before their parent signature.
			for (XAdESSignature signature : signatureDocument.signatures) {
				signaturesSize += signature.getCounterSignatures().size();
				for (XAdESSignature counterSignature : signature.getCounterSignatures()) {
					if (!deveCompletarAssinatura(substituirCarimbo, counterSignature))
						counter++;
				}
				if (!deveCompletarAssinatura(substituirCarimbo, signature)) {
					counter++;
				}
			}
			// Example: one signature with two counter-signatures gives signaturesSize 3, and if
			// all three already hold valid timestamps counter is also 3 and nothing was added. The
			// exception is thrown inside the try, so callers receive it wrapped as the
			// adicionar.carimbo error, with it as the cause.
			if (signaturesSize == counter) {
				throw new ExcecaoXML("excecao.signer.xml.completar.carimbo.existente");
			}
			// Serialization goes ahead as long as at least one signature or counter-signature was
			// stamped, even if others were skipped.
			return signatureDocument.serializeToStream(transformerFactory);

		} catch (Exception e) {

			throw new ExcecaoXML("excecao.signer.xml.adicionar.carimbo", e);
		}
	}

	@SuppressWarnings("unchecked")
	private boolean deveCompletarAssinatura(boolean substituirCarimbo, XAdESSignature signature) throws ExcecaoXML, ExcecaoLPA {

		boolean possuiCarimboValido = false;

		// When replacing, the check is skipped and possuiCarimboValido stays false, so the
		// signature is always stamped again.
		if (!substituirCarimbo) {
			possuiCarimboValido = possuiCarimboValido(signature);
		}

		if (!possuiCarimboValido) {

			// An expired signer certificate aborts the whole call, and any work already done on
			// earlier signatures is lost, because the document is then never serialized.
			if (signature.getSignerCertificate().getDataTermino().before(new Date())) {
				throw new ExcecaoXML("excecao.signer.xml.completar.certificado.expirado");
			}

			// The context always uses profile ADRT, together with the signature's own digest
			// algorithm, canonicalizer and SignatureValue, which the new timestamp covers.
			ContextoAssinaturaXML contextoXML = new ContextoAssinaturaXML(signature.getSignerCertificate(), Perfil.ADRT);
			contextoXML.setAlgoritmoHash(signature.getDigestAlgorithm());
			contextoXML.setCanonicalizador(signature.getCanonicalizer());
			contextoXML.addBlocoDeAssinatura(signature.getSignatureValue());

			// A signature without a signing certificate is a basic one and cannot take a timestamp
			// through this path.
			if (signature.hasNoSigningCertificate()) {
				throw new ExcecaoXML("excecao.signer.xml.completar.perfil.basico");
			}

			completarPerfilXades(contextoXML, signature);
		} else {
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private void completarPerfilXades(ContextoAssinaturaXML contexto, XAdESSignature signature) throws ExcecaoLPA, ExcecaoXML {

		PoliticaAssinatura politica = null;
		SignaturePolicyIdentifierType politicaAssinada = signature.getSignaturePolicyIdentifier();
		// Null when there is no policy element or no SignaturePolicyId, which sends the lookup to
		// the ETSI map.
		IdentifierType identificadorPolitica = politicaAssinada == null || politicaAssinada.getSignaturePolicyId() == null ? null
				: politicaAssinada.getSignaturePolicyId().getSigPolicyId().getIdentifier();
		// Identifiers containing the fixed prefix are resolved through the XAdES LPA after
		// urn:oid: is removed, so urn:oid:X becomes X. Any other case uses the policy registered
		// for perfilAssinaturaETSI.
		if (identificadorPolitica != null && identificadorPolitica.getValue().contains("2.16.76.1.7.1.")) {
			politica = GerenciadorLPA.getInstance(Padrao.XADES).getLPA(Padrao.XADES)
					.getPoliticaAssinatura(identificadorPolitica.getValue().replaceAll("urn:oid:", ""));
		} else {
			politica = politicasETSI.get(perfilAssinaturaETSI);
		}

		// ADRA and ADRB policies are refused, since this path only adds a signature timestamp.
		if (politica.getPerfil() == Perfil.ADRA || politica.getPerfil() == Perfil.ADRB) {
			throw new ExcecaoXML("excecao.signer.xml.completar.perfil", politica.getPerfil());
		}

		// The Id numbering for the new attribute comes from the signature's own Id, as parsed by
		// criarConfiguracaoAtributo.
		IdGenerator geradorId = criarConfiguracaoAtributo(signature.countersignature, signature);

		// An empty QualifyingProperties holding an empty UnsignedProperties is built only to get a
		// DOM skeleton with the right namespaces to graft in.
		QualifyingPropertiesType qualifyingPropertiesType = objectFactory.createQualifyingPropertiesType();
		UnsignedPropertiesType unsignedPropertiesType = objectFactory.createUnsignedPropertiesType();
		UnsignedSignaturePropertiesType unsignedSignaturePropertiesType = objectFactory.createUnsignedSignaturePropertiesType();
		unsignedPropertiesType.setUnsignedSignatureProperties(unsignedSignaturePropertiesType);
		qualifyingPropertiesType.setUnsignedProperties(unsignedPropertiesType);

		Node signatureNode = signature.signature.getNodoOriginal();
		Node qualifyingPropertiesNode = localizarQualifyingProperties(signatureNode);
		Node unsignedPropertiesNode = localizarFilho(qualifyingPropertiesNode, "UnsignedProperties");

		// Only CounterSignature children survive the rebuild. Any other existing unsigned
		// property, including an older timestamp, is discarded together with the old
		// UnsignedProperties.
		List<Node> counterSignatureNodes = new ArrayList<Node>();

		if (unsignedPropertiesNode != null) {
			// Assumes that an existing UnsignedProperties has an UnsignedSignatureProperties
			// child.
			NodeList children = localizarFilho(unsignedPropertiesNode, "UnsignedSignatureProperties").getChildNodes();

			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				if ("CounterSignature".equals(child.getLocalName())) {
					counterSignatureNodes.add(child);
				}
			}

			qualifyingPropertiesNode.removeChild(unsignedPropertiesNode);
		}

		// getNode returns the QualifyingProperties tree in a separate document. Its
		// UnsignedProperties child is taken out and adopted so it can be inserted into the
		// signature's document.
		unsignedPropertiesNode = qualifyingPropertiesType.getNode(documentBuilder, false);

		unsignedPropertiesNode = localizarUnsignedProperties(unsignedPropertiesNode);
		unsignedPropertiesNode = qualifyingPropertiesNode.getOwnerDocument().adoptNode(unsignedPropertiesNode);
		Node unsignedSignaturePropertiesNode = localizarFilho(unsignedPropertiesNode, "UnsignedSignatureProperties");

		// Adopting moves each kept counter-signature node, and inserting with a null reference
		// appends it, so their original order is kept.
		for (Node counterSignatureNode : counterSignatureNodes) {
			unsignedSignaturePropertiesNode.getOwnerDocument().adoptNode(counterSignatureNode);
			unsignedSignaturePropertiesNode.insertBefore(counterSignatureNode, null);
		}

		// The new UnsignedProperties goes last in QualifyingProperties, after any other child.
		qualifyingPropertiesNode.insertBefore(unsignedPropertiesNode, null);
		// Carimbo Assinatura
		contexto.setPoliticaAssinatura(politica);
		// The generator gets this call's ContextoAssinaturaXML and the instance's
		// ContextoAssinador. It gets no NodeTriple, and the SignatureValue element is passed as
		// the node to stamp.
		AbstractTimeStampGenerator atributo = new SignatureTimeStampGenerator(contexto, this.contexto, objectFactory, null, geradorId);
		atributo.setSignedInfoNode(localizarFilho(signatureNode, "SignatureValue"));
		atributo.gerarAtributo();
		AbstractXmlType atributoGerado = atributo.getAtributo();
		Node nodeAtributo = atributoGerado.getNode(documentBuilder, false);

		// getFirstChild is the UnsignedSignatureProperties created above, so the timestamp is
		// placed after the re-added counter-signatures.
		nodeAtributo = unsignedPropertiesNode.getFirstChild().getOwnerDocument().adoptNode(nodeAtributo);
		// Trims the namespace declarations that getNode copied in. A XAdES 1.4.1 declaration is
		// kept only for ADRA or ETSI_LTA policies.
		removerAtributosPadrao(nodeAtributo, politica.getPadrao(), politica.getPerfil() == Perfil.ADRA || politica.getPerfil() == Perfil.ETSI_LTA);

		unsignedPropertiesNode.getFirstChild().insertBefore(nodeAtributo, null);
	}

	private InputStream completarAssinaturaInterna(InputStream inputStreamADRx, InputStream inputStreamADRA) throws ExcecaoXML {
		try {
			// Same buffering as in adicionarCarimbos: the input is parsed first and the handler is
			// closed afterwards.
			FileHandlerOutputStream fileHandlerOutputStream = xmlUtil.getFileHandler(inputStreamADRx);
			SignatureDocument signatureDocument = new SignatureDocument(fileHandlerOutputStream, xPath, documentBuilder);
			fileHandlerOutputStream.closeQuietly();

			// Detached content replaces whatever stream the parsed document held.
			if (inputStreamADRA != null) {
				signatureDocument.outputStream = xmlUtil.getFileHandler(inputStreamADRA);
			}

			for (XAdESSignature signature : signatureDocument.signatures) {

				// Counter-signatures are completed before their parent. When the parent later
				// moves its CounterSignature nodes into its rebuilt UnsignedProperties, they
				// already carry their new properties.
				for (XAdESSignature counterSignature : signature.getCounterSignatures()) {
					completarAdra(signatureDocument, counterSignature);
				}

				// Signatures without a signing certificate only get certificates and CRLs in
				// KeyInfo, and all others go through completarAdra.
				if (signature.hasNoSigningCertificate()) {

					completarAssinaturaBasica(signature);

				} else {
					completarAdra(signatureDocument, signature);
				}
			}

			return signatureDocument.serializeToStream(transformerFactory);
		} catch (Exception e) {
			// Any failure, including an ExcecaoXML from deeper calls, is wrapped in the generic
			// completar error.
			throw new ExcecaoXML("excecao.signer.xml.completar", e);
		}
	}

	@SuppressWarnings("unchecked")
	private void completarAdra(SignatureDocument signatureDocument, XAdESSignature signature) throws ExcecaoSigner, DOMException, IOException {

		// Only the first signature timestamp is examined, and only when the parser produced a
		// Carimbo for it.
		List<?> carimbos = signature.getSignatureTimeStamps();
		Carimbo carimboVigente = null;
		boolean possuiCarimboValido = false;
		Date horaVerificacao = new Date();
		boolean expiradoAntesDoCarimbo = false;
		// A signature that already has an archive timestamp is refused by the else branch at the
		// end.
		if (signature.getArchiveTimeStamps().isEmpty()) {
			X509Certificado certificado = signature.getSignerCertificate();
			if (!carimbos.isEmpty() && carimbos.get(0) instanceof Carimbo) {
				Carimbo carimbo = (Carimbo) carimbos.get(0);

				// Status ordinals 0 and 1, the first two constants of the status enum, count as
				// valid, and the check is made at the current time.
				possuiCarimboValido = verificadorCarimbo.verificarCarimboCompleto(carimbo, new Date()).getStatusVerificacao().ordinal() <= 1;
				if (possuiCarimboValido) {
					carimboVigente = carimbo;
					// With a valid timestamp, the chain and CRL checks below run at the
					// timestamp's date instead of now.
					horaVerificacao = carimbo.getDataCarimbo();
					expiradoAntesDoCarimbo = certificado.getDataTermino().before(carimbo.getDataCarimbo()) ? true : false;
				}
			}

			// The second test also rejects a signer certificate that has expired by now even when
			// a valid earlier timestamp exists.
			if (expiradoAntesDoCarimbo || certificado.getDataTermino().before(new Date())) {
				throw new ExcecaoXML("excecao.signer.xml.completar.certificado.expirado");
			}

			SignaturePolicyIdentifierType policyIdentifierType = signature.getSignaturePolicyIdentifier();
			// The profile is null here and is set from the LPA policy below when there is one.
			ContextoAssinaturaXML contextoXML = new ContextoAssinaturaXML(certificado, null);
			contextoXML.setAlgoritmoHash(signature.getDigestAlgorithm());
			contextoXML.setCanonicalizador(signature.getCanonicalizer());
			contextoXML.addBlocoDeAssinatura(signature.getSignatureValue());
			contextoXML.setFormatoAssinatura(signatureDocument.format);
			contextoXML.setTipoDadosRevogacao(tipoDadosRevogacao);
			// The verification date is written on the shared instance context, not on the
			// per-signature one, and it stays there until it is set again.
			contexto.setDataVerificacao(horaVerificacao);
			// Fails with the lcr.incompleta error when the CRLs for the signer's chain cannot all
			// be obtained.
			verificarCadeiaLcr(contextoXML);

			QualifyingPropertiesType qualifyingPropertiesType = objectFactory.createQualifyingPropertiesType();
			UnsignedPropertiesType unsignedPropertiesType = objectFactory.createUnsignedPropertiesType();
			UnsignedSignaturePropertiesType unsignedSignaturePropertiesType = objectFactory.createUnsignedSignaturePropertiesType();
			unsignedPropertiesType.setUnsignedSignatureProperties(unsignedSignaturePropertiesType);
			qualifyingPropertiesType.setUnsignedProperties(unsignedPropertiesType);

			Node signatureNode = signature.signature.getNodoOriginal();
			boolean isCounterSignature = signature.countersignature;

			// nodoAssinatura and nodoConteudo are fixed here, and nodoAssinado is chosen below.
			NodeTriple nodeTriple = new NodeTriple();
			nodeTriple.nodoAssinatura = signatureNode;
			nodeTriple.nodoConteudo = signatureDocument.document;

			Node searchBase;

			// For a counter-signature the signed content is the parent's Signature element, six
			// levels up: CounterSignature, UnsignedSignatureProperties, UnsignedProperties,
			// QualifyingProperties, Object, Signature. In a detached document the external content
			// is also given to the context.
			if (isCounterSignature) {
				searchBase = signature.signature.getNodoOriginal().getParentNode().getParentNode().getParentNode().getParentNode().getParentNode()
						.getParentNode();
				if (signatureDocument.format == FormatoAssinatura.DETACHED) {
					contextoXML.addConteudo(signatureDocument.outputStream);
				}
			} else {
				ReferenceType referenceType = signature.getContentReference();

				if (referenceType == null) {
					searchBase = null;
				} else {
					String uri = referenceType.getURI();
					// An empty URI refers to the whole document.
					if (uri.isEmpty()) {
						searchBase = signatureDocument.document;
					} else {
						if (signatureDocument.format == FormatoAssinatura.ENVELOPED) {
							// The first character of the URI is dropped before the Id lookup, so
							// #doc1 looks for doc1.
							searchBase = localizarPorId(signatureDocument.document, uri.substring(1));
						} else if (signatureDocument.format == FormatoAssinatura.ENVELOPING) {
							searchBase = localizarObjetoQualifying(signature.signature.getNodoOriginal());
						} else {
							// Detached content: no node in this document is signed, so the
							// external content stream is handed to the context instead.
							searchBase = null;
							contextoXML.addConteudo(signatureDocument.outputStream);
						}

					}
				}

			}
			nodeTriple.nodoAssinado = searchBase;

			// The Id characters that criarConfiguracaoAtributo reads must be digits, otherwise
			// NumberFormatException is thrown and wrapped by the caller.
			IdGenerator geradorId = criarConfiguracaoAtributo(isCounterSignature, signature);

			Node qualifyingPropertiesNode = localizarQualifyingProperties(signatureNode);
			Node unsignedPropertiesNode = localizarFilho(qualifyingPropertiesNode, "UnsignedProperties");

			List<Node> counterSignatureNodes = new ArrayList<Node>();
			// As demais propriedades não assinadas voltam para as novas UnsignedSignatureProperties
			// quando esta complementação não gera outra de mesmo nome.
			List<Node> propriedadesExistentes = new ArrayList<Node>();
			// Set only when the first timestamp was found valid, so that it can be moved back and
			// its token re-encoded instead of generating a new one.
			Node signatureTimeStampNode = null;

			if (unsignedPropertiesNode != null) {
				Node unsignedSignaturePropertiesNode = localizarFilho(unsignedPropertiesNode, "UnsignedSignatureProperties");
				if (unsignedSignaturePropertiesNode != null) {
					NodeList children = unsignedSignaturePropertiesNode.getChildNodes();
					for (int i = 0; i < children.getLength(); i++) {
						Node child = children.item(i);

						// Text and other non-element children are dropped. Every element other
						// than CounterSignature is remembered, including the SignatureTimeStamp.
						if ("CounterSignature".equals(child.getLocalName())) {
							counterSignatureNodes.add(child);
						} else if (child.getNodeType() == Node.ELEMENT_NODE) {
							propriedadesExistentes.add(child);
							if ("SignatureTimeStamp".equals(child.getLocalName()) && possuiCarimboValido) {
								signatureTimeStampNode = child;
							}
						}

					}
				}

				// The remembered nodes stay in the removed subtree until insertBefore moves each
				// of them into the new one.
				qualifyingPropertiesNode.removeChild(unsignedPropertiesNode);
			}

			// Only policy identifiers with the fixed prefix take the LPA branch. Other policies,
			// or no policy at all, go through adicionarAtributosNaoAssinados in the else branch.
			if (policyIdentifierType != null && policyIdentifierType.getSignaturePolicyId() != null
					&& policyIdentifierType.getSignaturePolicyId().getSigPolicyId().getIdentifier().getValue()
					.contains("2.16.76.1.7.1.")) {

				IdentifierType politica = policyIdentifierType.getSignaturePolicyId().getSigPolicyId().getIdentifier();

				PoliticaAssinatura politicaMapeada = GerenciadorLPA.getInstance(Padrao.XADES).getLPA(Padrao.XADES)
						.getPoliticaAssinatura(politica.getValue().replaceAll("urn:oid:", ""));
				// Profile, policy and version on the per-signature context come from the LPA
				// entry, not from the opcionais list.
				contextoXML.setPerfilPolitica(politicaMapeada.getPerfil());
				contextoXML.setPoliticaAssinatura(politicaMapeada);
				contextoXML.setVersaoPolitica(politicaMapeada.getVersao());

				List<AtributoOpcional> novosOpcionais = new ArrayList<AtributoOpcional>();

				List<AtributoOpcional> atributosAtuais = this.opcionais;

				// this.opcionais is replaced by the filtered list and then shrunk by the removeAll
				// calls below. The requested list is put back at the end of this branch, so the
				// following signatures and later calls on this instance still see all of it.
				this.opcionais = filtrarAtributosOpcionais(atributosAtuais);

				// The first pass works on the JAXB object only, and policy-mandated references and
				// values are appended there. Timestamp tags return null from
				// adicionarAtributoPorTag and are handled in the DOM pass below.
				for (String tag : politicaMapeada.getAtributosNaoAssinadosObrigatorios())
					novosOpcionais.add(adicionarAtributoPorTag(contextoXML, unsignedSignaturePropertiesType, nodeTriple, geradorId, tag));

				// Removing what was already generated keeps the optional loop from adding the same
				// reference or value twice.
				this.opcionais.removeAll(novosOpcionais);

				for (AtributoOpcional opcional : this.opcionais) {
					adicionarAtributoPorTag(contextoXML, unsignedSignaturePropertiesType, nodeTriple, geradorId, opcional.getTagXML());
				}

				// The JAXB object, now holding references and values, is converted to DOM and
				// grafted in before any timestamp is generated. The timestamp generators therefore
				// find these properties in the UnsignedProperties node they are given.
				unsignedPropertiesNode = qualifyingPropertiesType.getNode(documentBuilder, false);
				unsignedPropertiesNode = localizarUnsignedProperties(unsignedPropertiesNode);
				unsignedPropertiesNode = qualifyingPropertiesNode.getOwnerDocument().adoptNode(unsignedPropertiesNode);
				qualifyingPropertiesNode.insertBefore(unsignedPropertiesNode, null);
				Node unsignedSignaturePropertiesNode = localizarFilho(unsignedPropertiesNode, "UnsignedSignatureProperties");

				for (Node counterSignatureNode : counterSignatureNodes) {
					unsignedSignaturePropertiesNode.getOwnerDocument().adoptNode(counterSignatureNode);
					unsignedSignaturePropertiesNode.insertBefore(counterSignatureNode, null);
				}

				// Existing properties go back after the counter-signatures unless a requested
				// optional or a mandatory policy attribute has the same name. This drops, for
				// example, an old CompleteCertificateRefs that was just generated again.
				for (Node propriedade : propriedadesExistentes) {
					if (!isPropriedadeGerada(propriedade.getLocalName(), politicaMapeada)) {
						unsignedSignaturePropertiesNode.insertBefore(propriedade, null);
					}
				}

				// The second pass follows the same order: the policy's mandatory tags first, then
				// the remaining requested optionals. Here only timestamp tags produce nodes.
				List<AtributoOpcional> atributosAdicionados = new ArrayList<AtributoOpcional>();
				for (String tag : politicaMapeada.getAtributosNaoAssinadosObrigatorios())
					atributosAdicionados.add(adicionarAtributoOpcional(signature, possuiCarimboValido, carimboVigente, politicaMapeada, contextoXML,
							signatureNode, nodeTriple, geradorId, signatureTimeStampNode, unsignedPropertiesNode, unsignedSignaturePropertiesNode, tag));

				this.opcionais.removeAll(atributosAdicionados);

				for (AtributoOpcional opcional : this.opcionais) {

					adicionarAtributoOpcional(signature, possuiCarimboValido, carimboVigente, politicaMapeada, contextoXML, signatureNode, nodeTriple,
							geradorId, signatureTimeStampNode, unsignedPropertiesNode, unsignedSignaturePropertiesNode, opcional.getTagXML());
				}

				this.opcionais = atributosAtuais;

			} else {
				// Without an LPA policy, adicionarAtributosNaoAssinados limits what is generated,
				// and timestamps use the ETSI B policy.
				contextoXML.setPoliticaAssinatura(new PoliticaAssinaturaXAdESETSIB(null));
				adicionarAtributosNaoAssinados(contextoXML, signature, possuiCarimboValido, carimboVigente, unsignedSignaturePropertiesType, nodeTriple,
						geradorId, qualifyingPropertiesType, qualifyingPropertiesNode, counterSignatureNodes, propriedadesExistentes, signatureTimeStampNode);
			}
		} else {
			throw new ExcecaoXML("excecao.signer.xml.completar.adra");
		}

	}

	private void adicionarAtributosNaoAssinados(ContextoAssinaturaXML contextoXML, XAdESSignature signature, boolean possuiCarimboValido, Carimbo carimboVigente,
			UnsignedSignaturePropertiesType unsignedSignaturePropertiesType, NodeTriple nodeTriple, IdGenerator geradorId,
			QualifyingPropertiesType qualifyingPropertiesType, Node qualifyingPropertiesNode, List<Node> counterSignatureNodes,
			List<Node> propriedadesExistentes, Node signatureTimeStampNode) throws ExcecaoSigner, IOException {
		// Accepted when nothing is requested or when at least one of these four is requested. An
		// empty list still rebuilds UnsignedProperties but adds no new attribute. Requested
		// attributes other than these four are not generated in this path.
		if (opcionais.isEmpty()
				|| (opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA) || opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS)
						|| opcionais.contains(AtributoOpcional.VALORES_REVOGACAO) || opcionais.contains(AtributoOpcional.CARIMBO_ARQUIVAMENTO))) {

			// Values go into the JAXB object first, so they come before the counter-signatures and
			// the kept properties in the rebuilt element.
			if (opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS)) {
				adicionarAtributoPorTag(contextoXML, unsignedSignaturePropertiesType, nodeTriple, geradorId,
						AtributoOpcional.VALORES_CERTIFICADOS.getTagXML());
			}

			if (opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
				adicionarAtributoPorTag(contextoXML, unsignedSignaturePropertiesType, nodeTriple, geradorId,
						AtributoOpcional.VALORES_REVOGACAO.getTagXML());
			}

			Node unsignedPropertiesNode = qualifyingPropertiesType.getNode(documentBuilder, false);

			unsignedPropertiesNode = localizarUnsignedProperties(unsignedPropertiesNode);
			unsignedPropertiesNode = qualifyingPropertiesNode.getOwnerDocument().adoptNode(unsignedPropertiesNode);
			qualifyingPropertiesNode.insertBefore(unsignedPropertiesNode, null);

			Node unsignedSignaturePropertiesNode = localizarFilho(unsignedPropertiesNode, "UnsignedSignatureProperties");
			for (Node counterSignatureNode : counterSignatureNodes) {
				// If the rebuilt tree has no UnsignedSignatureProperties element,
				// counter-signatures and kept properties are left out.
				if (unsignedSignaturePropertiesNode != null) {
					unsignedSignaturePropertiesNode.getOwnerDocument().adoptNode(counterSignatureNode);
					unsignedSignaturePropertiesNode.insertBefore(counterSignatureNode, null);
				}
			}

			for (Node propriedade : propriedadesExistentes) {
				// With no policy, only the requested optionals decide which existing properties
				// are replaced.
				if (unsignedSignaturePropertiesNode != null && !isPropriedadeGerada(propriedade.getLocalName(), null)) {
					unsignedSignaturePropertiesNode.insertBefore(propriedade, null);
				}
			}

			// The signature timestamp is added before the archive timestamp, so when both are
			// requested the archive timestamp comes last.
			if (opcionais.contains(AtributoOpcional.CARIMBO_ASSINATURA)) {
				adicionarAtributoOpcional(signature, possuiCarimboValido, carimboVigente, new PoliticaAssinaturaXAdESETSIB(null), contextoXML,
						nodeTriple.nodoAssinatura, nodeTriple, geradorId, signatureTimeStampNode, unsignedPropertiesNode,
						unsignedSignaturePropertiesNode, AtributoOpcional.CARIMBO_ASSINATURA.getTagXML());
			}

			if (opcionais.contains(AtributoOpcional.CARIMBO_ARQUIVAMENTO)) {
				adicionarAtributoOpcional(signature, possuiCarimboValido, carimboVigente, new PoliticaAssinaturaXAdESETSIB(null), contextoXML,
						nodeTriple.nodoAssinatura, nodeTriple, geradorId, signatureTimeStampNode, unsignedPropertiesNode,
						unsignedSignaturePropertiesNode, AtributoOpcional.CARIMBO_ARQUIVAMENTO.getTagXML());
			}

		} else {
			// Example: opcionais [REFERENCIA_CERTIFICADOS, CARIMBO_REFERENCIAS] builds the text
			// with a trailing comma and space, which the substring then cuts off. The list is
			// never empty here, because an empty list takes the first branch.
			StringBuilder sBuilder = new StringBuilder();
			for (AtributoOpcional opcional : opcionais) {
				sBuilder.append(opcional.name() + ", ");
			}
			String erro = sBuilder.toString();
			erro = erro.substring(0, erro.length() - 2);
			throw new ExcecaoXML("excecao.signer.xml.completar.atributos.invalidos.etsi", erro);
		}
	}

	/**
	 * Indica se a complementação gera de novo a propriedade não assinada de nome informado: um dos
	 * atributos opcionais pedidos ou, havendo política, um atributo não assinado obrigatório dela.
	 */
	private boolean isPropriedadeGerada(String tag, PoliticaAssinatura politica) {
		for (AtributoOpcional opcional : opcionais) {
			if (tag.equals(opcional.getTagXML())) {
				return true;
			}
		}
		// Only the policy's mandatory unsigned attributes count here, and tag names must match
		// exactly.
		return politica != null && politica.getAtributosNaoAssinadosObrigatorios().contains(tag);
	}

	/**
	 * Keeps only these seven attributes, in a fixed order and without duplicates, in a new list,
	 * so that removeAll on it leaves the caller's list intact. Example: [CARIMBO_ARQUIVAMENTO,
	 * CARIMBO_ASSINATURA, CARIMBO_ASSINATURA] becomes [CARIMBO_ASSINATURA, CARIMBO_ARQUIVAMENTO].
	 */
	private static List<AtributoOpcional> filtrarAtributosOpcionais(List<AtributoOpcional> atributosAtuais) {
		List<AtributoOpcional> novaLista = new ArrayList<AtributoOpcional>();
		if (atributosAtuais.contains(AtributoOpcional.CARIMBO_ASSINATURA)) {
			novaLista.add(AtributoOpcional.CARIMBO_ASSINATURA);
		}
		if (atributosAtuais.contains(AtributoOpcional.REFERENCIA_CERTIFICADOS)) {
			novaLista.add(AtributoOpcional.REFERENCIA_CERTIFICADOS);
		}
		if (atributosAtuais.contains(AtributoOpcional.REFERENCIA_REVOGACAO)) {
			novaLista.add(AtributoOpcional.REFERENCIA_REVOGACAO);
		}
		if (atributosAtuais.contains(AtributoOpcional.CARIMBO_REFERENCIAS)) {
			novaLista.add(AtributoOpcional.CARIMBO_REFERENCIAS);
		}
		if (atributosAtuais.contains(AtributoOpcional.VALORES_CERTIFICADOS)) {
			novaLista.add(AtributoOpcional.VALORES_CERTIFICADOS);
		}
		if (atributosAtuais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
			novaLista.add(AtributoOpcional.VALORES_REVOGACAO);
		}
		if (atributosAtuais.contains(AtributoOpcional.CARIMBO_ARQUIVAMENTO)) {
			novaLista.add(AtributoOpcional.CARIMBO_ARQUIVAMENTO);
		}
		return novaLista;
	}

	/**
	 * Handles the three timestamp tags and returns the matching AtributoOpcional, so that callers
	 * can remove it from the list still to process. Any other tag yields null and adds nothing.
	 */
	private AtributoOpcional adicionarAtributoOpcional(XAdESSignature signature, boolean possuiCarimboValido, Carimbo carimboVigente, PoliticaAssinatura politica,
			ContextoAssinaturaXML contextoXML, Node signatureNode, NodeTriple nodeTriple, IdGenerator geradorId, Node signatureTimeStampNode,
			Node unsignedPropertiesNode, Node unsignedSignaturePropertiesNode, String tag) throws ExcecaoXML, IOException {
		AbstractXmlType novo = null;
		AbstractTimeStampGenerator atributo = null;
		AtributoOpcional opcionalRemovido = null;

		// With a valid existing timestamp, the old node is moved to the end instead of stamping
		// again; without one, a new generator is created. A valid timestamp whose node was not
		// collected produces nothing but still returns CARIMBO_ASSINATURA.
		if (SignatureQNames.SIGNATURE_TIME_STAMP.getLocalPart().equals(tag)) {
			opcionalRemovido = AtributoOpcional.CARIMBO_ASSINATURA;
			if (!possuiCarimboValido) {
				atributo = new SignatureTimeStampGenerator(contextoXML, this.contexto, objectFactory, nodeTriple, geradorId);
			} else if (signatureTimeStampNode != null) {
				unsignedSignaturePropertiesNode.getOwnerDocument().adoptNode(signatureTimeStampNode);
				unsignedSignaturePropertiesNode.insertBefore(signatureTimeStampNode, null);
				// Sets the timestamp counter of the shared Id generator to 2, which also applies
				// to attributes generated after this one.
				geradorId.timestampCounter = 2;
				// The existing token is rebuilt with CMS unsigned attributes by gerarCarimboCms.
				// The text node under the element's last child is then replaced with the new
				// base64, wrapped by quebrarBase64.
				CMSSignedData cmsSignedDataGerado = gerarCarimboCms(signature, carimboVigente.getCMSSignedData().getEncoded(), politica);
				Node signatureTimeStampValue = signatureTimeStampNode.getLastChild().getFirstChild();
				String quebrado = quebrarBase64(DatatypeConverter.printBase64Binary(cmsSignedDataGerado.getEncoded()));
				signatureTimeStampValue.setNodeValue(quebrado);
			}
		} else if (SignatureQNames.SIG_AND_REFS_TIME_STAMP.getLocalPart().equals(tag)) {
			opcionalRemovido = AtributoOpcional.CARIMBO_REFERENCIAS;
			// SigAndRefs and archive timestamps are checked at the current time, which overrides a
			// timestamp date set earlier in completarAdra.
			contexto.setDataVerificacao(new Date());
			atributo = new SigAndRefsTimeStampGenerator(contextoXML, this.contexto, objectFactory, nodeTriple, geradorId);
		} else if (SignatureQNames.ARCHIVE_TIME_STAMP.getLocalPart().equals(tag)) {
			opcionalRemovido = AtributoOpcional.CARIMBO_ARQUIVAMENTO;
			contexto.setDataVerificacao(new Date());
			atributo = new ArchiveTimeStampGenerator(contextoXML, this.contexto, objectFactory, nodeTriple, geradorId);
		}

		Node nodeAtributo = null;
		if (atributo != null) {
			// Every generator receives the SignatureValue, the Signature element and the current
			// UnsignedProperties node, so it sees the properties appended before this call.
			Node signatureValueNode = localizarFilho(signatureNode, "SignatureValue");
			atributo.setSignedInfoNode(signatureValueNode);
			atributo.setSignatureNode(signatureNode);
			atributo.setPropertiesNode(unsignedPropertiesNode);
			atributo.gerarAtributo();
			novo = atributo.getAtributo();
			nodeAtributo = novo.getNode(documentBuilder, false);

			Perfil perfil = politica.getPerfil();
			// Same test as requerAtributosValidacao: the new token is enriched whenever reference
			// or value attributes are requested or the policy profile is ADRV, ADRC or ADRA.
			boolean processarLCR = opcionais.contains(AtributoOpcional.VALORES_REVOGACAO) || opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS)
					|| opcionais.contains(AtributoOpcional.REFERENCIA_REVOGACAO) || opcionais.contains(AtributoOpcional.REFERENCIA_CERTIFICADOS)
					|| perfil == Perfil.ADRV || perfil == Perfil.ADRC || perfil == Perfil.ADRA;
			if (processarLCR) {
				// The base64 token is read from the text under the second child of the generated
				// node, rebuilt with unsigned attributes, and written back wrapped at 76
				// characters.
				byte[] decodeBase64 = DatatypeConverter.parseBase64Binary(nodeAtributo.getChildNodes().item(1).getFirstChild().getNodeValue());
				CMSSignedData cmsSignedDataGerado = gerarCarimboCms(signature, decodeBase64, politica);
				nodeAtributo.getChildNodes().item(1).getFirstChild().setNodeValue(quebrarBase64(DatatypeConverter.printBase64Binary(cmsSignedDataGerado.getEncoded())));
			}
		}

		// Appended at the end of UnsignedSignatureProperties after its namespace declarations are
		// trimmed.
		if (novo != null && nodeAtributo != null) {
			Node nodeAdotado = unsignedPropertiesNode.getFirstChild().getOwnerDocument().adoptNode(nodeAtributo);
			removerAtributosPadrao(nodeAdotado, politica.getPadrao(),
					politica.getPerfil() == Perfil.ADRA || politica.getPerfil() == Perfil.ETSI_LTA);
			unsignedPropertiesNode.getFirstChild().insertBefore(nodeAdotado, null);
		}
		return opcionalRemovido;
	}

	/**
	 * Same condition as processarLCR in adicionarAtributoOpcional, taking the profile as an
	 * argument.
	 */
	private boolean requerAtributosValidacao(Perfil perfil) {
		return opcionais.contains(AtributoOpcional.VALORES_REVOGACAO) || opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS)
				|| opcionais.contains(AtributoOpcional.REFERENCIA_REVOGACAO) || opcionais.contains(AtributoOpcional.REFERENCIA_CERTIFICADOS)
				|| (perfil == Perfil.ADRV) || (perfil == Perfil.ADRC) || (perfil == Perfil.ADRA);
	}

	/**
	 * Handles only the two reference tags and the two value tags. Each generator's attribute is
	 * appended to the JAXB UnsignedSignatureProperties list, and the matching AtributoOpcional is
	 * returned. Timestamp tags and unknown tags return null and change nothing.
	 */
	private AtributoOpcional adicionarAtributoPorTag(ContextoAssinaturaXML contextoXML, UnsignedSignaturePropertiesType unsignedSignaturePropertiesType,
			NodeTriple nodeTriple, IdGenerator geradorId, String tag) throws ExcecaoXML {

		if (SignatureQNames.COMPLETE_CERTIFICATE_REFS.getLocalPart().equals(tag)) {
			CompleteCertificateRefsGenerator atributo = new CompleteCertificateRefsGenerator(contextoXML, this.contexto, objectFactory, nodeTriple,
					geradorId);

			atributo.gerarAtributo();
			unsignedSignaturePropertiesType.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs().add(atributo.getAtributo());
			return AtributoOpcional.REFERENCIA_CERTIFICADOS;
		} else if (SignatureQNames.COMPLETE_REVOCATION_REFS.getLocalPart().equals(tag)) {
			CompleteRevocationRefsGenerator atributo = new CompleteRevocationRefsGenerator(contextoXML, this.contexto, objectFactory, nodeTriple,
					geradorId);

			atributo.gerarAtributo();
			unsignedSignaturePropertiesType.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs().add(atributo.getAtributo());
			return AtributoOpcional.REFERENCIA_REVOGACAO;
		} else if (SignatureQNames.CERTIFICATE_VALUES.getLocalPart().equals(tag)) {
			CertificateValuesGenerator atributo = new CertificateValuesGenerator(contextoXML, this.contexto, objectFactory, nodeTriple, geradorId);
			atributo.gerarAtributo();
			unsignedSignaturePropertiesType.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs().add(atributo.getAtributo());
			return AtributoOpcional.VALORES_CERTIFICADOS;
		} else if (SignatureQNames.REVOCATION_VALUES.getLocalPart().equals(tag)) {
			RevocationValuesGenerator atributo = new RevocationValuesGenerator(contextoXML, contexto, objectFactory, nodeTriple, geradorId);
			atributo.gerarAtributo();
			unsignedSignaturePropertiesType.getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs().add(atributo.getAtributo());
			return AtributoOpcional.VALORES_REVOGACAO;
		}
		return null;
	}

	@SuppressWarnings("unused")
	private Node localizarConteudoAssinado(SignatureDocument signatureDocument, XAdESSignature signature, ContextoAssinaturaXML contextoXML, boolean isCounterSignature) {
		Node searchBase;

		if (isCounterSignature) {
			searchBase = signature.signature.getNodoOriginal().getParentNode().getParentNode().getParentNode().getParentNode().getParentNode().getParentNode();
			if (signatureDocument.format == FormatoAssinatura.DETACHED) {
				contextoXML.addConteudo(signatureDocument.outputStream);
			}
		} else {
			ReferenceType referenceType = signature.getContentReference();

			if (referenceType == null) {
				searchBase = null;
			} else {
				String uri = referenceType.getURI();
				if (uri.isEmpty()) {
					searchBase = signatureDocument.document;
				} else {
					if (signatureDocument.format == FormatoAssinatura.ENVELOPED) {
						searchBase = localizarPorId(signatureDocument.document, uri.substring(1));
					} else if (signatureDocument.format == FormatoAssinatura.ENVELOPING) {
						NodeList children = signature.signature.getNodoOriginal().getChildNodes();

						searchBase = null;

						// The first Object with any child whose local name is not
						// QualifyingProperties wins. Text nodes have a null local name, so they
						// qualify as well.
						for (int i = 0; i < children.getLength(); i++) {

							if ("Object".equals(children.item(i).getLocalName())) {
								NodeList grandChildren = children.item(i).getChildNodes();
								for (int j = 0; j < grandChildren.getLength(); j++) {
									if (!"QualifyingProperties".equals(grandChildren.item(j).getLocalName())) {
										searchBase = children.item(i);
										break;
									}
								}
								if (searchBase != null)
									break;
							}
						}

					} else {
						searchBase = null;
						contextoXML.addConteudo(signatureDocument.outputStream);
					}

				}
			}

		}
		return searchBase;
	}

	/**
	 * Looks up an element by an Id attribute written as ID, Id, iD or id.
	 */
	private Node localizarPorId(Node document, String id) {
		Node referencedNode = null;

		String xPathExpression = new StringBuilder("//*[@ID='").append(id).append("'] | //*[@Id='").append(id).append("'] | //*[@iD='").append(id)
				.append("'] | //*[@id='").append(id).append("']").toString();

		if (document != null) {
			try {
				Node nodeXPath = (Node) xPath.evaluate(xPathExpression, document, XPathConstants.NODE);

				// The XPath match supplies only a tag name. The element returned is the first one
				// in document order with that tag whose Id-like attribute equals id, and the cast
				// requires document to be a Document.
				NodeList list = ((Document) document).getElementsByTagName(nodeXPath.getNodeName());

				for (int i = 0; i < list.getLength(); i++) {
					NamedNodeMap atributos = list.item(i).getAttributes();
					for (int j = 0; j < atributos.getLength(); j++) {
						Node atributo = atributos.item(j);
						if ((atributo.getNodeName().equals("Id")) || (atributo.getNodeName().equals("ID")) || (atributo.getNodeName().equals("id"))
								|| (atributo.getNodeName().equals("iD"))) {
							if (atributo.getNodeValue().equals(id)) {
								referencedNode = list.item(i);
								// Setting i to the length ends the outer loop once the inner break
								// runs.
								i = list.getLength();
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				// Any failure returns null. This includes no XPath match, since getNodeName then
				// throws on the null result.
				referencedNode = null;
			}
		}
		return referencedNode;
	}

	/**
	 * Returns the first Object child of the Signature that holds any child whose local name is not
	 * QualifyingProperties, or null if there is none. Text nodes count, because their local name
	 * is null.
	 */
	private static Node localizarObjetoQualifying(Node signatureNode) {
		NodeList children = signatureNode.getChildNodes();
		Node result = null;

		for (int i = 0; i < children.getLength(); i++) {
			if ("Object".equals(children.item(i).getLocalName())) {
				NodeList grandChildren = children.item(i).getChildNodes();
				for (int j = 0; j < grandChildren.getLength(); j++) {
					if (!"QualifyingProperties".equals(grandChildren.item(j).getLocalName())) {
						result = children.item(i);
						break;
					}
				}
				if (result != null)
					break;
			}
		}
		return result;
	}

	/**
	 * Takes a QualifyingProperties node produced by getNode and returns its direct
	 * UnsignedProperties child. An ExcecaoXML with no message is thrown when that child is
	 * missing.
	 */
	private static Node localizarUnsignedProperties(Node qualifyingPropertiesNode) throws ExcecaoXML {
		NodeList children = qualifyingPropertiesNode.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if ("UnsignedProperties".equals(child.getLocalName())) {
				return child;
			}
		}
		throw new ExcecaoXML();
	}

	/**
	 * Searches only the direct Object children of the Signature and their direct children. A
	 * missing QualifyingProperties throws an ExcecaoXML with no message, which callers wrap.
	 */
	private static Node localizarQualifyingProperties(Node signatureNode) throws ExcecaoXML {
		NodeList children = signatureNode.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if ("Object".equals(child.getLocalName())) {
				NodeList grandChildren = children.item(i).getChildNodes();
				for (int j = 0; j < grandChildren.getLength(); j++) {
					Node grandChild = grandChildren.item(j);
					if ("QualifyingProperties".equals(grandChild.getLocalName())) {
						return grandChild;
					}
				}
			}
		}
		throw new ExcecaoXML();
	}

	/**
	 * Removes every attribute whose value equals the LPA or PA namespace. It also removes
	 * attributes equal to the XAdES 1.4.1 namespace unless ltaOuLtv is set, and attributes equal
	 * to the XAdES namespace when padrao is XML.
	 */
	private static void removerAtributosPadrao(Node unsignedPropertiesNode, Padrao padrao, boolean ltaOuLtv) {
		NamedNodeMap attributes = unsignedPropertiesNode.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);

			String namespaceUri = attribute.getNodeValue();

			boolean isDefaultPadrao = XmlNamespace.LPA.namespaceUri.equals(namespaceUri) || XmlNamespace.PA.namespaceUri.equals(namespaceUri);
			boolean preservarNamespace = ltaOuLtv || !XmlNamespace.XADES141.namespaceUri.equals(namespaceUri);

			boolean preservarXAdES = !(padrao == Padrao.XML && XmlNamespace.XADES.namespaceUri.equals(namespaceUri));

			if (isDefaultPadrao || !preservarNamespace || !preservarXAdES) {
				attributes.removeNamedItemNS(attribute.getNamespaceURI(), attribute.getLocalName());
				// The attribute map is live, so removing an item shifts the later ones down, and
				// stepping i back reads the same index again.
				i--;
			}

		}
	}

	@SuppressWarnings("unchecked")
	private void completarAssinaturaBasica(XAdESSignature signature) throws ExcecaoSigner {
		// An empty list passes this check but then adds nothing, since every later step tests for
		// VALORES_CERTIFICADOS or VALORES_REVOGACAO.
		if (opcionais.isEmpty() || (opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS) || opcionais.contains(AtributoOpcional.VALORES_REVOGACAO))) {
			X509Certificado certificado = signature.getSignerCertificate();
			List<X509Certificado> cadeia = new ArrayList<X509Certificado>();
			certificadosAdicionados = false;
			crlsAdicionadas = false;

			try {
				// If the chain cannot be built and certificate values are requested, an exception
				// is thrown. Otherwise the method continues with an empty list.
				cadeia = contexto.getCadeia(certificado);
			} catch (Exception e) {
				if (opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS)) {
					throw new ExcecaoXML("excecao.signer.xml.completar", e);
				}
			}

			// Certificates and CRLs already present in KeyInfo are used to skip duplicates.
			List<X509Certificado> certificados = signature.getIntermediateCertificates();
			List<X509LCR> crls = signature.getKeyInfoCrls();
			Node signatureNode = signature.signature.getNodoOriginal();
			Node keyInfoNode = localizarFilho(signatureNode, "KeyInfo");

			// With no CRL in KeyInfo, an empty X509Data is appended so that the loop below finds a
			// child-less X509Data and puts the CRLs there. Failures while building it are ignored.
			if (crls.isEmpty() && opcionais.contains(AtributoOpcional.VALORES_REVOGACAO)) {
				try {
					KeyInfoType keyInfoType = objectFactory.createKeyInfoType();
					X509DataType x509DataType = objectFactory.createX509DataType();
					keyInfoType.getContent().add(x509DataType);

					org.w3c.dom.Node keyInfoTypeNode = keyInfoType.getNode(documentBuilder, false).getFirstChild();
					keyInfoNode.getOwnerDocument().adoptNode(keyInfoTypeNode);
					keyInfoNode.insertBefore(keyInfoTypeNode, null);
				} catch (Exception e) {
				}
			}

			// Each X509Data is examined, and the flags make certificates and CRLs go only into the
			// first X509Data that qualifies.
			NodeList keyInfoChildren = keyInfoNode.getChildNodes();
			for (int i = 0; i < keyInfoChildren.getLength(); i++) {
				Node keyInfoChild = keyInfoChildren.item(i);

				if ("X509Data".equals(keyInfoChild.getLocalName())) {
					NodeList x509DataChildrens = keyInfoChild.getChildNodes();

					for (int j = 0; j < x509DataChildrens.getLength(); j++) {
						Node x509DataChild = x509DataChildrens.item(j);

						if ("X509Certificate".equals(x509DataChild.getLocalName())
								&& (opcionais.contains(AtributoOpcional.VALORES_CERTIFICADOS) && !certificadosAdicionados)) {
							// New nodes are appended to this same X509Data, and its child list is
							// live, so this inner loop also visits them. The flag stops them from
							// triggering another round.
							adicionarCertificados(keyInfoChild, cadeia, certificados);

						} else if ("X509CRL".equals(x509DataChild.getLocalName())
								&& (opcionais.contains(AtributoOpcional.VALORES_REVOGACAO) && !crlsAdicionadas)) {
							adicionarCrls(certificado, cadeia, crls, keyInfoChild);
						}
					}

					// A child-less X509Data, such as the one appended above, receives the CRLs.
					if (x509DataChildrens.getLength() == 0 && (opcionais.contains(AtributoOpcional.VALORES_REVOGACAO) && !crlsAdicionadas)) {
						adicionarCrls(certificado, cadeia, crls, keyInfoChild);
					}
				}
			}
		} else {
			// Example: [CARIMBO_ASSINATURA] is reported as CARIMBO_ASSINATURA, since basic
			// signatures accept only the two value attributes.
			StringBuilder sBuilder = new StringBuilder();
			for (AtributoOpcional opcional : opcionais) {
				sBuilder.append(opcional.name() + ", ");
			}
			String erro = sBuilder.toString();
			erro = erro.substring(0, erro.length() - 2);
			throw new ExcecaoXML("excecao.signer.xml.completar.atributos.invalidos.basica", erro);
		}
	}

	@SuppressWarnings("unchecked")
	private void adicionarCrls(X509Certificado certificado, List<X509Certificado> cadeia, List<X509LCR> crls, Node x509DataChild) throws ExcecaoSigner {
		// Puts the signer first in the caller's list. That list object is the one
		// completarAssinaturaBasica holds, so later adicionarCertificados calls in the same loop
		// also see the signer.
		cadeia.add(0, certificado);
		List<X509LCR> lcrs = contexto.getLCRs(cadeia);

		NodeList x509DataChildNodes = x509DataChild.getChildNodes();
		for (int i = 0; i < x509DataChildNodes.getLength(); i++) {
			Node x509DataChildNode = x509DataChildNodes.item(i);
			// CRLs are added only when the X509Data already holds a CRL or is empty. An X509Data
			// with other content receives none, and crlsAdicionadas stays false.
			if ("X509CRL".equals(x509DataChildNode.getLocalName())) {
				adicionarCrlsElemento(x509DataChild, lcrs, crls);
				return;
			}
		}

		if (x509DataChildNodes.getLength() == 0) {
			adicionarCrlsElemento(x509DataChild, lcrs, crls);
		}
	}

	/**
	 * Applies the same rule as adicionarCrls, a CRL child or no children at all, to a given node,
	 * using CRLs the caller has already fetched.
	 */
	private void adicionarCrlsNoNodo(Node node, List<X509LCR> lcrsCadeia, List<X509LCR> crls) {
		NodeList x509DataChildNodes = node.getChildNodes();
		for (int i = 0; i < x509DataChildNodes.getLength(); i++) {
			Node x509DataChildNode = x509DataChildNodes.item(i);
			if ("X509CRL".equals(x509DataChildNode.getLocalName())) {
				adicionarCrlsElemento(node, lcrsCadeia, crls);
				return;
			}
		}

		if (x509DataChildNodes.getLength() == 0) {
			adicionarCrlsElemento(node, lcrsCadeia, crls);
		}
	}

	/**
	 * Each CRL not already in KeyInfo, as judged by contains, becomes its own node appended to the
	 * target. A failure on one CRL skips only that CRL.
	 */
	private void adicionarCrlsElemento(Node signatureObjectChild, List<X509LCR> lcrs, List<X509LCR> crls) {
		for (X509LCR crl : lcrs) {
			if (!crls.contains(crl)) {
				try {
					X509DataType x509DataType = objectFactory.createX509DataType();
					// The CRL's encoding is base64 encoded and wrapped at 76 characters by
					// quebrarBase64.
					JAXBElement<String> x509Crl = new JAXBElement<String>(SignatureQNames.X509_CRL, String.class,
							quebrarBase64(DatatypeConverter.printBase64Binary(crl.getX509crl().getEncoded())));

					x509DataType.getX509IssuerSerialOrX509SKIOrX509SubjectName().add(x509Crl);
					org.w3c.dom.Node x509DataNode = x509DataType.getNode(documentBuilder, false).getFirstChild();
					signatureObjectChild.getOwnerDocument().adoptNode(x509DataNode);
					signatureObjectChild.insertBefore(x509DataNode, null);
				} catch (Exception e) {
				}
			}
		}
		crlsAdicionadas = true;
	}

	@SuppressWarnings("unchecked")
	private void adicionarCertificados(Node signatureObjectChildren, List<X509Certificado> cadeia, List<X509Certificado> certificados) {
		NodeList x509DataChildrens = signatureObjectChildren.getChildNodes();
		for (int k = 0; k < x509DataChildrens.getLength(); k++) {
			Node x509DataChildrenChild = x509DataChildrens.item(k);

			if ("X509Certificate".equals(x509DataChildrenChild.getLocalName())) {

				for (X509Certificado certificadoCadeia : cadeia) {
					if (!certificados.contains(certificadoCadeia)) {
						try {

							X509DataType x509DataType = objectFactory.createX509DataType();
							JAXBElement<String> x509Certificate = new JAXBElement<String>(SignatureQNames.X509_CERTIFICATE, String.class,
									quebrarBase64(DatatypeConverter.printBase64Binary(certificadoCadeia.getEncoded())));

							x509DataType.getX509IssuerSerialOrX509SKIOrX509SubjectName().add(x509Certificate);
							org.w3c.dom.Node x509DataNode = x509DataType.getNode(documentBuilder, false).getFirstChild();
							signatureObjectChildren.getOwnerDocument().adoptNode(x509DataNode);
							signatureObjectChildren.insertBefore(x509DataNode, null);
						} catch (Exception e) {
						}
					}

				}
				// Set once the first X509Certificate is seen, even if every append failed or all
				// chain certificates were already present, and the break then ends the scan.
				certificadosAdicionados = true;
				break;
			}
		}
	}

	/**
	 * Inserts a newline after every 76 characters. Example: 160 characters give div 2, so the
	 * first newline goes at 76 and the second at 2*76+1=153, which counts the first newline,
	 * leaving lines of 76, 76 and 8 characters. Exactly 76 characters yields a trailing newline.
	 */
	private static String quebrarBase64(final String base64) {
		StringBuilder strBuild = new StringBuilder(base64);
		int div = strBuild.length() / 76;
		int posicao;

		for (int i = 1; i <= div; i++) {
			posicao = i * 76 + i - 1;
			strBuild.insert(posicao, "\n");

		}

		return strBuild.toString();
	}

	/**
	 * Returns the first child of the node, in sibling order, whose local name matches ignoring
	 * case, or null if none does. The node must have at least one child, and text nodes never
	 * match because their local name is null.
	 */
	private static Node localizarFilho(Node qualifyingPropertiesNode, String localName) {
		Node resultado;
		Node anterior = qualifyingPropertiesNode.getFirstChild();
		Node atual = anterior.getNextSibling();

		while (!(localName.equalsIgnoreCase(anterior.getLocalName())) && atual != null) {
			anterior = atual;
			atual = atual.getNextSibling();
		}
		if (localName.equalsIgnoreCase(anterior.getLocalName()))
			resultado = anterior;
		else
			resultado = null;
		return resultado;
	}

	/**
	 * Namespace awareness is required because every lookup here compares getLocalName, which is
	 * null for nodes from a parser that is not namespace aware. DTD loading and external entities
	 * are turned off, and any setup failure returns null instead of throwing.
	 */
	private static DocumentBuilder criarDocumentBuilder() {
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

			// Configurações de Segurança
			docBuilderFactory.setNamespaceAware(true);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			return docBuilderFactory.newDocumentBuilder();
		} catch (Exception e) {
			return null;
		}
	}

	private static TransformerFactory criarTransformerFactory() {
		// Setting the system property affects every later TransformerFactory.newInstance call in
		// the JVM, not only this one.
		System.setProperty("javax.xml.transform.TransformerFactory", "org.apache.xalan.xsltc.trax.TransformerFactoryImpl");
		return TransformerFactory.newInstance();
	}

	/**
	 * The sixth character of the signature Id must be a digit and seeds the signing counter, and
	 * for counter-signatures the last character must be a digit too. Example: an Id whose sixth
	 * character is 2 and whose last is 4 gives IdGenerator(2, 4, id) for a counter-signature and
	 * IdGenerator(2) otherwise.
	 */
	private static IdGenerator criarConfiguracaoAtributo(boolean isCounterSign, XAdESSignature signature) {

		String id = signature.signature.getId();

		char isCounter = id.charAt(5);

		int contadorSigning = Integer.parseInt(String.valueOf(isCounter));
		IdGenerator retorno = new IdGenerator(contadorSigning);

		if (isCounterSign) {
			String idEncode = id;
			int last_id = Integer.parseInt(idEncode.substring((idEncode.length() - 1)));
			retorno = new IdGenerator(contadorSigning, last_id, idEncode);
		}
		return retorno;
	}

	/**
	 * Re-encodes a timestamp token with reference and value attributes about its TSA certificate,
	 * after checking that certificate's chain and CRLs.
	 */
	private CMSSignedData gerarCarimboCms(XAdESSignature signature, byte[] encoded, PoliticaAssinatura politica) throws ExcecaoXML {

		try {

			CMSSignedData cmsSigned = new CMSSignedData(encoded);

			// The first signer in the token is taken as the TSA, and its certificate is the one its
			// SignerId matches (the token may carry the whole chain, in any order). A token without
			// that certificate fails here and is wrapped as a timestamp error.
			SignerInformation signerInformation = (SignerInformation) cmsSigned.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder x509CertificateHolder = (X509CertificateHolder) cmsSigned.getCertificates().getMatches(signerInformation.getSID()).iterator().next();
			X509Certificado certificadoAssinanteTST = new X509Certificado(new ByteArrayInputStream(x509CertificateHolder.getEncoded()));


			// The TSA certificate is the certificate of this context, which also takes the
			// policy's profile and version and the signature's digest algorithm.
			ContextoAssinaturaXML contexto = new ContextoAssinaturaXML(certificadoAssinanteTST, politica.getPerfil());
			contexto.setAlgoritmoHash(signature.getDigestAlgorithm());
			contexto.setPoliticaAssinatura(politica);
			contexto.setVersaoPolitica(politica.getVersao());

			ASN1EncodableVector vector = new ASN1EncodableVector();

			// Throws lcr.incompleta when the CRLs for the TSA chain are incomplete, and the first
			// catch passes it on unchanged.
			verificarCadeiaLcr(contexto);

			// Works on a copy of opcionais, so removing the policy-mandated attributes does not
			// shrink the shared list.
			List<AtributoOpcional> novosOpcionais = new ArrayList<AtributoOpcional>();
			List<AtributoOpcional> todosOpcionais = new ArrayList<AtributoOpcional>(opcionais);
			for (String tag : politica.getAtributosNaoAssinadosObrigatorios())
				novosOpcionais.add(adicionarAtributoCms(contexto, vector, tag));

			todosOpcionais.removeAll(novosOpcionais);

			for (AtributoOpcional opcional : todosOpcionais)
				adicionarAtributoCms(contexto, vector, opcional.getTagXML());

			// Timestamp tags add nothing to the vector, so when no reference or value attribute
			// applies the token is returned as parsed.
			if (vector.size() != 0) {

				// Gera o novo CMSSignedData com os atributos.
				SignerInformation newSigner = SignerInformation.replaceUnsignedAttributes(signerInformation, new AttributeTable(vector));

				cmsSigned = CMSSignedData.replaceSigners(cmsSigned, new SignerInformationStore(Collections.singleton(newSigner)));
			}

			return cmsSigned;
		} catch (ExcecaoXML e) {
			throw e;
		} catch (Exception e) {
			// Parse failures and generator errors other than ExcecaoXML are wrapped as the carimbo
			// error.
			throw new ExcecaoXML("excecao.signer.xml.completar.carimbo", e);
		}
	}

	/**
	 * Builds one CMS attribute for each reference or value tag and returns its AtributoOpcional.
	 * Other tags return null and leave the vector unchanged.
	 */
	private AtributoOpcional adicionarAtributoCms(ContextoAssinaturaXML contexto, ASN1EncodableVector vector, String tag) throws ExcecaoSigner {

		AtributoOpcional atributoOpcionalRemovido = null;
		if (SignatureQNames.COMPLETE_CERTIFICATE_REFS.getLocalPart().equals(tag)) {
			GeracaoCertificateRefs atributo = new GeracaoCertificateRefs(gerenciadorCadeia, contexto);
			vector.add(atributo.gerarAtributo());
			atributoOpcionalRemovido = AtributoOpcional.REFERENCIA_CERTIFICADOS;
		} else if (SignatureQNames.COMPLETE_REVOCATION_REFS.getLocalPart().equals(tag)) {
			GeracaoRevocationRefs atributo = new GeracaoRevocationRefs(gerenciadorCadeia, contexto);
			vector.add(atributo.gerarAtributo());
			atributoOpcionalRemovido = AtributoOpcional.REFERENCIA_REVOGACAO;
		} else if (SignatureQNames.CERTIFICATE_VALUES.getLocalPart().equals(tag)) {

			// The value generators take only the chain manager, while the reference generators
			// also take the TSA context.
			GeracaoCertValues atributo = new GeracaoCertValues(gerenciadorCadeia);
			vector.add(atributo.gerarAtributo());
			atributoOpcionalRemovido = AtributoOpcional.VALORES_CERTIFICADOS;

		} else if (SignatureQNames.REVOCATION_VALUES.getLocalPart().equals(tag)) {
			GeracaoRevocationValues atributo = new GeracaoRevocationValues(gerenciadorCadeia);
			atributo.gerarAtributo();
			vector.add(atributo.gerarAtributo());
			atributoOpcionalRemovido = AtributoOpcional.VALORES_REVOGACAO;
		}

		return atributoOpcionalRemovido;
	}

	/**
	 * Checks that the certificate in the given context has a chain and enough CRLs for it, and an
	 * OCSP response can replace the certificate's own CRL.
	 */
	private void verificarCadeiaLcr(ContextoAssinaturaAbstract contexto) throws ExcecaoSigner {

		List<X509Certificado> cadeia = gerenciadorCadeia.getCadeia(contexto.getCertificado());
		// The instance context's getCadeia here, and getLCRs below, are called with the same
		// input, and their results are discarded.
		this.contexto.getCadeia(contexto.getCertificado());
		RespostaOCSP respostaOCSP = null;
		TipoDadosRevogacao tipoDadosRevogacao = contexto.getTipoDadosRevogacao();
		// OCSP is tried unless the revocation type is LCR, with the first chain element passed
		// along. An OCSP failure is rethrown only when the type is OCSP, and otherwise CRLs are
		// used instead.
		if (tipoDadosRevogacao != TipoDadosRevogacao.LCR) {
			try {
				respostaOCSP = gerenciadorCadeia.getRespostaOCSP(contexto.getCertificado(), cadeia.get(0));
			} catch (ExcecaoSigner EOCSP) {
				if (tipoDadosRevogacao == TipoDadosRevogacao.OCSP) {
					throw EOCSP;
				}
			}
		}
		// Without an OCSP response, the certificate itself is added to the list so that its CRL is
		// fetched as well.
		if (respostaOCSP == null)
			cadeia.add(0, contexto.getCertificado());
		List<X509LCR> crls = gerenciadorCadeia.getLCR(cadeia);
		this.contexto.getLCRs(cadeia);
		// One CRL is expected for every list entry but one. Example: a chain of an intermediate
		// and a root with no OCSP becomes three entries and needs two CRLs, while with an OCSP
		// response the two entries need one.
		boolean completo = crls.size() == cadeia.size() - 1;
		if (!completo)
			throw new ExcecaoXML("excecao.signer.xml.completar.lcr.incompleta");
		// The certificate is taken back out, so cadeia ends as getCadeia returned it.
		if (respostaOCSP == null)
			cadeia.remove(0);
	}

	/**
	 * Same test as completarAdra uses: only the first signature timestamp, checked now, counts as
	 * valid with status ordinal 0 or 1.
	 */
	private boolean possuiCarimboValido(XAdESSignature signature) {
		boolean possuiCarimboValido = false;
		List<?> carimbos = signature.getSignatureTimeStamps();
		if (!carimbos.isEmpty() && carimbos.get(0) instanceof Carimbo) {
			Carimbo carimbo = (Carimbo) carimbos.get(0);
			possuiCarimboValido = verificadorCarimbo.verificarCarimboCompleto(carimbo, new Date()).getStatusVerificacao().ordinal() <= 1;
		}
		return possuiCarimboValido;
	}

}

/*
 * Parses a XAdES signature policy document and fills the inherited policy model. parse unmarshals
 * the XML with JAXB and reads the digest algorithm and value, OID, dates, issuer, profile and
 * version. It also reads the mandatory signed and unsigned properties, the signer and time-stamp
 * trust anchors, the revocation requirements and the allowed algorithms. It then reparses the same
 * bytes as DOM, canonicalizes the SignPolicyInfo element and stores one hash per allowed
 * algorithm. Finally it adds optional properties according to the profile. Private helpers convert
 * the schema types, and any exception makes parse throw ExcecaoPoliticaAssinatura.
 */
package br.com.seldetra.signer.xades.politica;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.signer.base.enums.IdentificadorPolitica;
import br.com.seldetra.signer.base.enums.InformacaoCertificado;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.ReferenciaCertificado;
import br.com.seldetra.signer.base.enums.VerificacaoEstadoRevogacao;
import br.com.seldetra.signer.base.politica.AncoraConfiavel;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.politica.RequisitoRevogacaoCertificado;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.JaxbHelper;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignatureAlgorithmSelector;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignatureDocument;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignatureQNames;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.XmlCanonicalizer;
import br.com.seldetra.signer.xml.schema.AlgAndLengthType;
import br.com.seldetra.signer.xml.schema.AlgConstraintsListType;
import br.com.seldetra.signer.xml.schema.AlgorithmConstraintSetType;
import br.com.seldetra.signer.xml.schema.CertificateRevReqType;
import br.com.seldetra.signer.xml.schema.CertificateTrustPointType;
import br.com.seldetra.signer.xml.schema.CertificateTrustTreesType;
import br.com.seldetra.signer.xml.schema.CommonRulesType;
import br.com.seldetra.signer.xml.schema.ObjectIdentifierType;
import br.com.seldetra.signer.xml.schema.SignaturePolicyInfoType;
import br.com.seldetra.signer.xml.schema.SignaturePolicyType;
import br.com.seldetra.signer.xml.schema.SignerAndVerifierRulesType;
import br.com.seldetra.signer.xml.schema.SignerRulesType;
import br.com.seldetra.signer.xml.schema.SigningCertTrustConditionType;
import br.com.seldetra.signer.xml.schema.TimePeriodType;
import br.com.seldetra.signer.xml.schema.TimeStampTrustConditionType;
import br.com.seldetra.signer.xml.schema.TransformsType;
import br.com.seldetra.signer.xml.util.TipoCanonicalizador;
import br.com.seldetra.signer.xml.util.XMLUtil;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.SuiteAssinatura;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PoliticaAssinaturaXAdES extends PoliticaAssinatura {
	/**
	 * Read from the policy and must be set before calcularHashes runs, since that method reads it.
	 */
	private TransformsType transforms;
	/**
	 * The policy digest as Base64 text exactly as written in the document; hashPoltica holds the
	 * decoded bytes.
	 */
	private String hashPAEmBase64;
	
    public PoliticaAssinaturaXAdES(byte[] PAEmBytes) throws ExcecaoPoliticaAssinatura{
    	super(PAEmBytes);
    }
    
	public String getHashPAEmBase64() {
		return hashPAEmBase64;
	}
	
	public TransformsType getTransforms() {
		return transforms;
	}

	@Override
	public void parse(byte[] PAEmBytes) throws ExcecaoPoliticaAssinatura {
		padrao = Padrao.XADES;

		// Every step sits in this one try, and each of these failures ends as
		// ExcecaoPoliticaAssinatura with the structure key: a missing element that a getter
		// returns as null and is then dereferenced, a bad date, a wrong enum name, or a failed
		// lookup.
		try {
			ByteArrayInputStream inputSteam = new ByteArrayInputStream(PAEmBytes);
			// The return value is discarded; only the call is made before the static unmarshal.
			JaxbHelper.getInstance();
			SignaturePolicyType signaturePolicy = JaxbHelper.unmarshalStream(inputSteam, SignaturePolicyType.class);
			
			algoritmoHashPolitica = AlgoritmoHash.getAlgoritmoDoURI(signaturePolicy.getSignPolicyDigestAlg().getAlgorithm());
			
			transforms = signaturePolicy.getTransforms();
			hashPAEmBase64 = signaturePolicy.getSignPolicyDigest();
			hashPoltica = DatatypeConverter.parseBase64Binary(hashPAEmBase64);
			
			SignaturePolicyInfoType signPolicyInfo = signaturePolicy.getSignPolicyInfo();
	
			// Trims, then strips the URN prefix, so " urn:oid:1.2.3 " gives "1.2.3".
			oid = signPolicyInfo.getSignPolicyIdentifier().getIdentifier().getValue().trim().replace("urn:oid:", "");
			dataEmissao = DatatypeConverter.parseDateTime(signPolicyInfo.getDateOfIssue()).getTime();
			emissorPolitica = new X509DistinguishedName(signPolicyInfo.getPolicyIssuerName());
			
			// NotAfter is parsed without a null check, so a policy with no end date fails the
			// whole parse.
			TimePeriodType periodoValidade = signPolicyInfo.getSignatureValidationPolicy().getSigningPeriod();
			dataInicioValidade = DatatypeConverter.parseDateTime(periodoValidade.getNotBefore()).getTime();
			dataFimValidade = DatatypeConverter.parseDateTime(periodoValidade.getNotAfter()).getTime();
			
			// The profile is looked up from the OID, so the OID must be read first. The profile
			// drives the switch at the end of parse.
			perfil = IdentificadorPolitica.getIdentificador(oid).getPerfil();
			
			versao = decodificarVersao();
			
			CommonRulesType commonRules = signPolicyInfo.getSignatureValidationPolicy().getCommonRules();
			SignerAndVerifierRulesType signerAndVerifierRules = commonRules.getSignerAndVerifierRules();
			SignerRulesType signerRules = signerAndVerifierRules.getSignerRules();
			List<String> atributosObrigatoriosAux;
			
			// Carregar os atributos assinados obrigatorios.
			atributosObrigatoriosAux = signerRules.getMandatedSignedQProperties().getQPropertyID();
			
			// This list has no null check, unlike the unsigned lists below, so the policy must
			// provide it.
			for (String atributo : atributosObrigatoriosAux) {
				atributosAssinadosObrigatorios.add(atributo.intern());
			}
			
			// O KeyInfo e o SignatureValue tambem precisam ser assinados.
			atributosAssinadosObrigatorios.add(SignatureQNames.SIGNATURE_VALUE.getLocalPart().intern());
			atributosAssinadosObrigatorios.add(SignatureQNames.KEY_INFO.getLocalPart().intern());
			
			// Inserir os atributos assinados obrigatorios tambem nos obrigatórios.
			for (String atributo : atributosObrigatoriosAux) {
				atributosObrigatorios.add(atributo.intern());
			}
			
			// O SignatureValue e o KeyInfo tambem sao obrigatórios.
			atributosObrigatorios.add(SignatureQNames.SIGNATURE_VALUE.getLocalPart().intern());
			atributosObrigatorios.add(SignatureQNames.KEY_INFO.getLocalPart().intern());
			
			// Localizar os atributos não assinados obrigatórios
			atributosObrigatoriosAux = signerRules.getMandatedUnsignedQProperties().getQPropertyID();
			// The unsigned lists may be absent. Each unsigned property goes both into its own set
			// and into the combined set. atributosObrigatorios therefore ends up holding the
			// signed properties, SignatureValue, KeyInfo and the unsigned properties.
			if (atributosObrigatoriosAux != null) {
				for (String atributo : atributosObrigatoriosAux) {
					atributosNaoAssinadosObrigatorios.add(atributo.intern());
					atributosObrigatorios.add(atributo.intern());
				}
			}
			
			// valueOf takes the schema value text as the constant name, so the enum constants must
			// match those strings exactly. Otherwise IllegalArgumentException fails the parse.
			referenciaCertificado = ReferenciaCertificado.valueOf(signerRules.getMandatedCertificateRef().value());
			informacaoCertificado = InformacaoCertificado.valueOf(signerRules.getMandatedCertificateInfo().value());
			
			// Localizar os atributos não assinados obrigatórios do verificador
			atributosObrigatoriosAux = signerAndVerifierRules.getVerifierRules().getMandatedQUnsignedProperties().getQPropertyID();
			// Verifier-side unsigned properties are kept in their own set and are not added to
			// atributosObrigatorios.
			if (atributosObrigatoriosAux != null) {
				for (String atributo : atributosObrigatoriosAux) {
					atributosNaoAssinadosObrigatoriosVerificador.add(atributo.intern());
				}
			}
			
			// Carregar as ancoras
			SigningCertTrustConditionType ancoras = commonRules.getSigningCertTrustCondition();
			// SigningCertTrustCondition itself must be present. A missing trust-tree list gives an
			// empty anchor list rather than an error.
			raizesConfiaveis = carregarAncoras(ancoras.getSignerTrustTrees());
			
			// Requisito de revogação
			requisitoRevogacaoCertificado = converterRequisitoRevogacao(ancoras.getSignerRevReq());
			
			// Localizar e definir os requisitos para a verificação das assinaturas com
			// carimbos do tempo.
			TimeStampTrustConditionType carimboTempo = commonRules.getTimeStampTrustCondition();			
			// Time-stamp anchors and their revocation requirement are loaded only when the
			// condition exists; otherwise those fields keep their prior values.
			if (carimboTempo != null) {
				raizesConfiaveisCarimbo = carregarAncoras(carimboTempo.getTtsCertificateTrustTrees());				
				CertificateRevReqType ttsRevReq = carimboTempo.getTtsRevReq();
				if (ttsRevReq != null) {
					requisitoRevocacaoCertificadoCarimbo = converterRequisitoRevogacao(ttsRevReq);
				}
			}
			
			// Carregar algoritmos restritos. 
			AlgorithmConstraintSetType algoritmosRestritos = commonRules.getAlgorithmConstraintSet();
			// Allowed algorithms are replaced only when a constraint set exists. This must run
			// before calcularHashes, which iterates algoritmosRestritos.
			if (algoritmosRestritos != null) {
				carregarAlgoritmosRestritos(algoritmosRestritos.getSignerAlgConstraints());
			}
			
			// The same bytes are parsed again as DOM because canonicalizeNode works on a DOM Node,
			// not on the JAXB objects.
			FileHandlerOutputStream filehandleStructure = new XMLUtil().getFileHandler(new ByteArrayInputStream(PAEmBytes));
			SignatureDocument signatureDocumentPA = new SignatureDocument(filehandleStructure, null, null);
			// Hashes only the SignPolicyInfo child of the root element; if no child matches, null
			// is passed on.
			calcularHashes(encontrarSignPolicyInfo(signatureDocumentPA.document.getFirstChild()));
			signatureDocumentPA.closeStreams();
			filehandleStructure.closeQuietly();
			
			// These four properties are optional for every profile; the switch below adds more per
			// profile.
			atributosOpcionais.add(SignatureQNames.SIGNING_TIME.getLocalPart().intern());
			atributosOpcionais.add(SignatureQNames.DATA_OBJECT_FORMAT.getLocalPart().intern());
			atributosOpcionais.add(SignatureQNames.COMMITMENT_TYPE_INDICATION.getLocalPart().intern());			
			atributosOpcionais.add(SignatureQNames.SIGNER_ROLE.getLocalPart().intern());
			
			// ADRB gets the reference and value properties, and ADRT gets the same plus
			// SigAndRefsTimeStamp. ADRV adds only CertificateValues and RevocationValues, while
			// ADRA and ADRC add nothing.
			switch (perfil) {
			case ADRA:
				break;
			case ADRB:
				adicionarAtributosOpcionais();
				break;
			case ADRC:
				// Não há nada adicional para esse caso.
				break;
			case ADRT:
				adicionarAtributosOpcionais();
				atributosOpcionais.add(SignatureQNames.SIG_AND_REFS_TIME_STAMP.getLocalPart().intern());
				break;
			case ADRV:
				atributosOpcionais.add(SignatureQNames.CERTIFICATE_VALUES.getLocalPart().intern());
				atributosOpcionais.add(SignatureQNames.REVOCATION_VALUES.getLocalPart().intern());
				break;
			default:
				break;
			}
			
		} catch (Exception e) {
			throw new ExcecaoPoliticaAssinatura("excecao.signer.xades.estrutura.incorreta.PA", e);
		}
	}

	/**
	 * Scans only direct children and returns the first whose name contains "SignPolicyInfo", or
	 * null when none does. A prefixed name such as "pa:SignPolicyInfo" also matches.
	 */
	private static Node encontrarSignPolicyInfo(Node politica) {
		NodeList nodeList = politica.getChildNodes();
		Node noAtual;
		
		for (int i = 0; i < nodeList.getLength(); i++) {
			noAtual = nodeList.item(i);
			if (noAtual.getNodeName().contains("SignPolicyInfo")) {
				return noAtual;
			}
		}
		
		return null;
	}
	
	/**
	 * Canonicalizes with the first transform's algorithm only. Results are keyed by hash
	 * algorithm, so suites sharing a hash algorithm store one entry. Any exception is rethrown
	 * unchecked, so the parse fails. Requires the "BC" provider.
	 */
	private void calcularHashes(Node rootPoliticaAssinatura) {
		try {
			XmlCanonicalizer canonicalizador = new XmlCanonicalizer();
			byte[] bytesPA = canonicalizador.canonicalizeNode(rootPoliticaAssinatura, 
					TipoCanonicalizador.fromUriAlgoritmo(transforms.getTransform().get(0).getAlgorithm()));
			MessageDigest digester;
			byte[] hash;
			AlgoritmoHash algAtual;
			
			for (SuiteAssinatura suiteAlgoritmo : algoritmosRestritos) {
				algAtual = suiteAlgoritmo.getAlgoritmoAssinatura().getAlgoritmoHash();
				// The hash algorithm's toString is used as the JCA algorithm name, so it must be a
				// name the BC provider knows.
				digester = MessageDigest.getInstance(algAtual.toString(), "BC");
				digester.update(bytesPA);
				hash = digester.digest();
				hashesCalculados.put(algAtual, hash);
			}
			
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Adds the complete-reference and value properties; used only for the ADRB and ADRT profiles.
	 */
	private void adicionarAtributosOpcionais() {
		atributosOpcionais.add(SignatureQNames.COMPLETE_CERTIFICATE_REFS.getLocalPart().intern());
		atributosOpcionais.add(SignatureQNames.COMPLETE_REVOCATION_REFS.getLocalPart().intern());
		atributosOpcionais.add(SignatureQNames.CERTIFICATE_VALUES.getLocalPart().intern());
		atributosOpcionais.add(SignatureQNames.REVOCATION_VALUES.getLocalPart().intern());
	}
	
	/**
	 * The new list is built fully before it is assigned. If SignatureAlgorithmSelector throws for
	 * any id, the previous algoritmosRestritos is left unchanged and the parse fails. A null
	 * AlgAndLength list also leaves it unchanged.
	 */
	private void carregarAlgoritmosRestritos(AlgConstraintsListType algoritmosParse) {
		List<AlgAndLengthType> listaAlgValoresMinimos = algoritmosParse.getAlgAndLength();
		if (listaAlgValoresMinimos != null) {
			List<SuiteAssinatura> listaAlgoritmosRestritosAux = new ArrayList<>();
			SignatureAlgorithmSelector selecionadorAlg;
			String valorETSI_URIAlgoritmo;
			for (AlgAndLengthType valorAg : listaAlgValoresMinimos) {
				valorETSI_URIAlgoritmo = valorAg.getAlgId().trim();
				selecionadorAlg = new SignatureAlgorithmSelector(valorETSI_URIAlgoritmo);
				// Each suite pairs the selected signature algorithm with the minimum key length
				// given for it.
				listaAlgoritmosRestritosAux.add(new SuiteAssinatura(selecionadorAlg.signatureAlgorithm, valorAg.getMinKeyLength()));
			}
			
			algoritmosRestritos = listaAlgoritmosRestritosAux;
		}
	}
	
	/**
	 * Returns null when neither the end-entity nor the CA requirement is given. Schema enum values
	 * are mapped by ordinal, so VerificacaoEstadoRevogacao must list its constants in the schema's
	 * order. For example, the third schema value maps to the third constant.
	 */
	private static RequisitoRevogacaoCertificado converterRequisitoRevogacao(CertificateRevReqType requisito) {
		if ((requisito.getEndRevReq() == null) && (requisito.getCACerts() == null)) {
			return null;
		} else {
			RequisitoRevogacaoCertificado requisitoNovo = new RequisitoRevogacaoCertificado();
			VerificacaoEstadoRevogacao[] verificacoes = VerificacaoEstadoRevogacao.values();
			
			if (requisito.getCACerts() != null) {
				requisitoNovo.setRequisitoRevogacaoAutoridadeCertificado(
					verificacoes[requisito.getCACerts().getEnuRevReq().ordinal()]);
			}
			
			if (requisito.getEndRevReq() != null) {
				requisitoNovo.setRequisitoRevogacaoEntidadeFinal(
						verificacoes[requisito.getEndRevReq().getEnuRevReq().ordinal()]);
			}
			
			return requisitoNovo;
		}
	}
	
	/**
	 * Returns an empty list for null input. Each trust point's Base64 certificate becomes the
	 * anchor's root. An error while building any certificate propagates and aborts the whole load.
	 */
	private static List<AncoraConfiavel> carregarAncoras(CertificateTrustTreesType ancorasParse) throws ExcecaoX509 {
		List<AncoraConfiavel> ancorasAux = new ArrayList<>();
		
		if (ancorasParse != null) {
			AncoraConfiavel ancora;
			byte[] bytesCertificado;
			ByteArrayInputStream inputStream;
			List<String> politicas;
			
			for (CertificateTrustPointType raizParse : ancorasParse.getCertificateTrustPoint()) {
				ancora = new AncoraConfiavel();
				
				bytesCertificado = DatatypeConverter.parseBase64Binary(raizParse.getTrustPoint().getX509Certificate().getValue());
				inputStream = new ByteArrayInputStream(bytesCertificado);
				ancora.setCertificadoRaiz(new X509Certificado(inputStream));
				
				// Carregar políticas, caso haja
				politicas = new ArrayList<>();
				
				// Every anchor gets a policy list, which is empty when no acceptable policy set is
				// given. Each OID is trimmed and stripped of the URN prefix.
				if (raizParse.getAcceptablePolicySet() != null) {
					for (ObjectIdentifierType oidPoliticaParse : 
						raizParse.getAcceptablePolicySet().getAcceptablePolicy()) {
						politicas.add(oidPoliticaParse.getIdentifier().getValue().trim().replace("urn:oid:", "").intern());
					}
				}
				
				ancora.setPoliticasCertificadoAceitas(politicas);
				
				ancorasAux.add(ancora);
			}
		}
		
		return ancorasAux;
	}
}

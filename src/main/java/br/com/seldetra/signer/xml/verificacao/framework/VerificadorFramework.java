/*
 * Verifies the XML and XAdES signatures in a file and builds one StatusVerificacao with a status
 * per top-level signature and nested statuses for countersignatures. Each public entry point
 * parses the file into a SignatureDocument and attaches the signed content, either a given
 * document or one downloaded from the signature's external reference. It then runs
 * verificarAssinaturas, closes the document's streams and puts any download error first in the
 * first signature status. For each signature, verificarAssinaturaIndividual chooses a policy, runs
 * a fixed sequence of attribute, timestamp, certificate and revocation validators, sets up the
 * chain check and recurses into countersignatures. During a verification the instance keeps
 * per-call state in inherited fields such as statusVerificacao, verificadorCadeia, isContra and
 * politicaAssinaturaPBAD.
 */
package br.com.seldetra.signer.xml.verificacao.framework;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;
import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.net.ComunicacaoHTTP;
import br.com.seldetra.comuns.net.excecoes.ExcecaoComunicacao;
import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.StatusAssinaturaSimples;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.InformacaoCertificado;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.verificacao.atributos.VerificacaoCadeia;
import br.com.seldetra.signer.base.verificacao.framework.VerificadorFrameworkAbstract;
import br.com.seldetra.signer.xades.politica.PoliticaAssinaturaXAdES;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.PoliticaAssinaturaXAdESADRB;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.PoliticaAssinaturaXAdESB;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.DataObjectFormatValidator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SigAndRefsTimestampVerifier;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.ReferenceValidator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.ValidadorRevocationRefs;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.ValidadorRevocationValues;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.ValidadorSigPolicyId;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignatureTimestampVerifier;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignatureIntegrityValidator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.XadesFileInfoSetter;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.XadesFileInfoSetterV2;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SigningCertificateV1Validator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SigningCertificateV2Validator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SigningTimeValidator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.XAdESSignature;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.SignatureDocument;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.XmlMessages;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.ArchiveTimestampVerifier;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.CertValuesVerifier;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.CertificateRefsValidator;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.CommitmentTypeValidator;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.signer.xml.politica.PoliticaAssinaturaXMLBasica;
import br.com.seldetra.signer.xml.schema.AnyType;
import br.com.seldetra.signer.xml.schema.SigPolicyQualifiersListType;
import br.com.seldetra.signer.xml.schema.SignaturePolicyIdType;
import br.com.seldetra.signer.xml.schema.SignaturePolicyIdentifierType;
import br.com.seldetra.signer.xml.util.FormatoAssinatura;
import br.com.seldetra.x509.cadeia.GerenciadorCadeiaCertificacao;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmMemoria;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmMemoria;
import br.com.seldetra.x509.lcr.cache.UteisCache;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.ocsp.cache.CacheRespostaOCSPEmMemoria;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.verificador.cadeia.VerificadorCadeia;
import br.com.seldetra.x509.verificador.ocsp.VerificadorOCSP;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class VerificadorFramework extends VerificadorFrameworkAbstract {
	/**
	 * Stays null until it is set or until getBaixadorArquivos creates a default ComunicacaoHTTP on
	 * first use.
	 */
	private ComunicacaoHTTP baixadorArquivos;

	/**
	 * Every constructor loads the default policies after the superclass setup, because
	 * verificarAssinaturaIndividual reads politicaAssinaturaBasica, politicaAssinaturaETSI and
	 * politicaAssinaturaPBAD without null checks.
	 */
	public VerificadorFramework() {
		super();

		inicializarPoliticasPadrao();
	}
 
	public VerificadorFramework(EstrategiaDeCacheAbstract<String, X509Certificado> estrategiaCertificados, EstrategiaDeCacheAbstract<String, X509LCR> estrategiaLcrs) {
		super(estrategiaCertificados, estrategiaLcrs);

		inicializarPoliticasPadrao();
	}

	public VerificadorFramework(GerenciadorCadeiaCertificacao gerenciadorCadeia, EstrategiaDeCacheAbstract<String, X509LCR> estrategiaLcrs) {
		super(gerenciadorCadeia, estrategiaLcrs);

		inicializarPoliticasPadrao();
	}
	
	public void setBaixadorDeArquivos(ComunicacaoHTTP baixadorArquivos) {
		this.baixadorArquivos = baixadorArquivos;
	}
	
	/**
	 * Reads the whole stream into memory and replaces the PBAD policy. That policy is used for
	 * countersignatures under a PBAD parent and as the fallback when an explicit policy cannot be
	 * obtained. Any failure, including a policy that cannot be parsed, is rethrown as an
	 * ExcecaoXML with one fixed key.
	 */
	public void setPoliticaAssinaturaPadrao(InputStream is) throws ExcecaoSigner {
		try {
			byte[] bytes = IOUtils.toByteArray(is);

			this.politicaAssinaturaPBAD = new PoliticaAssinaturaXAdES(bytes);
		} catch (Exception e) {
			throw new ExcecaoXML("excecao.signer.xades.configurar.politica.assinatura.padrao", e);
		}
	}

	/**
	 * Verifica assinatura a partir de um arquivo ({@link FileHandlerOutputStream})
	 * @param arquivoAssinatura Arquivo assinado a ser verificado
	 * @return {@link StatusVerificacao}
	 */
	public StatusVerificacao verificarAssinatura(FileHandlerOutputStream arquivoAssinatura) {
		final StatusVerificacao statusVerificacao;
		final SignatureDocument contextoXML;
		ChaveDescricao chaveDescricao = null;
		ExcecaoXML ex = null;
		
		try {
			// If parsing fails, verification ends at once with a structure-error status, and there
			// are no document streams to close.
			contextoXML = new SignatureDocument(arquivoAssinatura, null, null);
		} catch (ExcecaoXML e) {
			return getStatusErroEstrutura(PadraoAssinaturaEnum.XML);
		}
		
		// Only detached signatures fetch external content. A failed download is kept as a key and
		// an exception instead of being thrown, so the signatures are still verified and the error
		// is added to the result afterwards.
		if (contextoXML.format == FormatoAssinatura.DETACHED) {
			try {
				// When the signature has no external reference, baixarDocumentoRemoto returns null
				// and outputStream is set to null.
				contextoXML.outputStream = baixarDocumentoRemoto(contextoXML);
			} catch (ExcecaoXML e) {
				chaveDescricao = criarChaveDescricaoErro(e);
				
				ex = e;
			}
		}
		
		statusVerificacao = verificarAssinaturas(contextoXML);
		
		// The streams are closed before the error is attached, because anexarErroAoStatus only
		// changes status objects.
		contextoXML.closeStreams();
		
		anexarErroAoStatus(chaveDescricao, ex, statusVerificacao);

		return statusVerificacao;
	}
	
	/**
	 * Moves an exception key into the structure-error namespace. For example,
	 * 'excecao.signer.xml.x' becomes 'erro.estrutura.assinatura.x'. Keys that already start with
	 * 'erro.estrutura.assinatura', as most keys thrown by baixarDocumentoRemoto do, pass
	 * unchanged.
	 */
	private ChaveDescricao criarChaveDescricaoErro(ExcecaoXML excecaoPersonalizada) {
		String chave = 
				excecaoPersonalizada.getChave()
					.replace("excecao.signer.xades", "erro.estrutura.assinatura")
					.replace("excecao.signer.xml", "erro.estrutura.assinatura");

		
		// Points the inherited mensagens field at the XML message bundle before the key is
		// resolved. The field keeps that value after this method returns.
		mensagens = XmlMessages.getMessages();

		return excecaoPersonalizada.getMessageArgs() == null ? getChaveDescricao(chave) : getChaveDescricao(chave, excecaoPersonalizada.getMessageArgs());

	}
	/**
	 * Anexa o erro de estrutura, com sua exceção, ao início da lista de erros do primeiro status de assinatura.
	 */
	private static void anexarErroAoStatus(ChaveDescricao chaveDescricao, Exception ex, StatusVerificacao statusVerificacao) {
		if (ex != null) {
			StatusAssinaturaAbstract statusAssinatura = statusVerificacao.getStatusAssinaturas().get(0);
			
			// When there is a cause, it is stored instead of the ExcecaoXML wrapper, so the status
			// carries the underlying communication, URL or I/O exception.
			if (ex.getCause() != null)
				chaveDescricao.setExcecao((Exception)ex.getCause());
			else
				chaveDescricao.setExcecao(ex);

			// Index 0 places the document error ahead of every error the validators recorded.
			// get(0) above always finds an element, because verificarAssinaturas adds a
			// placeholder status when there are no signatures.
			statusAssinatura.getListaErros().add(0, chaveDescricao);
		}
	}

	
	/**
	 * Verifica assinatura detached a partir de um arquivo ({@link FileHandlerOutputStream})
	 * @param arquivoAssinatura Arquivo assinado a ser verificado
	 * @param documento Arquivo do documento a ser carregado
	 * @return {@link StatusVerificacao}
	 */
	public StatusVerificacao verificarAssinaturaDetached(FileHandlerOutputStream arquivoAssinatura, FileHandlerOutputStream documento) {
		final StatusVerificacao statusVerificacao;
		final SignatureDocument contextoXML;
		ChaveDescricao chaveDescricao = null;
		ExcecaoXML ex = null;
		
		try {
			contextoXML = new SignatureDocument(arquivoAssinatura, null, null);
		} catch (ExcecaoXML e) {
			return getStatusErroEstrutura(PadraoAssinaturaEnum.XML);
		}
		
		// A given document takes precedence. Only when it is null is the external reference
		// downloaded, with the same deferred error handling as verificarAssinatura. Unlike
		// verificarAssinatura, the signature format is not checked here.
		if (documento != null) {
			contextoXML.outputStream = documento;
		} else {
			try {
				contextoXML.outputStream = baixarDocumentoRemoto(contextoXML);
			} catch (ExcecaoXML e) {
				chaveDescricao = criarChaveDescricaoErro(e);
				
				ex = e;
			}
		}
		
		statusVerificacao = verificarAssinaturas(contextoXML);
		
		contextoXML.closeStreams();
		
		anexarErroAoStatus(chaveDescricao, ex, statusVerificacao);

		return statusVerificacao;
	}
	
	
	/**
	 * Baixa UM arquivo de referencia da assinatura
	 */
	private FileHandlerOutputStream baixarDocumentoRemoto(SignatureDocument doc) throws ExcecaoXML {
		// Only the first external reference that findExternalReference returns is fetched. With no
		// reference the method returns null.
		final Node referenciaRemota = doc.findExternalReference();
		// Starts as an empty string so that the MalformedURLException branch can report whatever
		// URI had been read when the URL was rejected.
		String uri = "";
		
		
		if (referenciaRemota != null) {
			FileHandlerOutputStream fout = null;
			InputStream fin = null;
			boolean copiado = false;
			
			try {
				fout = new FileHandlerOutputStream("bry-xml-");
				
				uri = referenciaRemota.getAttributes().getNamedItem("URI").getTextContent();

				fin = getBaixadorArquivos().baixarArquivoStream(new URL(uri));
				
				IOUtils.copyLarge(fin, fout);
				
				fin.close();
				// copiado records that the temporary file now belongs to the caller. The finally
				// block closes fout only when the copy did not complete, and always closes fin.
				copiado = true;
			    
				return fout;
			} catch (DOMException e) {
				throw new ExcecaoXML(e);
			} catch (ExcecaoComunicacao e) {
				throw new ExcecaoXML("erro.estrutura.assinatura.documento.remoto.naoBaixado", e);
			} catch (MalformedURLException e) {
				throw new ExcecaoXML("erro.estrutura.assinatura.referenciador.url", e, uri);
			} catch (IOException e) {
				throw new ExcecaoXML("erro.estrutura.assinatura.documento.remoto.manipulacao", e);
			} finally {
				IOUtils.closeQuietly(fin);
				if (!copiado)
					IOUtils.closeQuietly(fout);
			}
		}
		
		return null;
	}
	
	private ComunicacaoHTTP getBaixadorArquivos() {
		if (baixadorArquivos == null)
			baixadorArquivos = new ComunicacaoHTTP();
		
		return baixadorArquivos;
	}
	
	private StatusVerificacao verificarAssinaturas(final SignatureDocument contextoXML) {		
		// Sets the inherited statusVerificacao field as well as returning it.
		statusVerificacao = new StatusVerificacao(PadraoAssinaturaEnum.XML);

		final List<XAdESSignature> assinaturas = contextoXML.signatures;
		
		// An empty signature list produces one INVALIDO placeholder status with missing-signature
		// and missing-certificate errors, so callers always receive at least one signature status.
		if (assinaturas.isEmpty()) {
			StatusAssinaturaSimples statusAssinatura = new StatusAssinaturaSimples(StatusVerificacaoEnum.INVALIDO);
			statusAssinatura.setPadraoAssinatura(PadraoAssinaturaEnum.XML);
			
			setStatus("erro.estrutura.assinatura.ausente", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
			setStatusCadeiaAusente(statusAssinatura, "erro.cadeia.invalida.certificado.ausente", false);

			statusVerificacao.addStatusAssinatura(statusAssinatura);
		}
		
		for (XAdESSignature assinatura : assinaturas) {
			statusVerificacao.addStatusAssinatura(verificarAssinaturaIndividual(contextoXML, assinatura));
		}

		return statusVerificacao;
	}

	private StatusAssinaturaAbstract verificarAssinaturaIndividual(SignatureDocument contextoXML, XAdESSignature assinatura) {
		final StatusAssinaturaAbstract statusAssinatura;
		final PoliticaAssinatura politicaAssinatura;
		
		// A signature with no signing certificate is treated as plain XML. It gets a simple
		// status, the XML standard and the basic policy, and no policy status is set.
		if (assinatura.hasNoSigningCertificate()) {
			statusAssinatura = new StatusAssinaturaSimples(StatusVerificacaoEnum.VALIDO);
			statusAssinatura.setPadraoAssinatura(PadraoAssinaturaEnum.XML);
			
			politicaAssinatura = politicaAssinaturaBasica;
		} else {
			statusAssinatura = new StatusAssinaturaAvancado(StatusVerificacaoEnum.VALIDO);
			statusAssinatura.setPadraoAssinatura(PadraoAssinaturaEnum.XADES);

			SignaturePolicyIdentifierType signaturePolicyIdentifier = assinatura.getSignaturePolicyIdentifier();
			
			if (signaturePolicyIdentifier != null) {
				// Only an identifier whose value contains the prefix '2.16.76.1.7.1.' takes the
				// PBAD path. Any other explicit policy falls back to the ETSI default.
				if (signaturePolicyIdentifier.getSignaturePolicyId() != null && signaturePolicyIdentifier.getSignaturePolicyId().getSigPolicyId().getIdentifier().getValue().contains("2.16.76.1.7.1.")) {
					// A countersignature inside a PBAD-profile parent reuses the parent's policy,
					// which the countersignature loop below stores in politicaAssinaturaPBAD. No
					// lookup is made in this case.
					if (isContra)
						politicaAssinatura = politicaAssinaturaPBAD;
					else {
						SignaturePolicyIdType signaturePolicyId = signaturePolicyIdentifier.getSignaturePolicyId();
						// The 'urn:oid:' prefix is stripped before the lookup, so 'urn:oid:1.2.3'
						// becomes '1.2.3'. The URI is the .xml SPURI qualifier, or an empty string
						// when there is none.
						String oid = signaturePolicyId.getSigPolicyId().getIdentifier().getValue().replace("urn:oid:", "");
						String uri = extrairSpUri(signaturePolicyId);
						
						PoliticaAssinatura politicaObtida = getPoliticaAssinatura(oid, uri, statusAssinatura);
						
						// When the lookup returns null, the default PBAD policy is used instead.
						// The status drops to VALIDO_COM_ALERTA, and the message argument is that
						// policy's profile and version joined by a space.
						if (politicaObtida == null) {
							politicaAssinatura = politicaAssinaturaPBAD;
							
							setStatus("alerta.assinatura.politica.assinatura.obter", statusAssinatura, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA, politicaAssinaturaPBAD.getPerfil() + " " + politicaAssinaturaPBAD.getVersao());
						} else {
							politicaAssinatura = politicaObtida;
						}
					}
				} else {
					politicaAssinatura = politicaAssinaturaETSI;
				}
			} else {
				// With no policy identifier at all, a countersignature under a PBAD parent still
				// gets the parent's policy, and every other signature gets the ETSI default.
				if (isContra)
					politicaAssinatura = politicaAssinaturaPBAD;
				else
					politicaAssinatura = politicaAssinaturaETSI;
			}
			
			((StatusAssinaturaAvancado)statusAssinatura).setStatusPoliticaAssinatura(getStatusPoliticaAssinatura(politicaAssinatura));
		}

		// The chosen policy's InformacaoCertificado decides whether the signature's certificate
		// values may also be searched for the signer certificate.
		X509Certificado certificadoAssinante = obterCertificadoAssinante(assinatura, politicaAssinatura.getInformacaoCertificado());
		
		// A missing certificate only marks the chain status. The validators below still run, while
		// the algorithm check and the chain check further down are skipped.
		if (certificadoAssinante == null) {
			setStatusCadeiaAusente(statusAssinatura, "erro.cadeia.invalida.certificado.ausente", false);
		}
		
		verificarAtributosBasicos(statusAssinatura, contextoXML, assinatura, politicaAssinatura);
		
		// For ETSI profiles, the certificates and CRLs carried inside the signature are loaded
		// into the shared chain manager and CRL cache before the validators run, so those
		// validators can find them there.
		if (politicaAssinatura.getPerfil().isETSI()) {
			this.gerenciadorCadeia.carregarCertificados(assinatura.getCertificateValues());
			this.gerenciadorCadeia.carregarCertificados(assinatura.getIntermediateCertificates());
			
			for (X509LCR lcr : assinatura.getKeyInfoCrls()) {
				this.cacheLCRs.put(UteisCache.getChaveLCR(lcr), lcr);
			}
			
			for (X509LCR lcr : assinatura.getRevocationLists()) {
				this.cacheLCRs.put(UteisCache.getChaveLCR(lcr), lcr);
			}
		}
		
		// The timestamp verifiers run only when the policy's standard is XADES.
		if (politicaAssinatura.getPadrao() == Padrao.XADES) {
			verificarRecursosXAdES(statusAssinatura, contextoXML, assinatura, politicaAssinatura);
		}
		
		// Runs after the timestamp verifiers and before the chain setup below, which reads the
		// inherited dataCertificada and the status's signing instant.
		getDataDeReferencia(statusAssinatura, politicaAssinatura, assinatura.countersignature);
		
		
		// The order matters. CertValuesVerifier collects certificates, which feed
		// CertificateRefsValidator and ValidadorRevocationValues. The CRLs and OCSP response
		// gathered by ValidadorRevocationValues then feed ValidadorRevocationRefs and the chain
		// verifier. Each validator receives its own new ArrayList copy.
		CertValuesVerifier verificadorCadeiaAssinatura = new CertValuesVerifier(statusAssinatura, contextoXML, assinatura, politicaAssinatura, this.gerenciadorDeCadeiaELCR);
		
		verificadorCadeiaAssinatura.executarVerificacao();

		List<X509Certificado> certificados = verificadorCadeiaAssinatura.certificados;
		
		CertificateRefsValidator verificadorCertificadosAssinatura = new CertificateRefsValidator(statusAssinatura, contextoXML, assinatura, politicaAssinatura);
		
		verificadorCertificadosAssinatura.certificados = new ArrayList<>(certificados);
		verificadorCertificadosAssinatura.executarVerificacao();
		
		ValidadorRevocationValues verificadorRevocationValues = new ValidadorRevocationValues(statusAssinatura, contextoXML, assinatura, politicaAssinatura, this.gerenciadorDeCadeiaELCR);
		
		verificadorRevocationValues.certificados = new ArrayList<>(certificados);
		verificadorRevocationValues.executarVerificacao();
		
		List<X509LCR> lcrs = verificadorRevocationValues.lcrs;
		RespostaOCSP resposta = verificadorRevocationValues.respostaOcsp;
		
		ValidadorRevocationRefs verificadorRevocationRefs = new ValidadorRevocationRefs(statusAssinatura, contextoXML, assinatura, politicaAssinatura);
		
		verificadorRevocationRefs.lcrs = new ArrayList<>(lcrs);
		verificadorRevocationRefs.respostaOcsp = resposta;
		verificadorRevocationRefs.executarVerificacao();
		
		
		// A new VerificacaoCadeia is made for each signature. When chain checking is disabled, it
		// is left without a VerificadorCadeia.
		verificadorCadeia =  new VerificacaoCadeia(statusAssinatura, contextoVerificacao);

		if (contextoVerificacao.isVerificarCadeia()) {
			// The chain verifier works from in-memory caches built from the collected certificates
			// and CRLs. It also gets the single OCSP response, if there is one, and the trust
			// settings of the verification context. Fetching certificates by AIA is turned off.
			VerificadorCadeia v = new VerificadorCadeia(new CacheX509LCREmMemoria(lcrs), new CacheX509CertificadoEmMemoria(certificados));
			
			if (resposta != null) {
				CacheRespostaOCSPEmMemoria respostas = new CacheRespostaOCSPEmMemoria();
				
				respostas.adicionarResposta(resposta);
				
				v.setVerificadorOCSP(new VerificadorOCSP(respostas, null));
			}
			v.setBaixador(this.gerenciadorDeCadeiaELCR.getBaixadorLCR());
			v.setACsNaoConfiaveis(contextoVerificacao.getAcNaoConfiaveis());
			v.setConfiaveis(contextoVerificacao.getConfiaveis());
			v.setACsConfiaveis(contextoVerificacao.getACsConfiaveis());
			v.setValidarRevogacao(contextoVerificacao.isVerificarRevogacao());
			v.setObterCertificadosPorAIA(false);
			
			// The collected lists are cleared only after the validators above have received their
			// own copies.
			lcrs.clear();
			certificados.clear();
			
			verificadorCadeia.setVerificador(v);
			verificadorCadeia.setDataCertificada(dataCertificada);
			verificadorCadeia.setDataDeclarada(statusAssinatura.getDataInstanteAssinatura());
		}
		
		
		// Algorithm restrictions are checked only when a signer certificate was found and the
		// policy's standard is XADES.
		if (certificadoAssinante != null && politicaAssinatura.getPadrao() == Padrao.XADES) {
			verificarRestricoesAlgoritmos((StatusAssinaturaAvancado)statusAssinatura, politicaAssinatura, certificadoAssinante);
		}
		
		// Policy validation runs only for policies with a non-zero version.
		if (politicaAssinatura.getVersao() != 0) {
			validarPoliticaAssinatura((StatusAssinaturaAvancado)statusAssinatura, politicaAssinatura);
		}
		
		if (certificadoAssinante != null) {
			verificadorCadeia.verificarCadeia(certificadoAssinante, politicaAssinatura);
		}

		// The PBAD policy is saved so it can be restored after each countersignature. Inside a
		// PBAD-profile parent, each countersignature is verified with isContra set and the
		// parent's policy as the PBAD policy, and this recursion follows countersignatures to any
		// depth.
		PoliticaAssinatura politicaPBADAnterior = politicaAssinaturaPBAD;
		
		for (XAdESSignature contraAssinatura : assinatura.getCounterSignatures()) {
			if (politicaAssinatura.getPerfil().isPBAD()) {
				isContra = true;
				
				politicaAssinaturaPBAD = politicaAssinatura;
			}

			statusAssinatura.addStatusContraAssinatura(verificarAssinaturaIndividual(contextoXML, contraAssinatura));
			
			// Restoring after every child stops a sibling, or a later top-level signature, from
			// keeping the countersignature context.
			isContra = false;
			politicaAssinaturaPBAD = politicaPBADAnterior;
		}
		
		// Runs only after every countersignature status has been added to this signature's status.
		analisarContras(statusAssinatura);
		
		return statusAssinatura;
	}

	/**
	 * Runs the same certificate, revocation and chain-setup sequence as
	 * verificarAssinaturaIndividual. It leaves the configured VerificacaoCadeia in the
	 * verificadorCadeia field without starting the chain check.
	 */
	private void verificarCadeiaCertificados(StatusAssinaturaAbstract statusAssinatura, SignatureDocument contextoXML, XAdESSignature assinatura, PoliticaAssinatura politicaAssinatura) {
		CertValuesVerifier verificadorCadeiaAssinatura = new CertValuesVerifier(statusAssinatura, contextoXML, assinatura, politicaAssinatura, this.gerenciadorDeCadeiaELCR);
		
		verificadorCadeiaAssinatura.executarVerificacao();

		List<X509Certificado> certificados = verificadorCadeiaAssinatura.certificados;
		
		CertificateRefsValidator verificadorCertificadosAssinatura = new CertificateRefsValidator(statusAssinatura, contextoXML, assinatura, politicaAssinatura);
		
		verificadorCertificadosAssinatura.certificados = new ArrayList<>(certificados);
		verificadorCertificadosAssinatura.executarVerificacao();
		
		ValidadorRevocationValues verificadorRevocationValues = new ValidadorRevocationValues(statusAssinatura, contextoXML, assinatura, politicaAssinatura, this.gerenciadorDeCadeiaELCR);
		
		verificadorRevocationValues.certificados = new ArrayList<>(certificados);
		verificadorRevocationValues.executarVerificacao();
		
		List<X509LCR> lcrs = verificadorRevocationValues.lcrs;
		RespostaOCSP resposta = verificadorRevocationValues.respostaOcsp;
		
		ValidadorRevocationRefs verificadorRevocationRefs = new ValidadorRevocationRefs(statusAssinatura, contextoXML, assinatura, politicaAssinatura);
		
		verificadorRevocationRefs.lcrs = new ArrayList<>(lcrs);
		verificadorRevocationRefs.respostaOcsp = resposta;
		verificadorRevocationRefs.executarVerificacao();
		
		
		verificadorCadeia =  new VerificacaoCadeia(statusAssinatura, contextoVerificacao);

		if (contextoVerificacao.isVerificarCadeia()) {
			VerificadorCadeia v = new VerificadorCadeia(new CacheX509LCREmMemoria(lcrs), new CacheX509CertificadoEmMemoria(certificados));
			
			if (resposta != null) {
				CacheRespostaOCSPEmMemoria respostas = new CacheRespostaOCSPEmMemoria();
				
				respostas.adicionarResposta(resposta);
				
				v.setVerificadorOCSP(new VerificadorOCSP(respostas, null));
			}
			v.setBaixador(this.gerenciadorDeCadeiaELCR.getBaixadorLCR());
			v.setACsNaoConfiaveis(contextoVerificacao.getAcNaoConfiaveis());
			v.setConfiaveis(contextoVerificacao.getConfiaveis());
			v.setACsConfiaveis(contextoVerificacao.getACsConfiaveis());
			v.setValidarRevogacao(contextoVerificacao.isVerificarRevogacao());
			v.setObterCertificadosPorAIA(false);
			
			lcrs.clear();
			certificados.clear();
			
			verificadorCadeia.setVerificador(v);
			verificadorCadeia.setDataCertificada(dataCertificada);
			verificadorCadeia.setDataDeclarada(statusAssinatura.getDataInstanteAssinatura());
		}
	}
	
	/**
	 * Runs the three timestamp verifiers in a fixed order: signature timestamp, SigAndRefs
	 * timestamp, then archive timestamp. All of them write to the same status.
	 */
	private void verificarRecursosXAdES(StatusAssinaturaAbstract statusAssinatura, SignatureDocument contextoXML, XAdESSignature assinatura, PoliticaAssinatura politicaAssinatura) {
		new SignatureTimestampVerifier(statusAssinatura, contextoXML, assinatura, politicaAssinatura, this.gerenciadorDeCadeiaELCR, this.contextoVerificacao).executarVerificacao();
		new SigAndRefsTimestampVerifier(statusAssinatura, contextoXML, assinatura, politicaAssinatura, this.gerenciadorDeCadeiaELCR, this.contextoVerificacao).executarVerificacao();
		new ArchiveTimestampVerifier(statusAssinatura, contextoXML, assinatura, politicaAssinatura, this.gerenciadorDeCadeiaELCR, this.contextoVerificacao).executarVerificacao();
	}

	/**
	 * Runs the basic validators one after another, all writing to the same status.
	 * ValidadorSigPolicyId receives isContra as its naoPermitido flag, so it is told when it is
	 * checking a countersignature.
	 */
	private void verificarAtributosBasicos(StatusAssinaturaAbstract statusAssinatura, SignatureDocument contextoXML, XAdESSignature assinatura, PoliticaAssinatura politicaAssinatura) {
		new ReferenceValidator(statusAssinatura, contextoXML, assinatura, politicaAssinatura).executarVerificacao();
		new SignatureIntegrityValidator(statusAssinatura, contextoXML, assinatura, politicaAssinatura).executarVerificacao();
		
		ValidadorSigPolicyId verificadorPolitica = new ValidadorSigPolicyId(statusAssinatura, contextoXML, assinatura, politicaAssinatura);
		
		verificadorPolitica.naoPermitido = isContra;
		
		verificadorPolitica.executarVerificacao();
		
		new SigningTimeValidator(statusAssinatura, contextoXML, assinatura, politicaAssinatura).executarVerificacao();
		
		// PBAD profiles use XadesFileInfoSetter, and every other profile uses
		// XadesFileInfoSetterV2.
		if (politicaAssinatura.getPerfil().isPBAD()) {
			new XadesFileInfoSetter(statusAssinatura, contextoXML, assinatura, politicaAssinatura).executarVerificacao();
		} else {
			new XadesFileInfoSetterV2(statusAssinatura, contextoXML, assinatura, politicaAssinatura).executarVerificacao();
		}
		
		new CommitmentTypeValidator(statusAssinatura, contextoXML, assinatura, politicaAssinatura).executarVerificacao();
		new DataObjectFormatValidator(statusAssinatura, contextoXML, assinatura, politicaAssinatura).executarVerificacao();
		new SigningCertificateV1Validator(statusAssinatura, contextoXML, assinatura, politicaAssinatura).executarVerificacao();
		new SigningCertificateV2Validator(statusAssinatura, contextoXML, assinatura, politicaAssinatura).executarVerificacao();
	}

	private X509Certificado obterCertificadoAssinante(XAdESSignature assinatura, InformacaoCertificado info) {
		X509Certificado cert = null;
		
		// The signature's certificate values are searched only when getSignerCertificate returns
		// null and the policy's information is InformacaoCertificado.none.
		if ((cert = assinatura.getSignerCertificate()) == null && info == InformacaoCertificado.none)
			cert = assinatura.findMatchingCertificate(assinatura.getCertificateValues());

		// As a last resort, every certificate in the repository is searched. A repository error
		// leaves the result null.
		if (cert == null && repositorio != null) {
			try {
				cert = assinatura.findMatchingCertificate(repositorio.getTodosCertificados());
			} catch (ExcecaoX509Repositorio e) {}
		}
		
		return cert;
	}
	
	/**
	 * Returns the first qualifier value whose element local name contains 'SPURI' and whose text
	 * ends in '.xml'. For example, a value ending in '.der' is skipped. If nothing matches, it
	 * returns an empty string.
	 */
	private static String extrairSpUri(SignaturePolicyIdType signaturePolicyId) {
		SigPolicyQualifiersListType spQualifiers;
		
		if ((spQualifiers = signaturePolicyId.getSigPolicyQualifiers()) != null) {
			for (AnyType tp : spQualifiers.getSigPolicyQualifier()) {
				for (Object o : tp.getContent()) {
					if (o instanceof JAXBElement) {
						JAXBElement<?> e = (JAXBElement<?>) o;
						if (e.getName().getLocalPart().contains("SPURI")) {
							if (e.getValue().toString().endsWith(".xml"))
								return e.getValue().toString();
						}
					}
				}
			}
		}

		return "";
	}
	
	/**
	 * Builds the three default policies in this order. An exception from any constructor is caught
	 * here, so that policy and the ones after it keep their previous values.
	 */
	private void inicializarPoliticasPadrao() {
		try {
			politicaAssinaturaBasica = new PoliticaAssinaturaXMLBasica();
			politicaAssinaturaETSI = new PoliticaAssinaturaXAdESB();
			politicaAssinaturaPBAD = new PoliticaAssinaturaXAdESADRB();
		} catch (Exception e) {}
	}
}

/*
 * Verifies XML signatures, both plain XMLDSig and XAdES, and builds a StatusVerificacao with one
 * status per signature and nested statuses for countersignatures. Input is parsed into a
 * SignatureDocument; when the signed content is external it is downloaded to a temporary file, or
 * taken from the caller, before any check runs. For each signature, verifySingleSignature picks a
 * status type and a policy, then runs the basic, XAdES timestamp and chain/revocation checks in a
 * fixed order, and recurses into countersignatures. The isContra flag and politicaAssinaturaPBAD
 * are swapped during that recursion and restored after each countersignature, and runChainChecks
 * must run before the chain is verified because it builds verificadorCadeia.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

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
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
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

/**
 * Implementa a verificação de assinaturas digitais XML.
 */
public final class XmlVerifierBasico extends VerificadorFrameworkAbstract {
 
 /**
  * Created lazily by getHttpClient on the first download; a client assigned to this public field
  * beforehand is reused instead.
  */
 public ComunicacaoHTTP httpClient;

 public XmlVerifierBasico() {
  super();
  
  // Every constructor ends here so the basic, ETSI and PBAD fallback policies exist before any
  // verification.
  initPolicies();
 }
 
 public XmlVerifierBasico(final EstrategiaDeCacheAbstract<String, X509Certificado> cacheDeCertificados, final EstrategiaDeCacheAbstract<String, X509LCR> cacheDeLCRS) {
  super(cacheDeCertificados, cacheDeLCRS);
  
  initPolicies();
 }
 
 public XmlVerifierBasico(final GerenciadorCadeiaCertificacao gerenciadorPadroesCertificacao, final EstrategiaDeCacheAbstract<String, X509LCR> cacheDeLCRS) {
  super(gerenciadorPadroesCertificacao, cacheDeLCRS);
  
  initPolicies();
 }
 
 /**
  * Define o cliente a ser utilizado pela classe para realizar comunicações HTTP.
  * 
  * @param httpClient cliente de comunicação a ser utilizado.
  */
 private void setHttpClient(final ComunicacaoHTTP httpClient) {
  this.httpClient = httpClient;
 }
 
 @Override
 public final void setPoliticaAssinaturaPadrao(final InputStream arquivoPolitica) throws ExcecaoSigner {

  // The caller keeps the stream, which is read to its end but not closed here; any read or parse
  // failure is wrapped under one key, and on failure the previous PBAD policy is kept.
  try {
   final byte[] arquivo_bytes = IOUtils.toByteArray(arquivoPolitica);
   politicaAssinaturaPBAD = new PoliticaAssinaturaXAdES(arquivo_bytes);
  } catch (final Exception e) {
   throw new ExcecaoXML("excecao.signer.xades.configurar.politica.assinatura.padrao", e);
  }
 }
 
 @Override
 public final StatusVerificacao verificarAssinatura(final FileHandlerOutputStream assinatura){ 
  SignatureDocument assinaturaFormatada = null;
  // If the document cannot be parsed, a structure-error status is returned and no signature is
  // examined.
  try {
   assinaturaFormatada = new SignatureDocument(assinatura, null, null);
  } catch (final ExcecaoXML e) {
    return getStatusErroEstrutura(PadraoAssinaturaEnum.XML);
  }
  ExcecaoXML excecaoDocDestacado = null;
  ChaveDescricao chaveDescricao = null;
  // Only detached signatures trigger a download; for other formats outputStream stays as
  // SignatureDocument set it.
  if (assinaturaFormatada.format == FormatoAssinatura.DETACHED) {
   try {
    assinaturaFormatada.outputStream = downloadRemoteDocument(assinaturaFormatada);
   }catch (ExcecaoXML e) {
    // Rewrites the key prefix so the failure reads as a structure error, e.g.
    // "excecao.signer.xades.x" becomes "erro.estrutura.assinatura.x"; keys from
    // downloadRemoteDocument already use that prefix and pass through unchanged.
    final String chave = e.getChave().replace("excecao.signer.xades", "erro.estrutura.assinatura").replace("excecao.signer.xml", "erro.estrutura.assinatura");
    // mensagens is set to the XML message bundle before the key is resolved into a ChaveDescricao,
    // with the exception's arguments when it has them.
    mensagens = XmlMessages.getMessages();
    if (e.messageArgs == null) {
     chaveDescricao = getChaveDescricao(chave);
    } else {
     chaveDescricao = getChaveDescricao(chave, e.messageArgs);
    }
    excecaoDocDestacado = e;
   }
  }
  
  // Verification still runs after a failed download; the download error is attached to the result
  // afterwards.
  final StatusVerificacao status = buildStatusVerificacao(assinaturaFormatada);
  assinaturaFormatada.closeStreams();
  if(excecaoDocDestacado != null){
   // Index 0 always exists, because buildStatusVerificacao adds one status even when no signature
   // was found; the error is inserted first in that status's error list.
   final StatusAssinaturaAbstract statusAssinatura = status.getStatusAssinaturas().get(0);
   // The underlying cause is recorded when present, so the reported exception is the original
   // failure rather than its wrapper.
   if (excecaoDocDestacado.getCause() != null) {
    chaveDescricao.setExcecao((Exception) excecaoDocDestacado.getCause());
   } else {
    chaveDescricao.setExcecao(excecaoDocDestacado);
   }
   statusAssinatura.getListaErros().add(0, chaveDescricao);
  }
  return status;
 }
 
 /**
  * Same flow as verificarAssinatura, except that caller-supplied content replaces the download,
  * and without it a download is tried for any format; when there is no external reference
  * downloadRemoteDocument returns null and outputStream becomes null.
  */
 public final StatusVerificacao verifySignature(final FileHandlerOutputStream assinatura, final FileHandlerOutputStream documentoOriginal) {
  SignatureDocument signature = null;
  try {
   signature = new SignatureDocument(assinatura, null, null);
  } catch (final ExcecaoXML e) {
    return getStatusErroEstrutura(PadraoAssinaturaEnum.XML);
  }
  ExcecaoXML downloadError = null;
  ChaveDescricao errorChave = null;
  if (documentoOriginal != null) { // Conteúdo destacado fornecido pelo chamador.
	signature.outputStream = documentoOriginal;
  } else {
   try {
     signature.outputStream = downloadRemoteDocument(signature);
   }catch (ExcecaoXML e) {
    final String chave = e.getChave().replace("excecao.signer.xades", "erro.estrutura.assinatura").replace("excecao.signer.xml", "erro.estrutura.assinatura");
    mensagens = XmlMessages.getMessages();
    if (e.messageArgs == null) {
     errorChave = getChaveDescricao(chave);
    } else {
     errorChave = getChaveDescricao(chave, e.messageArgs);
    }
    downloadError = e;
   }
  }
  
  final StatusVerificacao status = buildStatusVerificacao(signature);
  signature.closeStreams();
  if (downloadError != null) {
   final StatusAssinaturaAbstract statusSignature = status.getStatusAssinaturas().get(0);
   if (downloadError.getCause() != null) {
     errorChave.setExcecao((Exception) downloadError.getCause());
   } else {
	 errorChave.setExcecao(downloadError);
   }
	statusSignature.getListaErros().add(0, errorChave);
  }
  return status;
 }

 /**
  * Realiza o download do documento remoto em um arquivo temporário.
  *
  * @return o arquivo temporário do documento remoto, null se não houver.
  * @throws ExcecaoXML se não for possível obter ou gravar o documento remoto.
  */
 private FileHandlerOutputStream downloadRemoteDocument(SignatureDocument signature) throws ExcecaoXML {
   // Without an external reference nothing is created and null is returned.
   final Node referenceNode = signature.findExternalReference();
   String remoteDocumentURI = "";
   if (referenceNode != null) {
     FileHandlerOutputStream remoteDocumentFile = null;
     boolean downloaded = false;
     try {
       // The temporary file is opened before the URI is read so the finally block can close it on
       // any failure; on success downloaded stays true and the open file passes to the caller.
       remoteDocumentFile = new FileHandlerOutputStream("bry-xml-");
       remoteDocumentURI = referenceNode.getAttributes().getNamedItem("URI").getTextContent();
       // The HTTP stream is closed by try-with-resources after all bytes are copied into the
       // temporary file.
       try (final InputStream inputStream = getHttpClient().baixarArquivoStream(new URL(remoteDocumentURI))) {
         IOUtils.copyLarge(inputStream, remoteDocumentFile);
       }
       downloaded = true;
       return remoteDocumentFile;
     } catch (DOMException e) {
       throw new ExcecaoXML(e);
     } catch (ExcecaoComunicacao e) {
       throw new ExcecaoXML("erro.estrutura.assinatura.documento.remoto.naoBaixado", e);
     } catch (MalformedURLException e) {
       throw new ExcecaoXML("erro.estrutura.assinatura.referenciador.url", e, new Object[] {remoteDocumentURI});
     } catch (IOException e) {
       throw new ExcecaoXML("erro.estrutura.assinatura.documento.remoto.manipulacao", e);
     } finally {
       if (!downloaded) {
         IOUtils.closeQuietly(remoteDocumentFile);
       }
     }
   }
   return null;
 }

 /**
  * @return A instância de ComunicacaoHTTP.
  */
 private ComunicacaoHTTP getHttpClient() {
   if (httpClient == null) {
     httpClient = new ComunicacaoHTTP();
   }
   return httpClient;
 }

 private StatusVerificacao buildStatusVerificacao(final SignatureDocument signature) {
  // The field is replaced on each call, so any result from an earlier call that was held there is
  // dropped.
  statusVerificacao = new StatusVerificacao(PadraoAssinaturaEnum.XML);
  
  String chave;
  
  final List<XAdESSignature> signatures = signature.signatures;
  
  StatusAssinaturaAbstract status;
  
  // An empty list still yields one invalid simple status carrying the missing-signature and
  // missing-certificate errors.
  if (signatures.isEmpty()) {
   status = new StatusAssinaturaSimples(StatusVerificacaoEnum.INVALIDO);
   status.setPadraoAssinatura(PadraoAssinaturaEnum.XML);
   chave = "erro.estrutura.assinatura.ausente";
   setStatus(chave, status, null, StatusVerificacaoEnum.INVALIDO);
   setStatusCadeiaAusente(status, "erro.cadeia.invalida.certificado.ausente", false);
   statusVerificacao.addStatusAssinatura(status);
  }
  for (final XAdESSignature assinatura : signatures) {
   statusVerificacao.addStatusAssinatura(verifySingleSignature(signature, assinatura));
  }
  return statusVerificacao;
 }

 /**
  * Chooses the status type and policy, runs every check against them, then verifies each
  * countersignature recursively and nests its status.
  */
 private StatusAssinaturaAbstract verifySingleSignature(
  final SignatureDocument signature,
  final XAdESSignature assinatura) {
  StatusAssinaturaAbstract status;
  PoliticaAssinatura policy;
  // Without a signing certificate attribute the signature is treated as plain XMLDSig, and the
  // basic policy's XML padrao and 0.0f version skip the XAdES checks and the policy validation
  // below.
  if (assinatura.hasNoSigningCertificate()) {
   status = new StatusAssinaturaSimples(StatusVerificacaoEnum.VALIDO);
   status.setPadraoAssinatura(PadraoAssinaturaEnum.XML);
   policy = politicaAssinaturaBasica;
  } else {
   status = new StatusAssinaturaAvancado(StatusVerificacaoEnum.VALIDO);
   status.setPadraoAssinatura(PadraoAssinaturaEnum.XADES);
   final SignaturePolicyIdentifierType sigPolicyID = assinatura.getSignaturePolicyIdentifier();
   if (sigPolicyID != null && sigPolicyID.getSignaturePolicyId() != null) {
     // Matched by substring: "urn:oid:2.16.76.1.7.1.1.2.3" contains the prefix and gets its policy
     // resolved, while any other identifier uses the ETSI policy.
     if(sigPolicyID.getSignaturePolicyId().getSigPolicyId().getIdentifier().getValue().contains("2.16.76.1.7.1.")) {
       // A countersignature of a PBAD-profile parent reuses the parent's policy, placed in
       // politicaAssinaturaPBAD by the loop below, instead of resolving its own.
       if (this.isContra) {
         policy = politicaAssinaturaPBAD;
       } else {
         final SignaturePolicyIdType signaturePolicyIdType = sigPolicyID.getSignaturePolicyId();
         // Strips the URN prefix, e.g. "urn:oid:2.16.76.1.7.1.1.2.3" becomes
         // "2.16.76.1.7.1.1.2.3"; spuri is "" when no qualifier matches.
         final String polId = signaturePolicyIdType.getSigPolicyId().getIdentifier().getValue().replace("urn:oid:", "");
         final String spuri = extractSpUri(signaturePolicyIdType);

         policy = getPoliticaAssinatura(polId, spuri, status);
         if (policy == null) {
           // Se chegou aqui é porque não foi possível obter a política de assinatura.
           // Neste caso, o processamento poderá continuar por conta do padrão definido pelo usuário.
           policy = politicaAssinaturaPBAD;
           // The alert carries the fallback policy's profile and version, so the report shows
           // which policy was used instead.
           setStatus("alerta.assinatura.politica.assinatura.obter", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA, politicaAssinaturaPBAD.getPerfil() + " " + politicaAssinaturaPBAD.getVersao());
         }
       }
     } else {
       policy = politicaAssinaturaETSI;
     }
   } else if(this.isContra) {
	     policy = politicaAssinaturaPBAD;
   } else {
     policy = politicaAssinaturaETSI;
   }
   ((StatusAssinaturaAvancado) status).setStatusPoliticaAssinatura(getStatusPoliticaAssinatura(policy));
  }
  
  // status básicos.
  final X509Certificado signerCertificate = findSignerCertificate(assinatura, policy.getInformacaoCertificado());
  if (signerCertificate == null) {
   setStatusCadeiaAusente(status, "erro.cadeia.invalida.certificado.ausente", false);
  }
  
  runBasicChecks(status, signature, assinatura, policy);
  
  // For ETSI profiles the embedded certificates and CRLs are loaded before the chain checks; CRLs
  // are keyed by UteisCache.getChaveLCR, so a CRL with the same key replaces the earlier entry.
  if (policy.getPerfil().isETSI()) {
   gerenciadorCadeia.carregarCertificados(assinatura.getCertificateValues());
   gerenciadorCadeia.carregarCertificados(assinatura.getIntermediateCertificates());
   for (final X509LCR lcr : assinatura.getKeyInfoCrls()) {
    cacheLCRs.put(UteisCache.getChaveLCR(lcr), lcr);
   }
   for (final X509LCR lcr : assinatura.getRevocationLists()) {
    cacheLCRs.put(UteisCache.getChaveLCR(lcr), lcr);
   }
  }
  
  if (policy.getPadrao() == Padrao.XADES) {
   runXadesChecks(status, signature, assinatura, policy);
  }
  // Verifica a data de referência para validação.
  getDataDeReferencia(status, policy, assinatura.countersignature);
  
  // Must run before the chain verification below, because it assigns verificadorCadeia and
  // configures its verifier.
  runChainChecks(status, signature, assinatura, policy);
  
  // Verificações de cadeia.
  if (signerCertificate != null && policy.getPadrao() == Padrao.XADES) {
   // The casts here and in the version test hold because the basic policy, the only one paired
   // with a simple status, has XML padrao and version 0.0f.
   verificarRestricoesAlgoritmos((StatusAssinaturaAvancado) status, policy, signerCertificate);
  }
  if (policy.getVersao() != 0.0f) {
   validarPoliticaAssinatura((StatusAssinaturaAvancado) status, policy);
  }
  if (signerCertificate != null) {
   // Se depois de tudo pronto, tiver o certificado, verificar a cadeia. Se não tiver ou tiver um erro, já foi anotado.
   verificadorCadeia.verificarCadeia(signerCertificate, policy);
  }
  
  
  // For PBAD profiles the current policy becomes the countersignature's PBAD policy; after each
  // child, isContra is set to false and the saved policy is restored.
  final PoliticaAssinatura previousPBAD = politicaAssinaturaPBAD;
  for (final XAdESSignature contra_assinatura : assinatura.getCounterSignatures()) {
   if (policy.getPerfil().isPBAD()) {
	 this.isContra = true;
     politicaAssinaturaPBAD = policy;
    }
   status.addStatusContraAssinatura(verifySingleSignature(signature, contra_assinatura));
   this.isContra = false;
   politicaAssinaturaPBAD = previousPBAD;
  }
  // Runs only after every countersignature status has been added to this status.
  analisarContras(status);
  
  return status;
 }

 /**
  * Chains the verifiers: certificates from CertValuesVerifier feed the reference and revocation
  * validators, and the CRLs and OCSP response found feed the revocation reference check; each
  * validator gets its own copy of the lists.
  */
 private void runChainChecks(final StatusAssinaturaAbstract status, final SignatureDocument signature, final XAdESSignature assinatura, final PoliticaAssinatura policy) {
	final CertValuesVerifier cvv = new CertValuesVerifier(status, signature, assinatura, policy, gerenciadorDeCadeiaELCR);
    cvv.executarVerificacao();
    final List <X509Certificado> certificados = cvv.certificados;

    final CertificateRefsValidator certRefsValidator = new CertificateRefsValidator(status, signature, assinatura, policy);
    certRefsValidator.certificados = new ArrayList<>(certificados);
    certRefsValidator.executarVerificacao();

    final ValidadorRevocationValues verificadorRevocation = new ValidadorRevocationValues(status, signature, assinatura, policy, gerenciadorDeCadeiaELCR);
    verificadorRevocation.certificados = new ArrayList<>(certificados);
    verificadorRevocation.executarVerificacao();
    final List<X509LCR> lcrs = verificadorRevocation.lcrs;
    final RespostaOCSP respostaOCSP = verificadorRevocation.respostaOcsp;

    final ValidadorRevocationRefs refsValidator = new ValidadorRevocationRefs(status, signature, assinatura, policy);
    refsValidator.lcrs = new ArrayList<>(lcrs);
    refsValidator.respostaOcsp = respostaOCSP;
    refsValidator.executarVerificacao();

    // Realizar a verificação de cadeia.
    this.verificadorCadeia = new VerificacaoCadeia(status, contextoVerificacao);
    if (contextoVerificacao.isVerificarCadeia()) {
      final VerificadorCadeia verificador;
      // Verificação de cadeia só com cache.
      verificador = new VerificadorCadeia(new CacheX509LCREmMemoria(lcrs), new CacheX509CertificadoEmMemoria(certificados));

      if (respostaOCSP != null) {
        final CacheRespostaOCSPEmMemoria cacheOCSP = new CacheRespostaOCSPEmMemoria();
        cacheOCSP.adicionarResposta(respostaOCSP);
        verificador.setVerificadorOCSP(new VerificadorOCSP(cacheOCSP, null));
      }
      verificador.setBaixador(gerenciadorDeCadeiaELCR.getBaixadorLCR());
      verificador.setACsNaoConfiaveis(contextoVerificacao.getAcNaoConfiaveis());
      verificador.setConfiaveis(contextoVerificacao.getConfiaveis());
      verificador.setACsConfiaveis(contextoVerificacao.getACsConfiaveis());
      verificador.setValidarRevogacao(contextoVerificacao.isVerificarRevogacao());
      verificador.setObterCertificadosPorAIA(false);

      // The lists are cleared once the verifier is configured; the validators above hold their own
      // copies.
      lcrs.clear();
      certificados.clear();
      this.verificadorCadeia.setVerificador(verificador);
      this.verificadorCadeia.setDataCertificada(dataCertificada);
      // The certified date comes from the dataCertificada field and the declared date from the
      // signing instant already recorded in the status.
      this.verificadorCadeia.setDataDeclarada(status.getDataInstanteAssinatura());
    }
  }

  private void runXadesChecks(final StatusAssinaturaAbstract status, final SignatureDocument signature, final XAdESSignature assinatura, final PoliticaAssinatura policy) {
    new SignatureTimestampVerifier(status, signature, assinatura, policy, this.gerenciadorDeCadeiaELCR, this.contextoVerificacao).executarVerificacao();
    new SigAndRefsTimestampVerifier(status, signature, assinatura, policy, this.gerenciadorDeCadeiaELCR, this.contextoVerificacao).executarVerificacao();
    new ArchiveTimestampVerifier(status, signature, assinatura, policy, this.gerenciadorDeCadeiaELCR, this.contextoVerificacao).executarVerificacao();
  }

  /**
   * Runs in a fixed order on the same status; the policy-id validator is told whether this is a
   * countersignature, and PBAD profiles use the first-version file-info setter while all others
   * use V2.
   */
  private void runBasicChecks(final StatusAssinaturaAbstract status, final SignatureDocument signature, final XAdESSignature assinatura, final PoliticaAssinatura policy) {
    new ReferenceValidator(status, signature, assinatura, policy).executarVerificacao();
    new SignatureIntegrityValidator(status, signature, assinatura, policy).executarVerificacao();
    ValidadorSigPolicyId policyValidator = new ValidadorSigPolicyId(status, signature, assinatura, policy);
    policyValidator.naoPermitido = isContra;
    policyValidator.executarVerificacao();
    new SigningTimeValidator(status, signature, assinatura, policy).executarVerificacao();
    if(policy.getPerfil().isPBAD()) {
        new XadesFileInfoSetter(status, signature, assinatura, policy).executarVerificacao();
    }else{
        new XadesFileInfoSetterV2(status, signature, assinatura, policy).executarVerificacao();
    }
    new CommitmentTypeValidator(status, signature, assinatura, policy).executarVerificacao();
    new DataObjectFormatValidator(status, signature, assinatura, policy).executarVerificacao();
    new SigningCertificateV1Validator(status, signature, assinatura, policy).executarVerificacao();
    new SigningCertificateV2Validator(status, signature, assinatura, policy).executarVerificacao();
  }
  
  /**
   * Busca o certificado a ser usado na assinatura. Primeiro dentro da assinatura e depois no Repositório de Certificados.
   *
   * @param assinatura assinatura cujo certificado do signatário é procurado.
   * @param infoCert informação de certificado exigida pela política.
   * @return O certificado que produziu a assinatura.
   */
  private X509Certificado findSignerCertificate(final XAdESSignature assinatura, final InformacaoCertificado infoCert) {

    X509Certificado cert = null;
    // CertificateValues is searched only when the signer certificate is absent and the policy's
    // certificate information is none; the repository is tried last, and its errors leave the
    // result null.
    if ((cert = assinatura.getSignerCertificate()) == null && infoCert == InformacaoCertificado.none) {
      cert = assinatura.findMatchingCertificate(assinatura.getCertificateValues());
    }
    if (cert == null && this.repositorio != null) {
      try {
        cert = assinatura.findMatchingCertificate(this.repositorio.getTodosCertificados());

      } catch (final ExcecaoX509Repositorio e) {
        // Não faz nada.
      }
    }
    return cert;
  }

  /**
   * Returns the first qualifier element whose local name contains "SPURI" and whose value ends
   * with ".xml", or "" when none matches; each qualifier is cast to AnyType.
   */
  private static String extractSpUri(final SignaturePolicyIdType signaturePolicyIdType) {
    final SigPolicyQualifiersListType sigPolicyQualifiers = signaturePolicyIdType.getSigPolicyQualifiers();
    if(sigPolicyQualifiers != null) {
      for(final Object qualifier : sigPolicyQualifiers.getSigPolicyQualifier()) {
        for(final Object content : ((AnyType) qualifier).getContent()) {
          if((content instanceof JAXBElement)) {
            final JAXBElement<?> element = (JAXBElement<?>) content;
            if(element.getName().getLocalPart().contains("SPURI") && element.getValue().toString().endsWith(".xml")) {
              return element.getValue().toString();
            }
          }
        }
      }
    }
    return "";
  }

  /**
   * The policies are built in order, so if one constructor throws the later fields are not
   * assigned in this call.
   */
  private void initPolicies() {
    try {
      politicaAssinaturaBasica = new PoliticaAssinaturaXMLBasica();
      politicaAssinaturaETSI = new PoliticaAssinaturaXAdESB();
      politicaAssinaturaPBAD = new PoliticaAssinaturaXAdESADRB();
    } catch (final Exception e) {
      // Falhas ao criar as políticas padrão são ignoradas.
    }
  }

}

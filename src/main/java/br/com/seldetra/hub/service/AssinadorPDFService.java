/*
 * Produces signed or timestamped PDFs in three ways. assinar signs on the server with a PKCS#12
 * certificate taken from CacheComponent. inicializarAssinaturaPkcs1 and finalizarAssinaturaPkcs1
 * form a two-call flow: the first computes digests for the client to encrypt and stores the
 * signing context in cacheContext under a fresh nonce; the second must be called with that nonce
 * and the encrypted digests to complete the PDFs. carimbarPDF adds only a document timestamp.
 * Timestamp-based profiles get their timestamp authorities from PDDEService, which can also take
 * over large finalizations.
 */
package br.com.seldetra.hub.service;

import br.com.seldetra.hub.cache.CacheComponent;
import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.model.AssinaturaInicializada;
import br.com.seldetra.hub.model.AssinaturaPKCS12PDF;
import br.com.seldetra.hub.model.AssinaturaPkcs1;
import br.com.seldetra.hub.model.CertificadoPkcs12;
import br.com.seldetra.hub.model.ConfiguracaoImagemDTO;
import br.com.seldetra.hub.model.ConfiguracaoTextoDTO;
import br.com.seldetra.hub.model.ResultadoOperacaoAssinaturaDTO;
import br.com.seldetra.hub.request.FinalizarAssinaturaPkcs1Request;
import br.com.seldetra.hub.request.InicializarAssinaturaPkcs1RequestPDF;
import br.com.seldetra.hub.response.InicializarAssinaturaPkcs1Response;
import br.com.seldetra.hub.service.component.ConfiguracaoDocumentoComponent;
import br.com.seldetra.hub.service.component.ContextoComponent;
import br.com.seldetra.hub.util.GeradorNonce;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.pdf.assinatura.Assinador;
import br.com.seldetra.signer.pdf.assinatura.Completador;
import br.com.seldetra.signer.pdf.assinatura.ContextoAssinaturaPDF;
import br.com.seldetra.signer.pdf.assinatura.framework.AssinadorFramework;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.util.ConfiguracaoDocumento;
import br.com.seldetra.ts.base.Carimbador;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoX509Repositorio;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import com.google.common.cache.LoadingCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class AssinadorPDFService {

  private static Logger LOGGER = LoggerFactory.getLogger(AssinadorPDFService.class);
  
  private final ContextoComponent contextoComponent;
  
  private final ConfiguracaoDocumentoComponent configuracaoDocumentoComponent;
  
  private final CacheComponent cacheComponent;
  
  /**
   * Holds each ContextoAssinaturaPDF between initialization and finalization, keyed by the nonce
   * returned to the client. Values are typed Object, so finalization checks the type before
   * casting.
   */
  private final LoadingCache<String, Object> cacheContext;
  
  private final PDDEService pddeService;
  
  @Autowired
  public AssinadorPDFService(final ContextoComponent contextoComponent,
      final ConfiguracaoDocumentoComponent configuracaoDocumentoComponent,
      final CacheComponent cacheComponent, LoadingCache<String, Object> cacheContext, PDDEService pddeService) {
    this.contextoComponent = contextoComponent;
    this.configuracaoDocumentoComponent = configuracaoDocumentoComponent;
    this.cacheComponent = cacheComponent;
    this.cacheContext = cacheContext;
    this.pddeService = pddeService;
  }
  
  /**
   * Signs one document on the server. The password is decoded, the signer's PKCS#12 is opened, and
   * its first certificate drives both the visible appearance and the signing context. The result
   * carries no nonces, because no two-call flow is involved.
   */
  public ResultadoOperacaoAssinaturaDTO assinar(AssinaturaPKCS12PDF assinaturaPKCS12PDF, 
      String senhaBase64, ConfiguracaoImagemDTO confImg, ConfiguracaoTextoDTO confTexto,
      InputStream documento, InputStream imagem) throws IOException, ExcecaoSigner, 
      ExcecaoX509Repositorio, ExcecaoCertificado, ExcecaoTS, CertificateEncodingException, ExcecaoX509UtilCalcularHash {
    long inicio = System.currentTimeMillis();
    LOGGER.info("Requisição com parâmetros: [" + assinaturaPKCS12PDF.toString() + "]");
    String senha = null;
    try {
      // The decoded bytes become a String in the platform default charset. Any decoding failure
      // becomes a 400 with the password message key.
      senha = new String(Base64.decode(senhaBase64));
    } catch (Exception e) {
      throw new HubException("excecao.hub.decodificar.senha", HttpStatus.BAD_REQUEST);
    }
    CertificadoPkcs12 certificadoPkcs12 = cacheComponent.getCertificadoPkcs12(assinaturaPKCS12PDF.getSignatario());
    List<InputStream> documentos = new ArrayList<InputStream>();
    documentos.add(documento);
    // The repository is also handed to the ContextoAssinador below, so the same opened PKCS#12
    // provides both the certificate and the signing key material.
    RepositorioArquivo repositorioArquivo = new RepositorioArquivo(TipoRepositorioArquivo.PKCS12,
        new ByteArrayInputStream(certificadoPkcs12.getEncoded()), senha,
        true);
    // Only the first certificate is used. An empty list makes List.get(0) throw
    // IndexOutOfBoundsException.
    X509Certificado x509Certificado = repositorioArquivo.getTodosCertificados().get(0);
    LOGGER.info("Certificado digital do signátario: " + getInformacoesSignatario(x509Certificado));
    ConfiguracaoDocumento configuracaoDocumento = 
        configuracaoDocumentoComponent.configurarDocumentoPDF(imagem, confImg, confTexto, x509Certificado.getX509Certificate().getEncoded());
    // The certificate is encoded once for the appearance and again for the context. Both receive
    // the same DER bytes.
    ContextoAssinaturaPDF contexto = contextoComponent.configurarContextoPDF(x509Certificado.getX509Certificate().getEncoded(),
        documentos, configuracaoDocumento, assinaturaPKCS12PDF.getPerfil(), assinaturaPKCS12PDF.getAlgoritmoHash());
    contexto.setCertificado(x509Certificado);
    Assinador assinador = null;
    ContextoAssinador contextoAssinador = new ContextoAssinador();
    contextoAssinador.setRepositorio(repositorioArquivo);
    
    List<InputStream> assinaturas = null;
    // COMPLETA, CARIMBO, ADRT, ADRV, ADRC and ADRA need timestamp authorities set before the
    // Assinador is built. Apart from that step, both branches sign the same way.
    Perfil perfil = contexto.getPerfilPolitica();
    if (perfil == Perfil.COMPLETA || perfil == Perfil.CARIMBO || perfil == Perfil.ADRT ||
        perfil == Perfil.ADRV || perfil == Perfil.ADRC || perfil == Perfil.ADRA) {
      Set<Carimbador> carimbadors = pddeService.obtemCarimbadoras();
      contextoAssinador.setCarimbadoras(carimbadors);
      assinador = new Assinador(contextoAssinador);
      assinaturas = assinador.assinar(contexto);
    }else {
      assinador = new Assinador(contextoAssinador);
      assinaturas = assinador.assinar(contexto);
    }
    long fim = System.currentTimeMillis();
    // Converting milliseconds to milliseconds leaves the value unchanged, so an elapsed time of
    // 1500 is logged as "1500ms".
    LOGGER.debug("Tempo de geração assinatura PKCS12: " + TimeUnit.MILLISECONDS.convert((fim-inicio), TimeUnit.MILLISECONDS) + "ms");
    return contextoComponent.getResultadoOperacaoAssinaturaDTO(assinaturas, null);
  }
  
  /**
   * First call of the two-call flow. Only the client's public certificate is needed here, since
   * the private-key operation happens on the client. The response carries one digest per document
   * and a nonce that finalizarAssinaturaPkcs1 needs in order to find this context again.
   */
  public InicializarAssinaturaPkcs1Response inicializarAssinaturaPkcs1(InicializarAssinaturaPkcs1RequestPDF request,
      List<InputStream> documentos, InputStream imagem, ConfiguracaoImagemDTO configuracaoImagem, 
      ConfiguracaoTextoDTO configuracaoTexto) throws ExcecaoCertificado, ExcecaoPDF {

    // Preparando o contexto para gerar a assinatura PKCS#1
    LOGGER.info("Requisição com parâmetros: [" + request.toString() + "]");
    long inicio = System.currentTimeMillis();
    byte[] certEncoded = null;
    try {
      // A certificate that is not valid Base64 is rejected with a 400 before any PDF work starts.
      certEncoded = Base64.decode(request.getCertificado());
    }catch(Exception e) {
      throw new HubException("excecao.hub.decodicar.certificado", HttpStatus.BAD_REQUEST);
    }
    ConfiguracaoDocumento configuracaoDocumento = 
        configuracaoDocumentoComponent.configurarDocumentoPDF(imagem, configuracaoImagem, configuracaoTexto, certEncoded);
    ContextoAssinaturaPDF contexto = contextoComponent.configurarContextoPDF(certEncoded,
        documentos, configuracaoDocumento, request.getPerfil(), request.getAlgoritmoHash());
    LOGGER.info("Certificado digital do signátario: " + getInformacoesSignatario(contexto.getCertificado()));
    String nonce = GeradorNonce.getNonce().toString();
    // The context must be stored under the nonce before the response is returned, because
    // finalization can only find it through this key.
    cacheContext.put(nonce, contexto);
    InicializarAssinaturaPkcs1Response inicializarAssinaturaPkcs1Response = createInicializarAssinaturaPkcs1Response(contexto, request, nonce);
    long fim = System.currentTimeMillis();
    LOGGER.debug("Tempo de inicialização da assinatura: " + TimeUnit.MILLISECONDS.convert((fim-inicio), TimeUnit.MILLISECONDS) + "ms");
    return inicializarAssinaturaPkcs1Response;
  }
  
  /**
   * Second call of the two-call flow. The cached context is looked up by nonce, the encrypted
   * digests are attached, and the PDFs are completed. The entry is invalidated only after
   * finalizing succeeds, so if finalizing throws, the entry stays cached under the same nonce.
   */
  public ResultadoOperacaoAssinaturaDTO finalizarAssinaturaPkcs1(FinalizarAssinaturaPkcs1Request request) 
      throws InterruptedException, ExecutionException, IOException, ExcecaoX509UtilCalcularHash, TimeoutException, ExcecaoTS, ExcecaoPDF {
    LOGGER.info("Requisição com os parâmetros: [" + request.toString() + "]");
    long inicio = System.currentTimeMillis();
    Object cachedObject = null;
    try {
      // LoadingCache.get runs the cache's loader for an absent key. A loader failure arrives as
      // ExecutionException and is turned into the same 400 as a wrong type.
      cachedObject = cacheContext.get(request.getNonce());
      // instanceof is also false for null, so a null value is rejected here too.
      if (!(cachedObject instanceof ContextoAssinaturaPDF)) {
        throw new HubException("excecao.hub.contexto.cache", HttpStatus.BAD_REQUEST);
      }
    }catch(ExecutionException e) {
      throw new HubException("excecao.hub.contexto.cache", HttpStatus.BAD_REQUEST);
    }
    ContextoAssinaturaPDF contexto = (ContextoAssinaturaPDF) cachedObject;
    ResultadoOperacaoAssinaturaDTO documentosAssinados = createResultadoOperacaoAssinaturaDTO(contexto, request);
    // Removing the entry after use means a second finalization with the same nonce no longer finds
    // this context.
    cacheContext.invalidate(request.getNonce());
    long fim = System.currentTimeMillis();
    LOGGER.debug("Tempo de finalização da assinatura: " + TimeUnit.MILLISECONDS.convert((fim-inicio), TimeUnit.MILLISECONDS) + "ms");
    return documentosAssinados;
  }
  
  /**
   * Pairs each digest from the framework with the request nonce at the same index. For example,
   * three documents and two nonces fail at i=2 with the nonce mismatch 400. Extra nonces are
   * ignored.
   */
  private InicializarAssinaturaPkcs1Response createInicializarAssinaturaPkcs1Response(ContextoAssinaturaPDF contexto,
      InicializarAssinaturaPkcs1RequestPDF request, String nonce) throws ExcecaoPDF {
    AssinadorFramework assinadorFramework = new AssinadorFramework();
    List<byte[]> retornoInicializacao = assinadorFramework.inicializarAssinatura(contexto);
    List<AssinaturaInicializada> assinaturasInicializadas = new ArrayList<AssinaturaInicializada>();
    for (int i = 0; i < retornoInicializacao.size(); i++) {
      AssinaturaInicializada assinaturaInicializada = new AssinaturaInicializada();
      // Digests are returned Base64-encoded, and the client is expected to encrypt them in the
      // same order.
      assinaturaInicializada.setMessageDigest(new String(Base64.encode(retornoInicializacao.get(i))));
      try {
        assinaturaInicializada.setNonce(request.getNonces().get(i));
      }catch(Exception e) {
        throw new HubException("excecao.hub.nonce.diferente", HttpStatus.BAD_REQUEST);
      }
      assinaturasInicializadas.add(assinaturaInicializada);
    }
    
    InicializarAssinaturaPkcs1Response response = new InicializarAssinaturaPkcs1Response();
    response.setAssinaturasInicializadas(assinaturasInicializadas);
    response.setAlgoritmoHash(request.getAlgoritmoHash());
    response.setFormatoDadosEntrada(request.getFormatoDadosEntrada());
    response.setFormatoDadosSaida(request.getFormatoDadosSaida());
    response.setPerfil(request.getPerfil());
    // A PBAD profile is reported as "PADES" and a basic one as "PDF". Any other profile leaves the
    // standard unset.
    if (contexto.getPerfilPolitica().isPBAD()) {
      response.setPadrao("PADES");
    }else if (contexto.getPerfilPolitica().isBasica()) {
      response.setPadrao("PDF");
    }
    response.setNonce(nonce);
    return response;
  }
  
  /**
   * Decodes the encrypted digests in request order and collects their nonces in a parallel list,
   * so output order matches input order. The digests are set as signature blocks on the cached
   * context before finalizing.
   */
  private ResultadoOperacaoAssinaturaDTO createResultadoOperacaoAssinaturaDTO(ContextoAssinaturaPDF contexto,
      FinalizarAssinaturaPkcs1Request request) throws InterruptedException, ExecutionException, TimeoutException, ExcecaoTS, ExcecaoPDF, IOException, ExcecaoX509UtilCalcularHash {
    List<byte[]> messageDigestsCifrados = new ArrayList<byte[]>();
    List<String> nonces = new ArrayList<String>();
    for (AssinaturaPkcs1 assinaturaPkcs1 : request.getAssinaturasPkcs1()) {
      byte[] decode = null;
      try {
        // Any encrypted value that is not valid Base64 aborts the whole batch with a 400, before
        // any document is finalized.
        decode = Base64.decode(assinaturaPkcs1.getCifrado());
      }catch(Exception e) {
        throw new HubException("excecao.hub.decodificar.cifrado", HttpStatus.BAD_REQUEST);
      }
      messageDigestsCifrados.add(decode);
      nonces.add(assinaturaPkcs1.getNonce());
    }
    AssinadorFramework assinadorFramework = null;    
    contexto.setBlocosDeAssinaturas(messageDigestsCifrados);
    Perfil perfil = contexto.getPerfilPolitica();
    List<InputStream> arquivosAssinados;
    if (perfil == Perfil.COMPLETA || perfil == Perfil.CARIMBO || perfil == Perfil.ADRT ||
        perfil == Perfil.ADRV || perfil == Perfil.ADRC || perfil == Perfil.ADRA) {
      // For timestamp profiles, more than 100 signatures are sent to PDDEService with the decoded
      // digests. With 101 the service is used; with 100 they are finalized locally with the
      // authorities it supplies.
      if (request.getAssinaturasPkcs1().size() > 100) {
        arquivosAssinados = pddeService.finalizarAssinatura(contexto, messageDigestsCifrados);
      }else {
        ContextoAssinador c = new ContextoAssinador();
        c.setCarimbadoras(pddeService.obtemCarimbadoras());
        assinadorFramework = new AssinadorFramework(c);
        arquivosAssinados = assinadorFramework.finalizarAssinatura(contexto);
      }
    }else {
      // Profiles without a timestamp are finalized with a framework that has no authorities
      // configured.
      assinadorFramework = new AssinadorFramework();
      arquivosAssinados = assinadorFramework.finalizarAssinatura(contexto);
    }
    return contextoComponent.getResultadoOperacaoAssinaturaDTO(arquivosAssinados, nonces);
  }

  /**
   * Timestamps documents without any signer. A null certificate goes to the appearance setup, the
   * context is built with nulls, and each stream is added in list order. The timestamp is then
   * added through Completador using authorities from PDDEService.
   */
  public Object carimbarPDF(ConfiguracaoImagemDTO confImagemDTO, ConfiguracaoTextoDTO conftextoDTO,
      List<InputStream> documentos, InputStream imagem, InputStream imagemFundo,
      String algoritmoHash, String retorno) throws ExcecaoSigner, ExcecaoTS, IOException, ExcecaoX509UtilCalcularHash {
    LOGGER.info("Requisição com os parâmetros: [algoritmoHash=" + algoritmoHash + ",retorno=" + retorno + "]");
    AlgoritmoHash algoritmoHashEnum;
    try {
      // valueOf needs the exact enum constant name. A null or unknown name throws, and this
      // becomes a 400 naming the 'algoritmoHash' field.
      algoritmoHashEnum = AlgoritmoHash.valueOf(algoritmoHash);
    }catch(Exception e) {
      throw new HubException("excecao.hub.algoritmo.hash", HttpStatus.BAD_REQUEST, "'algoritmoHash'");
    }
    ConfiguracaoDocumento configuracaoDocumento = configuracaoDocumentoComponent.configurarDocumentoPDF(imagem, confImagemDTO, conftextoDTO, null);
    ContextoAssinaturaPDF contextoAssinaturaPDF = new ContextoAssinaturaPDF(null,null);
    contextoAssinaturaPDF.addConfiguracaoDocumento(configuracaoDocumento);
    contextoAssinaturaPDF.setAlgoritmoHash(algoritmoHashEnum);
    for (InputStream doc : documentos) {
      contextoAssinaturaPDF.addConteudo(doc);
    }
    ContextoAssinador assinador = new ContextoAssinador();
    Set<Carimbador> carimbadors = pddeService.obtemCarimbadoras();
    assinador.setCarimbadoras(carimbadors);
    Completador completador = new Completador(assinador);
    List<InputStream> carimbados = completador.adicionarCarimboDeDocumento(contextoAssinaturaPDF);
    return getRetornoRequisicao(retorno, carimbados);
  }
  
  /**
   * When returnType equals "base64" (case ignored), each stream is read fully and returned as raw
   * byte arrays in the same order. No encoding happens in this method. Any other value returns the
   * DTO. A null returnType throws NullPointerException, because equalsIgnoreCase is called on it.
   */
  private Object getRetornoRequisicao(String returnType, List<InputStream> inputStreams) throws IOException, ExcecaoX509UtilCalcularHash {
    if (returnType.equalsIgnoreCase("base64")) {
      final List<byte[]> retornoAssinatura = new ArrayList<byte[]>();
      for (InputStream stream : inputStreams) {
        retornoAssinatura.add(IOUtils.toByteArray(stream));
      }
      return retornoAssinatura;
    }else {
      return contextoComponent.getResultadoOperacaoAssinaturaDTO(inputStreams, null);
    }
  }
  
  /**
   * Builds a multi-line log text from the certificate's subject CN, issuer CN and validity start
   * and end. Each field starts on its own line.
   */
  private String getInformacoesSignatario(X509Certificado x509Certificado) {
    StringBuilder texto = new StringBuilder();
    texto.append("\nTitular: " + x509Certificado.getAssuntoCNFormatado());
    texto.append("\nEmissor: " + x509Certificado.getEmissorCN());
    texto.append("\nValido de: ");
    texto.append(x509Certificado.getDataInicio());
    texto.append(" ate ");
    texto.append(x509Certificado.getDataTermino());
    return texto.toString();
  }
}

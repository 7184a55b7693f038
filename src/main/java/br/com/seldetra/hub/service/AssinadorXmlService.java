package br.com.seldetra.hub.service;

import br.com.seldetra.hub.cache.CacheComponent;
import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.exception.KMSCompartimentoException;
import br.com.seldetra.hub.model.AssinaturaInicializada;
import br.com.seldetra.hub.model.AssinaturaKMS;
import br.com.seldetra.hub.model.AssinaturaKMSDTO;
import br.com.seldetra.hub.model.AssinaturaPkcs1;
import br.com.seldetra.hub.model.CertificadoKMS;
import br.com.seldetra.hub.model.ChaveUsuario;
import br.com.seldetra.hub.model.ConfiguracaoAssinaturaXmlDTO;
import br.com.seldetra.hub.model.ConfiguracaoNodoDTO;
import br.com.seldetra.hub.model.Hash;
import br.com.seldetra.hub.model.LoteRequisicaoKMS;
import br.com.seldetra.hub.model.LoteRetornoKMS;
import br.com.seldetra.hub.model.TipoCredencialKMS;
import br.com.seldetra.hub.request.FinalizarAssinaturaPkcs1Request;
import br.com.seldetra.hub.request.InicializarAssinaturaPkcs1RequestXML;
import br.com.seldetra.hub.response.InicializarAssinaturaPkcs1Response;
import br.com.seldetra.hub.service.component.ContextoComponent;
import br.com.seldetra.hub.util.EncoderUtil;
import br.com.seldetra.hub.util.GeradorNonce;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.assinatura.framework.AssinadorFramework;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Classe que gerencia a assinatura de Xml
 */
@Service
public class AssinadorXmlService {
	/**
	 * Shared by every request; the service holds no per-request state in fields, only in
	 * cacheContext.
	 */
	private static Logger LOGGER = LoggerFactory.getLogger(AssinadorXmlService.class);

	private final ContextoComponent contextoComponent;
	private final PDDEService pddeService;
	private final KMSService kmsService;
	private final CacheComponent cache;

	/**
	 * Holds each A1/A3 signing context from initialization until finalization, keyed by the nonce
	 * returned to the client.
	 */
	@Resource(name = "cacheContext")
	private LoadingCache<String, Object> cacheContext;

	@Autowired
	public AssinadorXmlService(ContextoComponent contextoComponent, PDDEService pddeService, KMSService kmsService, CacheComponent cache) {
		this.contextoComponent = contextoComponent;
		this.pddeService = pddeService;
		this.kmsService = kmsService;
		this.cache = cache;
	}

	/**
	 * Realiza a inicialização da assinatura XML utilizando um certificado A1 ou A3
	 * 
	 * @param request             : Objeto contendo as configurações para assinar de um Xml utilizando Certificado A1 ou A3
	 * @param confAssinatura      : configurações assinatura, as quais sobrescrevem definições de properties e valores default da regra de negócio
	 * @param confNodo            : configuração de assinatura de nodo específico, sobrescrevendo o assinado e a configuração de assinatura
	 * @return {@link InicializarAssinaturaPkcs1Response} : contendo os valores necessários para realizar a finalização da assinatura
	 * @throws ExcecaoCertificado 
	 * @throws ExcecaoSigner 
	 */
	public InicializarAssinaturaPkcs1Response inicializarAssinaturaPkcs1(InicializarAssinaturaPkcs1RequestXML request, List<InputStream> documentos, ConfiguracaoAssinaturaXmlDTO confAssinatura,  ConfiguracaoNodoDTO confNodo)
			throws ExcecaoCertificado, ExcecaoSigner {
		LOGGER.info("Requisição com os parâmetros: " + request.toString() + "]");
		LOGGER.info("ConfiguracaoAssinatura: [" + confAssinatura + "]");
		if(confNodo != null) {
			LOGGER.info("ConfiguracaoNodo: [" + confNodo.toString() + "]");
		}
		long inicio = System.currentTimeMillis();

		byte[] certEncoded = null;
		try {
			// Any decode failure of the Base64 certificate, whatever its cause, is reported as a
			// 400 with a single message key.
			certEncoded = Base64.decode(request.getCertificado());
		} catch (Exception e) {
			throw new HubException("excecao.hub.decodicar.certificado", HttpStatus.BAD_REQUEST);
		}
		
		ContextoAssinaturaXML contexto = contextoComponent.configuraContextoXML(certEncoded, documentos, request.getPerfil(), request.getAlgoritmoHash(), confAssinatura, confNodo);

		LOGGER.info("Certificado digital do signatário: " + getInformacoesSignatario(contexto.getCertificado()));

		// This server-side nonce is only the cache key. It is separate from the per-document
		// nonces that the client sends in the request.
		String nonce = GeradorNonce.getNonce().toString();

		// The context must be cached before the response is built. The client later returns this
		// nonce to finalizarAssinaturaPkcs1, which looks the context up by it.
		cacheContext.put(nonce, contexto);
		InicializarAssinaturaPkcs1Response inicializarAssinaturaPkcs1Response = createInicializarAssinaturaPkcs1Response(contexto, request, nonce);

		long fim = System.currentTimeMillis();
		
		LOGGER.debug("Tempo de inicialização da assinatura: "
				+ TimeUnit.MILLISECONDS.convert(fim - inicio, TimeUnit.MILLISECONDS) + "ms");

		return inicializarAssinaturaPkcs1Response;
	}

	/**
	 * Cria o objeto InicializarAssinaturaPkcs1Response com os valores necessários para realizar a finalização da assinatura
	 * 
	 * @param contexto {@link ContextoAssinaturaXML} : Contexto de inicialização configurado
	 * @param request  : Objeto contendo definições e parâmetros para a assinatura do Xml
	 * @return {@link InicializarAssinaturaPkcs1Response} : Objeto com os valores necessários para realizar a finalização da assinatura
	 * @throws ExcecaoSigner 
	 */
	private InicializarAssinaturaPkcs1Response createInicializarAssinaturaPkcs1Response(ContextoAssinaturaXML contexto,
			InicializarAssinaturaPkcs1RequestXML request, String nonce) throws ExcecaoSigner {

		AssinadorFramework assinadorFramework = new AssinadorFramework();
		// The framework returns one digest per document to sign. The client signs each one
		// externally and sends the results back in the same order.
		List<byte[]> retornoInicializacao = assinadorFramework.inicializarAssinatura(contexto); 

		List<AssinaturaInicializada> assinaturasInicializadas = new ArrayList<AssinaturaInicializada>();
		// Pairs the i-th digest with the i-th request nonce. If there are fewer nonces than
		// digests, or the nonce list is null, the failure becomes a 400. Extra nonces are ignored.
		for (int i = 0; i < retornoInicializacao.size(); i++) {

			AssinaturaInicializada assinaturaInicializada = new AssinaturaInicializada();
			assinaturaInicializada.setMessageDigest(new String(Base64.encode(retornoInicializacao.get(i))));
			try {
				assinaturaInicializada.setNonce(request.getNonces().get(i));
			} catch (Exception e) {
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
		
		// The standard is set only for PBAD or basic profiles. For any other profile the response
		// carries no padrao.
		if(contexto.getPerfilPolitica().isPBAD())  {
			response.setPadrao("XADES");
		}
		else if(contexto.getPerfilPolitica().isBasica()) {
			response.setPadrao("XMLDsig");
		}

		response.setNonce(nonce);

		return response;
	}

	/** Realiza a finalização da assinatura XML utilizando um certificado A1 ou A3
	 * 
	 * @param request : Objeto contendo as informações provenientes da inicialização da assinatura
	 * @return {@link List<InputStream} : Lista contendo os streams que constituem o resultado da operação de assinatura
	 * @throws ExcecaoTS
	 * @throws IOException
	 * @throws ExcecaoX509UtilCalcularHash
	 * @throws ExcecaoSigner 
	 */
	public List<InputStream> finalizarAssinaturaPkcs1(FinalizarAssinaturaPkcs1Request request)
			throws ExcecaoTS, IOException, ExcecaoX509UtilCalcularHash, ExcecaoSigner {
		LOGGER.info("Requisição com os parâmetros: [" + request.toString() + "]");

		long inicio = System.currentTimeMillis();

		Object cachedObject;
		try {
			// Any cached value that is not a ContextoAssinaturaXML is rejected with the same 400
			// as a loader failure.
			cachedObject = cacheContext.get(request.getNonce());

			if (!(cachedObject instanceof ContextoAssinaturaXML)) {
				throw new HubException("excecao.hub.contexto.cache", HttpStatus.BAD_REQUEST);
			}
		} catch (ExecutionException e) {
			throw new HubException("excecao.hub.contexto.cache", HttpStatus.BAD_REQUEST);
		}
		
		ContextoAssinaturaXML contexto = (ContextoAssinaturaXML) cachedObject;
		
		List<InputStream> documentosAssinados = createResultadoOperacaoAssinaturaDTO(contexto, request);
		
		// The entry is removed only after the signed documents are built. A finalization that
		// throws leaves the context cached under the same nonce.
		cacheContext.invalidate(request.getNonce());

		long fim = System.currentTimeMillis();
		LOGGER.debug("Tempo de finalização da assinatura: "
				+ TimeUnit.MILLISECONDS.convert(fim - inicio, TimeUnit.MILLISECONDS) + "ms");

		return documentosAssinados;
	}

	/**
	 * Método responsável pela construção do objeto de resposta ao realizar uma operação de assinatura.
	 * 
	 * Obs.: de acordo com o perfil escolhido: ADR/T, ADR/V, ADR/C, ADR/A, ADR/Completa ou ADR/Carimbo, 
	 * o objeto do assinador framework será instânciado de uma maneira diferente
	 * 
	 * @param contexto {@link ContextoAssinaturaXML} : contexto da assinatura recuperado do cache
	 * @param request  : Objeto contendo os PKCS1 cifrados
	 * 
	 * @return {@code List<InputStream>} documentos assinados
	 * @throws ExcecaoSigner 
	 */
	private List<InputStream> createResultadoOperacaoAssinaturaDTO(ContextoAssinaturaXML contexto, 
			FinalizarAssinaturaPkcs1Request request) throws ExcecaoTS, ExcecaoSigner, IOException, ExcecaoX509UtilCalcularHash {

		// The order of assinaturasPkcs1 must match the order of the digests returned at
		// initialization, because the blocks are handed to the framework positionally.
		List<byte[]> messageDigestsCifrados = new ArrayList<>();
		List<String> nonces = new ArrayList<>(); 
		for (AssinaturaPkcs1 assinaturaPkcs1 : request.getAssinaturasPkcs1()) {
			byte[] decode = null;
			try {
				decode = Base64.decode(assinaturaPkcs1.getCifrado());
			} catch (Exception e) {
				throw new HubException("excecao.hub.decodificar.cifrado", HttpStatus.BAD_REQUEST);
			}
			messageDigestsCifrados.add(decode);
			nonces.add(assinaturaPkcs1.getNonce());
		}
		AssinadorFramework assinadorFramework = null;

		// The signed blocks must be in the context before finalizarAssinatura runs.
		contexto.setBlocosDeAssinaturas(messageDigestsCifrados);	

		Perfil perfil = contexto.getPerfilPolitica();

		List<InputStream> arquivosAssinados; 
		// These profiles build the framework with a ContextoAssinador carrying
		// pddeService.obtemCarimbadoras(). Keep this list identical to the one in
		// finalizarAssinaturaKMS so both flows finish a profile the same way.
		if(perfil == Perfil.COMPLETA || perfil == Perfil.CARIMBO ||
				perfil == Perfil.ADRT || perfil == Perfil.ADRV || 
				perfil == Perfil.ADRC || perfil == Perfil.ADRA) {
			ContextoAssinador c = new ContextoAssinador();
			c.setCarimbadoras(pddeService.obtemCarimbadoras());
			assinadorFramework = new AssinadorFramework(c);
			arquivosAssinados = assinadorFramework.finalizarAssinatura(contexto);
		} 
		else {
			assinadorFramework = new AssinadorFramework();
			arquivosAssinados = assinadorFramework.finalizarAssinatura(contexto);
		}

		return arquivosAssinados;
	}

	/**
	 * Método responsável por assinar um Xml utilizando certificado cloud através KMS BRy.
	 * 
	 * @param kmsCredencial		: Credencial usada no acesso ao KMS
	 * @param kmsCredencialTipo	: Tipo da credencial usada no acesso ao KMS
	 * @param tokenCloud		: Token de acesso para obtenção do certificado cloud
	 * @param documentos 		: InputStreams dos documentos a serem assinados
	 * @param assinaturaKMSDTO  : Objeto contendo as configurações para assinar um documento Xml utilizando Certificado Cloud
	 * @param confAssinatura    : configurações da assinatura, as quais sobrescrevem definições de properties e valores default da regra de negócio
	 * @param confNodo 
	 * @return {@link List<InputStream>} : Stream do objeto assinado
	 * @throws ExcecaoCertificado 
	 * @throws ExcecaoX509UtilCalcularHash 
	 * @throws ExcecaoSigner 
	 * @throws ExcecaoTS 
	 * 
	 */
	public List<InputStream> assinarXmlKMS(String kmsCredencial, String kmsCredencialTipo, String tokenCloud, List<InputStream> documentos,
			AssinaturaKMSDTO assinaturaKMSDTO, ConfiguracaoAssinaturaXmlDTO confAssinatura, ConfiguracaoNodoDTO confNodo) 
					throws ExcecaoCertificado, ExcecaoX509UtilCalcularHash, ExcecaoSigner, ExcecaoTS {

		long inicio = System.currentTimeMillis();
		
		// Single-call KMS flow. It initializes, has the KMS produce the PKCS#1 values, and
		// finalizes, all in one request, so the context is never cached.
		TipoCredencialKMS kmsCredencialTipoEnum = TipoCredencialKMS.getFormato(kmsCredencialTipo); 
		CertificadoKMS certificadoKMS = cache.getCertificadoKMS(assinaturaKMSDTO.getSignatario(), tokenCloud, assinaturaKMSDTO.getUuid());
		
		// Unlike the A1/A3 path, a decode failure here is not wrapped in a HubException.
		byte[] certEncoded = Base64.decode(certificadoKMS.getEncoded());
		
		ContextoAssinaturaXML contexto = contextoComponent.configuraContextoXML(certEncoded, documentos, assinaturaKMSDTO.getPerfil(), assinaturaKMSDTO.getAlgoritmoHash(),
				confAssinatura, confNodo);

		LOGGER.info("Inicialização assinatura KMS: {Chave de entidade=" + contexto.getCertificado().getChaveDeEntidade()
				+ ",CN=" + contexto.getCertificado().getAssuntoCNFormatado() + ","
				+ assinaturaKMSDTO.toString() + "}");
		
		LoteRequisicaoKMS lote = new LoteRequisicaoKMS();
		lote.setCodificarAlgoritmo("true");
		lote.setAplicacao("BRy HUB-SDK");
		// The description carries the signatario identifier so the KMS batch can be traced to the
		// key holder.
		lote.setDescricao("Assinatura em 2 passos. Identificador da chave: " + assinaturaKMSDTO.getSignatario());
		// Steps must run in this order. The KMS request needs the hashes from initialization, and
		// finalization needs the KMS response applied to the same context.
		LoteRequisicaoKMS loteRequisicao = inicializarAssinaturaKMS(certEncoded, contexto, lote);
		LoteRetornoKMS loteRetorno = kmsService.gerarPKCS1(kmsCredencial, kmsCredencialTipoEnum.getTipo(), tokenCloud, certificadoKMS.getUuidChave(), loteRequisicao);
		List<InputStream> documentosAssinados = finalizarAssinaturaKMS(contexto, loteRetorno);
		
		
		long fim = System.currentTimeMillis();
		LOGGER.debug("Tempo de geração assinatura KMS: "
				+ TimeUnit.MILLISECONDS.convert(fim - inicio, TimeUnit.MILLISECONDS) + "ms");
		
		LOGGER.info("Finalização assinatura KMS: {Chave de entidade=" + contexto.getCertificado().getChaveDeEntidade()
		+ ",CN=" + contexto.getCertificado().getAssuntoCNFormatado() + ","
		+ assinaturaKMSDTO.toString() + "}");
		return documentosAssinados;
	}

	/**
	 * Método responsável por finalizar a assinatura do Xml via KMS
	 * 
	 * @param contexto   : contexto com configurações da assinatura (perfil, politica, {@link ConfiguracaoAssinatura}, etc)
	 * @param loteRetorno : {@link LoteRetornoKMS} retorno da BRy KMS lista de resposta dos PKCS1
	 * @return documentosAssinados
	 * @throws ExcecaoSigner 
	 */
	private List<InputStream> finalizarAssinaturaKMS(ContextoAssinaturaXML contexto, LoteRetornoKMS loteRetorno) throws ExcecaoTS, ExcecaoSigner {
		List<byte[]> cifrados = new ArrayList<byte[]>();
		// All values of every returned AssinaturaKMS are flattened in order. Their total count and
		// order must match the digests produced by inicializarAssinaturaKMS.
		for (AssinaturaKMS hashCifrado : loteRetorno.getAssinaturas()) {
			for (String valor : hashCifrado.getValores()) {
				cifrados.add(EncoderUtil.decodificarBase64(valor));
			}
		}
		
		contexto.setBlocosDeAssinaturas(cifrados);
		
		AssinadorFramework assinador = null;
		Perfil perfil = contexto.getPerfilPolitica(); 
		
		List<InputStream> retornoAssinatura;
		if(perfil == Perfil.COMPLETA 
				|| perfil == Perfil.CARIMBO
				|| perfil == Perfil.ADRT
				|| perfil == Perfil.ADRV
				|| perfil == Perfil.ADRC
				|| perfil == Perfil.ADRA) {
			ContextoAssinador c = new ContextoAssinador();
			c.setCarimbadoras(pddeService.obtemCarimbadoras());
			assinador = new AssinadorFramework(c);
			retornoAssinatura = assinador.finalizarAssinatura(contexto);
		} else {
			assinador = new AssinadorFramework();
			retornoAssinatura = assinador.finalizarAssinatura(contexto);
		}
		return retornoAssinatura;
	}
	
	/**
	 * Método responsável por inicializar a assinatura do Xml via KMS
	 * 
	 * @param contexto : contexto com configurações da assinatura (perfil, politica, {@link ConfiguracaoAssinatura}, etc)
	 * @param certEncoded : bytes do certificado
	 * @param lote	   : lista de hashes para assinar
	 * @return lote : {@link LoteRequisicaoKMS} lista de hashes para assinar
	 * @throws ExcecaoX509UtilCalcularHash 
	 * @throws ExcecaoSigner 
	 */
	private LoteRequisicaoKMS inicializarAssinaturaKMS(byte[] certEncoded, ContextoAssinaturaXML contexto, LoteRequisicaoKMS lote) throws ExcecaoSigner, ExcecaoX509UtilCalcularHash {
		AssinadorFramework assinadorFramework = new AssinadorFramework();
	
		List<byte[]> retornoInicializacao = assinadorFramework.inicializarAssinatura(contexto);
		// valueOf throws IllegalArgumentException if the context's algorithm name is not an
		// AlgoritmoHash constant.
		AlgoritmoHash algoritmoHash = AlgoritmoHash.valueOf(contexto.getAlgoritmoHashString());
		
		Hash hash = new Hash();
		hash.setAlgoritmo(algoritmoHash.name());
		
		for (byte[] md : retornoInicializacao) {
			// Each initialization output is hashed again before being sent to the KMS, unlike the
			// A1/A3 path, which returns it only Base64-encoded. For example, a 32-byte digest
			// becomes a 44-character Base64 string.
			String hashBase64 = new String(Base64.encode(X509Util.calcularHash(algoritmoHash, md)));
			hash.getValores().add(hashBase64);
		}
		
		// All documents go in one Hash entry, so a single KMS call covers the whole batch.
		lote.getHashes().add(hash);
	
		return lote;
	}
	
	/**
	 * Valida a chave recuperada via identificador da chave
	 * @param request : {@link AssinaturaKMSDTO}
	 * @param chaveUsuario: objeto {@link ChaveUsuario}
	 */
	private void validarChave(AssinaturaKMSDTO request, ChaveUsuario chaveUsuario) {
		// Requires a key for the signatario and a certificate on that key. Either failure raises
		// KMSCompartimentoException.
		if (chaveUsuario == null) {
			throw new KMSCompartimentoException(
					String.format("Nenhuma chave foi encontrada para o cpf (%s) especificado.", request.getSignatario()));
		}

		if (chaveUsuario.getCertificado() == null) {
			throw new KMSCompartimentoException(
					"A chave recuperada vinculada ao compartimento não possui chave pública.");
		}
	}
	
	/**
	 * Obtem informações do signatário
	 * 
	 * @param x509Certificado {@link X509Certificado} : Certificado digital
	 */
	private String getInformacoesSignatario(X509Certificado x509Certificado) {
		// Builds a multi-line text with holder, issuer and validity period, used only for logging.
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

/*
 * Exposes REST endpoints under /v1 for two-step PKCS#1 signing: an inicializar call receives
 * documents and options and returns data from a signing service, and a finalizar call receives the
 * externally produced signatures under a nonce and returns the finished result. CMS requests pass
 * as JSON bodies straight to AssinadorCMSService. PDF and XML initialization take multipart
 * uploads plus JSON strings, which mappers turn into DTOs. Those DTOs pass null checks,
 * DTOValidator and the Base64 format rules before the streams reach AssinadorPDFService or
 * AssinadorXmlService. Every endpoint first checks its License flag, upload streams opened here
 * are closed in finally blocks, and PDF results get HATEOAS self links to
 * ArquivoAssinadoController.
 */
package br.com.seldetra.hub.controller;

import br.com.seldetra.hub.config.component.License;
import br.com.seldetra.hub.controller.mapper.ConfiguracaoAssinaturaXmlMapper;
import br.com.seldetra.hub.controller.mapper.ConfiguracaoImagemMapper;
import br.com.seldetra.hub.controller.mapper.ConfiguracaoNodoMapper;
import br.com.seldetra.hub.controller.mapper.ConfiguracaoTextoMapper;
import br.com.seldetra.hub.controller.mapper.InicializarAssinaturaPkcs1Mapper;
import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.model.AssinaturaFinalizada;
import br.com.seldetra.hub.model.ConfiguracaoAssinaturaXmlDTO;
import br.com.seldetra.hub.model.ConfiguracaoImagemDTO;
import br.com.seldetra.hub.model.ConfiguracaoNodoDTO;
import br.com.seldetra.hub.model.ConfiguracaoTextoDTO;
import br.com.seldetra.hub.model.DocumentoPdfAssinado;
import br.com.seldetra.hub.model.ResultadoOperacaoAssinaturaDTO;
import br.com.seldetra.hub.request.FinalizarAssinaturaPkcs1Request;
import br.com.seldetra.hub.request.InicializarAssinaturaPkcs1Request;
import br.com.seldetra.hub.request.InicializarAssinaturaPkcs1RequestPDF;
import br.com.seldetra.hub.request.InicializarAssinaturaPkcs1RequestXML;
import br.com.seldetra.hub.response.FinalizarAssinaturaPkcs1Response;
import br.com.seldetra.hub.response.InicializarAssinaturaPkcs1Response;
import br.com.seldetra.hub.service.AssinadorCMSService;
import br.com.seldetra.hub.service.AssinadorPDFService;
import br.com.seldetra.hub.service.AssinadorXmlService;
import br.com.seldetra.hub.util.DTOValidator;
import br.com.seldetra.hub.util.DocumentUtil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.validation.Valid;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/v1")
public class AssinadorPKCS1Controller {

	/**
	 * Expected value for every data-format field, compared with equalsIgnoreCase with the constant
	 * on the left. So "BASE64" or "Base64" pass, while a null field fails the check instead of
	 * throwing a NullPointerException.
	 */
	private static final String BASE_64 = "base64";
	private static Logger LOGGER = LoggerFactory.getLogger(AssinadorPKCS1Controller.class);
	
	/**
	 * Handles both CMS steps; the controller passes the JSON request through and returns the
	 * service's response unchanged.
	 */
	@Autowired
	private AssinadorCMSService assinadorCmsService;
	
	/**
	 * Performs PDF initialization, finalization and stamping on streams that this controller opens
	 * and closes around each call.
	 */
	@Autowired
	private AssinadorPDFService assinadorPDFService;
	
	/**
	 * Performs XML initialization and finalization; finalization returns a list of streams that
	 * finalizarAssinaturaPkcs1XML re-encodes into the response.
	 */
	@Autowired
	private AssinadorXmlService assinadorXmlService;
	
	/**
	 * Feature switches read at the start of each endpoint: isCMS, isPDF and isXML gate the
	 * matching routes, and carimbar reuses isPDF with its own message key.
	 */
	@Autowired
	private License license;
	
	@RequestMapping(value = "/pkcs1/assinaturas/acoes/inicializar", method = RequestMethod.POST)
	public ResponseEntity<?> inicializarAssinatura(@Valid
			@RequestBody InicializarAssinaturaPkcs1Request inicializarAssinaturaPkcs1Request) throws ExcecaoX509, IOException, ExcecaoSigner {

		// The license check comes before logging or any service call, so a disabled feature does
		// no work; the HubException carries only a message key.
		if(!license.isCMS()) {
			throw new HubException("excecao.hub.license.cms");
		}
		LOGGER.info("Processo de inicializar assinatura CMS iniciado");
		InicializarAssinaturaPkcs1Response body = assinadorCmsService.inicializarAssinatura(inicializarAssinaturaPkcs1Request);
		LOGGER.info("Processo de inicializar assinatura CMS finalizado");
		return ResponseEntity.status(HttpStatus.OK).body(body);
	}

	@RequestMapping(value = "/pkcs1/assinaturas/acoes/finalizar", method = RequestMethod.POST)
	public ResponseEntity<?> finalizarAssinatura(@Valid
			@RequestBody FinalizarAssinaturaPkcs1Request finalizarAssinaturaPkcs1Request) throws ExcecaoPoliticaAssinatura, ExcecaoCMS, ExcecaoX509, IOException, InterruptedException, ExecutionException, TimeoutException, ExcecaoTS {
		
		if(!license.isCMS()) {
			throw new HubException("excecao.hub.license.cms");
		}
		
		LOGGER.info("Processo de finalizar assinatura CMS iniciado");
		FinalizarAssinaturaPkcs1Response body = assinadorCmsService.finalizarAssinatura(finalizarAssinaturaPkcs1Request);
		LOGGER.info("Processo de finalizar assinatura CMS finalizado");
		return ResponseEntity.status(HttpStatus.OK).body(body);
	}
	
	/**
	 * PDF initialization takes one or more uploaded documents, an optional stamp image and JSON
	 * strings. The mappers below parse those strings rather than Spring binding them.
	 */
	@PostMapping("pdf/pkcs1/assinaturas/acoes/inicializar")
	public ResponseEntity<?> inicializarAssinaturaPkcs1(@Valid @RequestPart("documento") MultipartFile [] documento,
														@RequestPart(value = "imagem", required = false) MultipartFile imagem,
														@RequestParam("dados_inicializar") String dadosInicializar,
														@RequestParam(value = "configuracao_imagem", required = false) String configuracaoImagem,
														@RequestParam(value = "configuracao_texto", required = false) String configuracaoTexto
	) throws IOException, ExcecaoCertificado, ExcecaoPDF {
		
		if(!license.isPDF()) {
			throw new HubException("excecao.hub.license.pdf");
		}
		
		LOGGER.info("Processo de inicializar assinatura PDF iniciado");

		// Documents are validated before logInformacoesEntrada walks them; that method removes the
		// last character of the name list it builds.
		DocumentUtil.validarDocumento(documento);
		logInformacoesEntrada(documento, imagem);
		
		// The mapper turns dados_inicializar into a request object. The null check comes before
		// DTOValidator, so a missing payload becomes a 400 with the dadosinicializar key, and the
		// Base64 format check runs last, after field constraints.
		InicializarAssinaturaPkcs1RequestPDF request = InicializarAssinaturaPkcs1Mapper.makeInicializarAssinaturaPkcs1Request(dadosInicializar);
		validarDadosInicializar(request);
		new DTOValidator<InicializarAssinaturaPkcs1RequestPDF>().validate(request);
		validarFormatosEntradaESaida(request);
		
		// Both optional configurations go through their mapper and DTOValidator unconditionally;
		// what an absent string maps to is decided by the mappers.
		ConfiguracaoImagemDTO confImagemDTO = ConfiguracaoImagemMapper.makeConfiguracaoImagemDTO(configuracaoImagem);
		new DTOValidator<ConfiguracaoImagemDTO>().validate(confImagemDTO);
		
		ConfiguracaoTextoDTO conftextoDTO = ConfiguracaoTextoMapper.makeConfiguracaoTextoDTO(configuracaoTexto);
		new DTOValidator<ConfiguracaoTextoDTO>().validate(conftextoDTO);
		
		// Streams are opened only after all validation passes, so a rejected request opens none of
		// them.
		List<InputStream> documentos = DocumentUtil.getDocumentosStream(documento);
		// The image part is optional, and the service receives null when no image was sent.
		InputStream image = imagem != null ? imagem.getInputStream() : null;
		
		InicializarAssinaturaPkcs1Response response;
		// The finally block closes the image and every document stream whether the service returns
		// or throws, so the service must finish reading them before it returns.
		try {
			response = assinadorPDFService.inicializarAssinaturaPkcs1
				(request, documentos, image, confImagemDTO, conftextoDTO);
		} finally {
		
		if (image != null)
			image.close();
		for(InputStream i : documentos)
			i.close();
		}
		
		LOGGER.info("Processo de inicializar assinatura PDF finalizado");
	
		// The JSON content type is set explicitly with UTF-8 on the 200 response.
		return ResponseEntity.status(HttpStatus.OK)
				.contentType(MediaType.APPLICATION_JSON_UTF8)
				.body(response);
	}

	/**
	 * Gera um texto com o nome dos arquivos de entrada.
	 * 
	 * @param documento
	 * @param imagem
	 */
	private void logInformacoesEntrada(MultipartFile[] documento, MultipartFile imagem) {
		// Builds a line such as Documentos=[a.pdf,b.pdf]. Each name is followed by a comma, giving
		// Documentos=[a.pdf,b.pdf, and deleteCharAt then drops that final comma before the closing
		// bracket is added.
		StringBuilder texto = new StringBuilder();
		texto.append("Documentos=[");
		for(MultipartFile doc : documento) {
			texto.append(doc.getOriginalFilename());
			texto.append(",");
		}
		texto.deleteCharAt(texto.length() - 1);
		texto.append("]");
		LOGGER.info(texto.toString());
		
		// The image name is logged on its own line only when the optional part is present.
		if (imagem != null) {
			LOGGER.info("Imagem=[" + imagem.getOriginalFilename() +"]");
		}
	}
	
	@PostMapping("pdf/pkcs1/assinaturas/acoes/finalizar")
	public ResponseEntity<?> finalizarAssinaturaPkcs1(@RequestBody FinalizarAssinaturaPkcs1Request request)  throws ExecutionException, InterruptedException, IOException, ExcecaoX509UtilCalcularHash, TimeoutException, ExcecaoTS, ExcecaoPDF  {
		
		if(!license.isPDF()) {
			throw new HubException("excecao.hub.license.pdf");
		}
		
		LOGGER.info("Processo de finalizar assinatura PDF iniciado");
		
		// Null and empty nonces both give 400. This check precedes the format check, so a request
		// failing both reports the nonce.
		if (request.getNonce() == null || request.getNonce().isEmpty())
			throw new HubException("excecao.hub.requisicao.nonce", HttpStatus.BAD_REQUEST);
		
		validarFormatoDeDadosFinalizacao(request);
		
		ResultadoOperacaoAssinaturaDTO resultadoOperacao = assinadorPDFService.finalizarAssinaturaPkcs1(request);
		
		// Each signed document gets a self link built by pointing methodOn at
		// ArquivoAssinadoController.getArquivoPdfAssinado with the operation identifier and the
		// document hash, so the client can fetch it from that endpoint.
		for(DocumentoPdfAssinado docAssinado : resultadoOperacao.getDocumentos()) {
			docAssinado.add(
					ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ArquivoAssinadoController.class)
							.getArquivoPdfAssinado(resultadoOperacao.getIdentificador(), docAssinado.getHash()))
							.withSelfRel());
		}
		LOGGER.info("Processo de finalizar assinatura PDF finalizado");
		return ResponseEntity.status(HttpStatus.OK)
				.contentType(MediaType.APPLICATION_JSON_UTF8)
				.body(resultadoOperacao);	
	}
	
	/**
	 * XML initialization follows the PDF flow but has no image part. It requires
	 * configuracao_assinatura, while configuracao_nodo is optional.
	 */
	@PostMapping("xml/pkcs1/assinaturas/acoes/inicializar")
	public ResponseEntity<?> inicializarAssinaturaPkcs1(@Valid @RequestPart("documento") MultipartFile [] documento,
														@RequestParam("dados_inicializar") String dadosInicializar,
														@RequestParam("configuracao_assinatura") String configuracaoAssinatura,
														@RequestParam(value = "configuracao_nodo" , required = false) String configuracaoNodo

	) throws IOException, ExcecaoCertificado, ExcecaoSigner {
		
		if(!license.isXML()) {
			throw new HubException("excecao.hub.license.xml");
		}
		
		LOGGER.info("Processo de inicializar assinatura XML iniciado");

		StringBuilder texto = new StringBuilder();
		for(MultipartFile doc : documento) {
			texto.append("Documentos= [");
			texto.append(doc.getOriginalFilename());
			texto.append(",");
		}
		
		DocumentUtil.validarDocumento(documento);
		
		// The order differs from PDF: the request is null-checked and bean-validated, then the
		// node configuration is validated before the Base64 format check, and the signature
		// configuration last. The first failing step decides the error returned.
		InicializarAssinaturaPkcs1RequestXML request = InicializarAssinaturaPkcs1Mapper.makeInicializarAssinaturaPkcs1RequestXML(dadosInicializar);
		validarDadosInicializar(request);
		new DTOValidator<InicializarAssinaturaPkcs1RequestXML>().validate(request);
		ConfiguracaoNodoDTO confNodo = ConfiguracaoNodoMapper.makeConfiguracaoNodoDTO(configuracaoNodo);
		new DTOValidator<ConfiguracaoNodoDTO>().validate(confNodo);
		validarFormatosEntradaESaida(request);
		ConfiguracaoAssinaturaXmlDTO confAssinatura = ConfiguracaoAssinaturaXmlMapper.makeConfiguracaoAssinaturaXml(configuracaoAssinatura);
		new DTOValidator<ConfiguracaoAssinaturaXmlDTO>().validate(confAssinatura);
		
		// Documents are opened only after every check passes.
		List<InputStream> documentos = DocumentUtil.getDocumentosStream(documento);
		
		
		InicializarAssinaturaPkcs1Response response;
		try {
			response = assinadorXmlService.inicializarAssinaturaPkcs1
				(request, documentos, confAssinatura, confNodo);
		} finally {
		
		// The XML service has finished with these streams when this loop closes them.
		for(InputStream i : documentos)
			i.close();
		}
	
		LOGGER.info("Processo de inicializar assinatura XML finalizado");
		
		return ResponseEntity.status(HttpStatus.OK)
				.contentType(MediaType.APPLICATION_JSON_UTF8)
				.body(response);
	}
	
	/**
	 * XML finalization receives one stream per finished signature from the service and assembles
	 * the response here rather than in the service.
	 */
	@PostMapping("xml/pkcs1/assinaturas/acoes/finalizar")
	public ResponseEntity<?> finalizarAssinaturaPkcs1XML(@RequestBody FinalizarAssinaturaPkcs1Request request) throws ExcecaoTS, ExcecaoSigner, ExcecaoX509UtilCalcularHash, IOException  {
		
		if(!license.isXML()) {
			throw new HubException("excecao.hub.license.xml");
		}
		
		LOGGER.info("Processo de finalizar assinatura XML iniciado");

		// Same nonce rule as the PDF finalizer: null or empty gives 400 before the format check.
		if (request.getNonce() == null || request.getNonce().isEmpty())
			throw new HubException("excecao.hub.requisicao.nonce", HttpStatus.BAD_REQUEST);
		
		validarFormatoDeDadosFinalizacao(request);
		
		List<InputStream> resultadoOperacao = assinadorXmlService.finalizarAssinaturaPkcs1(request);
		
		List<AssinaturaFinalizada> assinaturaFinalizadas = new ArrayList<>();
		// The response echoes the request nonce and perfil and always reports XMLDsig as the
		// standard.
		FinalizarAssinaturaPkcs1Response finalizarAssinaturaPkcs1Response = new FinalizarAssinaturaPkcs1Response();
		finalizarAssinaturaPkcs1Response.setNonce(request.getNonce());
		finalizarAssinaturaPkcs1Response.setPadrao("XMLDsig");
		finalizarAssinaturaPkcs1Response.setPerfil(request.getPerfil());
		
		// Results are paired with the submitted signatures by position. The i-th stream gets the
		// nonce of the i-th entry of getAssinaturasPkcs1, so the service's list must keep that
		// order and be no longer.
		for(int i = 0 ; i<resultadoOperacao.size() ; i++) {
			AssinaturaFinalizada assinaturaFinalizada= new AssinaturaFinalizada();
			// Each stream is read fully and Base64-encoded; for example, the three bytes 0x01 0x02
			// 0x03 become the four characters AQID.
			assinaturaFinalizada.setAssinatura(new String(Base64.encode(IOUtils.toByteArray(resultadoOperacao.get(i)))));
			assinaturaFinalizada.setNonce(request.getAssinaturasPkcs1().get(i).getNonce());
			assinaturaFinalizadas.add(assinaturaFinalizada);
		}
		
		finalizarAssinaturaPkcs1Response.setAssinaturasFinalizadas(assinaturaFinalizadas);
		
		LOGGER.info("Processo de finalizar assinatura XML finalizado");

		return ResponseEntity.status(HttpStatus.OK)
				.contentType(MediaType.APPLICATION_JSON_UTF8)
				.body(finalizarAssinaturaPkcs1Response);	
	}
	/**
	 * Carimba o documento PDF com o texto ou imagem informado no parametro de {@code configuracaoTexto} ou {@code configuracaoImagem}
	 * 
	 * @param documento
	 * @param imagem
	 * @param configuracaoImagem não obrigatorio
	 * @param configuracaoTexto não obrigatorio
	 * @param algoritmoHash
	 * @param retorno se o retorno for link sera retornado o link para baixar o pdf carimbado / 
	 * 				se o retorno for arquivo o corpo da resposta será o pdf carimbado
	 */
	@PostMapping("/pdf/carimbar")
	public Object carimbarPDF(@Valid @RequestPart("documento") MultipartFile [] documento,
														@RequestPart(value = "imagem", required = false) MultipartFile imagem,
														@RequestPart(value = "imagem_fundo", required = false) MultipartFile imagemFundo,
														@RequestParam(value = "configuracao_imagem", required = false) String configuracaoImagem,
														@RequestParam(value = "configuracao_texto", required = false) String configuracaoTexto,
														@RequestParam("algoritmoHash") String algoritmoHash,
														@RequestParam("tipoRetorno") String retorno
														
	) throws IOException, ExcecaoTS, ExcecaoSigner, ExcecaoX509UtilCalcularHash {
		
		// Stamping is gated by the PDF license but reports its own message key, so a stamping
		// refusal is distinguishable from a signing one.
		if(!license.isPDF()) {
			throw new HubException("excecao.hub.license.pdf.carimbo");
		}

		LOGGER.info("Processo de carimbar PDF iniciado");
		DocumentUtil.validarDocumento(documento);
		logInformacoesEntrada(documento, imagem);
		ConfiguracaoImagemDTO confImagemDTO = ConfiguracaoImagemMapper.makeConfiguracaoImagemDTO(configuracaoImagem);
		new DTOValidator<ConfiguracaoImagemDTO>().validate(confImagemDTO);
		ConfiguracaoTextoDTO conftextoDTO = ConfiguracaoTextoMapper.makeConfiguracaoTextoDTO(configuracaoTexto);
		new DTOValidator<ConfiguracaoTextoDTO>().validate(conftextoDTO);
		
		// The documents, the optional stamp image and the optional background image are opened
		// only after validation; the finally block closes each one that is not null.
		List<InputStream> documentos = DocumentUtil.getDocumentosStream(documento);
		
		InputStream image = imagem != null ? imagem.getInputStream() : null;
		InputStream fundo = imagemFundo != null ? imagemFundo.getInputStream() : null;
		Object carimbado;
		try {
			// The service returns Object because the shape of its result depends on tipoRetorno.
			// algoritmoHash and retorno are passed on without checks here.
			carimbado = assinadorPDFService.carimbarPDF(confImagemDTO, conftextoDTO, documentos, image, fundo, algoritmoHash, retorno);
		} finally {
			if (image != null)
				image.close();
			if (fundo != null)
				fundo.close();
			for(InputStream i : documentos)
				i.close();
		}
		// Runs after the streams are closed, so only the returned result is post-processed.
		Object configuraRetorno = configuraRetorno(carimbado);
		LOGGER.info("Processo de carimbar PDF finalizado");
		return configuraRetorno;
	}
	
	/**
	 * Adds download self links when the stamping result is a ResultadoOperacaoAssinaturaDTO, as
	 * the PDF finalizer does. Any other object, such as the PDF content the javadoc describes for
	 * the arquivo return type, is returned untouched for Spring to write.
	 */
	private Object configuraRetorno(Object bytes) {
		if(bytes instanceof ResultadoOperacaoAssinaturaDTO) {
			ResultadoOperacaoAssinaturaDTO conertido = (ResultadoOperacaoAssinaturaDTO) bytes;
			for(DocumentoPdfAssinado docAssinado : conertido.getDocumentos()) {
				docAssinado.add(ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ArquivoAssinadoController.class)
						.getArquivoPdfAssinado(conertido.getIdentificador(), docAssinado.getHash()))
						.withSelfRel());
			}
			return conertido;
		}
		return bytes;
	}

	/** Método que verifica o formato de dados da requisiçao de finalização de assinatura
	 *  
	 * @param requestFinalizacao
	 */
	private void validarFormatoDeDadosFinalizacao(FinalizarAssinaturaPkcs1Request requestFinalizacao) {
		// A null or non-Base64 formatoDeDados gives 400. Both the PDF and XML finalizers use this
		// check, although its message key names pdf.
		if (!BASE_64.equalsIgnoreCase(requestFinalizacao.getFormatoDeDados())) {
			throw new HubException("excecao.hub.pdf.formato.dados", HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Método que valida os formatos de dados de entrada e saída para assinatura PDF 
	 * 
	 * @param request
	 */
	private void validarFormatosEntradaESaida(InicializarAssinaturaPkcs1RequestPDF request) {
		// Input is checked before output, so a request with both wrong reports the input error.
		// Only the input error passes Base64 as a message argument.
		if (!BASE_64.equalsIgnoreCase(request.getFormatoDadosEntrada())) {
			throw new HubException("excecao.hub.inicializar.formato.entrada", HttpStatus.BAD_REQUEST, "Base64");
		}
		
		if (!BASE_64.equalsIgnoreCase(request.getFormatoDadosSaida())) {
			throw new HubException("excecao.hub.inicializar.formato.saida", HttpStatus.BAD_REQUEST);
		}
	}
	
	/**
	 * Método que valida os formatos de dados de entrada e saída para assinatura XML 
	 * 
	 * @param request
	 */
	private void validarFormatosEntradaESaida(InicializarAssinaturaPkcs1RequestXML request) {
		// Same rules as the PDF overload; Java selects the overload from the request's static
		// type.
		if (!BASE_64.equalsIgnoreCase(request.getFormatoDadosEntrada())) {
			throw new HubException("excecao.hub.inicializar.formato.entrada", HttpStatus.BAD_REQUEST, "Base64");
		}
		
		if (!BASE_64.equalsIgnoreCase(request.getFormatoDadosSaida())) {
			throw new HubException("excecao.hub.inicializar.formato.saida", HttpStatus.BAD_REQUEST);
		}
	}
	
	/**
	 * Método que valida o campo de dados de inicialização para assinatura PDF
	 * @param request
	 */
	private void validarDadosInicializar(InicializarAssinaturaPkcs1RequestPDF request) {
		// A null request means the mapper produced nothing from dados_inicializar. Rejecting it
		// with 400 keeps DTOValidator and the format getters from receiving null.
		if (request == null) {
			throw new HubException("excecao.hub.pdf.campo.dadosinicializar", HttpStatus.BAD_REQUEST);
		}
	}
	
	/**
	 * Método que valida o campo de dados de inicialização para assinatura XML
	 * @param request
	 */
	private void validarDadosInicializar(InicializarAssinaturaPkcs1RequestXML request) {
		// The XML overload reuses the pdf message key, so clients see the same error on both
		// routes.
		if (request == null) {
			throw new HubException("excecao.hub.pdf.campo.dadosinicializar", HttpStatus.BAD_REQUEST);
		}
	}
}

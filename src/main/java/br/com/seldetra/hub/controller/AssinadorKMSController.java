/*
 * Exposes REST endpoints that sign CMS hashes or files, single or batched PDF documents, and XML
 * documents with keys held in a KMS, whose credential, credential type and auth token arrive as
 * request headers. Each endpoint first checks the matching License flag, then maps JSON string
 * parameters into DTOs, validates them with DTOValidator, opens input streams, delegates to the
 * CMS, KMS or XML service and closes the streams in finally blocks. Results come back as a file
 * attachment or as JSON, and batch PDF results carry links to ArquivoAssinadoController for
 * downloading each signed document.
 */
package br.com.seldetra.hub.controller;

import br.com.seldetra.hub.config.component.License;
import br.com.seldetra.hub.controller.mapper.AssinaturaKMSMapper;
import br.com.seldetra.hub.controller.mapper.ConfiguracaoAssinaturaXmlMapper;
import br.com.seldetra.hub.controller.mapper.ConfiguracaoImagemMapper;
import br.com.seldetra.hub.controller.mapper.ConfiguracaoNodoMapper;
import br.com.seldetra.hub.controller.mapper.ConfiguracaoTextoMapper;
import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.model.AssinaturaFinalizada;
import br.com.seldetra.hub.model.AssinaturaKMSDTO;
import br.com.seldetra.hub.model.ConfiguracaoAssinaturaXmlDTO;
import br.com.seldetra.hub.model.ConfiguracaoImagemDTO;
import br.com.seldetra.hub.model.ConfiguracaoNodoDTO;
import br.com.seldetra.hub.model.ConfiguracaoTextoDTO;
import br.com.seldetra.hub.model.DocumentoPdfAssinado;
import br.com.seldetra.hub.model.ResultadoOperacaoAssinaturaDTO;
import br.com.seldetra.hub.request.AssinaturaHashKMSRequest;
import br.com.seldetra.hub.request.AssinaturaKMSRequest;
import br.com.seldetra.hub.response.AssinaturaHashResponse;
import br.com.seldetra.hub.response.FinalizarAssinaturaPkcs1Response;
import br.com.seldetra.hub.service.AssinadorCMSService;
import br.com.seldetra.hub.service.AssinadorKmsService;
import br.com.seldetra.hub.service.AssinadorXmlService;
import br.com.seldetra.hub.util.DTOValidator;
import br.com.seldetra.hub.util.DocumentUtil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import com.fasterxml.jackson.databind.ObjectMapper;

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
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/v1")
public class AssinadorKMSController {
	
	private static Logger LOGGER = LoggerFactory.getLogger(AssinadorKMSController.class);

	@Autowired
	private AssinadorCMSService cmsService;
	
	@Autowired
	private AssinadorKmsService assinadorKMSService;

	@Autowired
	private AssinadorXmlService assinadorXmlService;
	
	/**
	 * Feature flags checked at the start of each endpoint; a missing flag ends the request with a
	 * HubException before any parsing or signing.
	 */
	@Autowired
	private License license;

	/**
	 * This shares its path and POST with assinarArquivoKms. Spring routes by Content-Type: JSON bodies
	 * come here and multipart bodies go to assinarArquivoKms.
	 */
	@RequestMapping(value = "/kms/assinaturas/", consumes = {
	        MediaType.APPLICATION_JSON_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE }, method = {
	                RequestMethod.POST })
	public ResponseEntity<?> assinarKms (
			@Valid  @RequestHeader(value="kms_credencial") String kmsCredencial,
			 		@RequestHeader(value="kms_credencial_tipo") String kmsCredencialTipo,
			 		@RequestHeader(value="auth_token") String tokenCloud,
			 				@RequestBody AssinaturaHashKMSRequest request) throws ExcecaoX509, ExcecaoSigner, IOException, InterruptedException, ExecutionException, TimeoutException, ExcecaoTS 
			 {
		// Only the CMS flag gates this path; the header values go to the service as received.
		if (!license.isCMS()) {
			throw new HubException("excecao.hub.license.cms");
		}
		LOGGER.info("Iniciado processo de assinatura CMS com KMS");
		// The signer is read from the body and passed separately, while the service also receives
		// the whole request.
		AssinaturaHashResponse response = cmsService.assinarHashKMS(
				request.getSignatario(), kmsCredencial, kmsCredencialTipo, tokenCloud, request);
		LOGGER.info("Finalizado processo de assinatura CMS com KMS");
		return ResponseEntity.status(HttpStatus.OK).body(response);
	}
	
	@RequestMapping(value = "/kms/assinaturas/", consumes = {
	        MediaType.MULTIPART_FORM_DATA_VALUE }, produces = { MediaType.MULTIPART_FORM_DATA_VALUE }, method = {
	                RequestMethod.POST })
	public ResponseEntity<Resource> assinarArquivoKms (
			@Valid  @RequestHeader(value="kms_credencial") String kmsCredencial,
			 		@RequestHeader(value="kms_credencial_tipo") String kmsCredencialTipo,
			 		@RequestHeader(value="auth_token") String tokenCloud,
			 		@RequestPart("arquivo") MultipartFile file,
			 		String requisicao) throws IOException, ExcecaoX509, ExcecaoSigner, InterruptedException, ExecutionException, TimeoutException, ExcecaoTS {
		if (!license.isCMS()) {
			throw new HubException("excecao.hub.license.cms");
		}
		LOGGER.info("Iniciado processo de assinatura CMS com KMS");
		// The options arrive as an unannotated String, which Spring binds from the request
		// parameter named requisicao, and are parsed here with a new ObjectMapper; malformed JSON
		// leaves the method as an IOException.
		AssinaturaKMSRequest req = new ObjectMapper().readValue(requisicao, AssinaturaKMSRequest.class);
		
		// The whole uploaded file is read into memory with getBytes and signed together with the
		// profile, hash algorithm, operation type and uuid from the parsed options.
		byte[] assinatura = cmsService.assinarKMS(req.getSignatario(), kmsCredencial, kmsCredencialTipo, tokenCloud,
				req.getPerfil(), req.getAlgoritmoHash(), file.getBytes(), req.getTipoOperacao(),
				req.getUuid()
				);
		
		Resource recurso = new ByteArrayResource(assinatura );
        
        LOGGER.info("Finalizado processo de assinatura CMS com KMS");
        
		return ResponseEntity.status(HttpStatus.OK)
        		.header("Content-Disposition", "attachment; filename=\"" + recurso.getFilename() + "\"")
                .contentType(MediaType.MULTIPART_FORM_DATA)
                .body(recurso);
	}

	@PostMapping("/pdf/kms/assinaturas")
	public ResponseEntity<?> assinarPDF(@Valid @RequestPart("documento") MultipartFile[] documento,
			@RequestPart(value = "imagem", required = false) MultipartFile imagem,
			@RequestHeader(value = "kms_credencial") String kmsCredencial,
			@RequestHeader(value = "kms_credencial_tipo") String kmsCredencialTipo,
			@RequestHeader(value = "auth_token") String tokenCloud,
			@RequestParam(value = "dados_assinatura") String dadosAssinatura,
			@RequestParam(value = "configuracao_imagem", required = false) String configuracaoImagem,
			@RequestParam(value = "configuracao_texto", required = false) String configuracaoTexto)
					throws IOException, ExcecaoPDF, ExcecaoTS, ExcecaoX509UtilCalcularHash, ExcecaoCertificado {
		if (!license.isPDF()) {
			throw new HubException("excecao.hub.license.pdf");			
		}
		LOGGER.info("Iniciado processo de assinatura PDF com KMS");
		 // Validation runs before the first part is indexed below; only documento[0] is signed
		 // here and any further parts are not read.
		 DocumentUtil.validarDocumento(documento);
		 
		 LOGGER.info("Documento=[" + documento[0].getOriginalFilename() + "]");
		 
		 // Final so the anonymous resource below can return it as the download file name.
		 final String nomeDocumento = documento[0].getOriginalFilename();
		 
		 if (imagem != null)
			 LOGGER.info("Imagem=[" + imagem.getOriginalFilename() + "]");

			 
		// dadosAssinatura is JSON text; a null DTO from the mapper becomes a bad-request error in
		// verificaDadosAssinatura before bean validation runs.
		AssinaturaKMSDTO assinaturaKMSDTO = AssinaturaKMSMapper.makeAssinaturaKMSDTO(dadosAssinatura);
		
		verificaDadosAssinatura(assinaturaKMSDTO);
		
		new DTOValidator<AssinaturaKMSDTO>().validate(assinaturaKMSDTO);

		// Image and text configuration are optional; their mappers receive null when the
		// parameters are absent, and the validator runs on whatever they return.
		ConfiguracaoImagemDTO confImagemDTO = ConfiguracaoImagemMapper.makeConfiguracaoImagemDTO(configuracaoImagem);
		
		new DTOValidator<ConfiguracaoImagemDTO>().validate(confImagemDTO);

		ConfiguracaoTextoDTO conftextoDTO = ConfiguracaoTextoMapper.makeConfiguracaoTextoDTO(configuracaoTexto);	
		
		new DTOValidator<ConfiguracaoTextoDTO>().validate(conftextoDTO);
			
	    // Streams are opened only after all parsing and validation has passed, so a validation
	    // error leaves nothing to close.
	    InputStream doc = documento[0].getInputStream();
	    
	    InputStream image = imagem != null ? imagem.getInputStream() : null;     
	     
	    byte[] assinatura;
	    try {
	    // The service receives the document and optional image streams plus the three DTOs and
	    // returns the signed PDF as bytes.
	    assinatura =  assinadorKMSService.assinarKMS(kmsCredencial, kmsCredencialTipo, tokenCloud,
	    		doc, image,
	    		assinaturaKMSDTO, confImagemDTO, conftextoDTO);
					
	    } finally {
		// The streams are closed once the service has finished, whether or not it succeeded.
		if (image != null)
			image.close();
		
		doc.close();
	    }
		
        // getFilename is overridden so the Content-Disposition header below carries the uploaded
        // document's original name.
        Resource recurso = new ByteArrayResource(assinatura) {
        	@Override
        	public String getFilename() {
        		return nomeDocumento;
        	}
        };
        
        LOGGER.info("Finalizado processo de assinatura PDF com KMS");
        
		return ResponseEntity.status(HttpStatus.OK)
        		.header("Content-Disposition", "attachment; filename=\"" + recurso.getFilename() + "\"")
                .contentType(MediaType.APPLICATION_PDF)
                .body(recurso);

	}
	
	@PostMapping("/pdf/kms/lote/assinaturas")
	public ResponseEntity<?> assinarLotePDF(@Valid @RequestPart("documento") MultipartFile[] documento,
			@RequestPart(value = "imagem", required = false) MultipartFile imagem,
			@RequestHeader(value = "kms_credencial") String kmsCredencial,
			@RequestHeader(value = "kms_credencial_tipo") String kmsCredencialTipo,
			@RequestHeader(value = "auth_token") String tokenCloud,
			@RequestParam(value = "dados_assinatura") String dadosAssinatura,
			@RequestParam(value = "configuracao_imagem", required = false) String configuracaoImagem,
			@RequestParam(value = "configuracao_texto", required = false) String configuracaoTexto)
					throws IOException, ExcecaoPDF, ExcecaoTS, ExcecaoX509UtilCalcularHash, ExcecaoCertificado {
		if (!license.isPDF()) {
			throw new HubException("excecao.hub.license.pdf");			
		}
		LOGGER.info("Iniciado processo de assinatura PDF em lote com KMS");
		
		DocumentUtil.validarDocumento(documento);
		
		// Logs every uploaded document name on one line, and the image name when one was sent.
		logInformacoesEntrada(documento, imagem);
			
		AssinaturaKMSDTO assinaturaKMSDTO = AssinaturaKMSMapper.makeAssinaturaKMSDTO(dadosAssinatura);
		
		verificaDadosAssinatura(assinaturaKMSDTO);
		
		new DTOValidator<AssinaturaKMSDTO>().validate(assinaturaKMSDTO);

		ConfiguracaoImagemDTO confImagemDTO = ConfiguracaoImagemMapper.makeConfiguracaoImagemDTO(configuracaoImagem);
		
		new DTOValidator<ConfiguracaoImagemDTO>().validate(confImagemDTO);

		ConfiguracaoTextoDTO conftextoDTO = ConfiguracaoTextoMapper.makeConfiguracaoTextoDTO(configuracaoTexto);	
		
		new DTOValidator<ConfiguracaoTextoDTO>().validate(conftextoDTO);
		
	    // getDocumentosStream opens the input streams that the finally block below closes.
	    List<InputStream> documentos = DocumentUtil.getDocumentosStream(documento);
	    
	    InputStream image = imagem != null ? imagem.getInputStream() : null;     
	     
	    ResultadoOperacaoAssinaturaDTO resultadoOperacao;
	    try {
	    // The batch result carries an identificador and the signed documents;
	    // ArquivoAssinadoController reads this same type from its cache by that identificador.
	    resultadoOperacao = assinadorKMSService.assinarLoteKMS(kmsCredencial, kmsCredencialTipo, tokenCloud,
	    		documentos, image,
	    		assinaturaKMSDTO, confImagemDTO, conftextoDTO);
	    
		// Each signed document gets a self link to its download endpoint
		for (DocumentoPdfAssinado docAssinado : resultadoOperacao.getDocumentos()) {
			// methodOn records the call on a proxy without running getArquivoPdfAssinado, and
			// linkTo turns it into a URL from the mappings, such as
			// /v1/pdf/operacoes/{identificador}/assinaturas/{hash}.
			docAssinado.add(
					ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ArquivoAssinadoController.class).getArquivoPdfAssinado(resultadoOperacao.getIdentificador(), docAssinado.getHash())).withSelfRel());
		}
				
		} finally {
		// These streams are closed even when signing or link building throws.
		if (image != null)
			image.close();
		
		for (InputStream i : documentos)
			i.close();
		}
		
		documento[0].getInputStream().close();
        
        LOGGER.info("Finalizado processo de assinatura PDF em lote com KMS");
        
        // The response is JSON rather than PDF bytes; clients fetch each signed file through the
        // links added above.
        return ResponseEntity.status(HttpStatus.OK).contentType(MediaType.APPLICATION_JSON_UTF8).body(resultadoOperacao);

	}

	@PostMapping("/xml/kms/assinaturas")
	public ResponseEntity<?> assinarXML(@Valid @RequestPart("documento") MultipartFile documento[],
			@RequestParam("dados_assinatura") String dadosAssinatura,
			@RequestParam("configuracao_assinatura") String configuracaoAssinatura,
			@RequestParam(value = "configuracao_nodo", required = false) String configuracaoNodo,
			@RequestHeader(value = "kms_credencial") String kmsCredencial,
			@RequestHeader(value = "kms_credencial_tipo") String kmsCredencialTipo,
			@RequestHeader(value = "auth_token") String tokenCloud)
					throws ExcecaoCertificado, ExcecaoX509UtilCalcularHash, ExcecaoTS, ExcecaoSigner, IOException {
		if (!license.isXML()) {
			throw new HubException("excecao.hub.license.xml");			
		}
		LOGGER.info("Iniciado processo de assinatura XML com KMS");
		
		DocumentUtil.validarDocumento(documento);
		// Same signing-data handling as the PDF endpoints: map the JSON, reject null, then
		// validate.
		AssinaturaKMSDTO assinaturaKMSDTO = AssinaturaKMSMapper.makeAssinaturaKMSDTO(dadosAssinatura);
		
		verificaDadosAssinatura(assinaturaKMSDTO);
		
		new DTOValidator<AssinaturaKMSDTO>().validate(assinaturaKMSDTO);

		// configuracao_assinatura is required here, unlike the node configuration, whose mapper
		// receives null when it is absent.
		ConfiguracaoAssinaturaXmlDTO confAssinatura = ConfiguracaoAssinaturaXmlMapper.makeConfiguracaoAssinaturaXml(configuracaoAssinatura);
		
		new DTOValidator<ConfiguracaoAssinaturaXmlDTO>().validate(confAssinatura);

		ConfiguracaoNodoDTO confNodo = ConfiguracaoNodoMapper.makeConfiguracaoNodoDTO(configuracaoNodo);
		
		new DTOValidator<ConfiguracaoNodoDTO>().validate(confNodo);
			
	    List<InputStream> documentos = DocumentUtil.getDocumentosStream(documento);
		
	    // Starts as an empty list so the finally block can iterate it even when the service call
	    // throws.
	    List<InputStream> documentosAssinados = new ArrayList<>();
	    // Declared before the try so it is still in scope for the return after the finally block.
	    FinalizarAssinaturaPkcs1Response finalizarAssinaturaPkcs1Response = new FinalizarAssinaturaPkcs1Response();
	    try {
	    documentosAssinados = assinadorXmlService.assinarXmlKMS(kmsCredencial, kmsCredencialTipo, tokenCloud,
	    		documentos, assinaturaKMSDTO, confAssinatura, confNodo);
					
	    List<AssinaturaFinalizada> assinaturaFinalizadas = new ArrayList<>();
	    
	    // The standard is fixed to XMLDsig and the profile is copied from the signing data; no
	    // other response fields are set here.
	    finalizarAssinaturaPkcs1Response.setPadrao("XMLDsig");
	    finalizarAssinaturaPkcs1Response.setPerfil(assinaturaKMSDTO.getPerfil());
	    
		// Each signed stream is read fully and Base64-encoded into its own AssinaturaFinalizada in
		// list order; signed bytes abc become the string YWJj.
		for (int i = 0; i < documentosAssinados.size(); i++) {
			AssinaturaFinalizada assinaturaFinalizada = new AssinaturaFinalizada();
			assinaturaFinalizada.setAssinatura(new String(Base64.encode(IOUtils.toByteArray(documentosAssinados.get(i)))));
			assinaturaFinalizadas.add(assinaturaFinalizada);				
		}
		
		finalizarAssinaturaPkcs1Response.setAssinaturasFinalizadas(assinaturaFinalizadas);
			
	    } finally {
        // The input and signed streams are closed after every result has been encoded, or when
        // signing or encoding fails.
        for (InputStream i : documentos)
        	i.close();
        
        for (InputStream i : documentosAssinados)
        	i.close();
	    }
        
        LOGGER.info("Finalizado processo de assinatura XML com KMS");
        
        return ResponseEntity.status(HttpStatus.OK).contentType(MediaType.APPLICATION_JSON_UTF8).body(finalizarAssinaturaPkcs1Response);
	}
	
	/**
	 * Shared by the PDF, batch PDF and XML endpoints to turn a null signing-data DTO into a
	 * bad-request HubException before DTOValidator is called on it.
	 */
	private void verificaDadosAssinatura(AssinaturaKMSDTO assinaturaKMSDTO) {
		if (assinaturaKMSDTO == null)
			 throw new HubException("excecao.hub.pdf.campo.dadosassinatura", HttpStatus.BAD_REQUEST);
	}
	
	/**
	 * Builds one log line such as Documentos=[a.pdf,b.pdf] by appending each name followed by a
	 * comma, then deleting the last character.
	 */
	private void logInformacoesEntrada(MultipartFile[] documento, MultipartFile imagem) {
		StringBuilder texto = new StringBuilder();
		texto.append("Documentos=[");
		
		for(MultipartFile doc : documento) {
			texto.append(doc.getOriginalFilename());
			texto.append(",");
		}
		
		// Drops the trailing comma
		texto.deleteCharAt(texto.length() - 1);
		texto.append("]");
		
		LOGGER.info(texto.toString());
		
		// The image part is optional, so its name is logged only when it was sent.
		if (imagem != null)
			LOGGER.info("Imagem=[" + imagem.getOriginalFilename() + "]");
	}

	public AssinadorCMSService getCmsService() {
		return cmsService;
	}
	
}

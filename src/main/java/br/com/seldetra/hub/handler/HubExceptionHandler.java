/*
 * Turns exceptions thrown while serving requests into JSON error replies, each an
 * ExceptionResponse carrying an HTTP status code, a message and a message key. Every handler logs
 * the exception first, then builds the response itself or through the shared error helper. For the
 * PDF, CMS and XML signer exceptions, the key is looked up in a per-format set to choose 400 or
 * 500. On a 400 the innermost exception of the same type in the cause chain supplies the reply;
 * otherwise a timestamp-service connection failure, found at a fixed depth in the chain, is
 * checked and may become 401. Out-of-memory conditions close the Spring context and stop the JVM
 * with status 1.
 */
package br.com.seldetra.hub.handler;

import br.com.seldetra.comuns.net.excecoes.ExcecaoAbrirConexao;
import br.com.seldetra.hub.exception.ClienteKMSException;
import br.com.seldetra.hub.exception.ConfiguracaoImagemException;
import br.com.seldetra.hub.exception.FormatoAssinaturaInvalidoException;
import br.com.seldetra.hub.exception.FormatoDadosInvalidoException;
import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.exception.KMSAssinaturaException;
import br.com.seldetra.hub.exception.KMSCompartimentoException;
import br.com.seldetra.hub.exception.PerfilAssinaturaInvalidoException;
import br.com.seldetra.hub.exception.RequisicaoJsonException;
import br.com.seldetra.hub.response.ExceptionResponse;
import br.com.seldetra.hub.util.Mensagens;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.xml.excecoes.ExcecaoXML;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.x509.excecoes.ExcecaoX509;

import com.fasterxml.jackson.core.JsonParseException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.NoHandlerFoundException;

/**
 * Spring applies these handlers to all controllers and picks the one whose declared type is
 * closest to the thrown exception in the class hierarchy, so the Throwable handler below only sees
 * exceptions no other handler here declares.
 */
@ControllerAdvice
public class HubExceptionHandler {

	private static final Logger log = LoggerFactory.getLogger(HubExceptionHandler.class);
	/**
	 * Holds the same key that appears in each of the four bad-request sets below.
	 */
	private static final String AINDA_NAO_VALIDO = "excecao.x509.certificado.ainda.nao.valido";
	/**
	 * Keys of ExcecaoPDF that handlerExcecaoPDF answers with 400; isBadRequest matches them
	 * exactly, so a key not listed here goes on to the timestamp check and then 500. Repeated
	 * entries collapse in the HashSet.
	 */
	private static final Set<String> badRequestPDF = new HashSet<>(Arrays.asList("excecao.signer.pdf.estrutura.documento.nao.pdf",
			"excecao.signer.perfil.ausente", "excecao.signer.pdf.documento.protegido.senha.incorreta", "excecao.signer.algoritmo.ausente",
			"excecao.signer.certificado.ausente", "excecao.signer.proposito.invalido", "excecao.signer.carimbadoras.ausentes",
			"excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado",
			"excecao.signer.pdf.inicializar.documento.ausente", "excecao.signer.pdf.estrutura.documento",
			"excecao.signer.pdf.estrutura.documento.corrompido", "excecao.signer.pdf.imagem.tamanho.invalido",
			"excecao.signer.pdf.inicializar.assinatura.visivel.formato.nao.suportado", "excecao.signer.pdf.imagem.ausente",
			"excecao.signer.pdf.imagem.x", "excecao.signer.pdf.imagem.y", "excecao.signer.pdf.imagem.largura", "excecao.signer.pdf.imagem.altura",
			"excecao.signer.pdf.finalizar.assinaturas.invalidas", "excecao.signer.pdf.finalizar.assinaturas.ausentes",
			"excecao.signer.pdf.documento.ausente", "pagina inexistente", "excecao.signer.algoritmo.hash.ausente",
			"excecao.signer.pdf.inicializar.assinatura.visivel", "excecao.x509.certificado.ainda.nao.valido", "excecao.signer.algoritmoHashNaoCompativel.politica"));

	/**
	 * Keys of ExcecaoCMS that handlerExcecaoCMS answers with 400; only the outer exception's key
	 * is checked against this set.
	 */
	private static final Set<String> badRequestCMS = new HashSet<>(Arrays.asList("excecao.signer.perfil.ausente",
			"excecao.signer.politicaAssinatura.naoAdequadaParaSignatario.filtrandoPor.versao", "excecao.signer.politicaAssinatura.naoAdequadaParaSignatario",
			"excecao.signer.politicaAssinatura.certificadoRaizNaoICP", "excecao.signer.politicaAssinatura.naoAdequadaParaSignatario",
			"excecao.signer.politicaAssinatura.tamanhoChaveSuite", "excecao.signer.cms.finalizar.algoritmo.ausente",
			"excecao.signer.cms.finalizar.assinaturas.ausentes", "excecao.signer.proposito.invalido", "excecao.signer.cms.parser.assinatura",
			"excecao.signer.cms.adicionar.assinatura", "excecao.signer.cms.atributos.assinados", "excecao.signer.parametros.certificadoNulo",
			"excecao.signer.cms.certificados", "excecao.signer.cms.algoritmo.hash.incompativel", "excecao.x509.certificado.decodificacao",
			"excecao.x509.certificado.ainda.nao.valido", "excecao.signer.cms.conteudos.ausentes"));

	/**
	 * Keys of ExcecaoXML that handlerExcecaoXML answers with 400; membership depends only on the
	 * key string, so CMS and X509 keys listed here also count when an ExcecaoXML carries them.
	 */
	private static final Set<String> badRequestXML = new HashSet<>(Arrays.asList("excecao.signer.xml.conteudo",
			"excecao.signer.xml.conteudos.ausentes", "excecao.signer.xades.decodificacao.certificado",
			"excecao.signer.xml.finalizar.assinaturas.ausentes", "excecao.signer.xml.inicializar.documento.incompativel",
			"excecao.signer.xml.inicializar.tipo.incompativeis", "excecao.signer.xml.inicializar.binario.enveloped",
			"excecao.signer.xml.documento.parsing", "excecao.signer.xml.operacao.invalida", "excecao.signer.cms.algoritmo.hash.incompativel",
			"excecao.x509.certificado.decodificacao", "excecao.signer.xml.perfil.invalido", "excecao.x509.certificado.ainda.nao.valido",
			"excecao.signer.xml.inicializar.documento.sem_assinatura", "excecao.signer.xml.formato.invalido.nodo",
			"excecao.signer.xml.nodo.assinar.ausente"));

	/**
	 * Keys for which handlerExcecaoX509 answers 400; any other X509 key gives 500.
	 */
	private static final Set<String> badRequestX509 = new HashSet<>(Arrays.asList("excecao.x509.certificado.senha.invalida",
			"excecao.x509.certificado.decodificacao", "excecao.x509.certificado.ainda.nao.valido"));

	/**
	 * Used by both out-of-memory paths, which pass it to SpringApplication.exit so the context is
	 * closed before the JVM stops.
	 */
	@Autowired
	public ApplicationContext context;
	
	/*
	 * Dados invalidos de requisicao
	 */
	@ExceptionHandler(FormatoDadosInvalidoException.class)
	public ResponseEntity<ExceptionResponse> handleFormatoDadosInvalidos(FormatoDadosInvalidoException e) {
		log.error(e.getMessage(), e);

		// The exception's own message and key reach the client unchanged, with a fixed 400.
		return error(HttpStatus.BAD_REQUEST, e.getMessage(), e.getChave());
	}

	@ExceptionHandler(FormatoAssinaturaInvalidoException.class)
	public ResponseEntity<ExceptionResponse> handleFormatoAssinaturaInvalido(FormatoAssinaturaInvalidoException e) {
		log.error(e.getMessage(), e);
		return error(HttpStatus.BAD_REQUEST, e.getMessage(), e.getChave());
	}

	/*
	 * Erros de configuracao de imagem
	 */
	@ExceptionHandler(ConfiguracaoImagemException.class)
	public ResponseEntity<ExceptionResponse> handleConfiguracaoImagemException(ConfiguracaoImagemException e) {
		log.error(e.getMessage(), e);
		return error(HttpStatus.BAD_REQUEST, e.getMessage(), e.getChave());
	}

	/*
	 * Perfil de assinatura inválido
	 */
	@ExceptionHandler(PerfilAssinaturaInvalidoException.class)
	public ResponseEntity<ExceptionResponse> handlePerfilAssinaturaInvalido(PerfilAssinaturaInvalidoException e) {
		log.error(e.getMessage(), e);
		return error(HttpStatus.BAD_REQUEST, e.getMessage(), e.getChave());
	}

	/*
	 * HTTP error gerado pelo KMS
	 */
	@ExceptionHandler(ClienteKMSException.class)
	public ResponseEntity<ExceptionResponse> handleKMSException(ClienteKMSException e) {
		// Logs the response body received from the KMS rather than the exception message.
		log.error(e.getResponseBody(), e);

		// Echoes the KMS status code to the client; HttpStatus.valueOf throws
		// IllegalArgumentException for a code with no matching constant.
		return error(HttpStatus.valueOf(e.getHttpStatus()), e.getMessage(), e.getChave());
	}

	/*
	 * Erros do HUB
	 */
	@ExceptionHandler(HubException.class)
	public ResponseEntity<ExceptionResponse> handleHubException(HubException e) {
		log.error(e.getMessage(), e);
		ExceptionResponse response = new ExceptionResponse();

		response.setMensagem(e.getMessage());
		response.setChave(e.getChave());
		// Falls back to 500 when the exception carries no status; the same expression is repeated
		// below so the body's status and the HTTP status agree.
		response.setStatus(e.getStatusCode() != null ? e.getStatusCode().value() : HttpStatus.INTERNAL_SERVER_ERROR.value());

		return ResponseEntity.status(e.getStatusCode() != null ? e.getStatusCode().value() : HttpStatus.INTERNAL_SERVER_ERROR.value()).body(response);
	}

	@ExceptionHandler(RequisicaoJsonException.class)
	public ResponseEntity<ExceptionResponse> handleRequisicaoJsonException(RequisicaoJsonException e) {
		log.error(e.getMessage(), e);

		// The key is always excecao.hub.json.invalido, whatever key the exception holds, while the
		// status comes from the exception.
		return error(e.getStatusCode(), e.getMessage(), "excecao.hub.json.invalido");
	}

	/*
	 * Excecoes lancadas pelo Signer
	 */
	@ExceptionHandler(ExcecaoSigner.class)
	public ResponseEntity<ExceptionResponse> handlerExcecaoSigner(ExcecaoSigner e) {
		log.error(e.getMessage(), e);

		// Only this one key gives 400 for a generic signer exception; every other key becomes 500.
		if (e.getChave().equals("excecao.signer.algoritmoHashNaoCompativel.politica")) {
			return error(HttpStatus.BAD_REQUEST, e.getMessage(), e.getChave());
		} else {
			return error(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e.getChave());
		}
	}

	/*
	 * ICP
	 */
	@ExceptionHandler(ExcecaoX509.class)
	public ResponseEntity<ExceptionResponse> handlerExcecaoX509(ExcecaoX509 e) {
		log.error(e.getMessage(), e);

		// A key in badRequestX509 means a certificate problem in the request, such as a wrong
		// password or a certificate not yet valid, so the client gets 400.
		if (isBadRequest(badRequestX509, e.getChave())) {
			return error(HttpStatus.BAD_REQUEST, e.getMessage(), e.getChave());
		} else {
			return error(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e.getChave());
		}
	}

	/*
	 * PADES
	 */
	@ExceptionHandler(ExcecaoPDF.class)
	public ResponseEntity<ExceptionResponse> handlerExcecaoPDF(ExcecaoPDF e) {
		log.error(e.getMessage(), e);

		if (isBadRequest(badRequestPDF, e.getChave())) {
			// Walks down while the cause is also an ExcecaoPDF. Example: outer ExcecaoPDF with key
			// A (in the set), caused by ExcecaoPDF with key B, caused by an IOException; the reply
			// carries B and the inner message, although only A was checked.
			Throwable mainExceptionPDF = getMainExceptionPDF(e);

			// The cast holds because getMainExceptionPDF returns its argument or one of its
			// ExcecaoPDF causes.
			ExcecaoPDF excecaoPDF = (ExcecaoPDF) mainExceptionPDF;

			return error(HttpStatus.BAD_REQUEST, excecaoPDF.getMessage(), excecaoPDF.getChave());

		} else if (e.getCause() != null && e.getCause().getCause() != null && e.getCause().getCause().getCause() != null
				&& e.getCause().getCause().getCause().getClass().getName().contains(ExcecaoTS.class.getName())) {

			// The condition above requires a cause three levels down whose class name contains
			// ExcecaoTS's fully qualified name; for CMS and XML the same check looks two levels
			// down.
			ExcecaoTS ts = (ExcecaoTS) e.getCause().getCause().getCause();

			// Only a connection-opening failure directly beneath the timestamp exception is
			// singled out; any other cause falls through to the generic 500 at the end.
			if (ts.getCause() instanceof ExcecaoAbrirConexao) {

				ExcecaoAbrirConexao abrirConexao = (ExcecaoAbrirConexao) ts.getCause();

				// Any "401" in the connection message, for example "HTTP 401", is read as rejected
				// credentials; the reply uses a fixed credential key and its text from Mensagens,
				// not the original message.
				if (abrirConexao.getMessage().contains("401")) {
					return error(HttpStatus.UNAUTHORIZED, Mensagens.getInstance().getString("excecao.hub.pdde.credencial"), "excecao.hub.pdde.credencial");
				}

				else {
					// Other connection failures keep their own message but use the generic request
					// key.
					return error(HttpStatus.INTERNAL_SERVER_ERROR, abrirConexao.getMessage(), "excecao.hub.requisicao");
				}
			}

		}

		// Reached for keys outside the set and for timestamp exceptions without a connection
		// cause.
		return error(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e.getChave());
	}

	/*
	 * CAdES
	 */
	@ExceptionHandler(ExcecaoCMS.class)
	public ResponseEntity<ExceptionResponse> handlerExcecaoCMS(ExcecaoCMS e) {
		log.error(e.getMessage(), e);

		if (isBadRequest(badRequestCMS, e.getChave())) {
			// Same unwrapping as for PDF, staying on the innermost consecutive ExcecaoCMS.
			Throwable mainExceptionCMS = getMainExceptionCMS(e);

			ExcecaoCMS excecaoCMS = (ExcecaoCMS) mainExceptionCMS;

			return error(HttpStatus.BAD_REQUEST, excecaoCMS.getMessage(), excecaoCMS.getChave());

		} else if (e.getCause() != null && e.getCause().getCause() != null
				&& e.getCause().getCause().getClass().getName().contains(ExcecaoTS.class.getName())) {

			// For CMS the timestamp exception is expected as the cause of the cause, one level
			// shallower than in the PDF path.
			ExcecaoTS ts = (ExcecaoTS) e.getCause().getCause();

			if (ts.getCause() instanceof ExcecaoAbrirConexao) {

				ExcecaoAbrirConexao abrirConexao = (ExcecaoAbrirConexao) ts.getCause();

				// Same 401 test on the connection message as the PDF path.
				if (abrirConexao.getMessage().contains("401")) {
					return error(HttpStatus.UNAUTHORIZED, Mensagens.getInstance().getString("excecao.hub.pdde.credencial"), "excecao.hub.pdde.credencial");
				}

				else {
					return error(HttpStatus.INTERNAL_SERVER_ERROR, abrirConexao.getMessage(), "excecao.hub.requisicao");
				}

			}

		}

		return error(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e.getChave());
	}

	/*
	 * XAdES
	 */
	@ExceptionHandler(ExcecaoXML.class)
	public ResponseEntity<ExceptionResponse> handlerExcecaoXML(ExcecaoXML e) {
		log.error(e.getMessage(), e);

		if (isBadRequest(badRequestXML, e.getChave())) {
			// Same unwrapping as for PDF, staying on the innermost consecutive ExcecaoXML.
			Throwable mainExceptionXML = getMainExceptionXML(e);

			ExcecaoXML excecaoXML = (ExcecaoXML) mainExceptionXML;

			return error(HttpStatus.BAD_REQUEST, excecaoXML.getMessage(), excecaoXML.getChave());

		} else if (e.getCause() != null && e.getCause().getCause() != null
				&& e.getCause().getCause().getClass().getName().contains(ExcecaoTS.class.getName())) {

			// As with CMS, the timestamp exception sits two levels down.
			ExcecaoTS ts = (ExcecaoTS) e.getCause().getCause();

			if (ts.getCause() instanceof ExcecaoAbrirConexao) {

				ExcecaoAbrirConexao abrirConexao = (ExcecaoAbrirConexao) ts.getCause();

				// Same 401 test on the connection message as the PDF path.
				if (abrirConexao.getMessage().contains("401")) {
					return error(HttpStatus.UNAUTHORIZED, Mensagens.getInstance().getString("excecao.hub.pdde.credencial"), "excecao.hub.pdde.credencial");
				}

				else {
					return error(HttpStatus.INTERNAL_SERVER_ERROR, abrirConexao.getMessage(), "excecao.hub.requisicao");
				}

			}

		}
		return error(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e.getChave());
	}
	
	/*
	 * KMS
	 */
	@ExceptionHandler(KMSCompartimentoException.class)
	public ResponseEntity<ExceptionResponse> handleKMSException(KMSCompartimentoException e) {
		// Logs only the message, with no stack trace; a compartment error is answered with 404.
		log.error(e.getMessage());

		return error(HttpStatus.NOT_FOUND, e.getMessage(), e.getChave());
	}
	
	@ExceptionHandler(KMSAssinaturaException.class)
	public ResponseEntity<ExceptionResponse> handleKMSException(KMSAssinaturaException e) {
		log.error(e.getMessage(), e);

		// Any KMS signing failure is answered with 500 and the exception's own key.
		return error(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage(), e.getChave());
	}

	@ExceptionHandler(ServletRequestBindingException.class)
	public ResponseEntity<ExceptionResponse> handleServletRequestBindingException(ServletRequestBindingException e) {
		log.error(e.getMessage(), e);
		ExceptionResponse response = new ExceptionResponse();

		// Pulls the header name out of the framework's message text. For "Missing request header
		// 'abc' for method parameter of type String", the first split keeps what follows the
		// prefix and the second keeps "'abc'", quotes included; without the suffix the whole tail
		// is kept.
		if (e.getMessage().contains("Missing request header ")) {
			String parametro = e.getMessage().split("Missing request header ")[1].split(" for method parameter of type")[0];
			response.setMensagem(Mensagens.getInstance().getString("excecao.hub.header.invalido", parametro));
		} else {
			response.setMensagem(e.getMessage());
		}

		// Key and 400 are fixed for every binding exception, including those that are not about a
		// missing header.
		response.setChave("excecao.hub.header.invalido");
		response.setStatus(HttpStatus.BAD_REQUEST.value());

		return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
	}
	
	@ExceptionHandler(OutOfMemoryError.class)
	public ResponseEntity<ExceptionResponse> handleOutOfMemoryError(OutOfMemoryError e) {
		log.error(e.getMessage(), e);
		ExceptionResponse response = new ExceptionResponse();

		response.setMensagem(Mensagens.getInstance().getString("excecao.hub.requisicao"));
		response.setChave("excecao.hub.requisicao");
		response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());

		// SpringApplication.exit closes the context and returns the code from this generator;
		// System.exit(1) then halts the JVM.
		SpringApplication.exit(context, new ExitCodeGenerator() {
			@Override
			public int getExitCode() {
				return 1;
			}
		});
		System.exit(1);

		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
	}

	@ExceptionHandler(HttpMediaTypeNotSupportedException.class)
	public ResponseEntity<ExceptionResponse> handleHttpMediaTypeNotSupportedException(HttpMediaTypeNotSupportedException e) {
		log.error(e.getMessage(), e);

		ExceptionResponse response = new ExceptionResponse();
		// The rejected content type is inserted into the localized message.
		response.setMensagem(Mensagens.getInstance().getString("excecao.hub.content.type", e.getContentType()));
		response.setChave("excecao.hub.content.type");
		response.setStatus(HttpStatus.BAD_REQUEST.value());
		return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
	}

	@ExceptionHandler(MissingServletRequestParameterException.class)
	public ResponseEntity<ExceptionResponse> handleMissingServletRequestParameterException(MissingServletRequestParameterException e) {
		log.error(e.getMessage(), e);

		String missingParameter = e.getParameterName();

		ExceptionResponse response = new ExceptionResponse();
		// The missing query parameter's name is inserted into the localized message.
		response.setMensagem(Mensagens.getInstance().getString("excecao.hub.requisicao.param.nulo", missingParameter));
		response.setChave("excecao.hub.requisicao.param.nulo");
		response.setStatus(HttpStatus.BAD_REQUEST.value());
		return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
	}

	@ExceptionHandler(JsonParseException.class)
	public ResponseEntity<ExceptionResponse> handleJsonParseException(JsonParseException e) {
		log.error(e.getMessage(), e);

		ExceptionResponse response = new ExceptionResponse();
		response.setMensagem(Mensagens.getInstance().getString("excecao.hub.json.invalido", " na linha " + e.getLocation().getLineNr() + ", coluna: "
				+ e.getLocation().getColumnNr()));
		response.setChave("excecao.hub.json.invalido");
		response.setStatus(HttpStatus.BAD_REQUEST.value());

		return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
	}

	/*
	 * Todos os campos nao informados/invalidos
	 */
	@ExceptionHandler(MethodArgumentNotValidException.class)
	public ResponseEntity<ExceptionResponse> handleMethodArgumentNotValidException(MethodArgumentNotValidException e) {
		log.error(e.getMessage(), e);
		BindingResult bindingResult = e.getBindingResult();

		List<FieldError> fieldErrors = bindingResult.getFieldErrors();
		// Every field error's default message, joined by commas, becomes the reply text.
		String errors = appendErrors(fieldErrors);

		ExceptionResponse response = new ExceptionResponse();
		response.setMensagem(errors);
		response.setStatus(HttpStatus.BAD_REQUEST.value());
		// Uses the same key as malformed JSON, so clients see one key for both syntax and
		// validation errors.
		response.setChave("excecao.hub.json.invalido");
		return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
	}

	/*
	 * 404
	 */
	@ExceptionHandler(NoHandlerFoundException.class)
	public ResponseEntity<ExceptionResponse> requestHandlingNoHandlerFound(NoHandlerFoundException e) {
		log.error(e.getMessage(), e);
		// The request URL that matched no handler is inserted into the message.
		return error(HttpStatus.NOT_FOUND, Mensagens.getInstance().getString("excecao.hub.recurso.inexistente", e.getRequestURL()),
				"excecao.hub.recurso.inexistente");
	}

	/*
	 * Erros nao conhecidos
	 */
	@ExceptionHandler(Throwable.class)
	public ResponseEntity<ExceptionResponse> handleThrowable(Throwable e) {
		log.error(e.getMessage(), e);
		// Only a direct cause is checked, by class name; an OutOfMemoryError thrown directly goes
		// to handleOutOfMemoryError, which is more specific than Throwable.
		if (e.getCause() != null && e.getCause().getClass().getName().contains(OutOfMemoryError.class.getName())) {
			int exit = SpringApplication.exit(context, new ExitCodeGenerator() {
				@Override
				public int getExitCode() {
					return 1;
				}
			});
			// The code returned by SpringApplication.exit, here 1 from the generator, is the JVM's
			// exit status.
			System.exit(exit);
		}

		ExceptionResponse response = new ExceptionResponse();

		// The reply always carries the generic request message; details of the throwable appear
		// only in the log.
		response.setMensagem(Mensagens.getInstance().getString("excecao.hub.requisicao"));
		response.setChave("excecao.hub.requisicao");
		response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());

		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
	}

	/**
	 * Joins default messages in the order getFieldErrors gives them. Example: "a obrigatorio" and
	 * "b invalido" build "a obrigatorio, b invalido, ", and the substring drops the final ", ". A
	 * null or empty list gives "".
	 */
	private String appendErrors(List<FieldError> fieldErrors) {
		String result = "";

		if (fieldErrors != null && !fieldErrors.isEmpty()) {
			StringBuilder b = new StringBuilder();

			fieldErrors.forEach(item -> b.append(item.getDefaultMessage() + ", "));
			result = b.toString();

			result = result.substring(0, result.length() - 2);
		}

		return result;
	}

	/**
	 * Recurses while the cause is an ExcecaoCMS and returns the last exception in that unbroken
	 * run; if the first cause is of another type, the argument itself comes back.
	 */
	private Throwable getMainExceptionCMS(Throwable exception) {
		Throwable cause = exception.getCause();
		if (cause instanceof ExcecaoCMS) {
			return getMainExceptionCMS(cause);
		} else {
			return exception;
		}
	}

	/**
	 * Same walk as getMainExceptionCMS, following ExcecaoPDF causes.
	 */
	private Throwable getMainExceptionPDF(Throwable exception) {
		Throwable cause = exception.getCause();
		if (cause instanceof ExcecaoPDF) {
			return getMainExceptionPDF(cause);
		} else {
			return exception;
		}
	}

	/**
	 * Same walk as getMainExceptionCMS, following ExcecaoXML causes.
	 */
	private Throwable getMainExceptionXML(Throwable exception) {
		Throwable cause = exception.getCause();
		if (cause instanceof ExcecaoXML) {
			return getMainExceptionXML(cause);
		} else {
			return exception;
		}
	}

	/**
	 * Sets the same status in the body and on the HTTP response, so the two never differ for
	 * callers of this helper.
	 */
	private ResponseEntity<ExceptionResponse> error(HttpStatus status, String mensagemException, String chaveErro) {
		ExceptionResponse response = new ExceptionResponse();
		response.setStatus(status.value());
		response.setMensagem(mensagemException);
		response.setChave(chaveErro);

		return ResponseEntity.status(status).body(response);
	}
	
	/**
	 * Exact, case-sensitive match; for a null key HashSet.contains returns false, which leads to
	 * the 500 branches.
	 */
	private boolean isBadRequest(Set<String> badRequest, String chave) {
		return badRequest.contains(chave);
	}

}

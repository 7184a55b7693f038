/*
 * Tags each request for logging. preHandle puts a random UUID into the MDC under "operacao" and
 * stores the start time as a request attribute. afterCompletion logs the method, URI, status and
 * elapsed time, then removes the key. preHandle always returns true, so it never blocks a request.
 */
package br.com.seldetra.hub.util;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Identifica cada operação (requisição) nos logs: coloca um identificador no MDC, com a chave
 * "operacao", durante o tratamento da requisição.
 */
public class OperationInterceptor implements HandlerInterceptor {

	private static final Logger LOGGER = LoggerFactory.getLogger(OperationInterceptor.class);

	private static final String OPERACAO = "operacao";

	/**
	 * The class-name prefix keeps this attribute apart from other request attributes.
	 */
	private static final String INICIO = OperationInterceptor.class.getName() + ".inicio";

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		MDC.put(OPERACAO, UUID.randomUUID().toString());
		request.setAttribute(INICIO, System.currentTimeMillis());
		LOGGER.debug("Operação iniciada: " + request.getMethod() + " " + request.getRequestURI());
		return true;
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		Object inicio = request.getAttribute(INICIO);
		// If the attribute is missing or not a Long, the time is reported as 0. Example: a start
		// of 1000 and a current time of 1250 give tempo=250ms.
		long tempo = inicio instanceof Long ? System.currentTimeMillis() - (Long) inicio : 0;
		LOGGER.debug("Operação finalizada: " + request.getMethod() + " " + request.getRequestURI() + " status=" + response.getStatus() + " tempo=" + tempo + "ms");
		// Removing the key stops this id from appearing in later log lines written on the same
		// thread.
		MDC.remove(OPERACAO);
	}

}

/*
 * Serves the hub's own health check. A GET request asks the ProviderProbeService bean qualified as
 * localPortsProvider for a ProbeStatus, and that object is returned as the JSON body. Its
 * statusCode string is used as the HTTP status, so a probe reporting "503" yields a 503 response.
 */
package br.com.seldetra.hub.controller.probe;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import br.com.seldetra.hub.model.ProbeStatus;
import br.com.seldetra.hub.service.probe.ProviderProbeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Provê informações para monitoramento do HUB.
 */
@RestController("localProbe")
public class LocalProbe {

	public static final Logger logger = LoggerFactory.getLogger(LocalProbe.class);

	private final ProviderProbeService service;

	@Autowired
	public LocalProbe(@Qualifier("localPortsProvider") ProviderProbeService service) {
		this.service = service;
	}

	@GetMapping(value = "/v1/probe/hub", produces = APPLICATION_JSON_VALUE)
	public ResponseEntity<ProbeStatus> getStatus() {

		logger.info("Recebida requisição de monitoramento do serviço HUB.");

		ProbeStatus status = this.service.getStatus();
		// statusCode must hold a decimal integer. Null or text such as "OK" makes Integer.parseInt
		// throw NumberFormatException before any response is built.
		ResponseEntity<ProbeStatus> result = ResponseEntity.status(Integer.parseInt(status.getStatusCode()))
				.body(status);

		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Status: %s - Mensagem: %s", status.getStatusCode(), status.getMessage()));
		}

		return result;
	}
}

/*
 * Health check for the timestamp service, mirroring the hub probe but backed by the
 * ProviderProbeService bean qualified as timestampProvider and mapped to /v1/probe/timestamp. Each
 * request fetches a fresh ProbeStatus, converts its statusCode text to the HTTP status and returns
 * the same object as the body.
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
 * Prove informações para o monitoramento do serviço de carimbo.
 */
@RestController("timeStampProbe")
public class TimeStampProbe {
	
	public static final Logger logger = LoggerFactory.getLogger(TimeStampProbe.class);

	private final ProviderProbeService service;

	@Autowired
	public TimeStampProbe(@Qualifier("timestampProvider") ProviderProbeService service) {
		this.service = service;
	}
	
	@GetMapping(value = "/v1/probe/timestamp", produces = APPLICATION_JSON_VALUE)
	public ResponseEntity<ProbeStatus> getStatus() {
		
		logger.info("Recebida requisição de monitoramento do serviço de carimbo.");

		ProbeStatus status = this.service.getStatus();
		ResponseEntity<ProbeStatus> result = ResponseEntity.status(Integer.parseInt(status.getStatusCode()))
				.body(status);

		// The guard keeps String.format from running on every probe when debug logging is off,
		// since the status line is only written at debug level.
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Status: %s - Mensagem: %s", status.getStatusCode(), status.getMessage()));
		}

		return result;
	}
}

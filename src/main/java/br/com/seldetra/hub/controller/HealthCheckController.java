/*
 * Answers liveness and readiness probes over HTTP. Liveness always returns 200 without contacting
 * anything. Readiness asks two injected probe services in turn, first the one qualified as
 * "localPortsProvider" and then the one qualified as "timestampProvider". It returns 500 with a
 * message naming the first one whose status code is not 200, and 200 only when both pass.
 */
package br.com.seldetra.hub.controller;

import br.com.seldetra.hub.exception.HealthCheckException;
import br.com.seldetra.hub.model.ProbeStatus;
import br.com.seldetra.hub.service.probe.ProviderProbeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Classe com métodos para verificar a saúde do sistema
 *
 */
@RestController
@RequestMapping("/health")
public class HealthCheckController {
    
    private static final Logger logger = LoggerFactory.getLogger(HealthCheckController.class);
    
    /**
     * Probe chosen by the "localPortsProvider" qualifier; readiness asks it first.
     */
    private final ProviderProbeService localProbe;
    
    /**
     * Probe chosen by the "timestampProvider" qualifier; readiness asks it only after the local
     * probe has passed.
     */
    private final ProviderProbeService timestampProbe;
    
    @Autowired
    public HealthCheckController(@Qualifier("localPortsProvider") final ProviderProbeService local, @Qualifier("timestampProvider") final ProviderProbeService timestampProbe){
        this.localProbe = local;
        this.timestampProbe = timestampProbe;
    }
    
    /**
     * Reports the process as alive by building a 200 response directly, with no probe calls.
     */
    @GetMapping("/liveness")
    public ResponseEntity<ProbeStatus> liveness() throws HealthCheckException{
        
        if(logger.isDebugEnabled()){
            logger.debug("[HealthCheck] - Iniciando execução do liveness.");
        }
        return ResponseEntity.status(HttpStatus.OK.value()).body(new ProbeStatus(HttpStatus.OK.value(), "[HealthCheck] - Liveness. HUB-SDK está ativo."));
    }
    
    @GetMapping("/readiness")
    public ResponseEntity<ProbeStatus> readiness() throws HealthCheckException{
        
        if(logger.isDebugEnabled()){
            logger.debug("[HealthCheck] - Iniciando execução do readiness.");
        }
        //Tenta se comunicar com o Hub
        ProbeStatus status = localProbe.getStatus();
        // The status code is held as text and parsed here, so a non-numeric value throws
        // NumberFormatException instead of producing a 500 response. A failure returns at once,
        // and the timestamp probe is then not called.
        if(Integer.parseInt(status.getStatusCode()) != 200){
        
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                                            .body(new ProbeStatus(HttpStatus.INTERNAL_SERVER_ERROR.value(), "[HealthCheck] - Readiness. Erro na comunicação com o HUB."));
        
        }
        
        //Tenta se comunicar com o servidor de carimbo do tempo
        status = timestampProbe.getStatus();
        // Same check for the timestamp probe; any code other than 200, for example 503, gives a
        // 500 with the timestamp-server message.
        if(Integer.parseInt(status.getStatusCode()) != 200){
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                                            .body(new ProbeStatus(HttpStatus.INTERNAL_SERVER_ERROR.value(), "[HealthCheck] - Readiness. Erro na comunicação com o servidor de carimbo do tempo."));
        }
        
        return ResponseEntity.status(HttpStatus.OK.value()).body(new ProbeStatus(HttpStatus.OK.value(), "[HealthCheck] - Readiness. HUB-SDK está operacional."));
    }
}

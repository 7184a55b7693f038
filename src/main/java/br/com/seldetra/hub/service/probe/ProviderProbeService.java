/*
 * Contract for health probes: getStatus reports one dependency's availability as a ProbeStatus.
 */
package br.com.seldetra.hub.service.probe;

import br.com.seldetra.hub.model.ProbeStatus;

public interface ProviderProbeService {
	
	ProbeStatus getStatus();
	
}

/*
 * Holds three feature flags for CMS, PDF and XML signing, fixed in the constructor and read
 * through getters that each log a debug line before returning.
 */
package br.com.seldetra.hub.config.component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class License {

	private static final Logger LOGGER = LoggerFactory.getLogger(License.class);

	private boolean isCMS;
	private boolean isPDF;
	private boolean isXML;
	
	public License(boolean isCMS, boolean isPDF, boolean isXML) {
		this.isCMS = isCMS;
		this.isPDF = isPDF;
		this.isXML = isXML;
	}
	
	public boolean isXML() {
		LOGGER.debug("Verificando licença XML");
		return isXML;
	}
	
	public boolean isCMS() {
		LOGGER.debug("Verificando licença CMS");
		return isCMS;
	}

	public boolean isPDF() {
		LOGGER.debug("Verificando licença PDF");
		return isPDF;
	}

}

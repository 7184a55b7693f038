/*
 * Starts the Spring Boot service with Brazilian Portuguese as the default locale and provides a
 * shared RestTemplate bean. Once the context is ready, it checks that the pdde list properties are
 * consistent, then logs the running version.
 */
package br.com.seldetra.hub;

import br.com.seldetra.hub.exception.HubStartupExcepton;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@SpringBootApplication
@EnableWebMvc
public class HubSdkApplication {
	
	private static Logger LOGGER = LoggerFactory.getLogger(HubSdkApplication.class);
	
	@Value("${app.version}")
	private String version;

	@Value("${pdde.url}")
	private String[] pddeUrl;
	
	@Value("${pdde.probe}")
	private String[] probeUrl;
	
	@Value("${pdde.politicaRequisicao}")
	private String[] politicaRequisicao;
	
	@Value("${pdde.login}")
	private String[] pddeLogin;
	
	@Value("${pdde.senha}")
	private String[] pddeSenha;
	
	public static void main(String[] args) {
		// The locale is set before the context starts, so formatting and messages during startup
		// already use pt-BR.
		Locale.setDefault(new Locale("pt", "BR"));
		SpringApplication.run(HubSdkApplication.class, args);
		
	}
	
	@Bean
	public RestTemplate restTemplate() {
		return new RestTemplate();
	}
	
	@EventListener(ApplicationReadyEvent.class)
	public void verificarParametrosConfiguracao() {
		// The check is skipped when all three lists are empty. Otherwise each list must have the
		// same length: two URLs, two probes and one policy would throw.
		if ((pddeUrl.length > 0 || probeUrl.length > 0 || politicaRequisicao.length > 0) ) {
			if (probeUrl.length != pddeUrl.length ||
					probeUrl.length != politicaRequisicao.length) {
				throw new HubStartupExcepton("excecao.hub.config.pdde", HttpStatus.BAD_REQUEST, "pdde.url e pdde.probe pdde.politicaRequisicao");
			}
		}
		
		// The version goes into the MDC only for this log line and is removed right after.
		MDC.put("version", version);
		LOGGER.info("Servi\u00e7o BRyHUB-SDK iniciado na vers\u00e3o " + version);
		MDC.remove("version");
	}
	
}

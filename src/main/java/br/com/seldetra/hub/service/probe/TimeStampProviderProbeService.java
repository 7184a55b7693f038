package br.com.seldetra.hub.service.probe;

import br.com.seldetra.hub.model.ProbeStatus;

import javax.annotation.PostConstruct;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Provedor de sono de carimbo que faz connexão HTTPS com o serviço de carimbos.
 */
@Service("timestampProvider")
public class TimeStampProviderProbeService implements ProviderProbeService {
	
	/**
	 * Logger desta classe.
	 */
	public static final Logger logger = LoggerFactory.getLogger(TimeStampProviderProbeService.class);
	
	/**
	 * Ambientes para validação de Carimbos.
	 */
	@Value("${pdde.probe}")
    private String[] probeUrls;
	
	/**
	 * Rest template para conexão com a internet.
	 */
	@Autowired
	private RestTemplate template;
	
	/**
	 * Construtor default com injeção de RestTemplate.
	 * 
	 * @param template
	 *            Template de rest injetado pelo Spring.
	 */
	@Autowired
	public TimeStampProviderProbeService(RestTemplate template) {
		this.template = template;
	}
	
	/**
	 * Contrutor alternativo com injeção de RestTemplate e URL para conexão com serviço de carimbo
	 * de tempo.
	 * 
	 * @param template
	 *            Template de Rest
	 * @param pddeUrl
	 *            String URL se formato <b>protocolo://nome/servico<b>
	 */
	protected TimeStampProviderProbeService(RestTemplate template, String[] pddeUrl) {
		this(template);
		this.probeUrls = pddeUrl;
	}
	
	/**
	 * Método após construção utilizado pelo Spring para setar configurações de requisição.
	 */
	@PostConstruct
	public void postConstruct() {
		HttpComponentsClientHttpRequestFactory requestFactory = getRequestFactory();
		this.template.setRequestFactory(requestFactory);
	}
	
	/**
	 * Configura a fábrica de requisições para conexões em HTTPS com a validação padrão de
	 * certificados e de nome de host da plataforma.
	 * 
	 * @return HTTPRequestFactory do ApacheClient
	 */
	private HttpComponentsClientHttpRequestFactory getRequestFactory() {
		try {
			SSLConnectionSocketFactory csf = SSLConnectionSocketFactory.getSocketFactory();
			final CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(csf).build();
			
			HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
			requestFactory.setHttpClient(httpClient);
			return requestFactory;
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public ProbeStatus getStatus() {
		//Testa todos os ambientes alternativos de validação de Carimbos
		ResponseEntity<String> response = null;
		for (int i =0; i<probeUrls.length;i++) {			
			String formattedHost = probeUrls[i];
			response = connect(formattedHost);	
			//verifica se foi possivel fazer a validação
			if (response != null) {
				break;
			}
		}		
		if(response == null) {
			//nao foi possivel fazer a validação de nenhum ambiente
			return new ProbeStatus(HttpStatus.INTERNAL_SERVER_ERROR.value(),
					"Não foi possível estabelecer conexão com o serviço de carimbo.");
		}		
		return evaluateResponse(response);
	}
	
	/**
	 * Avalia a resposta do serviço de HealthCheck e retorna o ProbeStatus
	 * correspondente.
	 * 
	 * @param response
	 *            Resposta enviada pelo serviço de HealthCheck.
	 * @return Objeto a ser enviado para requisição do estado da aplicação.
	 */
	protected ProbeStatus evaluateResponse(ResponseEntity<String> response) {
		ProbeStatus status = null;
		if (HttpStatus.OK.equals(response.getStatusCode())) {
			status = new ProbeStatus(HttpStatus.OK.value(), "Serviço de carimbo disponível.");
		} else {
			status = new ProbeStatus(HttpStatus.INTERNAL_SERVER_ERROR.value(), "Serviço de carimbo indisponível.");
			logger.error(response.getBody());
		}
		return status;
	}
	
	/**
	 * Conecta-se ao serviço de HealthCheck e retorna a resposta de conexão.
	 * 
	 * @param formattedHost
	 *            Objeto a ser enviado para requisição do estado da aplicação.
	 * @return Resposta da conexão ou nulo.
	 */
	protected ResponseEntity<String> connect(String formattedHost) {
		ResponseEntity<String> response = null;
		try {
			response = this.template.getForEntity(formattedHost, String.class);
		} catch (RestClientException e) {
			logger.error("Ocorreu um erro durante a conexão com o serviço de carimbo.",logger.isDebugEnabled() ? e : null);
		}
		return response;
	}
	
}

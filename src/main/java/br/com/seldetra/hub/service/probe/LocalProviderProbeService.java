package br.com.seldetra.hub.service.probe;

import br.com.seldetra.hub.model.ProbeStatus;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Provedor de status que executa conexão do hub, na porta HTTP, na própria estação de trabalho
 * para se certificar de que o serviço do hub subiu com segurança.
 */
@Service("localPortsProvider")
public class LocalProviderProbeService implements ProviderProbeService {
	
	/**
	 * Logger do serviço.
	 */
	public static final Logger logger = LoggerFactory.getLogger(LocalProviderProbeService.class);
	
	/**
	 * Endereço padrão utilizado para conexão.
	 */
	private static final String LOCALHOST = "127.0.0.1";
	
	/**
	 * Tempo limite de conexão, em milissegundos.
	 */
	private static final int TIMEOUT_IN_MILLIS = 1000;
	
	/**
	 * Porta configurada para a requisição HTTP para funcionar corretamente.
	 */
	@Value("${server.port}")
	private int port;
	
	/**
	 * Construtor padrão do serviço.
	 */
	@Autowired
	public LocalProviderProbeService() {
		
	}
	
	/**
	 * Construtor alternativo a ser utilizado em testes para injeção da porta de conexão.
	 * 
	 * @param port
	 *            Porta a ser usada para requisição.
	 */
	protected LocalProviderProbeService(int port) {
		this.port = port;
	}
	
	@Override
	public ProbeStatus getStatus() {
		ProbeStatus status = null;
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(LOCALHOST, this.port), TIMEOUT_IN_MILLIS);
			s.close();
			status = new ProbeStatus(HttpStatus.OK.value(), "Porta HTTP disponível.");
		} catch (Exception e) {
			status = new ProbeStatus(HttpStatus.INTERNAL_SERVER_ERROR.value(), "Porta HTTP indisponível.");
			logger.error("Erro ao estabelecer conexão com a porta HTTP configurada",
					logger.isDebugEnabled() ? e : null);
		}
		return status;
	}
	
}

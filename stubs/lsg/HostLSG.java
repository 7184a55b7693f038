// Stand-in for the LSG host program: reads one JSON message, calls the LSAAssinaturaDigital handler it names, prints the reply.
package stubs.lsg;

import br.com.torlavia.LSGMessage;
import br.com.torlavia.LSGPrincipal;
import br.com.torlavia.LSGPropriedades;
import br.com.torlavia.message.LSAAssinaturaDigital;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * Uso: java stubs.lsg.HostLSG mensagem.json [lsg.properties]
 * <p>
 * A mensagem é {"id": "...", "process": "doListaCertificado|doAssinatura|doSalvaArquivosAssinados|doBuscaChaveCertificado",
 * "params": {...}}. As mensagens de progresso enviadas durante o processo e a resposta saem em stdout, uma por linha.
 */
public class HostLSG {

	public static void main(String[] args) throws Exception {
		JSONObject entrada = new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
		LSGPrincipal principal = new LSGPrincipal(args.length > 1 ? new LSGPropriedades(args[1]) : new LSGPropriedades());

		LSAAssinaturaDigital mensagem = new LSAAssinaturaDigital();
		mensagem.setId(entrada.optString("id"));
		mensagem.setProcess(entrada.getString("process"));
		mensagem.setParams(entrada.getJSONObject("params"));
		mensagem.setPrincipal(principal);

		LSAAssinaturaDigital.class.getMethod(mensagem.getProcess()).invoke(mensagem);

		for (LSGMessage futura : principal.getMensagensFuturas()) {
			System.out.println(resposta(futura));
		}
		System.out.println(resposta(mensagem));
		System.exit(0);
	}

	private static JSONObject resposta(LSGMessage mensagem) {
		JSONObject json = new JSONObject();
		json.put("id", mensagem.getId());
		json.put("process", mensagem.getProcess());
		json.put("success", mensagem.getSuccess() == null ? JSONObject.NULL : mensagem.getSuccess());
		json.put("message", mensagem.getMessage());
		json.put("data", mensagem.getData());
		return json;
	}
}

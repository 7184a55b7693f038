// Stand-in for the KMS the hub calls (kms.url): a small HTTP server that holds test keys in a PKCS#12 and signs PKCS#1.
package stubs.kms;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Servidor KMS de teste. Cada entrada de chave do PKCS#12 é um compartimento: o alias é o uuid, o identificador
 * (CPF/CNPJ) vem do nome alternativo ICP-Brasil do certificado (2.16.76.1.3.1 / 2.16.76.1.3.3) ou da parte após ":"
 * no CN. A credencial do KMS (kms_credencial) é a senha da chave.
 * <ul>
 * <li>GET /chaves/?vinculados=true[&amp;cpf=...] (cabeçalho auth_token): [{uuid, identificador, certificado:{encoded, naoDepois}}]</li>
 * <li>POST /chaves/{uuid}/assinaturas (cabeçalhos auth_token, kms_credencial, kms_credencial_tipo TOKEN|PIN), corpo
 * {codificarAlgoritmo, aplicacao, descricao, hashes:[{algoritmo, valores:[b64]}]}: {assinaturas:[{valores:[b64]}]},
 * RSA PKCS#1 v1.5 sobre DigestInfo(algoritmo, hash) (ou sobre o próprio valor se codificarAlgoritmo não for "true").
 * Credencial errada: 401.</li>
 * </ul>
 * Uso: {@code java stubs.kms.ServidorKMS <porta> <arquivo.p12> [senha]} (senha padrão 123456); escuta em 127.0.0.1.
 */
public class ServidorKMS {

	private static final ObjectMapper JSON = new ObjectMapper();

	private static final Map<String, String> OIDS = new HashMap<String, String>();
	static {
		OIDS.put("MD5", "1.2.840.113549.2.5");
		OIDS.put("SHA1", "1.3.14.3.2.26");
		OIDS.put("SHA224", "2.16.840.1.101.3.4.2.4");
		OIDS.put("SHA256", "2.16.840.1.101.3.4.2.1");
		OIDS.put("SHA384", "2.16.840.1.101.3.4.2.2");
		OIDS.put("SHA512", "2.16.840.1.101.3.4.2.3");
		OIDS.put("RIPEMD160", "1.3.36.3.2.1");
	}

	private final KeyStore keyStore;
	private final Map<String, String> identificadores = new LinkedHashMap<String, String>();
	private final HttpServer servidor;

	public ServidorKMS(int porta, String arquivoPkcs12, String senha) throws Exception {
		keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(arquivoPkcs12)) {
			keyStore.load(in, senha.toCharArray());
		}
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias)) {
				identificadores.put(alias, identificador((X509Certificate) keyStore.getCertificate(alias)));
			}
		}
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		servidor.createContext("/", this::tratar);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("uso: java stubs.kms.ServidorKMS <porta> <arquivo.p12> [senha]");
			System.exit(2);
		}
		ServidorKMS kms = new ServidorKMS(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "123456");
		kms.iniciar();
		System.out.println("KMS de teste em http://127.0.0.1:" + kms.getPorta() + " chaves=" + kms.identificadores);
	}

	public void iniciar() {
		servidor.start();
	}

	public void parar() {
		servidor.stop(0);
	}

	public int getPorta() {
		return servidor.getAddress().getPort();
	}

	private void tratar(HttpExchange troca) throws IOException {
		try {
			String caminho = troca.getRequestURI().getPath();
			// Qualquer prefixo antes de /chaves/ (ex.: /kms) é aceito.
			int i = caminho.indexOf("/chaves/");
			String resto = i < 0 ? null : caminho.substring(i + "/chaves/".length());
			String token = troca.getRequestHeaders().getFirst("auth_token");
			if (resto == null) {
				responder(troca, 404, erro("recurso inexistente"));
			} else if (token == null || token.isEmpty()) {
				responder(troca, 401, erro("auth_token ausente"));
			} else if ("GET".equals(troca.getRequestMethod()) && resto.isEmpty()) {
				listarChaves(troca);
			} else if ("POST".equals(troca.getRequestMethod()) && resto.endsWith("/assinaturas")) {
				assinar(troca, resto.substring(0, resto.length() - "/assinaturas".length()));
			} else {
				responder(troca, 404, erro("recurso inexistente"));
			}
		} catch (Exception e) {
			responder(troca, 500, erro(String.valueOf(e)));
		} finally {
			troca.close();
		}
	}

	private void listarChaves(HttpExchange troca) throws Exception {
		String cpf = parametros(troca.getRequestURI().getRawQuery()).get("cpf");
		ArrayNode chaves = JSON.createArrayNode();
		for (Map.Entry<String, String> entrada : identificadores.entrySet()) {
			if (cpf != null && !cpf.equals(entrada.getValue())) {
				continue;
			}
			X509Certificate certificado = (X509Certificate) keyStore.getCertificate(entrada.getKey());
			ObjectNode chave = chaves.addObject();
			chave.put("uuid", entrada.getKey());
			chave.put("identificador", entrada.getValue());
			ObjectNode cert = chave.putObject("certificado");
			cert.put("encoded", Base64.getEncoder().encodeToString(certificado.getEncoded()));
			cert.put("naoDepois", certificado.getNotAfter().getTime());
		}
		responder(troca, 200, chaves);
	}

	private void assinar(HttpExchange troca, String uuid) throws Exception {
		if (!identificadores.containsKey(uuid)) {
			responder(troca, 404, erro("chave inexistente: " + uuid));
			return;
		}
		String credencial = troca.getRequestHeaders().getFirst("kms_credencial");
		String tipo = troca.getRequestHeaders().getFirst("kms_credencial_tipo");
		if (!"PIN".equalsIgnoreCase(tipo) && !"TOKEN".equalsIgnoreCase(tipo)) {
			responder(troca, 400, erro("kms_credencial_tipo invalido"));
			return;
		}
		PrivateKey chave;
		try {
			Key k = keyStore.getKey(uuid, credencial == null ? new char[0] : credencial.toCharArray());
			chave = (PrivateKey) k;
		} catch (Exception e) {
			chave = null;
		}
		if (chave == null) {
			responder(troca, 401, erro("credencial invalida"));
			return;
		}
		JsonNode lote = JSON.readTree(ler(troca.getRequestBody()));
		boolean codificar = "true".equalsIgnoreCase(lote.path("codificarAlgoritmo").asText());
		ObjectNode retorno = JSON.createObjectNode();
		ArrayNode assinaturas = retorno.putArray("assinaturas");
		for (JsonNode hash : lote.path("hashes")) {
			String algoritmo = hash.path("algoritmo").asText().replace("-", "").toUpperCase();
			String oid = OIDS.get(algoritmo);
			if (codificar && oid == null) {
				responder(troca, 400, erro("algoritmo desconhecido: " + algoritmo));
				return;
			}
			ArrayNode valores = assinaturas.addObject().putArray("valores");
			for (JsonNode valor : hash.path("valores")) {
				byte[] dado = Base64.getDecoder().decode(valor.asText());
				if (codificar) {
					dado = new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), DERNull.INSTANCE), dado)
							.getEncoded(ASN1Encoding.DER);
				}
				Signature rsa = Signature.getInstance("NONEwithRSA");
				rsa.initSign(chave);
				rsa.update(dado);
				valores.add(Base64.getEncoder().encodeToString(rsa.sign()));
			}
		}
		responder(troca, 200, retorno);
	}

	/** CPF/CNPJ do titular: nome alternativo ICP-Brasil, ou o que vem após ":" no CN. */
	static String identificador(X509Certificate certificado) throws Exception {
		Collection<List<?>> nomes = certificado.getSubjectAlternativeNames();
		if (nomes != null) {
			for (List<?> nome : nomes) {
				if (((Integer) nome.get(0)) != 0) {
					continue;
				}
				ASN1Sequence outro = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray((byte[]) nome.get(1)));
				ASN1TaggedObject valorTag = ASN1TaggedObject.getInstance(outro.getObjectAt(1));
				ASN1Primitive valor = valorTag.getObject();
				while (valor instanceof ASN1TaggedObject) {
					valor = ((ASN1TaggedObject) valor).getObject();
				}
				String texto = valor instanceof ASN1OctetString
						? new String(((ASN1OctetString) valor).getOctets(), StandardCharsets.ISO_8859_1) : valor.toString();
				String oid = ASN1ObjectIdentifier.getInstance(outro.getObjectAt(0)).getId();
				if ("2.16.76.1.3.1".equals(oid) && texto.length() >= 19) {
					return texto.substring(8, 19);
				}
				if ("2.16.76.1.3.3".equals(oid)) {
					return texto.trim();
				}
			}
		}
		String dn = certificado.getSubjectX500Principal().getName(X500Principal.RFC2253);
		for (String parte : dn.split("(?<!\\\\),")) {
			if (parte.startsWith("CN=") && parte.contains(":")) {
				return parte.substring(parte.lastIndexOf(':') + 1);
			}
		}
		return null;
	}

	private static Map<String, String> parametros(String consulta) throws Exception {
		Map<String, String> parametros = new HashMap<String, String>();
		if (consulta != null) {
			for (String par : consulta.split("&")) {
				int i = par.indexOf('=');
				if (i > 0) {
					parametros.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
				}
			}
		}
		return parametros;
	}

	private static ObjectNode erro(String mensagem) {
		ObjectNode erro = JSON.createObjectNode();
		erro.put("mensagem", mensagem);
		return erro;
	}

	private static byte[] ler(InputStream in) throws IOException {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			saida.write(buffer, 0, n);
		}
		return saida.toByteArray();
	}

	private static void responder(HttpExchange troca, int status, JsonNode corpo) throws IOException {
		byte[] bytes = JSON.writeValueAsBytes(corpo);
		troca.getResponseHeaders().set("Content-Type", "application/json");
		troca.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = troca.getResponseBody()) {
			out.write(bytes);
		}
	}
}

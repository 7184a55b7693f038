// Stand-in for an RFC 3161 timestamp authority (TSA): HTTP (application/timestamp-query) and the RFC 3161 TCP framing, signing with a test TSA certificate.
package stubs.tsa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.Store;

/**
 * Servidor de carimbo do tempo (RFC 3161) para testes e para o serviço: responde por HTTP (POST
 * {@code application/timestamp-query} em qualquer caminho, GET {@code /health} → 200) e pelo
 * protocolo TCP da RFC 3161 (quadro: 4 bytes de tamanho, 1 byte de tipo, mensagem DER).
 * <p>
 * O carimbo leva a política pedida na requisição ou, sem ela, a política padrão; com
 * {@code politicaFixa} a TSA ignora a política pedida e sempre usa a sua. Requisições
 * assinadas em CMS (TCP) têm a assinatura verificada antes de serem atendidas.
 * <p>
 * Uso: {@code java -cp <classes+deps> stubs.tsa.ServidorCarimbo --http 8081 --tcp 8082
 * --cert /tmp/tsa.pem [--host 127.0.0.1] [--politica OID] [--politica-fixa OID]
 * [--p12 arquivo --senha senha] [--usuario u --senha-http s]}. Cada opção também pode vir como
 * propriedade de sistema {@code tsa.<opção>} (por exemplo {@code -Dtsa.http=8081}).
 */
public class ServidorCarimbo {

	/** Política usada quando a requisição não pede nenhuma. */
	public static final String POLITICA_PADRAO = "1.2.3.4.1";

	private final PrivateKey chave;
	private final X509Certificate[] cadeia;
	private final String politicaPadrao;
	private String politicaFixa;
	private String usuario;
	private String senha;
	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

	private HttpServer http;
	private ServerSocket tcp;
	private ExecutorService tarefas;

	static {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * @param chave chave privada da TSA.
	 * @param cadeia certificado da TSA (com o uso estendido timeStamping) seguido dos emissores.
	 * @param politicaPadrao política dos carimbos cuja requisição não pede nenhuma.
	 */
	public ServidorCarimbo(PrivateKey chave, X509Certificate[] cadeia, String politicaPadrao) {
		this.chave = chave;
		this.cadeia = cadeia;
		this.politicaPadrao = politicaPadrao == null ? POLITICA_PADRAO : politicaPadrao;
	}

	/** Faz a TSA responder sempre com esta política, seja qual for a pedida (nulo desfaz). */
	public void setPoliticaFixa(String politicaFixa) {
		this.politicaFixa = politicaFixa;
	}

	/** Exige autenticação HTTP básica com este usuário e senha (nulo desfaz). */
	public void setAutenticacao(String usuario, String senha) {
		this.usuario = usuario;
		this.senha = senha;
	}

	public X509Certificate[] getCadeia() {
		return cadeia.clone();
	}

	/** Inicia o HTTP em host:porta (porta 0 = livre) e retorna a porta usada. */
	public synchronized int iniciarHttp(String host, int porta) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), porta), 0);
		http.createContext("/", this::atenderHttp);
		http.setExecutor(tarefas());
		http.start();
		return http.getAddress().getPort();
	}

	/** Inicia o TCP da RFC 3161 em host:porta (porta 0 = livre) e retorna a porta usada. */
	public synchronized int iniciarTcp(String host, int porta) throws IOException {
		tcp = new ServerSocket(porta, 50, InetAddress.getByName(host));
		final ServerSocket servidor = tcp;
		Thread aceitador = new Thread(() -> {
			while (!servidor.isClosed()) {
				try {
					Socket conexao = servidor.accept();
					tarefas().execute(() -> atenderTcp(conexao));
				} catch (IOException e) {
					// servidor fechado
				}
			}
		}, "tsa-tcp");
		aceitador.setDaemon(true);
		aceitador.start();
		return tcp.getLocalPort();
	}

	public synchronized void parar() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
		if (tcp != null) {
			try {
				tcp.close();
			} catch (IOException e) {
				// ignorado
			}
			tcp = null;
		}
		if (tarefas != null) {
			tarefas.shutdownNow();
			tarefas = null;
		}
	}

	private synchronized ExecutorService tarefas() {
		if (tarefas == null) {
			tarefas = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "tsa");
				t.setDaemon(true);
				return t;
			});
		}
		return tarefas;
	}

	/**
	 * Responde a uma TimeStampReq (DER) com uma TimeStampResp (DER). Uma requisição ilegível
	 * recebe uma resposta de rejeição (badDataFormat).
	 */
	public byte[] responder(byte[] dadosRequisicao) throws Exception {
		TimeStampRequest requisicao;
		try {
			requisicao = new TimeStampRequest(dadosRequisicao);
		} catch (Exception e) {
			return new TimeStampResponseGenerator(geradorToken(politicaPadrao), TSPAlgorithms.ALLOWED)
					.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, "requisicao ilegivel").getEncoded();
		}
		String politica = requisicao.getReqPolicy() != null ? requisicao.getReqPolicy().getId() : politicaPadrao;
		if (politicaFixa != null) {
			politica = politicaFixa;
			requisicao = semPolitica(requisicao);
		}
		TimeStampResponseGenerator gerador = new TimeStampResponseGenerator(geradorToken(politica), TSPAlgorithms.ALLOWED);
		TimeStampResponse resposta = gerador.generate(requisicao, BigInteger.valueOf(serial.incrementAndGet()), new Date());
		return resposta.getEncoded();
	}

	private TimeStampTokenGenerator geradorToken(String politica) throws Exception {
		TimeStampTokenGenerator gerador = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC").build("SHA256withRSA", chave, cadeia[0]),
				new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()
						.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier(politica));
		gerador.addCertificates(new JcaCertStore(Arrays.asList(cadeia)));
		gerador.setAccuracySeconds(1);
		return gerador;
	}

	/** A mesma requisição sem a política pedida (para a TSA usar a sua). */
	private static TimeStampRequest semPolitica(TimeStampRequest requisicao) {
		TimeStampRequestGenerator gerador = new TimeStampRequestGenerator();
		gerador.setCertReq(requisicao.getCertReq());
		return gerador.generate(requisicao.getMessageImprintAlgOID(), requisicao.getMessageImprintDigest(), requisicao.getNonce());
	}

	private void atenderHttp(HttpExchange troca) throws IOException {
		try {
			String metodo = troca.getRequestMethod();
			if ("GET".equals(metodo) && troca.getRequestURI().getPath().endsWith("/health")) {
				enviar(troca, 200, "text/plain", "OK".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			if (!"POST".equals(metodo)) {
				enviar(troca, 405, "text/plain", "use POST".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			if (usuario != null && !autenticado(troca.getRequestHeaders().getFirst("Authorization"))) {
				troca.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"tsa\"");
				enviar(troca, 401, "text/plain", "nao autorizado".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			String tipo = troca.getRequestHeaders().getFirst("Content-Type");
			if (tipo == null || !tipo.startsWith("application/timestamp-query")) {
				enviar(troca, 415, "text/plain", "esperado application/timestamp-query".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			byte[] corpo = ler(troca.getRequestBody());
			enviar(troca, 200, "application/timestamp-reply", responder(corpo));
		} catch (Exception e) {
			enviar(troca, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			troca.close();
		}
	}

	private boolean autenticado(String autorizacao) {
		if (autorizacao == null || !autorizacao.startsWith("Basic ")) {
			return false;
		}
		String par = new String(Base64.getDecoder().decode(autorizacao.substring(6).trim()), StandardCharsets.UTF_8);
		return par.equals(usuario + ":" + senha);
	}

	private static void enviar(HttpExchange troca, int codigo, String tipo, byte[] corpo) throws IOException {
		troca.getResponseHeaders().set("Content-Type", tipo);
		troca.sendResponseHeaders(codigo, corpo.length);
		OutputStream saida = troca.getResponseBody();
		saida.write(corpo);
		saida.close();
	}

	/** Atende uma conexão TCP: um quadro de resposta (tipo 5, finalMsgRep) por quadro recebido. */
	private void atenderTcp(Socket conexao) {
		try (Socket s = conexao) {
			DataInputStream entrada = new DataInputStream(s.getInputStream());
			OutputStream saida = s.getOutputStream();
			while (true) {
				int tamanho;
				try {
					tamanho = entrada.readInt();
				} catch (EOFException fim) {
					return;
				}
				if (tamanho < 1) {
					return;
				}
				entrada.readUnsignedByte(); // tipo da mensagem (0 = tsaMsg)
				byte[] mensagem = new byte[tamanho - 1];
				entrada.readFully(mensagem);
				byte[] resposta = responder(requisicaoDaMensagem(mensagem));
				ByteArrayOutputStream quadro = new ByteArrayOutputStream();
				int total = resposta.length + 1;
				quadro.write(new byte[] { (byte) (total >>> 24), (byte) (total >>> 16), (byte) (total >>> 8), (byte) total });
				quadro.write(5);
				quadro.write(resposta);
				saida.write(quadro.toByteArray());
				saida.flush();
			}
		} catch (Exception e) {
			// conexão encerrada pelo cliente ou com erro
		}
	}

	/**
	 * Uma mensagem TCP é uma TimeStampReq ou uma TimeStampReq assinada em CMS (ContentInfo);
	 * neste caso a assinatura é verificada e o conteúdo assinado é a requisição. Assinatura
	 * inválida devolve bytes ilegíveis, que viram uma rejeição.
	 */
	@SuppressWarnings("unchecked")
	private static byte[] requisicaoDaMensagem(byte[] mensagem) {
		try {
			ASN1Sequence sequencia = ASN1Sequence.getInstance(mensagem);
			if (!(sequencia.getObjectAt(0) instanceof ASN1ObjectIdentifier)) {
				return mensagem;
			}
			CMSSignedData assinada = new CMSSignedData(mensagem);
			Store certificados = assinada.getCertificates();
			for (Object o : assinada.getSignerInfos().getSigners()) {
				SignerInformation assinante = (SignerInformation) o;
				Collection<X509CertificateHolder> achados = certificados.getMatches(assinante.getSID());
				if (achados.isEmpty() || !assinante.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC")
						.build(achados.iterator().next()))) {
					return new byte[0];
				}
			}
			return (byte[]) assinada.getSignedContent().getContent();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	private static byte[] ler(InputStream entrada) throws IOException {
		ByteArrayOutputStream dados = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int lidos;
		while ((lidos = entrada.read(buffer)) > 0) {
			dados.write(buffer, 0, lidos);
		}
		return dados.toByteArray();
	}

	/**
	 * Gera uma AC raiz de teste e um certificado de TSA emitido por ela (uso estendido
	 * timeStamping crítico), válidos por um ano.
	 *
	 * @return chave da TSA e a cadeia [TSA, raiz].
	 */
	public static Object[] gerarTsaDeTeste(String nome) throws Exception {
		KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
		gerador.initialize(2048);
		KeyPair chavesRaiz = gerador.generateKeyPair();
		KeyPair chavesTsa = gerador.generateKeyPair();
		long agora = System.currentTimeMillis();
		Date inicio = new Date(agora - 60L * 60 * 1000);
		Date fim = new Date(agora + 365L * 24 * 60 * 60 * 1000);
		JcaX509ExtensionUtils utilitario = new JcaX509ExtensionUtils();

		X500Name dnRaiz = new X500Name("CN=AC Raiz de Teste da TSA, O=Teste, C=BR");
		JcaX509v3CertificateBuilder raiz = new JcaX509v3CertificateBuilder(dnRaiz, BigInteger.valueOf(agora), inicio, fim, dnRaiz,
				chavesRaiz.getPublic());
		raiz.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		raiz.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		raiz.addExtension(Extension.subjectKeyIdentifier, false, utilitario.createSubjectKeyIdentifier(chavesRaiz.getPublic()));
		X509Certificate certRaiz = new JcaX509CertificateConverter().setProvider("BC")
				.getCertificate(raiz.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(chavesRaiz.getPrivate())));

		JcaX509v3CertificateBuilder tsa = new JcaX509v3CertificateBuilder(certRaiz, BigInteger.valueOf(agora + 1), inicio, fim,
				new X500Name("CN=" + nome + ", O=Teste, C=BR"), chavesTsa.getPublic());
		tsa.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		tsa.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		tsa.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		tsa.addExtension(Extension.subjectKeyIdentifier, false, utilitario.createSubjectKeyIdentifier(chavesTsa.getPublic()));
		tsa.addExtension(Extension.authorityKeyIdentifier, false, utilitario.createAuthorityKeyIdentifier(certRaiz));
		X509Certificate certTsa = new JcaX509CertificateConverter().setProvider("BC")
				.getCertificate(tsa.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(chavesRaiz.getPrivate())));
		return new Object[] { chavesTsa.getPrivate(), new X509Certificate[] { certTsa, certRaiz } };
	}

	/** Lê a chave e a cadeia da primeira entrada de chave de um PKCS#12 (ou da do alias dado). */
	public static Object[] lerPkcs12(File arquivo, String senha, String alias) throws Exception {
		KeyStore repositorio = KeyStore.getInstance("PKCS12");
		try (InputStream entrada = new FileInputStream(arquivo)) {
			repositorio.load(entrada, senha.toCharArray());
		}
		if (alias == null) {
			for (Enumeration<String> nomes = repositorio.aliases(); nomes.hasMoreElements();) {
				String nome = nomes.nextElement();
				if (repositorio.isKeyEntry(nome)) {
					alias = nome;
					break;
				}
			}
		}
		if (alias == null || !repositorio.isKeyEntry(alias)) {
			throw new IllegalArgumentException("nenhuma chave no PKCS#12 " + arquivo);
		}
		Certificate[] certificados = repositorio.getCertificateChain(alias);
		X509Certificate[] cadeia = Arrays.copyOf(certificados, certificados.length, X509Certificate[].class);
		return new Object[] { repositorio.getKey(alias, senha.toCharArray()), cadeia };
	}

	/** Grava a cadeia em PEM (certificado da TSA primeiro). */
	public static void gravarCadeia(File arquivo, X509Certificate[] cadeia) throws Exception {
		if (arquivo.getAbsoluteFile().getParentFile() != null) {
			arquivo.getAbsoluteFile().getParentFile().mkdirs();
		}
		try (Writer escritor = new OutputStreamWriter(new FileOutputStream(arquivo), StandardCharsets.US_ASCII)) {
			for (X509Certificate certificado : cadeia) {
				escritor.write("-----BEGIN CERTIFICATE-----\n");
				escritor.write(Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(certificado.getEncoded()));
				escritor.write("\n-----END CERTIFICATE-----\n");
			}
		}
	}

	private static String opcao(Map<String, String> argumentos, String nome, String padrao) {
		String valor = argumentos.get(nome);
		if (valor == null) {
			valor = System.getProperty("tsa." + nome);
		}
		return valor == null ? padrao : valor;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> argumentos = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (!args[i].startsWith("--")) {
				throw new IllegalArgumentException("opção inválida: " + args[i]);
			}
			argumentos.put(args[i].substring(2), args[i + 1]);
		}
		String host = opcao(argumentos, "host", "127.0.0.1");
		String portaHttp = opcao(argumentos, "http", "8081");
		String portaTcp = opcao(argumentos, "tcp", null);
		String p12 = opcao(argumentos, "p12", null);
		Object[] tsa = p12 != null ? lerPkcs12(new File(p12), opcao(argumentos, "senha", ""), opcao(argumentos, "alias", null))
				: gerarTsaDeTeste("TSA de Teste");
		ServidorCarimbo servidor = new ServidorCarimbo((PrivateKey) tsa[0], (X509Certificate[]) tsa[1],
				opcao(argumentos, "politica", POLITICA_PADRAO));
		servidor.setPoliticaFixa(opcao(argumentos, "politica-fixa", null));
		servidor.setAutenticacao(opcao(argumentos, "usuario", null), opcao(argumentos, "senha-http", null));
		String cert = opcao(argumentos, "cert", null);
		if (cert != null) {
			gravarCadeia(new File(cert), servidor.getCadeia());
			System.out.println("Cadeia da TSA gravada em " + cert);
		}
		if (Integer.parseInt(portaHttp) >= 0) {
			System.out.println("TSA HTTP em http://" + host + ":" + servidor.iniciarHttp(host, Integer.parseInt(portaHttp))
					+ "/ (saúde: /health)");
		}
		if (portaTcp != null) {
			System.out.println("TSA TCP em " + host + ":" + servidor.iniciarTcp(host, Integer.parseInt(portaTcp)));
		}
		Runtime.getRuntime().addShutdownHook(new Thread(servidor::parar));
		Thread.currentThread().join();
	}
}

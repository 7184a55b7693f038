/*
 * Sends RFC 3161 time-stamp requests to a TSA over raw TCP. Each request goes out as a frame: a
 * four-byte big-endian length, a zero flag byte, then the DER request, optionally wrapped in a CMS
 * signature. Each reply is read with the same framing. carimbar first runs validarContexto, which
 * checks the proxy type and, when signing is on, builds the cached CMS generator. It then either
 * opens one socket per file, or sends every request over a single socket while a LeitorRespostas
 * thread reads the replies. Setters that change signing material drop the cached generator so the
 * next validation rebuilds it.
 */
package br.com.seldetra.ts.protocolos;

import br.com.seldetra.ts.BRyTSSDK.LeitorRespostas;
import br.com.seldetra.ts.base.Carimbador;
import br.com.seldetra.ts.base.ContextoRequisicao;
import br.com.seldetra.ts.base.TipoRetorno;
import br.com.seldetra.ts.enums.FormatoDados;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.carimbo.Requisicao;
import br.com.seldetra.x509.carimbo.Resposta;
import br.com.seldetra.x509.carimbo.excecoes.ExcecaoResposta;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Implementação de um carimbador TSA TCP/IP.
 * 
 * @see Carimbador
 */
public class CarimbadorTCP extends Carimbador {

	/**
	 * TCP port; the constructor sets it to 318, and only a "host:port" value in setServidor
	 * changes it.
	 */
	private int porta;
	/**
	 * When true, both carimbar overloads send the whole batch over one socket with a concurrent
	 * reader; otherwise each file gets its own connection.
	 */
	private boolean permitirLoteOtimizado;

	private boolean assinarRequisicao;
	private AlgoritmoAssinatura algoritmoAssinatura;
	private X509Certificado certificado;
	private PrivateKey chaveCertificado;
	private Provider provider;
	/**
	 * Cached CMS generator built from the certificate, key, algorithm and provider. It is null
	 * until validarContexto builds it, and any setter that changes one of those inputs resets it
	 * to null.
	 */
	private CMSSignedDataGenerator geradorAssinatura;

	/**
	 * Classe cliente TCP/IP.
	 */
	public CarimbadorTCP() {
		this.porta = 318;
		this.algoritmoAssinatura = AlgoritmoAssinatura.SHA1_WITH_RSA_ENCRYPTION;
		this.permitirLoteOtimizado = false;
	}

	/**
	 * Returns only the time-stamp tokens and always verifies each response against its request.
	 */
	@Override
	public List<Carimbo> carimbar(final ContextoRequisicao requisicao) throws ExcecaoTS {
		validarContexto(requisicao);

		if (permitirLoteOtimizado) {
			return carimbarLoteOtimizado(requisicao, TipoRetorno.CARIMBO, true);

		} else {
			return carimbarConexoesSeparadas(requisicao, TipoRetorno.CARIMBO, true);
		}
	}

	/**
	 * Returns the full responses; verification against the request depends on verificarResposta.
	 */
	@Override
	public List<Resposta> carimbar(final ContextoRequisicao requisicao, final boolean verificarResposta) throws ExcecaoTS {
		validarContexto(requisicao);

		if (permitirLoteOtimizado) {
			return carimbarLoteOtimizado(requisicao, TipoRetorno.RESPOSTA, verificarResposta);

		} else {
			return carimbarConexoesSeparadas(requisicao, TipoRetorno.RESPOSTA, verificarResposta);
		}
	}

	/**
	 * Retorna a porta do servidor de TSA.
	 * <p>
	 * Padrão definido para 318.
	 * </p>
	 * 
	 * @return Porta de conexão com o servidor TSA.
	 */
	public int getPorta() {
		return porta;
	}

	/**
	 * Indica se o carimbador foi configurado para otimizar as requisições durante o envio de carimbos em lote.
	 * 
	 * @return <tt>true</tt> se o mesmo canal de comunicação TCP/IP deve ser usado para o envio de requisições em lote de carimbos ou
	 * <tt>false</tt> caso contrário.
	 */
	public boolean isPermitirLoteOtimizado() {
		return permitirLoteOtimizado;
	}

	/**
	 * Configura se o carimbador deve otimizar as requisições de carimbos em lote.
	 * 
	 * @param permitirLoteOtimizado Se <tt>true</tt>, será usado o mesmo canal de comunicação TCP/IP para o envio de conjunto de carimbos ou
	 * <tt>false</tt> caso contrário.
	 */
	public void setPermitirLoteOtimizado(final boolean permitirLoteOtimizado) {
		this.permitirLoteOtimizado = permitirLoteOtimizado;
	}

	/**
	 * Define servidor TSA.
	 * 
	 * @param servidor Endereço do servidor TSA.
	 * @throws ExcecaoTS Se a porta do servidor não for válida.
	 */
	@Override
	public void setServidor(final String servidor) throws ExcecaoTS {
		// A value without a colon replaces only the host and keeps whatever port was set before.
		if (!servidor.contains(":")) {
			this.servidor = servidor;

		} else {
			// A value with more than one colon, such as an IPv6 literal, produces three or more
			// parts and is rejected. For example, "tsa.local:3180" gives host "tsa.local" and port
			// 3180.
			final String[] partes = servidor.split(":");

			if (partes.length == 2) {
				this.servidor = partes[0];

				try {
					// Only the number format is checked here. A value outside 0 to 65535 fails
					// later, when criarSocket builds the InetSocketAddress, and is reported as a
					// connection-setup error.
					porta = Integer.parseInt(partes[1]);

				} catch (NumberFormatException excecao) {
					throw new ExcecaoTS("excecao.ts.tcp.porta", new Object[] { partes[1] });
				}

			} else {
				throw new ExcecaoTS("excecao.ts.tcp.endereco", new Object[] { servidor });
			}
		}
	}

	/**
	 * Define o algoritmo de assinatura da requisição de carimbo.
	 * 
	 * @param algoritmoAssinatura Algoritmo de assinatura da requisição.
	 * @see br.com.seldetra.x509.util.AlgoritmoAssinatura
	 */
	public void setAlgoritmoAssinatura(final AlgoritmoAssinatura algoritmoAssinatura) {
		// A null argument is ignored and leaves both the current algorithm and any cached
		// generator in place.
		if (algoritmoAssinatura != null) {
			this.algoritmoAssinatura = algoritmoAssinatura;
			this.geradorAssinatura = null;
		}
	}

	/**
	 * Se <tt>true</tt>, assina a estrutura de dados da requisição do carimbo.
	 * 
	 * @param assinarRequisicao <tt>true</tt> para assinar, <tt>false</tt> caso contrário.
	 */
	public void setAssinarRequisicao(final boolean assinarRequisicao) {
		this.assinarRequisicao = assinarRequisicao;
	}

	/**
	 * Define o certificado digital usado para assinar a estrutura do carimbo.
	 * 
	 * @param certificado Certificado da assinatura.
	 */
	public void setCertificado(final X509Certificado certificado) {
		if (certificado != null) {
			this.certificado = certificado;
			this.geradorAssinatura = null;
		}
	}

	/**
	 * Define a chave privada usada para gerar a assinatura.
	 * 
	 * @param chaveCertificado Chave privada para realizar a assinatura da estrutura do carimbo.
	 */
	public void setChaveCertificado(final PrivateKey chaveCertificado) {
		if (chaveCertificado != null) {
			this.chaveCertificado = chaveCertificado;
			this.geradorAssinatura = null;
		}
	}

	/**
	 * Define o provedor de segurança.
	 * 
	 * @param provider Provedor para a assinatura do protocolo PKCS#7.
	 */
	public void setProvider(final Provider provider) {
		if (provider != null) {
			this.provider = provider;
			this.geradorAssinatura = null;
		}
	}

	/**
	 * Retorna o algoritmo de assinatura do protocolo PKCS#7.
	 * 
	 * @return Algoritmo de assinatura do protocolo PKCS#7.
	 * @see br.com.seldetra.x509.util.AlgoritmoAssinatura
	 */
	public AlgoritmoAssinatura getAlgoritmoAssinatura() {
		return algoritmoAssinatura;
	}

	/**
	 * Retorna o certificado digital usado para assinar a estrutura do carimbo.
	 * 
	 * @return Certificado da assinatura.
	 * @see br.com.seldetra.x509.certificado.X509Certificado
	 */
	public X509Certificado getCertificado() {
		return certificado;
	}

	/**
	 * Retorna a chave privada configurada através do método <tt>setChaveCertificado</tt>, a qual deve estar vinculada ao certificado informado.
	 * 
	 * @return Chave privada para a assinatura.
	 */
	public PrivateKey getChaveCertificado() {
		return chaveCertificado;
	}

	/**
	 * Retorna o provedor de segurança informado.
	 * 
	 * @return Provedor de segurança.
	 * @see java.security.Provider
	 */
	public Provider getProvider() {
		return provider;
	}

	/**
	 * Indica se a estrutura de dados do carimbo deve ser assinada.
	 * 
	 * @return <tt>true</tt> se a estrutura deve ser assinada durante a geração da requisição, <tt>false</tt> caso contrário.
	 */
	public boolean isAssinarRequisicao() {
		return assinarRequisicao;
	}

	@Override
	public void validarContexto(final ContextoRequisicao requisicao) throws ExcecaoTS {
		super.validarContexto(requisicao);

		// Only a SOCKS proxy can carry a raw TCP socket, so any other proxy type is refused before
		// a connection is made.
		if (proxy != null && !Proxy.Type.SOCKS.equals(proxy.type())) {
			throw new ExcecaoTS("excecao.ts.proxy", new Object[] { Proxy.Type.SOCKS, proxy.type() });
		}

		// Signing material is checked only when signing is enabled; the cached generator is reused
		// unless a setter has cleared it.
		if (assinarRequisicao) {
			if (certificado == null) {
				throw new ExcecaoTS("excecao.ts.certificado.nulo");

			} else if (chaveCertificado == null) {
				throw new ExcecaoTS("excecao.ts.chave.nula");

			} else if (geradorAssinatura == null) {

				final X509Certificate certificado = this.certificado.getX509Certificate();
				// The certificate store holds just the signer's certificate, which is embedded in
				// every signed request.
				final List<X509Certificate> listaCertificados = Arrays.asList(certificado);
				final JcaCertStore rep;

				try {
					rep = new JcaCertStore(listaCertificados);

					Provider provider = this.provider;

					// Without an explicit provider, the "BC" provider must already be registered
					// in Security, or the signer cannot be built.
					if (provider == null) {
						provider = Security.getProvider("BC");
					}

					final JcaContentSignerBuilder construtorAssinador = new JcaContentSignerBuilder(algoritmoAssinatura.getNome()).setProvider(provider);

					final ContentSigner assinador = construtorAssinador.build(chaveCertificado);

					geradorAssinatura = new CMSSignedDataGenerator();

					// The digest calculator always uses the "BC" provider, even when a different
					// provider signs.
					geradorAssinatura.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
						new JcaDigestCalculatorProviderBuilder().setProvider(Security.getProvider("BC")).build()).build(assinador, certificado));
					geradorAssinatura.addCertificates(rep);

				} catch (Exception excecao) {
					throw new ExcecaoTS("excecao.ts.assinador.inicializar", excecao);
				}
			}
		}
	}

	/**
	 * The clone copies configuration but not the cached generator. The clone therefore rebuilds
	 * its own generator the first time it is validated with signing enabled.
	 */
	@Override
	public Carimbador getClone() throws ExcecaoTS {
		final CarimbadorTCP clone = new CarimbadorTCP();

		clone.algoritmoAssinatura = algoritmoAssinatura;
		clone.assinarRequisicao = assinarRequisicao;
		clone.certificado = certificado;
		clone.certReq = certReq;
		clone.chaveCertificado = chaveCertificado;
		clone.permitirLoteOtimizado = permitirLoteOtimizado;
		clone.politica = politica;
		clone.porta = porta;
		clone.provider = provider;
		clone.proxy = proxy;
		clone.servidor = servidor;
		clone.timeOut = timeOut;

		return clone;
	}

	/**
	 * Performs the same checks and lazy construction that validarContexto does when signing is
	 * enabled. It raises the same errors for a missing certificate or key.
	 */
	private void inicializarAssinador() throws ExcecaoTS {
		if (certificado == null) {
			throw new ExcecaoTS("excecao.ts.certificado.nulo");

		} else if (chaveCertificado == null) {
			throw new ExcecaoTS("excecao.ts.chave.nula");

		} else if (geradorAssinatura == null) {

			final X509Certificate certificado = this.certificado.getX509Certificate();
			final List<X509Certificate> listaCertificados = Arrays.asList(certificado);
			final JcaCertStore rep;

			try {
				rep = new JcaCertStore(listaCertificados);

				Provider provider = this.provider;

				if (provider == null) {
					provider = Security.getProvider("BC");
				}

				final JcaContentSignerBuilder construtorAssinador = new JcaContentSignerBuilder(algoritmoAssinatura.getNome()).setProvider(provider);

				final ContentSigner assinador = construtorAssinador.build(chaveCertificado);

				geradorAssinatura = new CMSSignedDataGenerator();

				geradorAssinatura.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider(Security.getProvider("BC")).build()).build(assinador, certificado));
				geradorAssinatura.addCertificates(rep);

			} catch (Exception excecao) {
				throw new ExcecaoTS("excecao.ts.assinador.inicializar", excecao);
			}
		}
	}

	/**
	 * Builds the generator without checking for a missing certificate or key. Callers must ensure
	 * both are set, because the certificate is dereferenced directly.
	 */
	private void garantirAssinador() throws ExcecaoTS {
		if (geradorAssinatura == null) {

			final X509Certificate certificado = this.certificado.getX509Certificate();
			final List<X509Certificate> listaCertificados = Arrays.asList(certificado);
			final JcaCertStore rep;

			try {
				rep = new JcaCertStore(listaCertificados);

				Provider provider = this.provider;

				if (provider == null) {
					provider = Security.getProvider("BC");
				}

				final JcaContentSignerBuilder construtorAssinador = new JcaContentSignerBuilder(algoritmoAssinatura.getNome()).setProvider(provider);

				final ContentSigner assinador = construtorAssinador.build(chaveCertificado);

				geradorAssinatura = new CMSSignedDataGenerator();

				geradorAssinatura.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider(Security.getProvider("BC")).build()).build(assinador, certificado));
				geradorAssinatura.addCertificates(rep);

			} catch (Exception excecao) {
				throw new ExcecaoTS("excecao.ts.assinador.inicializar", excecao);
			}
		}
	}

	private void enviarRequisicoesLote(final ContextoRequisicao requisicao, final BufferedOutputStream saida,
		final List<Requisicao> listaParametros) throws ExcecaoTS {

		// When the context already carries finished requests, no shared base is built and
		// getRequisicaoEspecifica supplies each request by index.
		final Requisicao base = (requisicao.getFormatoDados() == FormatoDados.REQUISICAO) ? null : getRequisicaoBase(requisicao);
		final Random gerador = getGerador(requisicao.isIncluirNonce());

		for (int indice = 0; indice < requisicao.getQuantidadeArquivos(); indice++) {
			final Requisicao parametros = getRequisicaoEspecifica(requisicao, base, gerador, indice);

			// Each request is added to the shared list before its frame is written. Index i of the
			// list therefore matches the i-th frame on the wire, and the same list is handed to
			// the reader thread for verification.
			listaParametros.add(parametros);
			escreverRequisicao(saida, obterBytesRequisicao(assinarRequisicao, parametros));
		}
	}

	private <T> T carimbarRequisicao(final Requisicao parametros, final BufferedInputStream entrada, final BufferedOutputStream saida,
		final TipoRetorno tipoRetorno, final boolean verificarResposta) throws ExcecaoTS {

		// Writes one frame and then blocks on the same socket for the matching reply; the socket
		// timeout bounds that wait.
		escreverRequisicao(saida, obterBytesRequisicao(assinarRequisicao, parametros));

		try {
			// The body is fully buffered before parsing, so a short or truncated body shows up
			// here as an ExcecaoResposta, rethrown as ExcecaoTS.
			final Resposta resposta = new Resposta(lerRespostaComTamanho(entrada));

			verificarResposta(parametros, resposta, verificarResposta);

			if (TipoRetorno.CARIMBO.equals(tipoRetorno)) {
				return (T) resposta.getCarimbo();

			} else {
				return (T) resposta;
			}

		} catch (ExcecaoResposta excecao) {
			throw new ExcecaoTS("excecao.ts.resposta", excecao);
		}
	}

	private <T> List<T> carimbarLoteOtimizado(final ContextoRequisicao requisicao, final TipoRetorno tipoRetorno,
		final boolean verificarResposta) throws ExcecaoTS {

		final List<T> respostas = new ArrayList<T>();
		BufferedInputStream entrada;
		BufferedOutputStream saida;
		final List<ExcecaoTS> excecoes;
		final List<Requisicao> parametros;
		// A single socket serves the whole batch. If it cannot connect, the method throws before
		// any stream is opened.
		final Socket conexao = criarSocket();

		entrada = null;
		saida = null;

		try {
			try {
				entrada = new BufferedInputStream(conexao.getInputStream());
				saida = new BufferedOutputStream(conexao.getOutputStream());

			} catch (IOException excecao) {
				throw new ExcecaoTS("excecao.ts.tcp.conexao", excecao);
			}

			excecoes = new ArrayList<ExcecaoTS>();
			parametros = new ArrayList<Requisicao>();
			// The reader thread gets the expected reply count, the shared lists for results,
			// errors and sent requests, and the input stream. It appends to the same respostas
			// list this method returns.
			final Thread thread = criarThreadLeitura(requisicao.getQuantidadeArquivos(), respostas, entrada, excecoes, parametros, tipoRetorno, verificarResposta);

			// The reader is started before anything is written, so replies are drained while later
			// requests are still being sent.
			thread.start();

			enviarRequisicoesLote(requisicao, saida, parametros);

			try {
				// Waits until the reader has finished with every reply or stopped, before results
				// or errors are inspected.
				thread.join();

			} catch (InterruptedException excecao) {
				throw new ExcecaoTS("excecao.ts.tcp.thread", excecao);
			}

			// Only the first error collected by the reader is rethrown; any later ones are
			// dropped.
			if (!excecoes.isEmpty()) {
				throw excecoes.get(0);
			}

		} finally {
			// The streams and socket are closed on every path, including after an error or
			// interruption.
			fecharConexao(conexao, entrada, saida);
		}

		return respostas;
	}

	private <T> List<T> carimbarConexoesSeparadas(final ContextoRequisicao requisicao, final TipoRetorno tipoRetorno,
		final boolean verificarResposta) throws ExcecaoTS {

		final Requisicao base = (requisicao.getFormatoDados() == FormatoDados.REQUISICAO) ? null : getRequisicaoBase(requisicao);
		final List<T> respostas = new ArrayList<T>();
		final Random gerador = getGerador(requisicao.isIncluirNonce());
		BufferedInputStream entrada = null;
		BufferedOutputStream saida = null;

		for (int indice = 0; indice < requisicao.getQuantidadeArquivos(); indice++) {
			// Each file opens, uses and closes its own connection, so N files cost N TCP
			// handshakes. An error on file i aborts the loop, and the tokens already collected are
			// not returned.
			final Socket conexao = criarSocket();

			try {
				try {
					entrada = new BufferedInputStream(conexao.getInputStream());
					saida = new BufferedOutputStream(conexao.getOutputStream());

				} catch (IOException excecao) {
					throw new ExcecaoTS("excecao.ts.tcp.conexao", excecao);
				}

				final Requisicao parametros = getRequisicaoEspecifica(requisicao, base, gerador, indice);
				final T resposta = carimbarRequisicao(parametros, entrada, saida, tipoRetorno, verificarResposta);

				respostas.add(resposta);

			} finally {
				fecharConexao(conexao, entrada, saida);
			}
		}

		return respostas;
	}

	private Socket criarSocket() throws ExcecaoTS {

		Socket conexao;

		if (proxy != null) {
			// With a proxy, the socket is routed through it. validarContexto has already ensured
			// the proxy is SOCKS.
			conexao = new Socket(proxy);

		} else {
			conexao = new Socket();
		}

		try {
			// timeOut, in milliseconds, bounds each blocking read on this socket.
			conexao.setSoTimeout(timeOut);
			conexao.setReuseAddress(true);
			// Disables Nagle's algorithm so each small request frame is sent immediately.
			conexao.setTcpNoDelay(true);
			conexao.connect(new InetSocketAddress(servidor, porta));

		} catch (Exception excecao) {
			// Any failure in setting options or connecting, including an unresolvable host, is
			// reported with the host and port.
			throw new ExcecaoTS("excecao.ts.tcp.inicializar", excecao, new Object[] { servidor, porta });
		}

		return conexao;
	}

	private static void escreverRequisicao(final BufferedOutputStream saida, final byte[] bytes) throws ExcecaoTS {

		// The length field counts the flag byte plus the payload. A 60-byte request gives length
		// 61, written as 00 00 00 3D, then a 00 flag, then the 60 bytes, for 65 bytes in total.
		final int tamanho = bytes.length + 1;
		final byte[] tamanhoBytes = inteiroParaBytes(tamanho);
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		try {
			byteArrayOutputStream.write(tamanhoBytes);
			byteArrayOutputStream.write(0);
			byteArrayOutputStream.write(bytes);

			// The whole frame is assembled first and then written with one flush, so it leaves as
			// a single write.
			saida.write(byteArrayOutputStream.toByteArray());
			saida.flush();

		} catch (IOException excecao) {
			throw new ExcecaoTS("excecao.ts.requisicao.escrita", excecao);
		}
	}

	private static void fecharConexao(final Socket conexao, final BufferedInputStream entrada, final BufferedOutputStream saida) {

		if (entrada != null) {
			IOUtils.closeQuietly(entrada);
		}

		if (saida != null) {
			IOUtils.closeQuietly(saida);
		}

		// Closing the streams usually closes the socket as well; the isClosed check avoids closing
		// it twice.
		if (conexao != null && !conexao.isClosed()) {
			IOUtils.closeQuietly(conexao);
		}
	}

	private InputStream lerRespostaComTamanho(final InputStream entrada) throws ExcecaoTS {
		// Reads the four-byte length as a signed big-endian value; a first byte of 0x80 or higher
		// makes it negative.
		final byte[] tamanhoBytes = ler(entrada, TAMANHO_INT);
		final BigInteger bigInteiro = new BigInteger(tamanhoBytes);
		int tamanho = bigInteiro.intValue();

		// A length below 1 cannot cover even the flag byte, so zero and negative lengths are
		// rejected.
		if (tamanho < 1) {
			throw new ExcecaoTS("excecao.ts.resposta");
		}

		ler(entrada, 1); // descarta o byte de controle, incluído no tamanho

		// What remains is the body length. For example, a length of 20001 leaves 20000 body bytes,
		// read in blocks of 8192, 8192 and 3616.
		tamanho--;

		final ByteArrayOutputStream conteudo = new ByteArrayOutputStream();
		int restante = tamanho;

		while (restante > 0) {
			final int bloco = Math.min(restante, TAMANHO_BLOCO_LEITURA);
			final byte[] parte = ler(entrada, bloco);

			conteudo.write(parte, 0, parte.length);

			// If ler returns fewer bytes than asked, reading stops and the shorter content is
			// returned. Parsing that content as a Resposta then decides whether it is usable.
			if (parte.length < bloco) {
				break;
			}

			restante -= bloco;
		}

		return new ByteArrayInputStream(conteudo.toByteArray());
	}

	private byte[] obterBytesRequisicao(final boolean assinar, final Requisicao parametros) throws ExcecaoTS {
		if (assinar) {
			// With signing enabled, the DER request is replaced by its CMS SignedData encoding,
			// not sent alongside it.
			return assinarBytes(parametros.getRequisicao());
		}

		return parametros.getRequisicao();
	}

	private byte[] assinarBytes(final byte[] bytes) throws ExcecaoTS {
		try {
			final CMSProcessableByteArray processable = new CMSProcessableByteArray(bytes);

			// The request bytes are embedded in the SignedData, so the server receives the
			// signature and the request together.
			final boolean incluirConteudo = true;
			final CMSSignedData assinatura = geradorAssinatura.generate(processable, incluirConteudo);

			return assinatura.getEncoded();

		} catch (Exception excecao) {
			throw new ExcecaoTS("excecao.ts.assinador.assinar", excecao);
		}
	}

	/**
	 * Encodes the value big-endian in four bytes: 61 gives {0, 0, 0, 61} and 300 gives {0, 0, 1,
	 * 44}. Values above 2^31 - 1 cannot be passed in.
	 */
	private static byte[] inteiroParaBytes(final int inteiro) {
		final byte[] bytes = new byte[TAMANHO_INT];

		bytes[0] = (byte) (inteiro >> DESLOCAMENTO_3);
		bytes[1] = (byte) (inteiro >> DESLOCAMENTO_2);
		bytes[2] = (byte) (inteiro >> DESLOCAMENTO_1);
		bytes[3] = (byte) inteiro;

		return bytes;
	}

	private <T> Thread criarThreadLeitura(final int quantidadeArquivos, final List<T> respostas, final BufferedInputStream entradaTcp,
		final List<ExcecaoTS> excecoes, final List<Requisicao> parametros, final TipoRetorno tipoRetorno, final boolean verificarResposta) {
		// LeitorRespostas is returned as a Thread that reads quantidadeArquivos framed replies
		// from entradaTcp. It works with the same parametros, respostas and excecoes lists as the
		// writer.
		return new LeitorRespostas(this, quantidadeArquivos, entradaTcp, parametros, verificarResposta, respostas, tipoRetorno, excecoes);
	}

	/**
	 * Static entry point to the private length-framed reader, so code outside this class can read
	 * replies with the same framing rules.
	 */
	public static InputStream lerRespostaTCP(final br.com.seldetra.ts.protocolos.CarimbadorTCP carimbador, final InputStream entrada) throws ExcecaoTS {
		return carimbador.lerRespostaComTamanho(entrada);
	}

	/**
	 * Static entry point to the inherited verificarResposta, applying the same request/response
	 * checks as the single-connection path.
	 */
	public static void validarRespostaCarimbo(final Requisicao base, final Resposta resposta, final boolean verificarResposta) throws ExcecaoTS {
		verificarResposta(base, resposta, verificarResposta);
	}

	/**
	 * Size of the length prefix in every frame, and of the array built by inteiroParaBytes.
	 */
	private static final int TAMANHO_INT = 4;

	private static final int TAMANHO_SHORT = 2;

	/**
	 * Upper bound on each read while a reply body is copied; the body is read in blocks of this
	 * size.
	 */
	private static final int TAMANHO_BLOCO_LEITURA = 8192;

	/**
	 * Shift amounts that select bytes 2, 1 and 0 of the int in inteiroParaBytes, most significant
	 * first.
	 */
	private static final int DESLOCAMENTO_1 = 8;

	private static final int DESLOCAMENTO_2 = 16;

	private static final int DESLOCAMENTO_3 = 24;
}

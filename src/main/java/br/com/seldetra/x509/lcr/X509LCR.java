package br.com.seldetra.x509.lcr;

import br.com.seldetra.x509.certificado.KeyUsage;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRAindaNaoValida;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRAssinaturaInvalida;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRExpirada;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRInvalida;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRNaoDefinida;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interpreta, interroga e validada uma Lista de Certificados Revogados (LCR).
 *
 * As LCRs podem ser visualizadas como objetos da classe <code><a href=
 * "http://download.oracle.com/javase/6/docs/api/java/security/cert/X509CRL.html">X509CRL</a></code>
 * fornecida pelo JDK.
 *
 */
public class X509LCR {

	protected final static String DEBUG = System.getProperty("br.com.seldetra.debug");
	private static final Logger logger = LoggerFactory.getLogger(X509LCR.class);
	protected static boolean depurar = false;

	static {
		// The Bouncy Castle provider is registered once per class load so that the "BC" name used
		// by the stream and file constructors resolves.
		Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		// Debug logging is on when the property contains "x509" or "all", for example "x509,ocsp"
		// or "all".
		if (DEBUG != null) {
			if (DEBUG.indexOf("x509") != -1) {
				depurar = true;
			} else if (DEBUG.indexOf("all") != -1) {
				depurar = true;
			}
		}
	}

	/**
	 * Id da chave da autoridade.
	 * 
	 */
	private String chaveDaAutoridade = null;

	/**
	 * Lista de certificados revogados da autoridade.
	 */
	private X509CRL x509crl = null;

	/**
	 * Número da LCR. Definido a partir da extensão que indica o número da LCR.
	 */
	private BigInteger numeroLCR = null;

	/**
	 * Nome distinto x509 do emissor, convertido da String.
	 */
	private X509DistinguishedName x509EmissorDN = null;

	/**
	 * Cria um objeto representando a lista de certificados revogados (LCR).
	 * 
	 * @param lcr
	 *            InputStream para a LCR.
	 * @param provedor
	 *            Nome do provedor a ser utilizado.
	 */
	public X509LCR(final InputStream lcr, final String provedor)
			throws ExcecaoLCRNaoDefinida, ExcecaoLCRInvalida {
		// A null stream is rejected before the provider lookup, so it surfaces as
		// ExcecaoLCRNaoDefinida rather than being wrapped as ExcecaoLCRInvalida.
		if (lcr == null)
			throw new ExcecaoLCRNaoDefinida();

		try {
			final CertificateFactory certFactory = CertificateFactory.getInstance("X509", provedor);
			final java.security.cert.X509CRL x509crl = (java.security.cert.X509CRL) certFactory.generateCRL(lcr);
			// The stream is closed once the CRL has been parsed, so callers should not reuse it
			// afterwards.
			IOUtils.closeQuietly(lcr);
			this.setX509CRL(x509crl);
		} catch (final Exception excecao) {
			// Any failure here is reported as ExcecaoLCRInvalida, including an unknown provider
			// name, a non-CRL input or a parse error.
			IOUtils.closeQuietly(lcr);
			throw new ExcecaoLCRInvalida(excecao);
		}
	}

	/**
	 * Cria um objeto representando a lista de certificados revogados (LCR) usando o Bouncycastle como provedor.
	 * 
	 * @param lcr
	 *            InputStream para a LCR.
	 */
	public X509LCR(final InputStream lcr) throws ExcecaoLCRNaoDefinida, ExcecaoLCRInvalida {
		this(lcr, "BC");
	}

	/**
	 * Cria um objeto representando a lista de certificados revogados (LCR).
	 * 
	 * @param crl
	 *            LCR desejada.
	 */
	public X509LCR(final X509CRL crl) throws ExcecaoLCRNaoDefinida {
		this.setX509CRL(crl);
	}

	/**
	 * Cria um objeto representando a lista de certificados revogados (LCR) a partir do arquivo informado como parâmetro.
	 * 
	 * @param caminhoArquivoLCR
	 *            Caminho para o arquivo da LCR.
	 */
	public X509LCR(final String caminhoArquivoLCR) throws ExcecaoLCRNaoDefinida, ExcecaoLCRInvalida, FileNotFoundException {
		// If the file cannot be opened, FileNotFoundException is thrown before the delegated
		// constructor runs.
		this(new FileInputStream(caminhoArquivoLCR), "BC");
	}

	/**
	 * Atribui a lista de certificados revogados.
	 * 
	 * @param x509crl
	 *            Lista de Certificados Revogados.
	 * @throws ExcecaoLCRNaoDefinida
	 *             quando a LCR é nula.
	 */
	public void setX509CRL(final X509CRL x509crl) throws ExcecaoLCRNaoDefinida {

		// Every constructor goes through this method, so a constructed object always holds a
		// non-null CRL.
		if (x509crl == null)
			throw new ExcecaoLCRNaoDefinida();

		// The field must be assigned before the loaders below run, because each of them reads it.
		this.x509crl = x509crl;

		// Assigning a new CRL recomputes the authority key id, the CRL number and the issuer DN.
		loadChaveDaAutoridade();

		loadNumeroLCR();

		loadIssuerDN();

	}

	/**
	 * Codifica a lista de certificados revogados.
	 * 
	 * @return Array de bytes da lista de certificados.
	 * @throws CRLException
	 */
	public byte[] getEncoded() throws CRLException {
		if (this.x509crl != null)
			return this.x509crl.getEncoded();

		return new byte[0];
	}

	/**
	 * Retorna o identificador da chave da autoridade.
	 * 
	 * @return Identificador da chave da autoridade na hexadecimal.
	 */
	public String getChaveDaAutoridade() {
		return chaveDaAutoridade;
	}

	/**
	 * Retorna o formato CRL (Lista de Certificados Revogados) do certificado.
	 * 
	 * @return Objeto da classe X509CRL.
	 * @see java.security.cert.X509CRL
	 */
	public X509CRL getX509crl() {
		return x509crl;
	}

	/**
	 * Retorna o número da LCR.
	 * 
	 * @return Número como objeto BigInteger.
	 */
	public BigInteger getNumeroLCR() {
		return numeroLCR;
	}

	/**
	 * Retorna a data de publicação da LCR.
	 * 
	 * @return Data de publicação como objeto Date.
	 */
	public Date getDataPublicacao() {
		return this.x509crl.getThisUpdate();
	}

	/**
	 * a data em que a próxima cópia de baixa estará disponível
	 * 
	 * @return java.util.Date
	 */
	public Date getDataProximaAtualizacao() {
		return this.x509crl.getNextUpdate();
	}

	/**
	 * Retorna o Distinguished Name do emissor, conforme fornecido pelo principal X.500 da LCR.
	 * 
	 * @return O Distinguished Name do emissor.
	 * 
	 * @see X509DistinguishedName
	 */
	public String getEmissor() {
		final java.security.Principal p = x509crl.getIssuerX500Principal();
		return p.getName();
	}

	/**
	 * Retorna o Distinguished Name normalizado do emissor.
	 * 
	 * @return Certificado DN.
	 * @see X509DistinguishedName
	 */
	public X509DistinguishedName getX509EmissorDN() {
		return x509EmissorDN;
	}

	/**
	 * Retorna o nome do país (C) do emissor.
	 * 
	 * @return Nome do país.
	 */
	public String getEmissorC() {
		return x509EmissorDN.getC();
	}

	/**
	 * Retorna o nome do emissor.
	 * 
	 * @return Nome do emissor.
	 */
	public String getEmissorCN() {
		return x509EmissorDN.getCN();
	}

	/**
	 * Retorna o email do emissor.
	 * 
	 * @return Email do emissor.
	 */
	public String getEmissorE() {
		return x509EmissorDN.getE();
	}

	/**
	 * Retorna a localidade (L) do emissor.
	 * 
	 * @return Localidade.
	 */
	public String getEmissorL() {
		return x509EmissorDN.getL();
	}

	/**
	 * Retorna o nome da organização (O) do emissor.
	 * 
	 * @return Nome da organização.
	 */
	public String getEmissorO() {
		return x509EmissorDN.getO();
	}

	/**
	 * Retorna o nome da unidade organizacional (OU) do emissor.
	 * 
	 * @return Nome da unidade organizacional.
	 */
	public String getEmissorOU() {
		return x509EmissorDN.getOUFormatado();
	}

	/**
	 * Retorna o Estado (ST) do emissor.
	 * 
	 * @return Nome do estado.
	 */
	public String getEmissorST() {
		return x509EmissorDN.getST();
	}

	@Override
	public int hashCode() {
		final int primo = 31;
		// The hash is 31 plus the two member hashes. With both members null it is 31.
		int resultado = primo;
		resultado += ((chaveDaAutoridade == null) ? 0 : chaveDaAutoridade.hashCode());
		resultado += ((x509crl == null) ? 0 : x509crl.hashCode());
		return resultado;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null || !(obj instanceof X509LCR))
			return false;

		final X509LCR outro = (X509LCR) obj;

		// The key-id comparison ignores case. Since the id is stored uppercase, this agrees with
		// hashCode.
		if (chaveDaAutoridade == null) {
			if (outro.chaveDaAutoridade != null)
				return false;
		} else if (!chaveDaAutoridade.equalsIgnoreCase(outro.chaveDaAutoridade))
			return false;

		if (x509crl == null) {
			if (outro.x509crl != null)
				return false;
		} else if (!x509crl.equals(outro.x509crl))
			return false;

		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("LCR:\n");
		sb.append("\tId. da Chave da Autoridade: " + chaveDaAutoridade + "\n");
		sb.append("\tNúmero da LCR: " + numeroLCR + "\n");
		return sb.toString();
	}

	/**
	 * Método utilizado para verificar se um certificado X509 foi revogado.
	 * 
	 * @param cert
	 *            Certificado a ser analisado.
	 * @return true se o certificado está revogado.
	 */
	public boolean isRevogado(final X509Certificado cert) {
		return this.isRevogado(cert.getNumeroSerial(), null);
	}

	/**
	 * Verifica se o certificado x509 está revogado na data informada como parâmetro.
	 * 
	 * @param cert
	 *            Certificado a ser verificado.
	 * @param data
	 *            Data de referência para a revogação.
	 * @return true se o certificado está revogado.
	 */
	public boolean isRevogado(final X509Certificado cert, final Date data) {
		return this.isRevogado(cert.getNumeroSerial(), data);
	}

	/**
	 * Verifica se o número serial está revogado.
	 * 
	 * @param numeroSerial
	 *            Número de série do certificado.
	 * @return true se o certificado está revogado.
	 */
	public boolean isRevogado(final BigInteger numeroSerial) {
		return this.isRevogado(numeroSerial, null);
	}

	/**
	 * Verifica se o número serial está revogado até determinada data.
	 * 
	 * @param numeroSerial
	 *            Número de série do certificado.
	 * @param data
	 *            Data de referência para a revogação.
	 * @return true se o certificado está revogado.
	 */
	public boolean isRevogado(final BigInteger numeroSerial, final Date data) {
		final X509CRLEntry x509crlEntry = this.x509crl.getRevokedCertificate(numeroSerial);
		// A serial counts as revoked only if its revocation date is strictly before the reference
		// date. A null date means now. An entry dated exactly at the reference instant is not
		// revoked.
		if (x509crlEntry != null && x509crlEntry.getRevocationDate().before(data != null ? data : new Date()))
			return true;

		return false;
	}

	/**
	 * Retorna o status da revogação da LCR.
	 * 
	 * @param certificadoX509
	 *            Certificado.
	 * @param dataAverguada
	 *            do certificado.
	 * @return StatusRevogacao com uma das opções do MotivoRevogacaoEnum.
	 */
	public StatusRevogacao getStatusRevogacao(final X509Certificado certificadoX509, final Date dataAverguada) {
		return this.getStatusRevogacao(certificadoX509.getNumeroSerial(), dataAverguada);

	}

	/**
	 * Retorna o status da revogação da LCR.
	 * 
	 * @param numeroSerie
	 *            Número serial.
	 * @param dataAverguada
	 *            do certificado.
	 * @return StatusRevogacao com uma das opções do MotivoRevogacaoEnum.
	 */
	public StatusRevogacao getStatusRevogacao(final BigInteger numeroSerie, final Date dataAverguada) {
		final X509CRLEntry x509crlEntry = this.x509crl.getRevokedCertificate(numeroSerie);
		// Unlike isRevogado, a null date is not replaced by the current time here. Serials not
		// revoked before the date yield null.
		if (x509crlEntry != null && x509crlEntry.getRevocationDate().before(dataAverguada)) {
			byte[] extensionValue;
			DEROctetString string;
			String suaString;
			// codigo stays 0 when the reason-code extension is missing or its text cannot be
			// parsed. That 0 is what reaches getMotivoRevogacaoEnumPorValor.
			int codigo = 0;
			StatusRevogacao sr = null;
			try {
				extensionValue = x509crlEntry.getExtensionValue(X509Extension.reasonCode.getId());
				string = new DEROctetString(extensionValue);
				suaString = string.toString();
				// Only the last two characters of the octet string's text form are parsed as the
				// code.
				suaString = suaString.substring(suaString.length() - 2);
				codigo = Integer.parseInt(suaString, 16);
			} catch (final Exception e) {
				if (depurar)
					logger.error(e.getMessage(), e);
			}

			final MotivoRevogacaoEnum motivoRevogacao = MotivoRevogacaoEnum.getMotivoRevogacaoEnumPorValor(codigo);

			sr = new StatusRevogacao(x509crlEntry.getRevocationDate(), motivoRevogacao, this);

			return sr;
		}
		return null;
	}

	/**
	 * Verifica se a LCR está vigente na data atual.
	 * 
	 * @throws ExcecaoLCRNaoDefinida
	 *             quando a LCR é nula.
	 * @throws ExcecaoLCRExpirada
	 *             quando a LCR está expirada.
	 * @throws ExcecaoLCRAindaNaoValida
	 *             quando a LCR ainda não é válida.
	 */
	public void isValida() throws ExcecaoLCRNaoDefinida, ExcecaoLCRExpirada, ExcecaoLCRAindaNaoValida {
		this.isValida(new Date());
	}

	/**
	 * Verifica se a LCR é vigente.
	 * 
	 * @param dataReferencia
	 *            Data de referência.
	 * @throws ExcecaoLCRNaoDefinida
	 *             quando a LCR é nula.
	 * @throws ExcecaoLCRExpirada
	 *             quando a LCR está expirada.
	 * @throws ExcecaoLCRAindaNaoValida
	 *             quando a LCR ainda não é válida.
	 */
	public void isValida(final Date dataReferencia) throws ExcecaoLCRNaoDefinida, ExcecaoLCRExpirada,
			ExcecaoLCRAindaNaoValida {
		// A null reference date means now.
		final Date agora = (dataReferencia == null ? new Date() : dataReferencia);

		if (this.getX509crl() == null) {
			throw new ExcecaoLCRNaoDefinida();
		}
		// The validity window includes both ends: a reference date equal to nextUpdate or to
		// thisUpdate passes.
		if (this.getX509crl().getNextUpdate().before(agora)) {
			throw new ExcecaoLCRExpirada();
		}
		if (this.getX509crl().getThisUpdate().after(agora)) {
			throw new ExcecaoLCRAindaNaoValida();
		}
	}

	/**
	 * Verifica se a LCR é válida.
	 * 
	 * @param dataReferencia
	 *            Data de referência.
	 * @param tolerancia
	 *            Data de referência para o início da validade.
	 * @throws ExcecaoLCRAindaNaoValida
	 *             quando a LCR ainda não é válida.
	 * @throws ExcecaoLCRExpirada
	 *             quando a LCR está expirada.
	 * @throws ExcecaoLCRNaoDefinida
	 *             quando a LCR é nula.
	 */
	public void isValida(final Date dataReferencia, final Date tolerancia) throws ExcecaoLCRAindaNaoValida,
			ExcecaoLCRExpirada, ExcecaoLCRNaoDefinida {
		// Unlike the single-date overload, null dates are not replaced here.
		if (this.getX509crl() == null) {
			throw new ExcecaoLCRNaoDefinida();
		}
		final Date dataUltimaLCR = this.getX509crl().getThisUpdate();
		if (this.getX509crl().getNextUpdate().before(dataReferencia)) {
			throw new ExcecaoLCRExpirada();
		}
		// The start of validity is tested against tolerancia, not dataReferencia. This lets the
		// caller accept a CRL published after the reference date as long as it is not later than
		// tolerancia.
		if (dataUltimaLCR.after(tolerancia)) {
			throw new ExcecaoLCRAindaNaoValida();
		}
	}

	/**
	 * Verifica se a LCR é válida.
	 * 
	 * @param certificado
	 *            com chave pública do emissor da LCR.
	 * @throws ExcecaoLCRAindaNaoValida
	 *             quando a LCR ainda não é válida.
	 * @throws ExcecaoLCRExpirada
	 *             quando a LCR está expirada.
	 * @throws ExcecaoLCRNaoDefinida
	 *             quando a LCR é nula.
	 * @throws ExcecaoLCRAssinaturaInvalida
	 *             quando o certificado é nulo, não permite assinar LCRs ou a LCR não foi assinada por ele.
	 * @throws ExcecaoLCRInvalida
	 *             quando ocorre outro erro na verificação da assinatura.
	 */
	public void isValida(final X509Certificado certificado) throws ExcecaoLCRAssinaturaInvalida,
			ExcecaoLCRNaoDefinida, ExcecaoLCRExpirada, ExcecaoLCRAindaNaoValida, ExcecaoLCRInvalida {
		this.isValida(certificado, new Date());
	}

	/**
	 * Verifica se a LCR é válida.
	 * 
	 * @param certificado
	 *            com chave pública do emissor da LCR.
	 * @param dataReferencia
	 *            Data de referência.
	 * @throws ExcecaoLCRAssinaturaInvalida
	 *             quando o certificado é nulo, não permite assinar LCRs ou a LCR não foi assinada por ele.
	 * @throws ExcecaoLCRNaoDefinida
	 *             quando a LCR é nula.
	 * @throws ExcecaoLCRExpirada
	 *             quando a LCR está expirada.
	 * @throws ExcecaoLCRAindaNaoValida
	 *             quando a LCR ainda não é válida.
	 * @throws ExcecaoLCRInvalida
	 *             quando ocorre outro erro na verificação da assinatura.
	 */
	public void isValida(final X509Certificado certificado, final Date dataReferencia)
			throws ExcecaoLCRAssinaturaInvalida, ExcecaoLCRNaoDefinida, ExcecaoLCRExpirada, ExcecaoLCRAindaNaoValida,
			ExcecaoLCRInvalida {

		if (certificado == null)
			throw new ExcecaoLCRAssinaturaInvalida("excecao.x509.lcr.ac.nula");
		
		// In this overload the key-usage check runs before the date checks, so a certificate
		// without CRL_SIGN is reported even for an expired CRL.
		if (certificado.existeUsoChave(KeyUsage.CRL_SIGN) == false) {
			throw new ExcecaoLCRAssinaturaInvalida("excecao.x509.lcr.ac.sem.proposito");
		}

		this.isValida(dataReferencia);

		try {
			// Only InvalidKeyException is reported as an invalid signature. Any other failure from
			// verify, such as a signature mismatch or an unknown algorithm, becomes
			// ExcecaoLCRInvalida.
			this.getX509crl().verify(certificado.getX509Certificate().getPublicKey());
		} catch (final InvalidKeyException ike) {
			throw new ExcecaoLCRAssinaturaInvalida("excecao.x509.lcr.assinatura", ike);
		} catch (final Exception e) {
			throw new ExcecaoLCRInvalida("excecao.x509.lcr.verificacao", e);
		}
	}

	/**
	 * Verifica se a LCR é válida.
	 * 
	 * @param certificado
	 *            com chave pública do emissor da LCR.
	 * @param dataReferencia
	 *            Data de referência.
	 * @param tolerancia
	 *            Data de referência para o início da validade.
	 * @throws ExcecaoLCRAssinaturaInvalida
	 *             quando o certificado é nulo, não permite assinar LCRs ou a LCR não foi assinada por ele.
	 * @throws ExcecaoLCRNaoDefinida
	 *             quando a LCR é nula.
	 * @throws ExcecaoLCRExpirada
	 *             quando a LCR está expirada.
	 * @throws ExcecaoLCRAindaNaoValida
	 *             quando a LCR ainda não é válida.
	 * @throws ExcecaoLCRInvalida
	 *             quando ocorre outro erro na verificação da assinatura.
	 */
	public void isValida(final X509Certificado certificado, final Date dataReferencia, final Date tolerancia)
			throws ExcecaoLCRAssinaturaInvalida, ExcecaoLCRNaoDefinida, ExcecaoLCRExpirada, ExcecaoLCRAindaNaoValida,
			ExcecaoLCRInvalida {
		if (certificado == null)
			throw new ExcecaoLCRAssinaturaInvalida("excecao.x509.lcr.ac.nula");
		// In this overload the date checks run before the key-usage check, so an expired CRL is
		// reported before a certificate lacking CRL_SIGN.
		this.isValida(dataReferencia, tolerancia);

		if(certificado.existeUsoChave(KeyUsage.CRL_SIGN) == false) {
			throw new ExcecaoLCRAssinaturaInvalida("excecao.x509.lcr.ac.sem.proposito");
		}
		
		try {
			this.getX509crl().verify(certificado.getX509Certificate().getPublicKey());
		} catch (final InvalidKeyException ike) {
			throw new ExcecaoLCRAssinaturaInvalida("excecao.x509.lcr.assinatura", ike);
		} catch (final Exception e) {
			throw new ExcecaoLCRInvalida("excecao.x509.lcr.verificacao", e);
		}
	}
	
	/**
	 * Verifica se a LCR foi assinada (emitida) pela autoridade certificadora associada
	 * ao certificado passado como parâmetro.
	 * 
	 * @param ac Certificado da autoridade certificadora.
	 * @return True se a LCR é assinada por esta AC, False caso contrário.
	 */
	public boolean isEmitida(final X509Certificado ac) {
		try {
			// Any exception, including a null certificate or a key mismatch, yields false rather
			// than propagating.
			this.x509crl.verify(ac.getX509Certificate().getPublicKey());
			return true;
		}
		catch (final Exception excecao) {
			return false;
		}
	}
	
	/**
	 * Carrega o nome distinto do emissor da LCR, convertido de uma string para o formato X.509 DistinguishedName.
	 */
	private void loadIssuerDN() {
		/* determina o DN normalizado do emissor */
		final java.security.Principal issuerDN = x509crl.getIssuerX500Principal();
		// X500Principal.getName() yields the RFC 2253 string form, which X509DistinguishedName
		// parses into the fields read by the getEmissor* methods.
		this.x509EmissorDN = new X509DistinguishedName(issuerDN.getName());
	}

	/**
	 * Carrega o ID da chave da autoridade certificadora.
	 * 
	 * @return null: se ocorrer uma exceção. Caso contrário, retorna o chaveDaAutoridade.
	 */
	private String loadChaveDaAutoridade() {
		try {
			/*
			 * determina o identificador da chave da autoridade certificadora emissora da LCR
			 */
			final byte[] extensaoLCRValor = x509crl.getExtensionValue(X509Extension.authorityKeyIdentifier.getId());
			// The key id is only written when the extension is present and non-empty; otherwise it
			// is cleared. A parse failure sets it to null.
			if (extensaoLCRValor != null && extensaoLCRValor.length > 0) {
				final AuthorityKeyIdentifierStructure extensaoLCRControle = new AuthorityKeyIdentifierStructure(extensaoLCRValor);
				// The key id is stored as uppercase hex, for example bytes 0x0a 0xff become
				// "0AFF". This keeps equals' case-insensitive comparison consistent with
				// String.hashCode.
				this.chaveDaAutoridade = new String(Hex.encode(extensaoLCRControle.getKeyIdentifier())).toUpperCase().intern();
			} else {
				this.chaveDaAutoridade = null;
			}
		} catch (final Exception e) {
			this.chaveDaAutoridade = null;
		}
		return chaveDaAutoridade;
	}

	/**
	 * Carrega o número passado através da extenção da LCR.
	 */
	private void loadNumeroLCR() {

		ASN1InputStream oct = null;
		ASN1InputStream aIn = null;
		// getExtensionValue returns the extension as a DER OCTET STRING wrapping the encoded
		// value. That is why the code unwraps the octet string first and then reads the INTEGER
		// inside it.
		final byte[] extensionValue = x509crl.getExtensionValue(X509Extension.cRLNumber.getId());

		try {
			oct = new ASN1InputStream(extensionValue);

			final DEROctetString dos = (DEROctetString) oct.readObject();
			final byte[] octets = dos.getOctets();
			aIn = new ASN1InputStream(octets);
			final DERInteger crlno = (DERInteger) aIn.readObject();
			this.numeroLCR = crlno.getValue();
		} catch (final Exception e) {
			// Any failure while reading or casting the extension leaves the CRL number null
			// instead of propagating.
			this.numeroLCR = null;
		} finally {
			IOUtils.closeQuietly(aIn);
			IOUtils.closeQuietly(oct);
		}

	}
}

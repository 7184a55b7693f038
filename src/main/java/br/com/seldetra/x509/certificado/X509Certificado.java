package br.com.seldetra.x509.certificado;

import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoAindaNaoValido;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoEstadoDesconhecido;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoExpirado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoInvalido;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoPropositoInvalido;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificadoRevogado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.extensao.X509Extensao;
import br.com.seldetra.x509.extensao.excecoes.ExcecaoExtensaoInexistente;
import br.com.seldetra.x509.extensao.excecoes.ExcecaoExtensaoInvalida;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmMemoria;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCR;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCRNaoDefinida;
import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.Mensagens;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * Extração dos dados de um certificado.
 */
public class X509Certificado {

	private static final String MENSAGEM_AUTORIDADE = "certificado.autoridade";
	private static final String MENSAGEM_DECODIFICACAO = "excecao.x509.certificado.decodificacao";
	private static final String MENSAGEM_CONFORMIDADE = "excecao.x509.certificado.proposito.conformidade";
	private static final String MENSAGEM_KEY_USAGE = "excecao.x509.certificado.proposito.key.usage";

	// O certificado Assinado pela CA
	private X509Certificate certificate;

	private String alias;

	// Identificador da chave da Autoridade Certificadora
	private String authorityKeyId;
	private String subjectKeyId;

	// URL onde o path da LCR está definido
	private final List<String> lcrDistributionPoints = new ArrayList<String>();

	// O X509DistinguishedName do Assunto do certificado. Caso seja dado o
	// parâmetro no construtor X509Certificado(x509Certificate), esse será todos
	// os campos de x509Certificate
	private X509DistinguishedName subjectDN;

	// O X509DistinguishedName da Autoridade Certificadora. Caso seja dado o
	// parâmetro no construtor X509Certificado(x509Certificate), esse será todos
	// os campos de x509Certificate
	private X509DistinguishedName issuerDN;

	// ---- Respostas do certificado em formato DER.
	private byte[] encoded;

	// Restrições Básicas
	private boolean basicCA;
	private int basicPathLength;

	// Versão do certificado
	private int version;
	private boolean versionLoaded = false;

	// Tamanho da chave em bits.
	private int keySize;

	// Algoritmo de assinatura do certificado.
	private String signatureAlgorithm;
	private String signatureAlgorithmOID;
	private boolean algorithmLoaded = false;

	// Extensões do certificado.
	private final Map<String, X509Extensao> extensions = new LinkedHashMap<String, X509Extensao>();
	private boolean extensionsLoaded = false;

	// Variáveis de Política/OIDs Extensão.
	private String policyOID;

	// Identificador do tipo de Certificado.
	private X509Tipo tipo;
	private boolean tipoLoaded = false;

	// Informações de Política Extensão.
	private final List<PolicyInformation> policies = new ArrayList<PolicyInformation>();
	private boolean policiesLoaded = false;

	// Key Usage Extensão.
	private X509KeyUsage keyUsage;
	private boolean keyUsageLoaded = false;

	// Key Usage Extendido Extensão.
	private final Map<String, X509ExtendedKeyUsage> extendedKeyUsages = new LinkedHashMap<String, X509ExtendedKeyUsage>();
	private boolean extendedKeyUsageLoaded = false;

	// Descrição de Acesso Extensão.
	private List<AccessDescription> accessDescriptions = new ArrayList<AccessDescription>();
	private boolean accessLoaded = false;

	// Login de domínio NT (User Principal Name) do Subject Alternative Name.
	private String loginDominioNT;
	private boolean loginLoaded = false;

	// Número Serial do Certificado.
	private BigInteger serialNumber;
	private String serialNumberHex;
	private boolean serialLoaded;

	// Nome Distinto DN do Certificado.
	private String dn;
	private boolean dnLoaded = false;

	// Certificado da Autoridade Certificadora.
	private X509Certificado issuerCertificate;

	// --- Várias formas de encoding do Certificado, incluindo hash, calculadas
	// sob demanda.

	// MD5, SHA1, SHA224, SHA256, SHA384, SHA512, RIPEMD160
	private Map<AlgoritmoHash, byte[]> hashes = new EnumMap<AlgoritmoHash, byte[]>(AlgoritmoHash.class);
	private Map<AlgoritmoHash, String> hashStrings = new EnumMap<AlgoritmoHash, String>(AlgoritmoHash.class);

	// ---- LRC do Certificado.
	private X509LCR lcr;

	// Indicador se o certificado irá realizar download de lrc da web (PKI do
	// certificado atual) quando consultar se um certificado está revogado. O
	// download do lrc é feito para o caso do certificado estar apontado para
	// uma lista ldap ou http onde o lrc não está no mesmo padrão desta
	// aplicação.
	private boolean downloadLcrEnabled = true;

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	// ------------------------------------------------------------------------
	// -----------------------------CONSTRUTORES--------------------------------
	// ------------------------------------------------------------------------

	/**
	 * {@link X509Certificado}
	 */
	public X509Certificado() {
		authorityKeyId = null;
		subjectKeyId = null;
		certificate = null;
		alias = null;
		hashes = new EnumMap<AlgoritmoHash, byte[]>(AlgoritmoHash.class);
		hashStrings = new EnumMap<AlgoritmoHash, String>(AlgoritmoHash.class);
	}

	/**
	 * {@link X509Certificado}
	 * 
	 * @param x509Certificado
	 * @throws ExcecaoCertificado
	 */
	public X509Certificado(X509Certificado x509Certificado) throws ExcecaoCertificado {
		this(x509Certificado, x509Certificado.getAlias());
	}

	/**
	 * {@link X509Certificado}
	 * 
	 * @param x509Certificado
	 * @param aliasExterno
	 * @throws ExcecaoCertificado
	 */
	public X509Certificado(X509Certificado x509Certificado, String aliasExterno) throws ExcecaoCertificado {
		this(x509Certificado.getX509Certificate(), aliasExterno);
	}

	/**
	 * {@link X509Certificado}
	 * 
	 * @param certificate
	 * @throws ExcecaoCertificado
	 */
	public X509Certificado(Certificate certificate) throws ExcecaoCertificado {
		this(certificate, "");
	}

	/**
	 * {@link X509Certificado}
	 * 
	 * @param certificate
	 * @param alias
	 * @throws ExcecaoCertificado
	 */
	public X509Certificado(Certificate certificate, String alias) throws ExcecaoCertificado {
		if (certificate == null) {
			throw new ExcecaoCertificado("excecao.x509.certificado.nao.informado");
		}

		setX509Certificate((X509Certificate) certificate, alias);
	}

	/**
	 * {@link X509Certificado}
	 * 
	 * @param inputStream
	 * @throws ExcecaoCertificado
	 */
	public X509Certificado(InputStream inputStream) throws ExcecaoCertificado {
		this(inputStream, "");
	}

	/**
	 * {@link X509Certificado}
	 * 
	 * @param inputStream
	 * @param alias
	 * @throws ExcecaoCertificado
	 */
	public X509Certificado(InputStream inputStream, String alias) throws ExcecaoCertificado {
		try {
			loadFromStream(inputStream);
			this.alias = alias;
		} catch (Exception e) {
			throw new ExcecaoCertificado(MENSAGEM_DECODIFICACAO, e);
		}
	}

	/**
	 * {@link X509Certificado}
	 * 
	 * @param filename
	 * @throws ExcecaoX509
	 */
	public X509Certificado(String filename) throws ExcecaoX509 {
		this(filename, "");
	}

	/**
	 * {@link X509Certificado}
	 * 
	 * @param filename
	 * @param alias
	 * @throws ExcecaoX509
	 */
	public X509Certificado(String filename, String alias) throws ExcecaoX509 {
		try {
			loadFromFile(filename);
			this.alias = alias;
		} catch (Exception e) {
			throw new ExcecaoX509(MENSAGEM_DECODIFICACAO, e);
		}
	}

	/**
	 * {@link X509Certificado}
	 * 
	 * @param encoded
	 * @throws ExcecaoX509
	 */
	public X509Certificado(byte[] encoded) throws ExcecaoX509 {
		this(new ByteArrayInputStream(encoded), "");
	}

	/**
	 * {@link X509Certificado}
	 * 
	 * @param encoded
	 * @param alias
	 * @throws ExcecaoX509
	 */
	public X509Certificado(byte[] encoded, String alias) throws ExcecaoX509 {
		this(new ByteArrayInputStream(encoded), alias);
	}

	// ------------------------------------------------------------------------
	// ------------------------------PÚBLICO------------------------------------
	// ------------------------------------------------------------------------

	public String getLoginDominioNT() {
		if (!loginLoaded) {

			this.loginLoaded = true;

			ASN1InputStream asn1InputStream = null;

			try {
				byte[] extensionValue = getX509Certificate().getExtensionValue(X509Extension.subjectAlternativeName.getId());

				asn1InputStream = new ASN1InputStream(extensionValue);
				DEROctetString octs = (DEROctetString) asn1InputStream.readObject();

				IOUtils.closeQuietly(asn1InputStream);
				asn1InputStream = new ASN1InputStream(octs.getOctets());

				GeneralNames generalNames = GeneralNames.getInstance(asn1InputStream.readObject());
				for (GeneralName generalName : generalNames.getNames()) {
					ASN1Primitive object = ((DERTaggedObject) generalName.toASN1Primitive()).getObject();
					if (!(object instanceof ASN1Sequence)) {
						continue;
					}

					// "1.3.6.1.4.1.311.20.2.3" é o OID para o login principal
					// name.
					ASN1Sequence derSequence = (ASN1Sequence) object;
					String oidExtensao = ((DERObjectIdentifier) derSequence.getObjectAt(0)).getId();
					if ("1.3.6.1.4.1.311.20.2.3".equals(oidExtensao)) {
						object = ((DERTaggedObject) derSequence.getObjectAt(1)).getObject();
						loginDominioNT = ((DERUTF8String) object).getString();
					}
				}
			} catch (Exception e) {
				// Nada a fazer
			} finally {
				IOUtils.closeQuietly(asn1InputStream);
			}
		}

		return loginDominioNT;
	}

	/**
	 * Chama o certificado de X509.
	 * 
	 * @return
	 */
	public X509Certificate getX509Certificate() {
		return this.certificate;
	}

	/**
	 * Informa o limite de caminho de restrições básicas da extensão do certificado
	 * 
	 * @return
	 */
	public int getRestricoesBasicasLimiteCaminho() {
		return this.basicPathLength;
	}

	/**
	 * Indica predefinição de verdadeiro/falso do certificado CA.
	 * 
	 * @return
	 */
	public boolean isRestricoesBasicasCA() {
		return this.basicCA;
	}

	/**
	 * {@link X509Tipo}
	 * 
	 * @return
	 */
	public X509Tipo getTipoCertificado() {
		if (!tipoLoaded) {
			loadPolicyType();
		}
		return this.tipo;
	}

	/**
	 * Informa a data do início da validade do certificado.
	 * 
	 * @return
	 */
	public Date getDataInicio() {
		return this.certificate.getNotBefore();
	}

	/**
	 * Informa a data do término da validade do certificado.
	 * 
	 * @return
	 */
	public Date getDataTermino() {
		return this.certificate.getNotAfter();
	}

	/**
	 * Verifica se existe a extensão informada no certificado.
	 * 
	 * @param oid
	 * @return
	 */
	public boolean existeExtensao(String oid) {
		try {
			if (this.certificate.getExtensionValue(oid) != null) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Exibe quanto existe de uso chave no certificado.
	 * 
	 * @param bit
	 * @return
	 */
	public boolean existeUsoChave(int bit) {
		if (!keyUsageLoaded) {
			loadKeyUsage();
		}
		return keyUsage.hasKeyUsage(bit);
	}

	/**
	 * Exibe quanto existe de uso chave no certificado.
	 * 
	 * @param usage
	 * @return
	 */
	public boolean existeUsoChave(KeyUsage usage) {
		if (!keyUsageLoaded) {
			loadKeyUsage();
		}
		return keyUsage.hasKeyUsage(usage);
	}

	/**
	 * Exibe extensões de uso chave estendido presente no certificado.
	 * 
	 * @param extendedKeyUsage
	 * @return
	 */
	public boolean existeUsoChaveExtendido(X509ExtendedKeyUsage extendedKeyUsage) {
		if (!extendedKeyUsageLoaded) {
			loadExtendedKeyUsage();
		}
		return this.extendedKeyUsages.containsValue(extendedKeyUsage);
	}

	/**
	 * Verifica a conformidade para uso em assinatura de código.
	 * 
	 * @throws ExcecaoCertificadoPropositoInvalido
	 */
	public void atendePropositoAssinaturaDeCodigo() throws ExcecaoCertificadoPropositoInvalido {

		if (existeUsoChaveExtendido(X509ExtendedKeyUsage.KEY_USAGE_CODE_SIGNING)) {
			if (!existeUsoChave(KeyUsage.DIGITAL_SIGNATURE)) {
				throw new ExcecaoCertificadoPropositoInvalido(MENSAGEM_CONFORMIDADE,
						Mensagens.getInstance().getString("chave.x509.assinatura.digital"));
			}
		} else {
			throw new ExcecaoCertificadoPropositoInvalido(MENSAGEM_KEY_USAGE,
					Mensagens.getInstance().getString("chave.x509.assinatura.digital"),
					X509ExtendedKeyUsage.KEY_USAGE_CODE_SIGNING.getValor());
		}
	}

	/**
	 * Verifica a conformidade para uso em proteção de e-mail.
	 * 
	 * @throws ExcecaoCertificadoPropositoInvalido
	 */
	public void atendePropositoProtecaoDeEmail() throws ExcecaoCertificadoPropositoInvalido {

		if (existeUsoChaveExtendido(X509ExtendedKeyUsage.KEY_USAGE_EMAIL_PROTECTION)) {

			if ((existeUsoChave(KeyUsage.DIGITAL_SIGNATURE) && existeUsoChave(KeyUsage.NON_REPUDIATION))
					|| (existeUsoChave(KeyUsage.DIGITAL_SIGNATURE) && existeUsoChave(KeyUsage.NON_REPUDIATION) && existeUsoChave(KeyUsage.KEY_ENCIPHERMENT))
					|| (existeUsoChave(KeyUsage.DIGITAL_SIGNATURE) && existeUsoChave(KeyUsage.NON_REPUDIATION) && existeUsoChave(KeyUsage.KEY_AGREEMENT))
					|| (existeUsoChave(KeyUsage.KEY_ENCIPHERMENT)) || (existeUsoChave(KeyUsage.KEY_AGREEMENT))) {
				// OK
			} else {
				throw new ExcecaoCertificadoPropositoInvalido(MENSAGEM_CONFORMIDADE,
						Mensagens.getInstance().getString("chave.x509.protecao.email"));
			}

		} else {
			throw new ExcecaoCertificadoPropositoInvalido(MENSAGEM_KEY_USAGE,
					Mensagens.getInstance().getString("chave.x509.protecao.email"),
					X509ExtendedKeyUsage.KEY_USAGE_EMAIL_PROTECTION.getValor());
		}
	}

	/**
	 * Verifica a conformidade para poder emitir carimbo de tempo.
	 * 
	 * @throws ExcecaoCertificadoPropositoInvalido
	 */
	public void atendePropositoEmissaoCarimboDoTempo() throws ExcecaoCertificadoPropositoInvalido {

		if (existeUsoChaveExtendido(X509ExtendedKeyUsage.KEY_USAGE_TIME_STAMPING)) {

			if (!existeUsoChave(KeyUsage.DIGITAL_SIGNATURE) && !existeUsoChave(KeyUsage.NON_REPUDIATION)) {
				throw new ExcecaoCertificadoPropositoInvalido(MENSAGEM_CONFORMIDADE,
						Mensagens.getInstance().getString("chave.x509.emissao.carimbo"));
			}

		} else {
			throw new ExcecaoCertificadoPropositoInvalido(MENSAGEM_KEY_USAGE,
					Mensagens.getInstance().getString("chave.x509.emissao.carimbo"),
					X509ExtendedKeyUsage.KEY_USAGE_TIME_STAMPING.getValor());
		}
	}

	/**
	 * Verifica a conformidade para uso na assinatura do OCSP.
	 * 
	 * @throws ExcecaoCertificadoPropositoInvalido
	 */
	public void atendePropositoAssinaturaOCSP() throws ExcecaoCertificadoPropositoInvalido {

		if (existeUsoChaveExtendido(X509ExtendedKeyUsage.KEY_USAGE_OCSP_SIGNING)) {

			if (!existeUsoChave(KeyUsage.DIGITAL_SIGNATURE) && !existeUsoChave(KeyUsage.NON_REPUDIATION)) {
				throw new ExcecaoCertificadoPropositoInvalido(MENSAGEM_CONFORMIDADE,
						Mensagens.getInstance().getString("chave.x509.resposta.ocsp"));
			}

		} else {
			throw new ExcecaoCertificadoPropositoInvalido(MENSAGEM_KEY_USAGE,
					Mensagens.getInstance().getString("chave.x509.resposta.ocsp"),
					X509ExtendedKeyUsage.KEY_USAGE_OCSP_SIGNING.getValor());
		}
	}

	/**
	 * Verifica a conformidade para autoridade certificadora.
	 * 
	 * @throws ExcecaoCertificadoPropositoInvalido
	 */
	public void atendePropositoAutoridadeCertificadora() throws ExcecaoCertificadoPropositoInvalido {

		if (!basicCA || (basicPathLength < 0)) {
			throw new ExcecaoCertificadoPropositoInvalido("excecao.x509.certificado.proposito.certificado", Mensagens.getInstance().getString(MENSAGEM_AUTORIDADE));
		} else {
			if (!existeUsoChave(KeyUsage.KEY_CERT_SIGN)) {
				throw new ExcecaoCertificadoPropositoInvalido("excecao.x509.certificado.proposito.certificado.key.usage",
						Mensagens.getInstance().getString(MENSAGEM_AUTORIDADE), KeyUsage.KEY_CERT_SIGN.getValor());
			}

			if (!existeUsoChave(KeyUsage.CRL_SIGN)) {
				throw new ExcecaoCertificadoPropositoInvalido("excecao.x509.certificado.proposito.certificado.key.usage",
						Mensagens.getInstance().getString(MENSAGEM_AUTORIDADE), KeyUsage.CRL_SIGN.getValor());
			}
		}
	}

	/**
	 * Verifica a conformidade da entidade final do certificado.
	 * 
	 * @throws ExcecaoCertificadoPropositoInvalido
	 */
	public void atendePropositoCertificadoEntidadeFinal() throws ExcecaoCertificadoPropositoInvalido {

		if (basicPathLength != -1) {
			throw new ExcecaoCertificadoPropositoInvalido("excecao.x509.certificado.proposito.certificado", Mensagens.getInstance().getString(MENSAGEM_AUTORIDADE));
		}
	}

	/**
	 * Verifica se o certificado possui as extensões Authority Key Identifier, Key
	 * Usage, Certificate Policies, CRL Distribution Points e Subject Alternative
	 * Name.
	 * 
	 * @throws ExcecaoExtensaoInexistente
	 */
	public void verificaExtensoesObrigatoriasICPBR() throws ExcecaoExtensaoInexistente {
		List extensoes = new ArrayList();

		if (this.getX509Certificate().getExtensionValue(X509Extension.authorityKeyIdentifier.getId()) == null) {
			extensoes.add(X509Extension.authorityKeyIdentifier);
		}

		if (this.getX509Certificate().getExtensionValue(X509Extension.keyUsage.getId()) == null) {
			extensoes.add(X509Extension.keyUsage);
		}

		if (this.certificate.getExtensionValue(X509Extension.certificatePolicies.getId()) == null) {
			extensoes.add(X509Extension.certificatePolicies);
		}

		if (this.getX509Certificate().getExtensionValue(X509Extension.cRLDistributionPoints.getId()) == null) {
			extensoes.add(X509Extension.cRLDistributionPoints);
		}

		if (this.getX509Certificate().getExtensionValue(X509Extension.subjectAlternativeName.getId()) == null) {
			extensoes.add(X509Extension.subjectAlternativeName);
		}

		if (!extensoes.isEmpty()) {
			ExcecaoExtensaoInexistente extensaoInexistente = new ExcecaoExtensaoInexistente();
			extensaoInexistente.setExtensoes(extensoes);
			throw extensaoInexistente;
		}
	}

	/**
	 * Verifica a validade do certificado.
	 * 
	 * @throws ExcecaoCertificadoExpirado
	 * @throws ExcecaoCertificadoAindaNaoValido
	 */
	public void verificarValidade() throws ExcecaoCertificadoExpirado, ExcecaoCertificadoAindaNaoValido {
		verificarValidade(new Date());
	}

	/**
	 * Verifica a validade do certificado.
	 * 
	 * @param data
	 * @throws ExcecaoCertificadoExpirado
	 * @throws ExcecaoCertificadoAindaNaoValido
	 */
	public void verificarValidade(Date data) throws ExcecaoCertificadoExpirado, ExcecaoCertificadoAindaNaoValido {
		Date dtChecagem = data;
		if (data == null) {
			dtChecagem = new Date();
		}
		try {
			this.certificate.checkValidity(dtChecagem);
		} catch (CertificateExpiredException cee) {
			throw new ExcecaoCertificadoExpirado(cee);
		} catch (CertificateNotYetValidException cne) {
			throw new ExcecaoCertificadoAindaNaoValido(cne);
		}
	}

	/**
	 * Informa a quantidade de usos da chave.
	 * 
	 * @return
	 */
	public int getQuantidadeUsoChaves() {
		if (!keyUsageLoaded) {
			loadKeyUsage();
		}
		return keyUsage.getQuantidadeUsosChave();
	}

	/**
	 * Informa a quantidade de Extensões, getter.
	 * 
	 * @return
	 */
	public int getQuantidadeExtensoes() {
		if (!extensionsLoaded) {
			loadExtensions();
		}
		return extensions.size();
	}

	/**
	 * Informa a quantidade de políticas.
	 * 
	 * @return
	 */
	public int getQuantidadePoliticas() {
		if (!policiesLoaded) {
			loadPolicies();
		}
		return policies.size();
	}

	/**
	 * Obtém os usos da chave.
	 * 
	 * @param indice
	 * @return
	 */
	public String getUsoChaves(int indice) {

		if (!keyUsageLoaded) {
			loadKeyUsage();
		}

		KeyUsage usoChave = keyUsage.getUsoChave(indice);
		if (usoChave == null) {
			return null;
		}

		return usoChave.getValor();
	}

	/**
	 * Retorna uma lista com todos os usos da chave do certificado resposta.
	 * 
	 * @return
	 */
	public List<X509ExtendedKeyUsage> getUsosDaChaveExtendidos() {
		if (!extendedKeyUsageLoaded) {
			loadExtendedKeyUsage();
		}
		return new ArrayList<X509ExtendedKeyUsage>(extendedKeyUsages.values());
	}

	/**
	 * Retorna lista para uso OID chave estendida para o certificado resposta.
	 * 
	 * @return
	 */
	public List<String> getUsosDaChaveExtendidosOIDs() {
		if (!extendedKeyUsageLoaded) {
			loadExtendedKeyUsage();
		}
		return new ArrayList<String>(extendedKeyUsages.keySet());
	}

	/**
	 * Obtém o valor de uma extensão pelo OID.
	 * 
	 * @param oid
	 * @return
	 */
	public String getExtensaoValor(String oid) {
		if (!extensionsLoaded) {
			loadExtensions();
		}

		X509Extensao extension = extensions.get(oid);
		if (extension != null) {
			return new String(extension.getValor());
		}
		return null;
	}

	/**
	 * Extensão usada por um atributo pelo OID indicando se a extensão é crítica.
	 * 
	 * @param oid
	 * @return
	 * @throws ExcecaoExtensaoInvalida
	 */
	public boolean isExtensaoCritica(String oid) throws ExcecaoExtensaoInvalida {
		if (!extensionsLoaded) {
			loadExtensions();
		}

		X509Extensao extension = extensions.get(oid);
		if (extension != null) {
			return extension.ehcritica();
		}
		throw new ExcecaoExtensaoInvalida("OID inexistente no certificado!");
	}

	/**
	 * Método responsável por retornar uma lista de OIDs de extensões do
	 * certificado.
	 * 
	 * @return Set Coleção de OIDs.
	 */
	public Set<String> getOIDsExtencoes() {
		if (!extensionsLoaded) {
			loadExtensions();
		}
		return this.extensions.keySet();
	}

	/**
	 * Obtém a OID da política.
	 * 
	 * @return
	 */
	public String getOidPolitica() {
		if (!tipoLoaded) {
			loadPolicyType();
		}
		return policyOID;
	}

	/**
	 * Obtém o identificador da chave da autoridade certificadora.
	 * 
	 * @return
	 */
	public String getChaveDaAutoridade() {
		return authorityKeyId;
	}

	/**
	 * Computa o hash do certificado sob demanda.
	 * 
	 * @param algoritmo
	 * @return
	 */
	public byte[] getHashCertificado(AlgoritmoHash algoritmo) {
		if (!this.hashes.containsKey(algoritmo)) {
			cacheHash(algoritmo);
		}
		return hashes.get(algoritmo);
	}

	/**
	 * Computa o hash String do certificado sob demanda.
	 * 
	 * @param algoritmo
	 * @return
	 */
	public String getHashCertificadoString(AlgoritmoHash algoritmo) {
		if (!this.hashStrings.containsKey(algoritmo)) {
			hashStrings.put(algoritmo, new String(Hex.encode(getHashCertificado(algoritmo))).toUpperCase());
		}
		return hashStrings.get(algoritmo);
	}

	/**
	 * Informa a quantidade de pontos de distribuição da LCR.
	 * 
	 * @return
	 */
	public int getQuantidadePontosDeDistribuicaoLCR() {
		return lcrDistributionPoints.size();
	}

	/**
	 * Informa o ponto de distribuição por indice selecionado.
	 * 
	 * @param indice
	 * @return
	 */
	public String getPontoDeDistribuicaoLCR(int indice) {
		if (indice < lcrDistributionPoints.size()) {
			return lcrDistributionPoints.get(indice);
		}
		return null;
	}

	/**
	 * Informa a lista de ponto de distribuições.
	 * 
	 * @return
	 */
	public List<String> getPontosDeDistribuicaoLCR() {
		return lcrDistributionPoints;
	}

	/**
	 * Obtém a lista de URL do ponto de distribuição do LCR.
	 * 
	 * @return
	 */
	public List<URL> getURLsPontosDeDistribuicaoLCR() {
		List<URL> urls = new ArrayList<URL>();

		for (String lcr : lcrDistributionPoints) {
			try {
				URL url = new URL(lcr);
				urls.add(url);
			} catch (MalformedURLException e) {
				continue;
			}
		}

		return urls;
	}

	/**
	 * Informa a quantidade de descrições de acesso por método e localização.
	 * 
	 * @return
	 */
	public int getQuantidadeDescricaoAcesso() {
		if (!accessLoaded) {
			loadAccessDescriptions();
		}
		return accessDescriptions.size();
	}

	/**
	 * Obtém uma descrição de acesso selecionando por indice.
	 * 
	 * @param indice
	 * @return
	 */
	public AccessDescription getDescricaoAcesso(int indice) {
		if (!accessLoaded) {
			loadAccessDescriptions();
		}
		if (indice <= -1 || indice >= accessDescriptions.size()) {
			return null;
		} else {
			return accessDescriptions.get(indice);
		}
	}

	/**
	 * Informa a URL do serviço que verifica o Protocolo do Status de Certificado
	 * online (OCSP).
	 * 
	 * @return
	 */
	public URL getURLServicoOCSP() {
		if (!accessLoaded) {
			loadAccessDescriptions();
		}
		URL url = null;
		for (AccessDescription accessDescription : accessDescriptions) {
			if (AccessDescription.id_ad_ocsp.getId().equals(accessDescription.getAccessMethod().getId())) {
				try {
					if (accessDescription.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
						url = new URL(accessDescription.getAccessLocation().getName().toString());
					}
				} catch (MalformedURLException e) {
					continue;
				}
			}
		}
		return url;
	}

	/**
	 * Informa a URL do serviço des emissores próprios de um certificado CA.
	 * 
	 * @return
	 */
	public URL getURLServicoCadeia() {
		if (!accessLoaded) {
			loadAccessDescriptions();
		}
		URL url = null;
		for (AccessDescription accessDescription : accessDescriptions) {
			if (AccessDescription.id_ad_caIssuers.getId().equals(accessDescription.getAccessMethod().getId())) {
				try {
					if (accessDescription.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
						url = new URL(accessDescription.getAccessLocation().getName().toString());
					}
				} catch (MalformedURLException e) {
					continue;
				}
			}
		}
		return url;
	}

	/**
	 * Obtém o identificador da chave do assunto do certificado.
	 * 
	 * @return
	 */
	public String getChaveDeEntidade() {
		return subjectKeyId;
	}

	/**
	 * Obtém a string do nome distinto do assunto do certificado.
	 * 
	 * @return
	 */
	public String getDN() {
		if (!dnLoaded && (certificate != null)) {
			dnLoaded = true;
			dn = certificate.getSubjectX500Principal().getName();
		}
		return dn;
	}

	/**
	 * Carrega o nome distinto do certificado.
	 */
	private void loadDN() {
		if (certificate != null) {
			dnLoaded = true;
			dn = certificate.getSubjectX500Principal().getName();
		}
	}

	/**
	 * Valida quando o certificado é sua própria assinatura.
	 * 
	 * @return
	 */
	public boolean isAutoAssinado() {
		try {
			certificate.verify(certificate.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Verifica se o certificado é autoassinado comparando os identificadores de
	 * chave da autoridade e do assunto.
	 * 
	 * @return
	 */
	public boolean isAutoAssinadoSimples() {

		if (authorityKeyId != null && subjectKeyId != null) {
			return authorityKeyId.equalsIgnoreCase(subjectKeyId);
		}

		return false;
	}

	/**
	 * Verifica se o certificado foi emitido pelo certificado informado.
	 * 
	 * @param issuerCert
	 * @return
	 */
	public boolean isEmitido(X509Certificado issuerCert) {
		try {
			certificate.verify(issuerCert.getX509Certificate().getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Certificado da entidade final.
	 * 
	 * @return
	 */
	public boolean isEntidadeFinal() {
		if (this.basicPathLength == -1) {
			return true;
		}

		return false;
	}

	/**
	 * Verifica a validade da exceção do certificado quando expirado ou certificado
	 * não é válidado final.
	 * 
	 * @throws ExcecaoCertificadoExpirado
	 * @throws ExcecaoCertificadoAindaNaoValido
	 */
	public void isValido() throws ExcecaoCertificadoExpirado, ExcecaoCertificadoAindaNaoValido {
		verificarValidade();
	}

	/**
	 * Verifica a validade da exceção do certificado quando expirado ou certificado
	 * ainda não valédido final.
	 * 
	 * @param checkDate
	 * @throws ExcecaoCertificadoExpirado
	 * @throws ExcecaoCertificadoAindaNaoValido
	 */
	public void isValido(Date checkDate) throws ExcecaoCertificadoExpirado, ExcecaoCertificadoAindaNaoValido {
		verificarValidade(checkDate);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(getHashCertificado(AlgoritmoHash.SHA1));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if ((obj == null) || !(obj instanceof X509Certificado)) {
			return false;
		}

		final X509Certificado other = (X509Certificado) obj;
		return Arrays.equals(getHashCertificado(AlgoritmoHash.SHA1), other.getHashCertificado(AlgoritmoHash.SHA1));
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append("Certificado\n");
		sb.append("Assunto CN: " + getAssuntoCN() + "\n");
		sb.append("Emissor CN: " + getEmissorCN() + "\n");
		sb.append("\tHash: " + getHashCertificadoString(AlgoritmoHash.SHA1) + "\n");

		return sb.toString();
	}

	// ***********************************************************************************************
	// *****////DADOS DO REQUERENTE DO CERTIFICADO - SUBJECT////******
	// ***********************************************************************************************

	/**
	 * Obtém o assunto do certificado (Subject).
	 * 
	 * @return
	 */
	public String getAssunto() {
		return getAssuntoDN();
	}

	/**
	 * Obtém o DN do assunto do certificado (Subject DN).
	 * 
	 * @return
	 */
	public String getAssuntoDN() {
		return this.certificate.getSubjectX500Principal().getName();
	}

	/**
	 * Obtém o objeto {@link X509DistinguishedName} para o DN do assunto do
	 * certificado (Subject DN).
	 * 
	 * @return
	 */
	public X509DistinguishedName getX509AssuntoDN() {
		return this.subjectDN;
	}

	/**
	 * Obtém o atributo O (Organização) do assunto.
	 * 
	 * @return
	 */
	public String getAssuntoO() {
		return this.subjectDN.getO();
	}

	/**
	 * Obtém o atributo CN formatado do assunto.
	 * 
	 * @return
	 */
	public String getAssuntoCNFormatado() {
		return this.subjectDN.getCNFormatado();
	}

	/**
	 * Obtém o atributo CN do assunto.
	 * 
	 * @return
	 */
	public String getAssuntoCN() {
		return this.subjectDN.getCN();
	}

	/**
	 * Informa o tamanho da lista de campos Unidade Organizacional (OU).
	 * 
	 * @return
	 */
	public int getQuantidadeAssuntoOU() {
		return this.subjectDN.getQuantidadeOU();
	}

	/**
	 * Obtém a listagem do campos Unidade Organizacional (OU) de um certificado.
	 * 
	 * @return
	 */
	public List<String> getAssuntoOU() {
		return this.subjectDN.getOU();
	}

	/**
	 * Obtém o atributo OU (Unidade Organizacional) do certificado com base no
	 * indice informado.
	 * 
	 * @param indice
	 * @return
	 */
	public String getAssuntoOU(int indice) {
		return this.subjectDN.getOU(indice);
	}

	/**
	 * Obtém a concatenação dos campos Unidade Organizacional (OU) de um certificado
	 * através de uma string.
	 * 
	 * @return
	 */
	public String getAssuntoOUFormatado() {
		return this.subjectDN.getOUFormatado();
	}

	/**
	 * Obtém o atributo L (Localidade _ Cidade) do assunto.
	 * 
	 * @return
	 */
	public String getAssuntoL() {
		return this.subjectDN.getL();
	}

	/**
	 * Obtém o atributo ST (Estado) do assunto.
	 * 
	 * @return
	 */
	public String getAssuntoST() {
		return this.subjectDN.getST();
	}

	/**
	 * Obtém o atributo C (País) do assunto.
	 * 
	 * @return
	 */
	public String getAssuntoC() {
		return this.subjectDN.getC();
	}

	/**
	 * Obtém o atributo E (Email) do assunto.
	 * 
	 * @return
	 */
	public String getAssuntoE() {
		return this.subjectDN.getE();
	}

	// ********************************************************************************
	// *DADOS DA ENTIDADE QUE EMITIU O CERTIFICADO DO REQUERENTE (EMISSOR) *
	// ********************************************************************************

	/**
	 * Obtém o emissor do certificado do requerente.
	 * 
	 * @return
	 */
	public String getEmissor() {
		return getEmissorDN();
	}

	/**
	 * Obtém o DN do emissor do certificado.
	 * 
	 * @return
	 */
	public String getEmissorDN() {
		return this.certificate.getIssuerX500Principal().getName();
	}

	/**
	 * Obtém o objeto {@link X509DistinguishedName} para o DN do emissor do
	 * certificado.
	 * 
	 * @return
	 */
	public X509DistinguishedName getX509EmissorDN() {
		return this.issuerDN;
	}

	/**
	 * Obtém o atributo CN do emissor do certificado.
	 * 
	 * @return
	 */
	public String getEmissorCN() {
		return this.issuerDN.getCN();
	}

	/**
	 * Obtém o atributo O (Organização) do emissor do certificado.
	 * 
	 * @return
	 */
	public String getEmissorO() {
		return this.issuerDN.getO();
	}

	/**
	 * Informa o tamanho da lista de campos Unidade Organizacional do emissor do
	 * certificado.
	 * 
	 * @return
	 */
	public int getQuantidadeEmissorOU() {
		return this.issuerDN.getQuantidadeOU();
	}

	/**
	 * Obtém a lista de atributo OU (Unidade Organizacional) do emissor.
	 * 
	 * @return
	 */
	public List<String> getEmissorOU() {
		return this.issuerDN.getOU();
	}

	/**
	 * Obtém o atributo OU (Unidade Organizacional) do emissor do certificado com
	 * base no indice informado.
	 * 
	 * @param indice
	 * @return
	 */
	public String getEmissorOU(int indice) {
		return this.issuerDN.getOU(indice);
	}

	/**
	 * Obtém a concatenação dos campos Unidade Organizacional (OU) de um certificado
	 * através de uma string do emissor do certificado.
	 * 
	 * @return
	 */
	public String getEmissorOUFormatado() {
		return this.issuerDN.getOUFormatado();
	}

	/**
	 * Obtém o A L (Localidade _ Cidade) do emissor.
	 * 
	 * @return
	 */
	public String getEmissorL() {
		return this.issuerDN.getL();
	}

	/**
	 * Obtém o atributo ST (Estado) do emissor.
	 * 
	 * @return
	 */
	public String getEmissorST() {
		return this.issuerDN.getST();
	}

	/**
	 * Obtém o atributo C (País) do emissor.
	 * 
	 * @return
	 */
	public String getEmissorC() {
		return this.issuerDN.getC();
	}

	/**
	 * Obtém o atributo E (Email) do emissor.
	 * 
	 * @return
	 */
	public String getEmissorE() {
		return this.issuerDN.getE();
	}

	/**
	 * Obtém o número de série hexadecimal do certificado.
	 * 
	 * @return
	 */
	public String getNumeroSerialHexa() {
		if (!serialLoaded) {
			loadSerial();
		}
		return serialNumberHex;
	}

	/**
	 * Obtém o número de série do certificado.
	 * 
	 * @return
	 */
	public BigInteger getNumeroSerial() {
		if (!serialLoaded) {
			loadSerial();
		}
		return this.serialNumber;
	}

	/**
	 * Obtém o número serial hexadecimal.
	 */
	private void loadSerial() {
		this.serialLoaded = true;
		if (certificate != null) {
			this.serialNumber = certificate.getSerialNumber();
			byte[] serialArray = serialNumber.toByteArray();
			this.serialNumberHex = new String(Hex.encode(serialArray, 0, serialArray.length));
		}
	}

	/**
	 * Obtém as OIDs da política conforme descrito pela extensão de Certificate
	 * Policies.
	 * 
	 * @param index
	 * @return
	 */
	public String getPoliticaOID(int index) {
		if (!policiesLoaded) {
			loadPolicies();
		}
		try {
			return policies.get(index).getPolicyIdentifier().getId();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Obtém a CPS de uma das políticas descritas pela extensão de Certificate
	 * Policies a partir do seu index.
	 */
	public String getPoliticaCPS(int index) {
		if (!policiesLoaded) {
			loadPolicies();
		}
		try {
			ASN1Sequence policyQualifiers = (ASN1Sequence) policies.get(index).getPolicyQualifiers()
					.getObjectAt(0);
			if (((DERObjectIdentifier) policyQualifiers.getObjectAt(0)).equals(PolicyQualifierId.id_qt_cps)) {
				return ((DERIA5String) policyQualifiers.getObjectAt(1)).getString();
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * Configura o certificado para referenciar o emissor do certificado (autoridade
	 * certificadora) e define o emissor para ser usado ao verificar a validade de
	 * uma LCR.
	 * 
	 * @param issuerCert
	 * @throws ExcecaoCertificadoInvalido
	 */
	public void setEmissor(X509Certificado issuerCert) throws ExcecaoCertificadoInvalido {
		if (issuerCert != null) {
			try {
				issuerCert.atendePropositoAutoridadeCertificadora();
			} catch (ExcecaoCertificadoPropositoInvalido e) {
				throw new ExcecaoCertificadoInvalido(e);
			}

			try {
				certificate.verify(issuerCert.getX509Certificate().getPublicKey());
			} catch (Exception e) {
				throw new ExcecaoCertificadoInvalido(e);
			}
			this.issuerCertificate = issuerCert;
		}
	}

	/**
	 * Obtém o certificado assinado.
	 * 
	 * @return
	 */
	public byte[] getEncoded() throws ExcecaoCertificado {
		if (encoded == null) {
			try {
				encoded = certificate.getEncoded();
			} catch (CertificateEncodingException e) {
				throw new ExcecaoCertificado(MENSAGEM_DECODIFICACAO, e);
			}
		}
		return encoded;
	}

	/**
	 * Informa a versão do certificado, getter.
	 * 
	 * @return
	 */
	public int getVersao() {
		if (!versionLoaded) {
			versionLoaded = true;
			if (certificate != null) {
				version = certificate.getVersion();
			}
		}
		return version;
	}

	/**
	 * Informa o algoritmo da assinatura do certificado.
	 * 
	 * @return
	 */
	public String getAlgoritmoDeAssinatura() {
		if (!algorithmLoaded) {
			loadSignatureAlgorithm();
		}
		return signatureAlgorithm;
	}

	/**
	 * Informa o algoritmo ID (OID) de assinatura do certificado assinado.
	 * 
	 * @return
	 */
	public String getAlgoritmoDeAssinaturaOID() {
		if (!algorithmLoaded) {
			loadSignatureAlgorithm();
		}
		return signatureAlgorithmOID;
	}

	/**
	 * Informa o tamanho da chave em número de bits.
	 * 
	 * @return
	 */
	public int getTamanhoChave() {
		if (!algorithmLoaded) {
			loadSignatureAlgorithm();
		}
		return keySize;
	}

	/**
	 * Define o certificado X.509 e carrega os seus dados.
	 * 
	 * @param cert
	 * @param alias
	 */
	protected void setX509Certificate(X509Certificate cert, String alias) {

		certificate = cert;
		this.alias = alias;

		// Guarda o authority identifier para conferencia futura.
		try {
			byte[] authorityKeyIdDER = certificate.getExtensionValue(X509Extension.authorityKeyIdentifier.getId());
			if ((authorityKeyIdDER != null) && (authorityKeyIdDER.length > 0)) {
				AuthorityKeyIdentifierStructure authorityKeyIdStruct = new AuthorityKeyIdentifierStructure(authorityKeyIdDER);
				authorityKeyId = new String(Hex.encode(authorityKeyIdStruct.getKeyIdentifier())).toUpperCase().intern();
			}
		} catch (Exception e) {
			authorityKeyId = null;
		}

		// Guarda o subject identifier para conferencia futura.
		try {
			byte[] subjectKeyIdDER = certificate.getExtensionValue(X509Extension.subjectKeyIdentifier.getId());
			if ((subjectKeyIdDER != null) && (subjectKeyIdDER.length > 0)) {
				SubjectKeyIdentifierStructure subjectKeyIdStruct = new SubjectKeyIdentifierStructure(subjectKeyIdDER);
				subjectKeyId = new String(Hex.encode(subjectKeyIdStruct.getKeyIdentifier())).toUpperCase();
			}
		} catch (Exception e) {
			subjectKeyId = null;
		}

		if (certificate != null) {
			subjectDN = new X509DistinguishedName(getAssuntoDN());
		}

		if (certificate != null) {
			issuerDN = new X509DistinguishedName(getEmissorDN());
		}

		loadCRLDistributionPoints();

		ASN1InputStream asn1InputStream = null;

		try {

			byte[] bytes = this.certificate.getExtensionValue(X509Extension.basicConstraints.getId());

			asn1InputStream = new ASN1InputStream(bytes);
			DEROctetString derOctetString = (DEROctetString) asn1InputStream.readObject();
			byte[] octets = derOctetString.getOctets();

			asn1InputStream.close();
			asn1InputStream = new ASN1InputStream(octets);

			ASN1Sequence asn1Sequence = (ASN1Sequence) asn1InputStream.readObject();

			BasicConstraints basicConstraints = BasicConstraints.getInstance(asn1Sequence);

			basicCA = basicConstraints.isCA();
			BigInteger pathLen = basicConstraints.getPathLenConstraint();

			if (basicCA) {
				if (pathLen == null) {
					basicPathLength = Integer.MAX_VALUE;
				} else {
					basicPathLength = pathLen.intValue();
				}
			} else {
				basicPathLength = -1;
			}
		} catch (Exception e) {
			basicCA = false;
			basicPathLength = -1;
		} finally {
			if (asn1InputStream != null) {
				IOUtils.closeQuietly(asn1InputStream);
			}
		}
	}

	/**
	 * Carrega o tamanho de restrição do caminho e verifica se é um certificado de CA.
	 */
	private void loadBasicConstraints() {
		ASN1InputStream asn1InputStream = null;

		try {

			byte[] bytes = this.certificate.getExtensionValue(X509Extension.basicConstraints.getId());

			asn1InputStream = new ASN1InputStream(bytes);
			DEROctetString derOctetString = (DEROctetString) asn1InputStream.readObject();
			byte[] octets = derOctetString.getOctets();

			asn1InputStream.close();
			asn1InputStream = new ASN1InputStream(octets);

			ASN1Sequence asn1Sequence = (ASN1Sequence) asn1InputStream.readObject();

			BasicConstraints basicConstraints = BasicConstraints.getInstance(asn1Sequence);

			basicCA = basicConstraints.isCA();
			BigInteger pathLen = basicConstraints.getPathLenConstraint();

			if (basicCA) {
				if (pathLen == null) {
					basicPathLength = Integer.MAX_VALUE;
				} else {
					basicPathLength = pathLen.intValue();
				}
			} else {
				basicPathLength = -1;
			}
		} catch (Exception e) {
			basicCA = false;
			basicPathLength = -1;
		} finally {
			if (asn1InputStream != null) {
				IOUtils.closeQuietly(asn1InputStream);
			}
		}
	}

	/**
	 * Define o alias do certificado.
	 * 
	 * @param alias
	 */
	protected void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Carrega a versão do certificado.
	 */
	private void loadVersion() {
		versionLoaded = true;
		if (certificate != null) {
			version = certificate.getVersion();
		}
	}

	/**
	 * Carrega o algoritmo de assinatura e o tamanho da chave.
	 */
	private void loadSignatureAlgorithm() {
		algorithmLoaded = true;
		if (certificate != null) {

			// Algoritmo de Assinatura
			signatureAlgorithm = AlgoritmoAssinatura.getNome(certificate.getSigAlgOID());
			
			signatureAlgorithmOID = certificate.getSigAlgOID();
			
			// Determinar tamanho de chave.
			final PublicKey key = certificate.getPublicKey();
			if (key instanceof RSAKey) {
				final RSAKey r = (RSAKey) key;
				keySize = r.getModulus().bitLength();
			} else if (key instanceof DSAKey) {
				final DSAKey d = (DSAKey) key;
				keySize = d.getParams().getP().bitLength();
			} else if (key instanceof ECKey) {
				final ECKey e = (ECKey) key;
				keySize = e.getParams().getCurve().getField().getFieldSize();
			} else {
				// total de bytes para o Tamanho da chave.
				keySize = key.getEncoded().length;
			}
		}
	}

	/**
	 * Carrega o certificado a partir do stream.
	 * 
	 * @param stream
	 * @throws CertificateException
	 * @throws IOException
	 * @throws NoSuchProviderException
	 */
	private void loadFromStream(InputStream stream) throws CertificateException, IOException, NoSuchProviderException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
		Certificate c = cf.generateCertificate(stream);
		stream.close();
		setX509Certificate((X509Certificate) c, "");
	}

	/**
	 * Carrega os usos da chave.
	 */
	private void loadKeyUsage() {
		this.keyUsageLoaded = true;

		keyUsage = new X509KeyUsage(certificate.getKeyUsage());
	}

	/**
	 * Carrega os usos estendidos da chave.
	 */
	private void loadExtendedKeyUsage() {
		this.extendedKeyUsageLoaded = true;

		try {
			List<String> extendedKeyUsage = certificate.getExtendedKeyUsage();
			if (extendedKeyUsage != null) {
				for (String oid : extendedKeyUsage) {
					extendedKeyUsages.put(oid, X509ExtendedKeyUsage.fromOID(oid));
				}
			}
		} catch (CertificateParsingException e) {
			// Nada a fazer
		}
	}

	/**
	 * Carrega as extensões críticas e não críticas do certificado.
	 */
	private void loadExtensions() {
		this.extensionsLoaded = true;

		try {
			if (certificate != null) {
				loadExtensionOIDs(certificate.getCriticalExtensionOIDs(), true);
				loadExtensionOIDs(certificate.getNonCriticalExtensionOIDs(), false);
			}
		} catch (Exception e) {
			// Nada a fazer
		}
	}

	/**
	 * Carregamento lógico do OID de extensão de identificadores e itens do certificado.
	 * 
	 * @param oids
	 * @param critica
	 */
	private void loadExtensionOIDs(Set<String> oids, boolean critica) {
		if (oids != null) {
			for (String oid : oids) {
				byte[] ext = certificate.getExtensionValue(oid);
				if (ext != null) {
					extensions.put(oid, new X509Extensao(oid, ext, critica));
				}
			}
		}
	}

	/**
	 * Carrega as políticas com base na extensão de políticas do certificado.
	 */
	private void loadPolicies() {
		this.policiesLoaded = true;

		ASN1InputStream asn1InputStream = null;

		try {

			byte[] policyDER = certificate.getExtensionValue(X509Extension.certificatePolicies.getId());

			if (policyDER != null) {
				asn1InputStream = new ASN1InputStream(policyDER);

				DEROctetString derOctetString = (DEROctetString) asn1InputStream.readObject();

				IOUtils.closeQuietly(asn1InputStream);
				asn1InputStream = new ASN1InputStream(derOctetString.getOctets());
				ASN1Sequence asn1Sequence = (ASN1Sequence) asn1InputStream.readObject();

				for (int i = 0; i < asn1Sequence.size(); i++) {
					policies.add(PolicyInformation.getInstance((ASN1Sequence) asn1Sequence.getObjectAt(i)));
				}
			}
		} catch (Exception e) {
			// Nada a fazer
		} finally {
			IOUtils.closeQuietly(asn1InputStream);
		}
	}

	/**
	 * Carrega o DN do assunto.
	 */
	private void loadSubjectDN() {
		if (certificate != null) {
			subjectDN = new X509DistinguishedName(getAssuntoDN());
		}
	}

	/**
	 * Carrega o DN da autoridade certificadora.
	 */
	private void loadIssuerDN() {
		if (certificate != null) {
			issuerDN = new X509DistinguishedName(getEmissorDN());
		}
	}

	/**
	 * Carrega o identificador da chave da autoridade do certificado.
	 */
	private void loadAuthorityKeyId() {
		try {
			byte[] authorityKeyIdDER = certificate.getExtensionValue(X509Extension.authorityKeyIdentifier.getId());
			if ((authorityKeyIdDER != null) && (authorityKeyIdDER.length > 0)) {
				AuthorityKeyIdentifierStructure authorityKeyIdStruct = new AuthorityKeyIdentifierStructure(authorityKeyIdDER);
				authorityKeyId = new String(Hex.encode(authorityKeyIdStruct.getKeyIdentifier())).toUpperCase().intern();
			}
		} catch (Exception e) {
			authorityKeyId = null;
		}
	}

	/**
	 * Carrega o identificador da chave do assunto do certificado.
	 */
	private void loadSubjectKeyId() {
		try {
			byte[] subjectKeyIdDER = certificate.getExtensionValue(X509Extension.subjectKeyIdentifier.getId());
			if ((subjectKeyIdDER != null) && (subjectKeyIdDER.length > 0)) {
				SubjectKeyIdentifierStructure subjectKeyIdStruct = new SubjectKeyIdentifierStructure(subjectKeyIdDER);
				subjectKeyId = new String(Hex.encode(subjectKeyIdStruct.getKeyIdentifier())).toUpperCase();
			}
		} catch (Exception e) {
			subjectKeyId = null;
		}
	}

	/**
	 * Carrega a OID da primeira política e o tipo do certificado.
	 */
	private void loadPolicyType() {
		this.tipoLoaded = true;
		ASN1InputStream asn1InputStream = null;

		if (certificate != null) {
			byte[] policyDER = certificate.getExtensionValue(X509Extension.certificatePolicies.getId());

			PolicyInformation policyInfo;

			try {

				if (policyDER != null) {

					asn1InputStream = new ASN1InputStream(policyDER);

					DEROctetString derOctetString = (DEROctetString) asn1InputStream.readObject();

					IOUtils.closeQuietly(asn1InputStream);
					asn1InputStream = new ASN1InputStream(derOctetString.getOctets());
					ASN1Sequence asn1Sequence = (ASN1Sequence) asn1InputStream.readObject();

					if ((asn1Sequence != null) && (asn1Sequence.size() > 0)) {
						policyInfo = PolicyInformation.getInstance((ASN1Sequence) asn1Sequence.getObjectAt(0));
						this.policyOID = policyInfo.getPolicyIdentifier().getId();
					}
				}
			} catch (IOException e) {
				// Nao é fundamental
			} finally {
				IOUtils.closeQuietly(asn1InputStream);
			}

			tipo = X509Tipo.getTipoCertificado(policyOID);
		}
	}

	/**
	 * Tabela hash do algoritmo especificado.
	 * 
	 * @param algoritmo
	 */
	private void cacheHash(AlgoritmoHash algoritmo) {
		if (certificate != null) {
			try {
				hashes.put(algoritmo, computeHash(algoritmo, certificate.getEncoded()));
			} catch (Exception e) {
				hashes.put(algoritmo, null);
			}
		}
	}

	/**
	 * DIgest parametizado sobre o algoritmo selecionado.
	 * 
	 * @param algoritmoDigest
	 * @param data
	 * @return
	 * @throws ExcecaoX509UtilCalcularHash
	 */
	private byte[] computeHash(AlgoritmoHash algoritmoDigest, byte[] data) throws ExcecaoX509UtilCalcularHash {

		Digest digest = null;

		switch (algoritmoDigest) {

		case MD5:
			digest = new MD5Digest();
			break;
		case RIPEMD160:
			digest = new RIPEMD160Digest();
			break;
		case SHA1:
			digest = new SHA1Digest();
			break;
		case SHA224:
			digest = new SHA224Digest();
			break;
		case SHA256:
			digest = new SHA256Digest();
			break;
		case SHA384:
			digest = new SHA384Digest();
			break;
		case SHA512:
			digest = new SHA512Digest();
			break;
		default:
			break;
		}

		try {
			if ((digest == null) || (data == null) || (data.length <= 0)) {
				throw new ExcecaoX509UtilCalcularHash("excecao.x509.util.calcular.hash.dados.indisponiveis");
			}

			digest.update(data, 0, data.length);
			byte[] digestBytes = new byte[digest.getDigestSize()];
			digest.doFinal(digestBytes, 0);
			return digestBytes;

		} catch (Exception e) {
			throw new ExcecaoX509UtilCalcularHash(e);
		}
	}

	/**
	 * Cria um Digest baseado no algoritmo passado
	 * 
	 * @param algorithm
	 * @return Um Digest do algoritmo requerido
	 */
	@SuppressWarnings("unused")
	private static Digest createDigest(AlgoritmoHash algorithm) {

		Digest digest = null;

		switch (algorithm) {

		case MD5:
			digest = new MD5Digest();
			break;
		case RIPEMD160:
			digest = new RIPEMD160Digest();
			break;
		case SHA1:
			digest = new SHA1Digest();
			break;
		case SHA224:
			digest = new SHA224Digest();
			break;
		case SHA256:
			digest = new SHA256Digest();
			break;
		case SHA384:
			digest = new SHA384Digest();
			break;
		case SHA512:
			digest = new SHA512Digest();
			break;
		default:
			break;
		}
		return digest;
	}

	/**
	 * Fornece os pontos de distribuições para LCR da seção de extensões de certificados definidos.
	 */
	private void loadCRLDistributionPoints() {

		ASN1InputStream asn1InputStream = null;

		if (certificate != null) {

			byte[] bytes = certificate.getExtensionValue(X509Extension.cRLDistributionPoints.getId());

			try {

				asn1InputStream = new ASN1InputStream(bytes);
				ASN1OctetString octs = (ASN1OctetString) asn1InputStream.readObject();

				IOUtils.closeQuietly(asn1InputStream);
				asn1InputStream = new ASN1InputStream(octs.getOctets());
				CRLDistPoint crlDistPoint = CRLDistPoint.getInstance(asn1InputStream.readObject());
				for (DistributionPoint distributionPoint : crlDistPoint.getDistributionPoints()) {

					if (distributionPoint.getDistributionPoint() == null || !(distributionPoint.getDistributionPoint().getName() instanceof GeneralNames)) {
						continue;
					}
					GeneralNames generalNames = (GeneralNames) distributionPoint.getDistributionPoint().getName();
					for (GeneralName generalName : generalNames.getNames()) {
						if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
							lcrDistributionPoints.add(generalName.getName().toString().intern());
						}
					}
				}

			} catch (Exception e) {
				return;
			} finally {
				IOUtils.closeQuietly(asn1InputStream);
			}
		}
	}

	/**
	 * Fornece instâncias para AccessDescription.
	 */
	private void loadAccessDescriptions() {
		this.accessLoaded = true;
		if (certificate != null) {
			if (!extensionsLoaded) {
				loadExtensions();
			}

			X509Extensao x509Extensao = extensions.get(X509Extension.authorityInfoAccess.getId());
			if (x509Extensao != null) {
				byte[] accessDescriptionDER = x509Extensao.getValor();
				ASN1InputStream asn1InputStream = null;

				try {

					asn1InputStream = new ASN1InputStream(accessDescriptionDER);
					ASN1OctetString octetString = (ASN1OctetString) asn1InputStream.readObject();

					IOUtils.closeQuietly(asn1InputStream);
					asn1InputStream = new ASN1InputStream(octetString.getOctets());

					AuthorityInformationAccess authorityInformationAccess = AuthorityInformationAccess.getInstance(asn1InputStream.readObject());
					accessDescriptions = Arrays.asList(authorityInformationAccess.getAccessDescriptions());

				} catch (IOException e) {
					return;
				} finally {
					IOUtils.closeQuietly(asn1InputStream);
				}
			}
		}
	}

	private void loadLoginDominioNT() {
		this.loginLoaded = true;
		ASN1InputStream asn1InputStream = null;

		try {
			byte[] extensionValue = getX509Certificate().getExtensionValue(X509Extension.subjectAlternativeName.getId());

			asn1InputStream = new ASN1InputStream(extensionValue);
			DEROctetString octs = (DEROctetString) asn1InputStream.readObject();

			IOUtils.closeQuietly(asn1InputStream);
			asn1InputStream = new ASN1InputStream(octs.getOctets());

			GeneralNames generalNames = GeneralNames.getInstance(asn1InputStream.readObject());
			for (GeneralName generalName : generalNames.getNames()) {
				ASN1Primitive object = ((DERTaggedObject) generalName.toASN1Primitive()).getObject();
				if (!(object instanceof ASN1Sequence)) {
					continue;
				}

				// "1.3.6.1.4.1.311.20.2.3" é o OID para o login principal name.
				ASN1Sequence derSequence = (ASN1Sequence) object;
				String oidExtensao = ((DERObjectIdentifier) derSequence.getObjectAt(0)).getId();
				if ("1.3.6.1.4.1.311.20.2.3".equals(oidExtensao)) {
					object = ((DERTaggedObject) derSequence.getObjectAt(1)).getObject();
					loginDominioNT = ((DERUTF8String) object).getString();
				}
			}
		} catch (Exception e) {
			return;
		} finally {
			IOUtils.closeQuietly(asn1InputStream);
		}
	}

	/**
	 * Recupera o ID do certificado.
	 * 
	 * @return
	 */
	public String getIdCertificado() {
		return getHashCertificadoString();
	}

	/**
	 * Informa a quantidade de CRL (Certificate Revocation Lists), getter.
	 * 
	 * @return
	 */
	public int getCountCRL() {
		return lcrDistributionPoints.size();
	}

	/**
	 * Informa a quantidade de Uso Chaves, getter.
	 * 
	 * @return
	 */
	public int getCountUsoChaves() {
		return getQuantidadeUsoChaves();
	}

	/**
	 * Informa a quantidade de Extensões, getter.
	 */
	public int getCountExtensoes() {
		return getQuantidadeExtensoes();
	}

	/**
	 * Informa a quantidade de Policies, getter.
	 * 
	 * @return
	 */
	public int getCountPoliticas() {
		return getQuantidadePoliticas();
	}

	/**
	 * Obtém CRL (Certificate Revocation Lists) selecionando a lista do ponto de distribuição.
	 * 
	 * @param index
	 * @return
	 */
	public String getCRL(int index) {
		if (index <= -1 || index >= lcrDistributionPoints.size()) {
			return null;
		} else {
			return lcrDistributionPoints.get(index);
		}
	}

	/**
	 * Obtém o status do certificado.
	 *
	 * @throws ExcecaoCertificadoInvalido
	 * @throws ExcecaoLCR
	 */
	public void status() throws ExcecaoCertificadoInvalido, ExcecaoLCR {
		verificarValidade();
		isRevogado();
	}

	/**
	 * Esse método é responsável por determinar o status corrente do certificado,
	 * verificando a validade e a revogação na data informada.
	 * 
	 * @param data
	 * @throws ExcecaoCertificadoInvalido
	 * @throws ExcecaoLCR
	 */
	public void status(Date data) throws ExcecaoCertificadoInvalido, ExcecaoLCR {
		verificarValidade(data);
		isRevogado(data);
	}

	/**
	 * Método responsável por verificar se o certificado está ou não revogado,
	 * utilizando a data de agora.
	 * 
	 * @throws ExcecaoCertificadoInvalido
	 * @throws ExcecaoLCR
	 */
	public void isRevogado() throws ExcecaoCertificadoInvalido, ExcecaoLCR {
		isRevogado(new Date());
	}

	/**
	 * Método responsável por verificar se o certificado está ou não revogado
	 * considerando um tempo específico.
	 * 
	 * @param data
	 * @throws ExcecaoCertificadoInvalido
	 * @throws ExcecaoLCR
	 */
	public void isRevogado(Date data) throws ExcecaoCertificadoInvalido, ExcecaoLCR {
		try {
			checkLCRValidity(data);

			if (lcr.isRevogado(this, data)) {
				throw new ExcecaoCertificadoRevogado();
			}

		} catch (ExcecaoLCRNaoDefinida e) {
			if (!this.isAutoAssinado()) {
				if (!downloadLcrEnabled) {
					throw e;
				}
				downloadLCR();
				try {
					checkLCRValidity(data);
					if (lcr.isRevogado(this, data)) {
						throw new ExcecaoCertificadoRevogado();
					}
				} catch (ExcecaoLCR el) {
					throw el;
				} catch (ExcecaoCertificadoInvalido eci) {
					throw eci;
				} catch (Exception ex) {
					throw new ExcecaoCertificadoEstadoDesconhecido(ex);
				}
			}
		}
	}

	/**
	 * Verifica a validade da LCR.
	 * 
	 * @throws ExcecaoLCR
	 */
	public void verificaLCR() throws ExcecaoLCR {
		checkLCRValidity(new Date());
	}

	/**
	 * Verifica a validade da LCR.
	 * 
	 * @param data
	 * @throws ExcecaoLCR
	 */
	public void verificaLCR(Date data) throws ExcecaoLCR {
		checkLCRValidity(data);
	}

	/**
	 * Obtém o alias de certificado definido na construção. Esse método normalmente
	 * é usado para obter o alias de certificado.
	 * 
	 * @return
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Define a LCR do certificado, validando-a contra o emissor quando este
	 * estiver definido.
	 * 
	 * @param lcr
	 * @throws ExcecaoLCR
	 */
	public void setLcr(X509LCR lcr) throws ExcecaoLCR {
		if (this.issuerCertificate != null) {
			lcr.isValida(this.issuerCertificate);
		}
		this.lcr = lcr;
	}

	/**
	 * Obtém a LCR do certificado.
	 * 
	 * @return
	 */
	public X509LCR getLcr() {
		return lcr;
	}

	/**
	 * Informa se o download da LCR está habilitado.
	 * 
	 * @return
	 */
	public boolean isDownloadDeLCRAtivo() {
		return downloadLcrEnabled;
	}

	/**
	 * Desabilita ou habilita o download da LCR do certificado atual quando
	 * consultar se um certificado está revogado. O download da LCR é feito para o
	 * caso de o certificado estar apontando para uma lista ldap ou http onde a
	 * lista não está no mesmo padrão desta aplicação.
	 * 
	 * @param downloadLcrEnabled
	 */
	public void setDownloadDeLCRAtivo(boolean downloadLcrEnabled) {
		this.downloadLcrEnabled = downloadLcrEnabled;
	}

	/**
	 * Informa se a extensão com o OID informado é crítica (1) ou não (0).
	 * 
	 * @param oid
	 * @return
	 * @throws ExcecaoExtensaoInvalida
	 */
	public int getExtensaoCritica(String oid) throws ExcecaoExtensaoInvalida {
		if (!extensionsLoaded) {
			loadExtensions();
		}

		X509Extensao extension = extensions.get(oid);
		if (extension != null) {
			if (extension.ehcritica()) {
				return 1;
			} else {
				return 0;
			}
		}
		throw new ExcecaoExtensaoInvalida("OID inexistente no certificado!");
	}

	/**
	 * Esse método exibe o hash SHA1 do certificado.
	 * 
	 * @return
	 */
	public byte[] getHashCertificado() {
		return getHashCertificado(AlgoritmoHash.SHA1);
	}

	/**
	 * Esse método exibe o hash SHA1 de string do certificado.
	 * 
	 * @return
	 */
	public String getHashCertificadoString() {
		return getHashCertificadoString(AlgoritmoHash.SHA1);
	}

	/**
	 * Esse método exibe o valor da restrição de certificado.
	 * 
	 * @return
	 */
	public int getRestricoesBasicas() {
		return certificate.getBasicConstraints();
	}

	// --------------------------------- MÉTODOS PRIVADOS -----------------------------------

	/**
	 * Método responsável por carregar um certificado do filename.
	 *
	 * @param filename
	 * @throws CertificateException
	 * @throws IOException
	 * @throws NoSuchProviderException
	 */
	private void loadFromFile(String filename) throws CertificateException, IOException, NoSuchProviderException {
		InputStream stream = new FileInputStream(filename);

		try {
			loadFromStream(stream);
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}

	/**
	 * Método responsável por verificar a validade da LCR
	 *
	 * @param data
	 * @throws ExcecaoLCR
	 */
	private void checkLCRValidity(Date data) throws ExcecaoLCR {
		if (lcr != null) {
			lcr.isValida(data);
		} else {
			throw new ExcecaoLCRNaoDefinida();
		}
	}

	/**
	 * Método responsável por fazer o download da LCR
	 * 
	 * @throws ExcecaoLCR
	 */
	private void downloadLCR() throws ExcecaoLCR {
		X509LCR x509Lcr = new BaixadorDeLCR(new CacheX509LCREmMemoria()).baixarLCR(this);
		if (x509Lcr == null) {
			int pontosDeDistribuicao = getQuantidadePontosDeDistribuicaoLCR();

			if (pontosDeDistribuicao > 0) {
				throw new ExcecaoLCR("Não foi possivel obter uma LCR");
			} else if (pontosDeDistribuicao == 0 && !isAutoAssinado()) {
				throw new ExcecaoLCR("O certificado CN:" + getAssuntoCNFormatado() + " não possui ponto de distribuição");
			}
		}

		if (this.issuerCertificate != null && x509Lcr != null) {
			x509Lcr.isValida(this.issuerCertificate);
		}

		this.lcr = x509Lcr;
	}
}

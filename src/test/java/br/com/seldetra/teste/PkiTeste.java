package br.com.seldetra.teste;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * PKI de teste, criada em tempo de teste (nada de chave gravada no repositório): AC raiz, AC intermediária e
 * certificados finais (pessoa física / jurídica no estilo ICP-Brasil, carimbo do tempo, OCSP), LCRs e gravação
 * em PKCS#12 / JKS / PEM.
 * <p>
 * Uso: {@code PkiTeste pki = new PkiTeste("http://127.0.0.1:8080/", "http://127.0.0.1:8081/");
 * PkiTeste.Entidade p = pki.emitirPessoa("Fulano", "12345678909", "fulano@teste.br");}
 * <br>Com a URL base de LCR, os certificados emitidos pela raiz apontam para {@code <base>raiz.crl} e os emitidos pela
 * AC intermediária para {@code <base>ac.crl} (ponto de distribuição); com a URL de OCSP, os certificados finais
 * trazem o AIA id-ad-ocsp.
 */
public final class PkiTeste {

	/** Senha padrão dos arquivos gravados. */
	public static final String SENHA = "123456";
	/** Nome do arquivo da LCR da raiz (após a URL base). */
	public static final String LCR_RAIZ = "raiz.crl";
	/** Nome do arquivo da LCR da AC intermediária (após a URL base). */
	public static final String LCR_AC = "ac.crl";
	/** Algoritmo de assinatura de todos os certificados e LCRs. */
	public static final String ALGORITMO = "SHA256withRSA";

	/** OIDs ICP-Brasil dos dados no nome alternativo (otherName). */
	public static final String OID_DADOS_PF = "2.16.76.1.3.1";
	public static final String OID_RESPONSAVEL_PJ = "2.16.76.1.3.2";
	public static final String OID_CNPJ = "2.16.76.1.3.3";
	public static final String OID_DADOS_RESPONSAVEL_PJ = "2.16.76.1.3.4";

	private static final long DIA = 24L * 60 * 60 * 1000;
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	static {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/** Par de chaves, certificado e cadeia (do próprio certificado até a raiz). */
	public static final class Entidade {
		public final KeyPair chaves;
		public final X509Certificate certificado;
		public final X509Certificate[] cadeia;

		Entidade(KeyPair chaves, X509Certificate certificado, X509Certificate[] cadeia) {
			this.chaves = chaves;
			this.certificado = certificado;
			this.cadeia = cadeia;
		}

		public PrivateKey getChavePrivada() {
			return chaves.getPrivate();
		}
	}

	public final Entidade raiz;
	public final Entidade ac;
	private final String urlBaseLcr;
	private final String urlOcsp;

	/** PKI sem pontos de distribuição de LCR nem OCSP. */
	public PkiTeste() throws Exception {
		this(null, null);
	}

	/**
	 * @param urlBaseLcr URL base (terminada em "/") onde as LCRs {@link #LCR_RAIZ} e {@link #LCR_AC} serão servidas, ou null
	 * @param urlOcsp URL do respondedor OCSP para o AIA dos certificados finais, ou null
	 */
	public PkiTeste(String urlBaseLcr, String urlOcsp) throws Exception {
		this.urlBaseLcr = urlBaseLcr;
		this.urlOcsp = urlOcsp;
		Date agora = new Date();
		KeyPair chavesRaiz = gerarChaves();
		X500Name dnRaiz = new X500Name("CN=AC Raiz de Teste,OU=Testes,O=ICP-Teste,C=BR");
		X509Certificate certRaiz = assinar(chavesRaiz, dnRaiz, null, chavesRaiz, dnRaiz, new Date(agora.getTime() - DIA),
				new Date(agora.getTime() + 3650 * DIA), true, KeyUsage.keyCertSign | KeyUsage.cRLSign, null, false, null, null, false);
		this.raiz = new Entidade(chavesRaiz, certRaiz, new X509Certificate[] { certRaiz });
		KeyPair chavesAc = gerarChaves();
		X509Certificate certAc = assinar(chavesAc, new X500Name("CN=AC Intermediaria de Teste,OU=Testes,O=ICP-Teste,C=BR"), certRaiz,
				chavesRaiz, dnRaiz, new Date(agora.getTime() - DIA), new Date(agora.getTime() + 1825 * DIA), true,
				KeyUsage.keyCertSign | KeyUsage.cRLSign, null, false, null, url(LCR_RAIZ), false);
		this.ac = new Entidade(chavesAc, certAc, new X509Certificate[] { certAc, certRaiz });
	}

	/**
	 * Certificado de pessoa física (e-CPF): otherName 2.16.76.1.3.1 = nascimento (ddMMyyyy) + CPF + NIS + RG + órgão/UF,
	 * e-mail (rfc822Name), usos digitalSignature, nonRepudiation e keyEncipherment.
	 */
	public Entidade emitirPessoa(String nome, String cpf, String email) throws Exception {
		String dados = "01011980" + cpf + "00000000000" + "000000012345678" + "SSPSP";
		GeneralNames san = nomesAlternativos(email, OID_DADOS_PF, dados);
		return emitir(ac, "CN=" + nome + ":" + cpf + ",OU=Pessoa Fisica A1,O=ICP-Teste,C=BR", null, null,
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment, null, false, san);
	}

	/**
	 * Certificado de pessoa jurídica (e-CNPJ): otherNames 2.16.76.1.3.3 = CNPJ, 2.16.76.1.3.2 = responsável,
	 * 2.16.76.1.3.4 = dados do responsável (nascimento + CPF + NIS + RG + órgão/UF), e-mail.
	 */
	public Entidade emitirEmpresa(String razaoSocial, String cnpj, String responsavel, String cpfResponsavel, String email)
			throws Exception {
		ASN1Encodable[] nomes = new ASN1Encodable[] { new GeneralName(GeneralName.rfc822Name, email),
				outroNome(OID_RESPONSAVEL_PJ, responsavel), outroNome(OID_CNPJ, cnpj),
				outroNome(OID_DADOS_RESPONSAVEL_PJ, "01011970" + cpfResponsavel + "00000000000" + "000000087654321" + "SSPSP") };
		GeneralNames san = GeneralNames.getInstance(new DERSequence(nomes));
		return emitir(ac, "CN=" + razaoSocial + ":" + cnpj + ",OU=Pessoa Juridica A1,O=ICP-Teste,C=BR", null, null,
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment, null, false, san);
	}

	/** Certificado de carimbo do tempo: EKU timeStamping (crítica), uso digitalSignature e nonRepudiation. */
	public Entidade emitirTSA(String nome) throws Exception {
		return emitir(ac, "CN=" + nome + ",OU=Carimbo do Tempo,O=ICP-Teste,C=BR", null, null,
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation, KeyPurposeId.id_kp_timeStamping, true, null);
	}

	/** Certificado de respondedor OCSP delegado da AC intermediária: EKU OCSPSigning, uso digitalSignature e nonRepudiation. */
	public Entidade emitirOCSP(String nome) throws Exception {
		return emitir(ac, "CN=" + nome + ",OU=OCSP,O=ICP-Teste,C=BR", null, null,
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation, KeyPurposeId.id_kp_OCSPSigning, false, null);
	}

	/**
	 * Certificado final qualquer.
	 * 
	 * @param emissor AC que emite ({@link #ac} ou {@link #raiz})
	 * @param dn nome do titular (ex.: "CN=Fulano,O=Teste,C=BR")
	 * @param inicio início da validade (null = ontem)
	 * @param fim fim da validade (null = daqui a um ano)
	 * @param usoChave bits de {@link KeyUsage} (0 = sem a extensão)
	 * @param eku uso estendido, ou null
	 * @param ekuCritica marca a extensão de uso estendido como crítica
	 * @param san nomes alternativos, ou null
	 */
	public Entidade emitir(Entidade emissor, String dn, Date inicio, Date fim, int usoChave, KeyPurposeId eku, boolean ekuCritica,
			GeneralNames san) throws Exception {
		return emitir(emissor, dn, inicio, fim, usoChave, eku, ekuCritica, san, gerarChaves());
	}

	/** Certificado final com chave EC P-256, emitido pela AC intermediária, sem uso de chave. */
	public Entidade emitirEC(String nome) throws Exception {
		KeyPairGenerator gerador = KeyPairGenerator.getInstance("EC");
		gerador.initialize(256);
		return emitir(ac, "CN=" + nome + ",O=ICP-Teste,C=BR", null, null, 0, null, false, null, gerador.generateKeyPair());
	}

	/**
	 * Resposta OCSP bem-sucedida (DER) que dá como bom o certificado da AC intermediária com o número de série dado.
	 * 
	 * @param respondedor quem assina a resposta ({@link #ac} ou um certificado de {@link #emitirOCSP})
	 */
	public byte[] respostaOcsp(Entidade respondedor, BigInteger serial) throws Exception {
		DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
		BasicOCSPResp basica = new JcaBasicOCSPRespBuilder(respondedor.certificado.getPublicKey(), sha1)
				.addResponse(new CertificateID(sha1, new JcaX509CertificateHolder(ac.certificado), serial), CertificateStatus.GOOD)
				.build(new JcaContentSignerBuilder(ALGORITMO).build(respondedor.getChavePrivada()),
						new X509CertificateHolder[] { new JcaX509CertificateHolder(respondedor.certificado) }, new Date());
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basica).getEncoded();
	}

	private Entidade emitir(Entidade emissor, String dn, Date inicio, Date fim, int usoChave, KeyPurposeId eku, boolean ekuCritica,
			GeneralNames san, KeyPair chaves) throws Exception {
		long agora = System.currentTimeMillis();
		X509Certificate cert = assinar(chaves, new X500Name(dn), emissor.certificado, emissor.chaves,
				X500Name.getInstance(emissor.certificado.getSubjectX500Principal().getEncoded()),
				inicio != null ? inicio : new Date(agora - DIA), fim != null ? fim : new Date(agora + 365 * DIA), false, usoChave, eku,
				ekuCritica, san, url(emissor == raiz ? LCR_RAIZ : LCR_AC), urlOcsp != null);
		X509Certificate[] cadeia = new X509Certificate[emissor.cadeia.length + 1];
		cadeia[0] = cert;
		System.arraycopy(emissor.cadeia, 0, cadeia, 1, emissor.cadeia.length);
		return new Entidade(chaves, cert, cadeia);
	}

	/**
	 * LCR assinada pelo emissor, válida de ontem até daqui a 7 dias.
	 * 
	 * @param emissor {@link #raiz} ou {@link #ac}
	 * @param revogados certificados revogados (motivo keyCompromise, revogados há uma hora)
	 */
	public X509CRL lcr(Entidade emissor, X509Certificate... revogados) throws Exception {
		BigInteger[] seriais = new BigInteger[revogados.length];
		for (int i = 0; i < revogados.length; i++) {
			seriais[i] = revogados[i].getSerialNumber();
		}
		return lcrDeSeriais(emissor, seriais);
	}

	/** Como {@link #lcr(Entidade, X509Certificate...)}, pelos números de série (ex.: de certificados de atributo). */
	public X509CRL lcrDeSeriais(Entidade emissor, BigInteger... revogados) throws Exception {
		long agora = System.currentTimeMillis();
		X509v2CRLBuilder gerador = new X509v2CRLBuilder(
				X500Name.getInstance(emissor.certificado.getSubjectX500Principal().getEncoded()), new Date(agora - DIA));
		gerador.setNextUpdate(new Date(agora + 7 * DIA));
		for (BigInteger revogado : revogados) {
			gerador.addCRLEntry(revogado, new Date(agora - 3600 * 1000L), CRLReason.keyCompromise);
		}
		gerador.addExtension(Extension.authorityKeyIdentifier, false,
				new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(emissor.certificado));
		gerador.addExtension(Extension.cRLNumber, false, new org.bouncycastle.asn1.x509.CRLNumber(BigInteger.valueOf(SERIAL.incrementAndGet())));
		return new JcaX509CRLConverter().setProvider("BC")
				.getCRL(gerador.build(new JcaContentSignerBuilder(ALGORITMO).setProvider("BC").build(emissor.chaves.getPrivate())));
	}

	/** KeyStore do tipo pedido ("PKCS12", "JKS") com a chave e a cadeia da entidade sob o alias. */
	public static KeyStore keyStore(String tipo, String alias, Entidade entidade, String senha) throws Exception {
		KeyStore ks = KeyStore.getInstance(tipo);
		ks.load(null, null);
		ks.setKeyEntry(alias, entidade.getChavePrivada(), senha.toCharArray(), entidade.cadeia);
		return ks;
	}

	/** Grava a chave e a cadeia da entidade num arquivo PKCS#12. */
	public static File gravarPkcs12(File arquivo, String alias, Entidade entidade, String senha) throws Exception {
		return gravar(keyStore("PKCS12", alias, entidade, senha), arquivo, senha);
	}

	/** Grava a chave e a cadeia da entidade num arquivo JKS. */
	public static File gravarJks(File arquivo, String alias, Entidade entidade, String senha) throws Exception {
		return gravar(keyStore("JKS", alias, entidade, senha), arquivo, senha);
	}

	/** Grava em PEM (para openssl) certificados, LCRs e chaves privadas (PKCS#8), na ordem dada. */
	public static File gravarPem(File arquivo, Object... objetos) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object objeto : objetos) {
			String tipo;
			byte[] der;
			if (objeto instanceof Certificate) {
				tipo = "CERTIFICATE";
				der = ((Certificate) objeto).getEncoded();
			} else if (objeto instanceof X509CRL) {
				tipo = "X509 CRL";
				der = ((X509CRL) objeto).getEncoded();
			} else if (objeto instanceof PrivateKey) {
				tipo = "PRIVATE KEY";
				der = ((PrivateKey) objeto).getEncoded();
			} else {
				throw new IllegalArgumentException(String.valueOf(objeto));
			}
			sb.append("-----BEGIN ").append(tipo).append("-----\n")
					.append(Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der))
					.append("\n-----END ").append(tipo).append("-----\n");
		}
		return gravar(arquivo, sb.toString().getBytes(StandardCharsets.US_ASCII));
	}

	/** Grava os bytes no arquivo (criando os diretórios). */
	public static File gravar(File arquivo, byte[] dados) throws IOException {
		if (arquivo.getParentFile() != null) {
			arquivo.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(arquivo)) {
			out.write(dados);
		}
		return arquivo;
	}

	/** otherName ICP-Brasil: SEQUENCE { oid, [0] EXPLICIT OCTET STRING valor }. */
	public static GeneralName outroNome(String oid, String valor) {
		return new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier(oid),
				new DERTaggedObject(true, 0, new DEROctetString(valor.getBytes(StandardCharsets.ISO_8859_1))) }));
	}

	private static GeneralNames nomesAlternativos(String email, String oid, String valor) {
		List<ASN1Encodable> nomes = new ArrayList<ASN1Encodable>();
		if (email != null) {
			nomes.add(new GeneralName(GeneralName.rfc822Name, email));
		}
		nomes.add(outroNome(oid, valor));
		return GeneralNames.getInstance(new DERSequence(nomes.toArray(new ASN1Encodable[0])));
	}

	private static File gravar(KeyStore ks, File arquivo, String senha) throws Exception {
		if (arquivo.getParentFile() != null) {
			arquivo.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(arquivo)) {
			ks.store(out, senha.toCharArray());
		}
		return arquivo;
	}

	private String url(String arquivo) {
		return urlBaseLcr == null ? null : urlBaseLcr + arquivo;
	}

	private static KeyPair gerarChaves() throws Exception {
		KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
		gerador.initialize(2048);
		return gerador.generateKeyPair();
	}

	private X509Certificate assinar(KeyPair chaves, X500Name dn, X509Certificate certEmissor, KeyPair chavesEmissor,
			X500Name dnEmissor, Date inicio, Date fim, boolean ac, int usoChave, KeyPurposeId eku, boolean ekuCritica,
			GeneralNames san, String urlLcr, boolean comOcsp) throws Exception {
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		X509v3CertificateBuilder gerador = new JcaX509v3CertificateBuilder(dnEmissor, BigInteger.valueOf(SERIAL.incrementAndGet()),
				inicio, fim, dn, chaves.getPublic());
		gerador.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(chaves.getPublic()));
		gerador.addExtension(Extension.authorityKeyIdentifier, false, certEmissor == null
				? utils.createAuthorityKeyIdentifier(chavesEmissor.getPublic()) : utils.createAuthorityKeyIdentifier(certEmissor));
		gerador.addExtension(Extension.basicConstraints, true, new BasicConstraints(ac));
		if (usoChave != 0) {
			gerador.addExtension(Extension.keyUsage, true, new KeyUsage(usoChave));
		}
		if (eku != null) {
			gerador.addExtension(Extension.extendedKeyUsage, ekuCritica, new ExtendedKeyUsage(eku));
		}
		if (san != null) {
			gerador.addExtension(Extension.subjectAlternativeName, false, san);
		}
		if (urlLcr != null) {
			GeneralNames nomes = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, urlLcr));
			gerador.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(
					new DistributionPoint[] { new DistributionPoint(new DistributionPointName(nomes), null, null) }));
		}
		if (comOcsp) {
			gerador.addExtension(Extension.authorityInfoAccess, false, new DERSequence(
					new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, urlOcsp))));
		}
		return new JcaX509CertificateConverter().setProvider("BC").getCertificate(
				gerador.build(new JcaContentSignerBuilder(ALGORITMO).setProvider("BC").build(chavesEmissor.getPrivate())));
	}
}

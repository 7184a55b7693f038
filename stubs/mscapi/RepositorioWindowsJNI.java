// Stand-in for the Windows store side of the native library BRy-JCE-MSKS-JNI (C half: stubs/nativas/BRy-JCE-MSKS-JNI.c): stores MY/CA/ADDRESSBOOK/ROOT kept in the PKCS#12 files of stubs.mscapi.
package stubs.mscapi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import br.com.seldetra.jce.provider.ms.excecoes.ExcecaoJCEMSKSKeyStore;
import br.com.seldetra.jce.provider.ms.excecoes.ExcecaoJCEMSKSSignature;

/**
 * Métodos chamados pela biblioteca nativa substituta (um por método nativo do provider bry-jce-msks, com os mesmos
 * parâmetros). O repositório {@code X} do Windows é o arquivo PKCS#12 da propriedade {@code stubs.mscapi.Windows-X}
 * (o mesmo que o SunMSCAPI substituto abre como "Windows-X"), lido a cada chamada e gravado a cada alteração. As chaves
 * não saem do repositório: assinam aqui, pelo alias que o provider guarda na chave.
 */
public final class RepositorioWindowsJNI {

	private RepositorioWindowsJNI() {
	}

	private static KeyStoreArquivoSpi abrir(String repositorio) {
		KeyStoreArquivoSpi arquivo = new KeyStoreArquivoSpi("stubs.mscapi", "Windows-" + repositorio) {
		};
		try {
			arquivo.engineLoad(null, null);
		} catch (IOException e) {
			throw new IllegalStateException("Repositório " + repositorio + " ilegível: " + e.getMessage(), e);
		}
		return arquivo;
	}

	private static X509Certificate certificado(byte[] codificado) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(codificado));
	}

	private static byte[][] codificar(Certificate[] certificados) throws Exception {
		byte[][] codificados = new byte[certificados.length][];
		for (int i = 0; i < certificados.length; i++) {
			codificados[i] = certificados[i].getEncoded();
		}
		return codificados;
	}

	/** O repositório do Windows escolhe o nome: o CN do titular (repetido, com " (n)"). */
	private static String novoAlias(KeyStoreArquivoSpi arquivo, X509Certificate certificado) throws Exception {
		String nome = certificado.getSerialNumber().toString(16);
		for (Rdn rdn : new LdapName(certificado.getSubjectX500Principal().getName()).getRdns()) {
			if ("CN".equalsIgnoreCase(rdn.getType())) {
				nome = rdn.getValue().toString();
			}
		}
		String alias = nome;
		for (int i = 2; arquivo.engineContainsAlias(alias); i++) {
			alias = nome + " (" + i + ")";
		}
		return alias;
	}

	/** Inteiro sem sinal com os bytes em ordem inversa (little-endian), como nos blobs da CryptoAPI. */
	private static BigInteger inteiro(byte[] bytes, int inicio, int tamanho) {
		byte[] invertido = new byte[tamanho];
		for (int i = 0; i < tamanho; i++) {
			invertido[i] = bytes[inicio + tamanho - 1 - i];
		}
		return new BigInteger(1, invertido);
	}

	private static BigInteger inteiro(byte[] bytes) {
		return inteiro(bytes, 0, bytes.length);
	}

	public static int getTotalCertificados(String repositorio) {
		return abrir(repositorio).engineSize();
	}

	public static String[] aliases(String repositorio) {
		return Collections.list(abrir(repositorio).engineAliases()).toArray(new String[0]);
	}

	public static boolean existeAlias(String repositorio, String alias) {
		return abrir(repositorio).engineContainsAlias(alias);
	}

	public static byte[] getCertificado(String repositorio, String alias) throws Exception {
		Certificate certificado = abrir(repositorio).engineGetCertificate(alias);
		return certificado == null ? null : certificado.getEncoded();
	}

	public static String getAliasCertificado(String repositorio, byte[] certificado) throws Exception {
		return abrir(repositorio).engineGetCertificateAlias(certificado(certificado));
	}

	public static byte[] getKey(String repositorio, String alias, String senha) throws UnrecoverableKeyException {
		Key chave = abrir(repositorio).engineGetKey(alias, null);
		return chave == null ? null : chave.getEncoded();
	}

	/** A cadeia guardada com a chave; um certificado sem cadeia vem sozinho. */
	public static byte[][] getCadeia(String repositorio, String alias) throws Exception {
		KeyStoreArquivoSpi arquivo = abrir(repositorio);
		Certificate[] cadeia = arquivo.engineGetCertificateChain(alias);
		if (cadeia == null) {
			Certificate certificado = arquivo.engineGetCertificate(alias);
			cadeia = certificado == null ? new Certificate[0] : new Certificate[] { certificado };
		}
		return codificar(cadeia);
	}

	/**
	 * Importa a chave no formato PRIVATEKEYBLOB da CryptoAPI (cabeçalho de 8 bytes, "RSA2", bitlen, pubexp, módulo, p,
	 * q, dp, dq, coeficiente, expoente privado) com a sua cadeia.
	 */
	public static boolean setKeyEntry(String repositorio, byte[][] blob, byte[] senha, byte[][] cadeia) throws ExcecaoJCEMSKSKeyStore {
		try {
			byte[] b = blob[0];
			int bits = inteiro(b, 12, 4).intValue();
			int n = bits / 8, m = bits / 16, i = 20;
			BigInteger expoentePublico = inteiro(b, 16, 4);
			BigInteger modulo = inteiro(b, i, n);
			BigInteger p = inteiro(b, i += n, m), q = inteiro(b, i += m, m), dp = inteiro(b, i += m, m);
			BigInteger dq = inteiro(b, i += m, m), coeficiente = inteiro(b, i += m, m), d = inteiro(b, i += m, n);
			PrivateKey chave = KeyFactory.getInstance("RSA")
					.generatePrivate(new RSAPrivateCrtKeySpec(modulo, expoentePublico, d, p, q, dp, dq, coeficiente));
			Certificate[] certificados = new Certificate[cadeia.length];
			for (int j = 0; j < cadeia.length; j++) {
				certificados[j] = certificado(cadeia[j]);
			}
			KeyStoreArquivoSpi arquivo = abrir(repositorio);
			arquivo.engineSetKeyEntry(novoAlias(arquivo, (X509Certificate) certificados[0]), chave, null, certificados);
			return true;
		} catch (Exception e) {
			throw new ExcecaoJCEMSKSKeyStore("excecao.jce.msks.keyStore", e);
		}
	}

	public static boolean setCertificateEntry(String repositorio, byte[] codificado) throws ExcecaoJCEMSKSKeyStore {
		try {
			KeyStoreArquivoSpi arquivo = abrir(repositorio);
			X509Certificate certificado = certificado(codificado);
			if (arquivo.engineGetCertificateAlias(certificado) == null) {
				arquivo.engineSetCertificateEntry(novoAlias(arquivo, certificado), certificado);
			}
			return true;
		} catch (Exception e) {
			throw new ExcecaoJCEMSKSKeyStore("excecao.jce.msks.keyStore", e);
		}
	}

	public static boolean removerCertificado(String repositorio, String alias) throws ExcecaoJCEMSKSKeyStore {
		try {
			KeyStoreArquivoSpi arquivo = abrir(repositorio);
			if (!arquivo.engineContainsAlias(alias)) {
				return false;
			}
			arquivo.engineDeleteEntry(alias);
			return true;
		} catch (Exception e) {
			throw new ExcecaoJCEMSKSKeyStore("excecao.jce.msks.keyStore", e);
		}
	}

	/** No repositório do Windows toda entrada é um certificado (com ou sem chave associada). */
	public static boolean isCertificateEntry(String repositorio, String alias) {
		return abrir(repositorio).engineContainsAlias(alias);
	}

	public static boolean existeChaveAssociada(String repositorio, String alias) {
		return abrir(repositorio).engineIsKeyEntry(alias);
	}

	public static byte[][] getTodosCertificados(String repositorio) throws Exception {
		KeyStoreArquivoSpi arquivo = abrir(repositorio);
		List<Certificate> certificados = new ArrayList<Certificate>();
		for (String alias : Collections.list(arquivo.engineAliases())) {
			certificados.add(arquivo.engineGetCertificate(alias));
		}
		return codificar(certificados.toArray(new Certificate[0]));
	}

	/** Um arquivo PKCS#12 não guarda LCRs: o repositório não tem nenhuma. */
	public static byte[][] getTodasLCRs(String repositorio) {
		abrir(repositorio);
		return new byte[0][];
	}

	/**
	 * Assina com a chave do repositório cujo alias vem em {@code aliasChave} ou, sem ele, com a chave dada pelos
	 * componentes RSA em little-endian (módulo, p, q, dp, dq, coeficiente, expoente privado, expoente público).
	 */
	public static byte[] assinar(String repositorio, byte[][] componentes, byte[] aliasChave, String resumo, byte[] dados)
			throws ExcecaoJCEMSKSSignature {
		try {
			PrivateKey chave;
			if (aliasChave != null) {
				chave = (PrivateKey) abrir(repositorio).engineGetKey(new String(aliasChave), null);
			} else {
				chave = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(inteiro(componentes[0]),
						inteiro(componentes[7]), inteiro(componentes[6]), inteiro(componentes[1]), inteiro(componentes[2]),
						inteiro(componentes[3]), inteiro(componentes[4]), inteiro(componentes[5])));
			}
			Signature assinatura = Signature.getInstance(resumo + "withRSA", "SunRsaSign");
			assinatura.initSign(chave);
			assinatura.update(dados);
			return assinatura.sign();
		} catch (Exception e) {
			throw new ExcecaoJCEMSKSSignature("excecao.jce.msks.assinatura", e);
		}
	}

	/** {@code chavePublica}: a RSAPublicKey (PKCS#1, DER) tirada da SubjectPublicKeyInfo. */
	public static boolean verificar(String repositorio, byte[] chavePublica, String resumo, byte[] assinatura, byte[] dados)
			throws ExcecaoJCEMSKSSignature {
		try {
			org.bouncycastle.asn1.pkcs.RSAPublicKey rsa = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(chavePublica);
			PublicKey chave = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
			Signature verificacao = Signature.getInstance(resumo + "withRSA", "SunRsaSign");
			verificacao.initVerify(chave);
			verificacao.update(dados);
			return verificacao.verify(assinatura);
		} catch (Exception e) {
			throw new ExcecaoJCEMSKSSignature("excecao.jce.msks.assinatura", e);
		}
	}

	/** Dados do "dispositivo" da chave: aqui, o arquivo PKCS#12 que guarda o repositório. */
	public static Map<String, String> getInfos(String repositorio, String alias) {
		if (!abrir(repositorio).engineIsKeyEntry(alias)) {
			return null;
		}
		Map<String, String> informacoes = new HashMap<String, String>();
		informacoes.put("libraryDescription", System.getProperty("stubs.mscapi.Windows-" + repositorio));
		informacoes.put("tokenSlotDescription", alias);
		return informacoes;
	}
}

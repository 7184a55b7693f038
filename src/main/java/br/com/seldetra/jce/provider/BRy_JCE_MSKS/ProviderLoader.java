/*
 * Loads the native provider library and checks that it matches this build. On class
 * initialization, the project version is read from bry_jce_msks.properties on the classpath.
 * carregarProvider then runs in order: it rejects non-Windows systems, hands the library for the
 * JVM data model to BibliotecaNativa, loads it with System.loadLibrary, and compares the DLL
 * version reported through ContextoSistemaJNI with versaoProvider.
 */
package br.com.seldetra.jce.provider.BRy_JCE_MSKS;

import br.com.seldetra.comuns.bibliotecaNativa.BibliotecaNativa;
import br.com.seldetra.jce.provider.ms.ContextoSistemaJNI;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.security.pkcs.PKCS7;

/**
 * Classe utilitária responsável por carregar o provedor.
 * 
 */
public final class ProviderLoader {

	private static Logger LOGGER = Logger.getLogger(ProviderLoader.class.getName());
	
	private static final String LIB_WIN32 = "BRy-JCE-MSKS-JNI-win32";
	private static final String LIB_WIN64 = "BRy-JCE-MSKS-JNI-win64";
	public static final String versaoProvider;
	private static String mensagemErroJar;
	
	static {
		Properties properties = new Properties();
		InputStream propertiesStream = null;
		try {
			propertiesStream = ProviderLoader.class.getClassLoader().getResourceAsStream("bry_jce_msks.properties");
			properties.load(propertiesStream);
		} catch (IOException e) {
			System.out.println("Erro ao obter arquivo de configuração!");
			e.printStackTrace();
			
			// Rethrowing from the static block makes class initialization fail, so every later use
			// of ProviderLoader also fails.
			throw new RuntimeException(e);
		} finally {
			if (propertiesStream != null) {
				try {
					propertiesStream.close();
				} catch (IOException e) {
					// Ignorado.
				}
			}
		}
		
		// When the key is missing, "x.x.x.x" becomes the expected version, and carregarProvider
		// then compares the DLL version against it.
		versaoProvider = properties.getProperty("projeto.versao", "x.x.x.x");
		mensagemErroJar = "Jar invalido! N\u00e3o fo assinado pela Exemplo Sistemas Ltda.";
	}
	

	/**
	 * Realiza o carregamento do provedor e da(s) dll(s) necessária(s).
	 * 
	 * @throws RuntimeException Em caso de incompatibilidade de versão entre a versão do JAR e da DLL, é levantada uma 
	 * {@link RuntimeException} com a descrição detalhada do problema.
	 */
	public static void carregarProvider() throws Throwable {
		// The platform check runs first, so no native loading is attempted on other systems.
		verificarWindows();

		// Its boolean result is ignored here; only the retry in the catch block uses it.
		carregarBibliotecaNativa();

		boolean carregado = false;
		try {
			// Data model "64" on a 64-bit JVM selects LIB_WIN64; null or any value other than "32"
			// or "64" leaves carregado false.
			boolean is32 = "32".equals(SistemaUtil.modeloDados);
			boolean is64 = "64".equals(SistemaUtil.modeloDados);

			if (is32) {
				System.loadLibrary(LIB_WIN32);
				carregado = true;
			} else if (is64) {
				System.loadLibrary(LIB_WIN64);
				carregado = true;
			}
		} catch (Throwable e) {
			// If System.loadLibrary throws, the outcome of the BibliotecaNativa path decides
			// whether loading succeeded.
			carregado = carregarBibliotecaNativa();
		}

		if (!carregado) {
			throw new RuntimeException("Arquitetura não suportada!");
		}
		
		// The native library must be loaded before this object is used, because the DLL version
		// comes from it.
		ContextoSistemaJNI jni = new ContextoSistemaJNI();

		LOGGER.info("Versão do Provider: " + versaoProvider);
		LOGGER.info("Versão da DLL: " + jni.getVersaoDll());
		if (!versaoProvider.equals(jni.getVersaoDll())) {
			// For versions containing "-SNAPSHOT", a mismatch is only logged, and the method
			// returns normally.
			if (versaoProvider.contains("-SNAPSHOT")) {
				LOGGER.severe("Versão da DLL é incompativel! Esperado: " + versaoProvider + " - Utilizada: " + jni.getVersaoDll());
				return;
			}
			throw new RuntimeException("Versão da DLL é incompativel! Esperado: " + versaoProvider + " - Utilizada: " + jni.getVersaoDll());
		}
	}

	/**
	 * Valida se o sistema está executando sistema operacional Windows.
	 * 
	 * @throws Exception Caso o sistema operacional não seja Windows.
	 */
	private static void verificarWindows() throws Exception {
		// ehWindows is false when os.name is unreadable, so an unknown system is rejected.
		if (!SistemaUtil.ehWindows)
			throw new Exception("O provider JCE Assembla pode ser executado somente em um sistema operacional Windows.");
	}

	/**
	 * Carrega o certificado que assinou o JAR e verifica se ele é o esperado.
	 * 
	 */
	private static void verificarCertificadoAssinante() throws Exception {
		InputStream is;
		
		is = new ProviderLoader().getClass()
				.getResourceAsStream("/META-INF/BRYASSCO.RSA");
		
		if(is == null){
			// The numeric suffix, from 1 to 4, marks which check failed, and it is appended only
			// when SEVERE logging is enabled.
			throw new CertificateException(mensagemErroJar + (LOGGER.isLoggable(Level.SEVERE) ? " - 1" : ""));
		}
		
		byte[] b = new byte[is.available()];
		
		int len = is.available();
		for (int i = 0; i < len; i++) 
		{
		     b[i] = (byte) is.read(); 
		}

		String dn = "CN=Exemplo Sistemas Ltda, OU=Desenvolvimento, OU=Digital ID Class 3 - Microsoft Software Validation v2, O=Exemplo Sistemas Ltda, L=Florianopolis, ST=Santa Catarina, C=BR";
		BigInteger serial = new BigInteger("163356629401152671848680062445474080192");
		
		PKCS7 pkcs = new PKCS7(b);
		X509Certificate certificadoTemp = null;
		
		X509Certificate[] certs = pkcs.getCertificates();

		LOGGER.fine("Tamanho cadeia encontrada: " + certs.length);
		// The signature block must carry exactly three certificates.
		if(certs.length != 3){
			throw new CertificateException(mensagemErroJar + (LOGGER.isLoggable(Level.SEVERE) ? " - 2" : ""));
		}
		String nome;
		for (X509Certificate x509Certificate : certs) {
			
			nome = x509Certificate.getSubjectDN().getName();
			// When FINE logging is on, the loop logs every subject and keeps the last match;
			// otherwise it stops at the first match.
			if(nome.contains("Exemplo")){
				certificadoTemp = x509Certificate;
				
				if(LOGGER.isLoggable(Level.FINE)){
					LOGGER.fine(nome);
				}else{
					break;
				}
			}else{
				LOGGER.fine(nome);
			}
		}
		
		if(certificadoTemp == null){
			throw new CertificateException(mensagemErroJar + (LOGGER.isLoggable(Level.SEVERE) ? " - 3" : ""));
		}
		
		String dnCertificadoAssinatura;
		BigInteger serialCertificadoAssinatura;
		
		dnCertificadoAssinatura = certificadoTemp.getSubjectDN().getName();
		serialCertificadoAssinatura = certificadoTemp.getSerialNumber();
		
		LOGGER.fine("dnCertificadoAssinatura: " +dnCertificadoAssinatura );
		LOGGER.fine("serialCertificadoAssinatura: " + serialCertificadoAssinatura);
		
		// The subject DN string and the serial number must both equal the expected values set
		// above.
		if(!dn.equals(dnCertificadoAssinatura) || !serial.equals(serialCertificadoAssinatura)){
			throw new CertificateException(mensagemErroJar + (LOGGER.isLoggable(Level.SEVERE) ? " - 4" : ""));
		}
	}
	
	/**
	 * Método responsável por carregar a dll na memória.
	 * 
	 * @return Valor boolean indicando se a dll foi carregada com sucesso ou não
	 * @throws Throwable caso ocorra erro ao carregar a biblioteca
	 */
	private static boolean carregarBibliotecaNativa() throws Throwable {
		boolean is32 = "32".equals(SistemaUtil.modeloDados);
		boolean is64 = "64".equals(SistemaUtil.modeloDados);

		if (is32) {
			BibliotecaNativa.carregarBibliotecas("msks", versaoProvider, null, LIB_WIN32);
			return true;
		} else if (is64) {
			BibliotecaNativa.carregarBibliotecas("msks", versaoProvider, null, LIB_WIN64);
			return true;
		}
		// A data model that is neither 32 nor 64 yields false, which leads carregarProvider to
		// throw "Arquitetura não suportada!".
		return false;
	}

	/**
	 * Being private, instances can only be created inside this class, as
	 * verificarCertificadoAssinante does to reach getClass().
	 */
	private ProviderLoader() {
		// Classe utilitária.
	}
}

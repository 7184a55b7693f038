// Stand-in for a system certificate store (Windows store via SunMSCAPI, Apple keychain): a KeyStore kept in a PKCS#12 file named by a system property.
package stubs.mscapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Repositório do sistema sobre um arquivo PKCS#12: a propriedade {@code <prefixo>.<tipo>} dá o caminho do arquivo e
 * {@code <prefixo>.senha} a senha (do arquivo e das chaves; padrão vazia). Como no repositório do sistema, as chaves são
 * lidas sem senha e cada alteração é gravada de imediato. Sem arquivo, o repositório começa vazio.
 */
public class KeyStoreArquivoSpi extends KeyStoreSpi {

	private final String prefixo;
	private final String tipo;
	private KeyStore arquivo;

	protected KeyStoreArquivoSpi(String prefixo, String tipo) {
		this.prefixo = prefixo;
		this.tipo = tipo;
	}

	private char[] senha() {
		return System.getProperty(prefixo + ".senha", "").toCharArray();
	}

	private File caminho() {
		String caminho = System.getProperty(prefixo + "." + tipo);
		return caminho == null ? null : new File(caminho);
	}

	private KeyStore arquivo() {
		if (arquivo == null) {
			throw new IllegalStateException("repositório não carregado");
		}
		return arquivo;
	}

	private void gravar() throws KeyStoreException {
		File caminho = caminho();
		if (caminho != null) {
			try (OutputStream saida = new FileOutputStream(caminho)) {
				arquivo.store(saida, senha());
			} catch (Exception e) {
				throw new KeyStoreException(e);
			}
		}
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException {
		try {
			arquivo = KeyStore.getInstance("PKCS12");
			File caminho = caminho();
			if (caminho != null && caminho.isFile()) {
				try (InputStream entrada = new FileInputStream(caminho)) {
					arquivo.load(entrada, senha());
				}
			} else {
				arquivo.load(null, null);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException {
		try {
			gravar();
		} catch (KeyStoreException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
		try {
			return arquivo().getKey(alias, senha());
		} catch (UnrecoverableKeyException e) {
			throw e;
		} catch (Exception e) {
			throw new UnrecoverableKeyException(e.getMessage());
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		try {
			return arquivo().getCertificateChain(alias);
		} catch (KeyStoreException e) {
			return null;
		}
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		try {
			return arquivo().getCertificate(alias);
		} catch (KeyStoreException e) {
			return null;
		}
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		try {
			return arquivo().getCreationDate(alias);
		} catch (KeyStoreException e) {
			return null;
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		// Any key type goes into the PKCS#12 store here, while SunMSCAPI accepts only RSA private
		// keys and throws UnsupportedOperationException for others.
		arquivo().setKeyEntry(alias, key, senha(), chain);
		gravar();
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		arquivo().setKeyEntry(alias, key, chain);
		gravar();
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		arquivo().setCertificateEntry(alias, cert);
		gravar();
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		arquivo().deleteEntry(alias);
		gravar();
	}

	@Override
	public Enumeration<String> engineAliases() {
		try {
			return arquivo().aliases();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		try {
			return arquivo().containsAlias(alias);
		} catch (KeyStoreException e) {
			return false;
		}
	}

	@Override
	public int engineSize() {
		try {
			return arquivo().size();
		} catch (KeyStoreException e) {
			return 0;
		}
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		try {
			return arquivo().isKeyEntry(alias);
		} catch (KeyStoreException e) {
			return false;
		}
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		try {
			return arquivo().isCertificateEntry(alias);
		} catch (KeyStoreException e) {
			return false;
		}
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		try {
			return arquivo().getCertificateAlias(cert);
		} catch (KeyStoreException e) {
			return null;
		}
	}

	/** KeyStore "Windows-MY" (Certificados Pessoais): arquivo na propriedade stubs.mscapi.Windows-MY. */
	public static final class My extends KeyStoreArquivoSpi {
		public My() {
			super("stubs.mscapi", "Windows-MY");
		}
	}

	/** KeyStore "Windows-ROOT" (Autoridades Certificadoras Raiz): arquivo na propriedade stubs.mscapi.Windows-ROOT. */
	public static final class Root extends KeyStoreArquivoSpi {
		public Root() {
			super("stubs.mscapi", "Windows-ROOT");
		}
	}
}

/*
 * A file-backed cache of X.509 certificates keyed by the upper-case hex key identifier derived
 * from each public key. The parent supplies the directory, the file filter, the key-to-file-name
 * map and put. This class fills the hooks that write, read and delete the .cer files, and it
 * rebuilds the key map by parsing every file listed. importarCertificados copies certificates in
 * from another folder, and I/O failures are logged or returned as null rather than thrown.
 */
package br.com.seldetra.x509.certificado.atributo.cache;

import br.com.seldetra.comuns.cache.api.CacheEmArquivoAbstract;
import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.x509.BRyX509.CertificateFileFilter;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;

import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheX509CertificadoEEAEmArquivo extends CacheEmArquivoAbstract<String, X509Certificado> {

	public final static String DIRETORIO_TMP = "BRyRepositorioCertificadosEEA";
	public final static String REPOSITORIO_CERTIFICADOS_EEA = "br.com.seldetra.x509.certificado.eea.repositorio";
	public final static String URL_REPOSITORIO_CERTIFICADOS_EEA;

	public final static String EXTENSAO_CERTIFICADO = ".cer";

	private final static Logger logger = LoggerFactory.getLogger(CacheX509CertificadoEEAEmArquivo.class);
	private final String separador = System.getProperty("file.separator");

	// Mensagens
	private static final String prefixoCertificado = "O certificado '";

	static {
		// The system property wins; otherwise a folder under the temporary directory is used. If
		// finding that folder throws, the "cd" environment variable is used, which may be null.
		String repositorioPadrao = System.getProperty(REPOSITORIO_CERTIFICADOS_EEA);
		if (repositorioPadrao == null) {
			try {
				repositorioPadrao = UteisIO.getDiretorioTemporario() + DIRETORIO_TMP + X509Util.BARRA_SO;
			} catch (Exception e) {
				repositorioPadrao = System.getenv("cd");
			}
		}

		URL_REPOSITORIO_CERTIFICADOS_EEA = repositorioPadrao;
	}

	public CacheX509CertificadoEEAEmArquivo() throws ExcecaoCache {
		this(URL_REPOSITORIO_CERTIFICADOS_EEA);
	}

	public CacheX509CertificadoEEAEmArquivo(final String diretorio) throws ExcecaoCache {
		// The certificate filter decides which files the parent lists and which files are
		// imported.
		super(diretorio, new CertificateFileFilter());
		logger.debug("Cache de certificados criado no diretório '{}'", diretorio);
	}

	public void importarCertificados(final String pasta) {
		if (pasta == null || pasta.isEmpty()) {
			return;
		}

		final File diretorio = new File(pasta);
		if (!diretorio.exists() || !diretorio.isDirectory()) {
			return;
		}

		// Each file is parsed and handed to the parent's put; a file that fails is logged and
		// skipped without stopping the loop.
		for (final File arquivo : diretorio.listFiles(filtro)) {
			try {
				X509Certificado certificado;
				try (FileInputStream fis = new FileInputStream(arquivo)) {
					certificado = new X509Certificado(fis);
				}
				// The key depends only on the public key, so two files holding the same key share
				// one entry.
				String chave = chaveDeEntidade(certificado);

				put(chave, certificado);
				logger.debug("{} {} ' foi importado com sucesso para o cache", prefixoCertificado,
						certificado.getChaveDeEntidade());

			} catch (Exception e) {
				logger.warn("Erro ao importar certificado para o cache", e);
			}
		}
	}

	@Override
	protected void escreverArquivo(final String chave, final X509Certificado certificado) {
		// Null or empty input writes nothing and reports nothing.
		if (chave == null || chave.isEmpty() || certificado == null) {
			return;
		}

		// The key is used unchanged as the file name inside the cache directory.
		File arquivo = arquivoDoCache(chave);
		try {
			salvarArquivo(arquivo, new ByteArrayInputStream(certificado.getEncoded()));
			logger.debug("{} {} ' foi salvo no arquivo '{}' no cache", prefixoCertificado,
					chaveDeEntidade(certificado), arquivo.getName());
		} catch (Exception e) {
			logger.warn("Erro ao obter certificado codificado", e);
		}
	}

	/**
	 * Errors are only logged, so the caller cannot tell a failed write from a successful one.
	 */
	private void salvarArquivo(File arquivo, ByteArrayInputStream bais) {
		try {
			copiarDados(bais, new FileOutputStream(arquivo));
		} catch (Exception e) {

			if (logger != null) {
				logger.warn("Erro ao salvar arquivo '" + arquivo + "': " + e.getMessage());
			}
		}
	}

	/**
	 * A missing file, a parse error or an I/O error all give null.
	 */
	@Override
	protected X509Certificado lerArquivo(final String chave) {
		if (chave == null || chave.isEmpty()) {
			return null;
		}
		final File arquivo = arquivoDoCache(chave);

		try {
			return lerCertificado(arquivo);
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * The certificate is read before deletion so it can be returned and its key logged. If reading
	 * fails, deletion is still tried and null is returned. Deletion that fails is deferred to JVM
	 * exit through deleteOnExit.
	 */
	@Override
	protected X509Certificado removerArquivo(final String chave) {

		if (chave == null || chave.isEmpty()) {
			return null;
		}
		final File arquivo = arquivoDoCache(chave);
		X509Certificado certificado = null;
		String nomeCertificado = null;
		try {
			certificado = lerCertificado(arquivo);
			nomeCertificado = chaveDeEntidade(certificado);

			if (arquivo.delete()) {
				logger.debug("{} {} ' foi removido do cache.", prefixoCertificado, nomeCertificado);
			} else {
				logger.warn("Não foi possível remover o certificado '{}' do cache. Marcando para exclusão pela JVM.",
						nomeCertificado);
				arquivo.deleteOnExit();
			}
		} catch (Exception e) {
			logger.warn("Não foi possível remover o certificado '{}' do cache. Marcando para exclusão pela JVM.",
					nomeCertificado);
			if (!arquivo.delete()) {
				arquivo.deleteOnExit();
			}
		}

		return certificado;
	}

	/**
	 * Only the key-to-name map is rebuilt: certificates are parsed just to compute keys, then
	 * dropped. Directories and non-certificate files fail parsing and are skipped.
	 */
	@Override
	protected void popularCache() {
		for (final File arquivo : getArquivos()) {
			try {
				final String chave = chaveDeEntidade(lerCertificado(arquivo));

				final String nome = nomeArquivo(arquivo.getAbsolutePath());
				mapaDeArquivos.put(chave, nome);
				logger.debug("O arquivo '{}' foi mapeado no cache com a chave '{}'", nome, chave);

			} catch (Exception e) {
				/*
				 * Arquivos como diretórios ou arquivos que não são certificados serão ignorados.
				 */
			}
		}
	}

	/**
	 * Builds an AuthorityKeyIdentifier from the public key and hex-encodes its keyId in upper
	 * case, e.g. bytes 0x0a 0xff give "0AFF". The in-memory cache uses the same derivation.
	 */
	private static String chaveDeEntidade(X509Certificado certificado) throws InvalidKeyException {
		AuthorityKeyIdentifierStructure identifierStructure = new AuthorityKeyIdentifierStructure(
				certificado.getX509Certificate().getPublicKey());
		byte[] keyId = identifierStructure.getKeyIdentifier();
		return new String(Hex.encode(keyId)).toUpperCase();
	}

	/**
	 * Returns the part after the last separator; with none, lastIndexOf gives -1 and the whole
	 * path comes back.
	 */
	private String nomeArquivo(final String path) {
		try {
			return path.substring(path.lastIndexOf(separador) + 1);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Key plus extension, e.g. "0AFF" becomes "0AFF.cer".
	 */
	@Override
	protected String getNomeDoArquivo(final Object chave) {
		return chave.toString() + EXTENSAO_CERTIFICADO;
	}

	private File arquivoDoCache(final String nomeArquivo) {
		return new File(diretorioCache, nomeArquivo);
	}

	/**
	 * Returns a certificate only when the file exists and parses. A null or missing file ends in
	 * ExcecaoCertificado, and I/O errors are logged and rethrown.
	 */
	private static X509Certificado lerCertificado(final File certificado) throws ExcecaoX509, IOException {
		if (certificado != null) {
			try {
				if (certificado.exists()) {
					try (FileInputStream fis = new FileInputStream(certificado)) {
						return new X509Certificado(fis);
					}
				} else {
					logger.warn("Arquivo '" + certificado.getName() + "' não existe no cache");
				}

			} catch (IOException ex) {
				logger.warn("Erro ao carregar certificado do cache: " + ex.getMessage(), ex);
				throw ex;
			}

		}

		throw new ExcecaoCertificado();
	}

}

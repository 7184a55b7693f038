package br.com.seldetra.x509.certificado.cache;

import br.com.seldetra.comuns.cache.api.CacheEmArquivoAbstract;
import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.x509.BRyX509.CertificateFileFilter;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoCertificado;
import br.com.seldetra.x509.excecoes.ExcecaoX509;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Esta classe é um cache de certificados implementado em sistema de arquivos. Os certificados são armazenados
 * no diretório especificado por chamada ao método {@link CacheX509CertificadoEmArquivo#CacheX509CertificadoEmArquivo(String)} ou
 * no diretório especificado pela propriedade de sistema 'br.com.seldetra.x509.certificado.repositorio'.
 * 
 * Caso o diretório não seja especificado por meio das duas possibilidades anteriores, os certificados
 * são armazenados no diretório '{java.io.tmpdir}/BRyRepositorioCertificados/'.
 * 
 */
public class CacheX509CertificadoEmArquivo extends CacheEmArquivoAbstract<String, X509Certificado> {
	
	/**
	 * Nome do diretório temporário onde serão salvos os certificados enviados pela aplicação.
	 */
	public static final String DIRETORIO_TMP = "BRyRepositorioCertificados";
	
	/**
	 * Propriedade do sistema onde deve conter o diretório onde os x509 devem ser salvos.
	 */
	public static final String REPOSITORIO_CERTIFICADOS = "br.com.seldetra.x509.certificado.repositorio";
	
	/**
	 * Diretório onde serão salvos os certificados temporariamente.
	 */
	public static final String URL_REPOSITORIO_CERTIFICADOS;
	
	private static final Logger LOG = LoggerFactory.getLogger(CacheX509CertificadoEmArquivo.class);
	
	/**
	 *  Barra de separar path de Sitema.
	 */
	public static final String BARRA  = System.getProperty("file.separator");
	/**
	 * Extensão padrão de certificados.
	 */
	public static final String EXTENSAO_CERTIFICADO = ".cer";
	
	static {
		//Validando diretorio temporário para certificados.
		String repositorioCertificados;
		// The system property wins over the temporary directory. It is read once, at class
		// loading, so setting it later has no effect on this constant.
		if ((repositorioCertificados = System.getProperty(REPOSITORIO_CERTIFICADOS)) == null) {
			try {
				// A trailing separator is appended, so the directory path ends with it.
				repositorioCertificados = UteisIO.getDiretorioTemporario() + DIRETORIO_TMP + System.getProperty("file.separator");
			} catch (final Exception e) {
				// If the temporary directory cannot be found, the path comes from the environment
				// variable "cd". When that variable is undefined, getenv returns null.
				repositorioCertificados = System.getenv("cd");
			}
		}
		URL_REPOSITORIO_CERTIFICADOS = repositorioCertificados;
	}
	
	/**
	 * Cria um cache de certificados em arquivo. Se o diretório do cache não existir, ele será criado. 
	 * 
	 * @see ICacheX509Certificado#get(String)
	 */
	public CacheX509CertificadoEmArquivo() throws ExcecaoCache {
		this(URL_REPOSITORIO_CERTIFICADOS);
	}
	
	
	/**
	 * Cria um cache de certificados em arquivo. Se o diretório do cache não existir, ele será criado. 
	 * 
	 * Os arquivos contidos no diretório do cache são lidos para determinar os certificados contidos no cache.
	 * 
	 * @param diretorio diretório onde o cache deve ser criado e os arquivos de certificados salvos
	 * 
	 * @throws ExcecaoCache caso exista uma falha ao ler/criar o diretório
	 * 
	 * @see ICacheX509Certificado#get(String)
	 */
	public CacheX509CertificadoEmArquivo(String diretorio) throws ExcecaoCache {
		super(diretorio, new CertificateFileFilter());
		LOG.debug("Cache de certificados criado no diretório '{}'", diretorio);
	}

	/**
	 * Lê os arquivos de uma pasta e armazena os certificados no cache. Os certificados não irão substituir os 
	 * certificados salvos dentro do cache.
	 * 
	 * @param diretorio para carregar os certificados
	 */
	public void importarCertificados(String diretorio) {
		if (diretorio == null) {
			return;
		}
		File dir = new File(diretorio);
		if (!(dir.exists() && dir.isDirectory())) {
			return;
		}
		// Each file that fails to read or parse is logged and skipped, and the remaining files are
		// still imported.
		for (File arquivo : dir.listFiles(this.filtro)) {
			try (FileInputStream entrada = new FileInputStream(arquivo)) {
				X509Certificado cert = new X509Certificado(entrada);
				this.put(cert.getChaveDeEntidade(), cert);
				LOG.debug("O certificado '{}' foi importado com sucesso para o cache", cert.getChaveDeEntidade());
			} catch (Exception e) {
				LOG.warn("Erro ao importar certificado para o cache", e);
			}
		}
	}
	
	@Override
	protected void escreverArquivo(final String chave, final X509Certificado valor) {
		// A null or empty key, or a null certificate, is silently ignored and no file is written.
		if (chave == null || chave.isEmpty() || valor == null) {
			return;
		}
		
		final File arquivo = this.arquivoDoCache(chave);
		try {
			// The encoded certificate is what gets persisted. An encoding failure is only logged
			// and nothing is thrown to the caller.
			salvarArquivo(arquivo, new ByteArrayInputStream(valor.getEncoded()), LOG);
			LOG.debug("O certificado '{}' foi salvo no arquivo '{}' no cache", valor.getChaveDeEntidade(), arquivo.getName());
		} catch (ExcecaoCertificado e) {
			LOG.warn("Erro ao obter certificado codificado", e);
		}
	}
	
	@Override
	protected X509Certificado lerArquivo(final String nomeArquivo) {
		X509Certificado certificado = null;
		// An empty name, and any failure while reading, both give null rather than an exception.
		if ("".equals(nomeArquivo)) {
			return certificado;
		}
		try {
			certificado = lerCertificado(this.arquivoDoCache(nomeArquivo));
		} catch (Exception e) {}
		return certificado;
	}
	 /**
	  * remove o arquivo passado do cache.
	  * @param nomeArquivo nome do arquivo do cache que deve ser removido.
	  * @return Certificado que antes estava mapeado com este arquivo, podendo ser null.
	  */
	@Override
	protected X509Certificado removerArquivo(String nomeArquivo) {
		final File arquivoDoCache = this.arquivoDoCache(nomeArquivo);
		X509Certificado certificado = null;
		try {
			// The certificate is read before deletion so it can be returned. If the read fails,
			// the file is not deleted now and null is returned.
			certificado = lerCertificado(arquivoDoCache);
			if (arquivoDoCache.delete()) {
				LOG.debug("O certificado '{}' foi removido do cache.", certificado.getChaveDeEntidade());
			} else {
				LOG.warn("Não foi possível remover o certificado '{}' do cache. Marcando para exclusão pela JVM.", certificado.getChaveDeEntidade());
				// If immediate deletion fails, the file stays on disk until the JVM exits.
				arquivoDoCache.deleteOnExit();
			}
		} catch (Exception e) {
			LOG.warn("Não foi possível remover o certificado '" + nomeArquivo + "' do cache. Marcando para exclusão pela JVM.", e);
			arquivoDoCache.deleteOnExit();
		}
		return certificado;
	}
	
	@Override
	protected void popularCache() {
		for (File arquivoAtual : this.getArquivos()) {
			try {
				X509Certificado certificadoAtual = lerCertificado(arquivoAtual);
				final String chave = certificadoAtual.getChaveDeEntidade();
				final String caminhoArquivo = arquivoAtual.getAbsolutePath();
				// Only the file name after the last separator is stored. The map key is the
				// certificate's entity key, not the file name.
				final String nomeDoArquivo = caminhoArquivo.substring(caminhoArquivo.lastIndexOf(BARRA) + 1);
				
				if (chave != null) {
					this.mapaDeArquivos.put(chave, nomeDoArquivo);
					LOG.debug("O arquivo '{}' foi mapeado no cache com a chave '{}'", nomeDoArquivo, chave);
				} else {
					LOG.warn("O certificado {} não possui chave de entidade", certificadoAtual.getAssuntoCN());
				}
			} catch (Exception e) {}
		}
	}
	
	@Override
	protected String getNomeDoArquivo(final Object chave) {
		// The key must be non-null. Example: key "abc" maps to the file "abc.cer" inside the cache
		// directory.
		return chave.toString() + EXTENSAO_CERTIFICADO;
	}
		
	/**
	 * Obtém o arquivo procurando até o seu '/' e adicionando a verificação de barra do sistema operacional.
	 * FORMATO: 
	 * 	* Windows: 'X':\nome.cer
	 * 	* Linux: /nome.cer
	 * 
	 * @param url url para obter o arquivo
	 * @return o nome do arquivo, sem o caminho
	 */
	@SuppressWarnings("unused")
	private static String extrairNomeArquivo(final String url) {
		return url.substring(url.lastIndexOf(BARRA) + 1);
	}
	
	/**
	 * Retorna o arquivo no sistema de arquivos onde o certificado cujo nome é aquele passado por parâmetro está salvo.
	 *  
	 * @param nomeArquivo caminho do arquivo dentro do cache.
	 * 
	 * @return o arquivo onde o certificado está salvo no cache.
	 */
	private File arquivoDoCache(final String nomeArquivo) {
		return new File(this.diretorioCache, nomeArquivo);
	}

	/**
	 * Carrega o certificado de um determinado arquivo.
	 * @param arquivo utilizado para obter o certificado.
	 * @return certificado lido do arquivo passado.
	 * @throws IOException dispara erro caso o certificado não seja encontrado no repositório de cert
	 * @throws ExcecaoX509 dispara erro caso não seja possivel a criação de uma instancia de certificado a partir do arquivo.
	 */
	private static X509Certificado lerCertificado(final File arquivo) throws IOException,ExcecaoX509 {
		// A null file and a missing file both end in ExcecaoCertificado. I/O and X509 errors are
		// logged and rethrown unchanged.
		if (arquivo != null) {
			try {
				if (arquivo.exists()) {
					try (FileInputStream arquivoLido = new FileInputStream(arquivo)) {
						return new X509Certificado(arquivoLido);
					}
				}
				LOG.warn("Arquivo '{}' não existe no cache", arquivo.getName());
			} catch (IOException excecao) {
				LOG.warn("Erro ao carregar certificado do cache: " + excecao.getMessage(), excecao);
				throw excecao;
			} catch (ExcecaoX509 excecao) {
				LOG.warn("Erro ao carregar certificado do cache: " + excecao.getMessage(), excecao);
				throw excecao;
			}
		}
		throw new ExcecaoCertificado();
	}

}

package br.com.seldetra.x509.certificado.atributo.cache;

import br.com.seldetra.comuns.cache.api.CacheEmArquivoAbstract;
import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.x509.BRyX509.CrlFileFilter;
import br.com.seldetra.x509.certificado.atributo.X509CertificadoAtributo;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.lcr.X509LCRInfo;
import br.com.seldetra.x509.lcr.cache.UteisCache;
import br.com.seldetra.x509.lcr.excecoes.ExcecaoLCR;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementa a interface {@link ICacheX509LCAR} oferecendo um gerenciador de
 * Listas de Certificados de Atributos Revogados (LCAR) armazenadas em
 * arquivos.
 *
 * Essa classe funciona como um Map, associando as LCARs a uma chave de
 * identificação. As LCARs são armazenadas efetivamente em arquivos no
 * diretório do cache, enquanto a memória guarda apenas as informações que
 * ligam cada chave aos seus arquivos.
 */
public class CacheX509LCAREmArquivo
		extends CacheEmArquivoAbstract<String, X509LCR>
		implements ICacheX509LCAR {

	// -------------------------------------------------------------------------
	// ATRIBUTOS DA CLASSE
	// -------------------------------------------------------------------------
	private static final String PREFIXO_LCAR = "A LCAR '";

	/**
	 * Nome do diretório do repositório dentro do diretório temporário.
	 */
	public static final String DIRETORIO_TMP = "BRyRepositorioLCARs";

	/**
	 * Nome da propriedade do sistema utilizada para informar a url do cache de
	 * LCARs.
	 */
	public static final String REPOSITORIO_LCARS = "br.com.seldetra.x509.lcar.repositorio";

	/**
	 * URL do diretório onde os arquivos de cache serão criados/utilizados.
	 */
	public static final String URL_REPOSITORIO_LCARS;

	/** Log de erros da classe. */
	private static final Logger logger = LoggerFactory
			.getLogger(CacheX509LCAREmArquivo.class);

	// -------------------------------------------------------------------------
	// CLASSE STATIC
	// -------------------------------------------------------------------------
	static {
		// The system property overrides the default. Otherwise the temporary directory plus
		// DIRETORIO_TMP and a separator is used, and failing that the "cd" environment variable,
		// which may be null.
		String tmp;
		if ((tmp = System.getProperty(REPOSITORIO_LCARS)) == null) {
			try {
				tmp = UteisIO.getDiretorioTemporario() + DIRETORIO_TMP
						+ X509Util.BARRA_SO;
			} catch (Exception e) {
				tmp = System.getenv("cd");
			}
		}
		// Adiciona o Bouncycastle a lista de Providers
		if (Security.getProperty("BC") == null) {
			// The factories below request the "BC" provider by name, so it must be registered
			// before any import or population.
			Security.addProvider(new BouncyCastleProvider());
		}
		URL_REPOSITORIO_LCARS = tmp;
	}

	/** Extensão dos arquivos de LCRs. */
	public static final String EXTENSAO_LCAR = ".crl";

	/**
	 * Mapa que faz a ligação entre a LCR e o nome do arquivo criado.
	 */
	protected ConcurrentHashMap<String, Set<X509LCRInfo>> mapaDeLCARs;

	/**
	 * Single-LCAR reads use this provider. carregarLCARs always uses "BC".
	 */
	private String providerPadrao = "SUN";

	// -------------------------------------------------------------------------
	// MÉTODOS DA CLASSE
	// -------------------------------------------------------------------------

	/**
	 * Cria uma nova instância do cache em arquivo para LCARs na localização
	 * padrão especificada na propriedade do sistema
	 * 'br.com.seldetra.x509.lcar.repositorio'. Caso o valor não seja informado será
	 * utilizado o diretório '#{java.tmp}/{@link #DIRETORIO_TMP}'.
	 */
	public CacheX509LCAREmArquivo() throws ExcecaoCache {
		this(URL_REPOSITORIO_LCARS);
	}

	/**
	 * Cria uma nova instância do CacheX509LCAREmArquivo na url informada.
	 *
	 * @param url url onde as LCRs serão criadas/utilizadas.
	 * @throws ExcecaoCache caso o repositório não possa ser criado/utilizado.
	 */
	public CacheX509LCAREmArquivo(final String url)
			throws ExcecaoCache {
		// The filter limits directory listings, here and in importarLCARs, to CRL files.
		super(url, new CrlFileFilter());
		logger.debug("Cache de LCARs criado no diretório '{}'", url);
	}

	/**
	 * Importa todas as LCRs existentes no diretório informado através de seu nome
	 * ou do endereço(UNC ou relativo).
	 *
	 * @param pathDiretorio
	 *            nome do diretório ou endereço.
	 */
	public void importarLCARs(String pathDiretorio) {
		if (pathDiretorio == null || pathDiretorio.isEmpty()) {
			return;
		}
		File diretorio = new File(pathDiretorio);
		// Returns without error when the path does not exist or is not a directory.
		if (!diretorio.exists() && !diretorio.exists()
				|| !diretorio.isDirectory()) {
			return;
		}
		try {
			File[] arquivos = diretorio.listFiles(filtro);
			final CertificateFactory factory = CertificateFactory
					.getInstance("X509", "BC");
			for (File crlFile : arquivos) {
				try (FileInputStream fis = new FileInputStream(crlFile)) {
					X509CRL crl = (X509CRL) factory
							.generateCRL(fis);
					X509LCR lcar = new X509LCR(crl);
					String chave = UteisCache.getChaveLCR(lcar);
					// Adicionando ao cache
					this.put(chave, lcar);
					logger.debug(
							"{} {} ({})' foi importada com sucesso para o cache",
							PREFIXO_LCAR, chave, UteisCache.getNumeroLCR(lcar));
				} catch (Exception e) {
					logger.warn("Erro ao importar LCR '" + crlFile.getName() +
							"' para o cache", e);
				}
			}
		} catch (Exception e) {

		}
	}

	@Override
	protected void escreverArquivo(String chaveDestino, X509LCR obj) {
		// chaveDestino is used as the file name inside the cache directory.
		if (chaveDestino == null || chaveDestino.isEmpty() || obj == null) {
			return;// Não faz nada
		}
		File arquivoCache = new File(diretorioCache.getAbsolutePath(),
				chaveDestino);
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(
					obj.getX509crl().getEncoded());
			salvarArquivo(arquivoCache, is);
			logger.debug("{} {} ({})' foi salva no arquivo '{}' no cache",
					PREFIXO_LCAR, UteisCache.getChaveLCR(obj),
					UteisCache.getNumeroLCR(obj), arquivoCache.getName());
		} catch (Exception e) {
			logger.warn("Erro ao obter LCR codificada", e);
		}
	}

	private void salvarArquivo(File arquivoDestino,
			ByteArrayInputStream bas) {
		try {
			FileOutputStream fos = new FileOutputStream(arquivoDestino);
			copiarDados(bas, fos);
		} catch (Exception e) {
			if (logger != null) {
				logger.warn("Erro ao salvar arquivo '" + arquivoDestino + "': " +
						e.getMessage());
			}
		}
	}

	@Override
	protected X509LCR lerArquivo(String chave) {
		if (chave == null || chave.isEmpty()) {
			return null;
		}
		try {
			// The argument here is a file name, as passed by get and getUltima. A missing file
			// makes getArquivo return null, getLCARDeArquivo then throws, and the result is null.
			return getLCARDeArquivo(getArquivo(chave), providerPadrao);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void popularCache() {
		// The field has no initializer, so a map created here is not reset afterwards, even when
		// this runs during superclass construction.
		if (mapaDeLCARs == null) {
			mapaDeLCARs = new ConcurrentHashMap<String, Set<X509LCRInfo>>();
		}
		File[] arquivos = getArquivos();
		X509LCR lcr;
		try {
			final CertificateFactory factory = CertificateFactory
					.getInstance("X509", "BC");
			for (File arquivo : arquivos) {
				String nomeArquivo = arquivo.getName();
				try (FileInputStream fis = new FileInputStream(arquivo)) {
					X509CRL crl = (X509CRL) factory.generateCRL(fis);
					lcr = new X509LCR(crl);
					String chave = UteisCache.getChaveLCR(lcr);
					// The key comes from the CRL content, not the file name, so a file maps under
					// its authority whatever it is named. Unparseable files are skipped.
					adicionarInfo(chave, new X509LCRInfo(nomeArquivo, lcr));
					logger.debug(
							"O arquivo '{}' foi mapeado no cache com a chave '{}'",
							nomeArquivo, chave);
				} catch (Exception e) {
					continue;
				}
			}
		} catch (Exception e) {

		}
	}

	@Override
	protected X509LCR removerArquivo(String chave) {
		if (chave == null || chave.isEmpty()) {
			return null;
		}
		Set<X509LCRInfo> info = mapaDeLCARs.get(chave);
		if (info == null || info.isEmpty()) {
			return null;
		}
		X509LCR lcr = null;
		try {
			// The first file is read before deletion so it can be returned. The map entry for
			// the key is dropped below whether or not this read succeeded.
			lcr = getLCARDeArquivo(
					new File(diretorioCache, info.iterator().next().getNomeArquivo()),
					providerPadrao);
		} catch (Exception e) {
			lcr = null;
		}
		// Deletando todos os arquivos correspondentes
		for (X509LCRInfo lcrInfo : info) {
			// Entries with an empty file name have no file to delete.
			if ("".equals(lcrInfo.getNomeArquivo())) {
				continue;
			}
			File arquivo = new File(diretorioCache, lcrInfo.getNomeArquivo());
			// Tentando remover. Caso não possa será marcado para exclusão ao final da
			// execução.
			if (arquivo.delete()) {
				logger.debug("{} {} ({}) ' foi removida do cache.",
						PREFIXO_LCAR, lcrInfo.getChaveAutoridade(),
						lcrInfo.getNumeroSerial());
			} else {
				logger.warn(
						"Não foi possível remover a LCAR '{} ({})' do cache. Marcando para exclusão pela JVM.",
						lcrInfo.getChaveAutoridade(), lcrInfo.getNumeroSerial());
				// Não tem como saber se os arquivos foram realmente removidos.
				// Note que não foi lançada nenhuma exceção
				arquivo.deleteOnExit();
			}
		}
		mapaDeLCARs.remove(chave);
		return lcr;
	}

	@Override
	public X509LCR put(String chave, X509LCR lcr) {
		String chaveOriginal = chave;
		if (chave == null) {
			chave = UteisCache.getChaveDN(lcr);
		}
		// The lookup uses the key as passed, which may be null, while the insert below uses the
		// key derived from the DN. If this same instance is already pending, it is returned
		// without writing again.
		X509LCR lcrCache = mapaDeTemporarios.get(chaveOriginal);
		if (lcrCache == lcr) {
			return lcrCache;
		}
		// This is read before lcr is stored, so a key with nothing cached yet gives null.
		X509LCR anterior = get(chave);
		// The LCAR stays in the temporary map while its file is written, so get and containsKey
		// can see it before it is mapped to a file.
		mapaDeTemporarios.put(chave, lcr);
		// The name joins key and serial, so a key "K" with serial 17 gives "K_17.crl". Successive
		// LCARs of one authority live side by side as separate files.
		String nomeArquivo = gerarNomeArquivo(
				chave, lcr);
		X509LCRInfo info = new X509LCRInfo(nomeArquivo, lcr);
		Set<X509LCRInfo> infos = mapaDeLCARs.get(chave);
		File arquivo = new File(diretorioCache, nomeArquivo);
		// Caso o arquivo ainda não tenha sido salvo no cache.
		if (!arquivo.exists() || !arquivo.exists()) {
			// Salvando a Lcr no arquivo
			escreverArquivo(nomeArquivo, lcr);
		}
		// Salvando a informação no mapa de arquivos
		if (infos == null || !infos.contains(info)) {
			adicionarInfo(chave, info);
		}
		// Excluindo do mapa de temporários
		mapaDeTemporarios.remove(chave);
		return anterior;
	}

	@Override
	public X509LCR get(Object chave) {
		Set<X509LCRInfo> info = mapaDeLCARs.get(chave);
		// The set is a HashSet, so "first" is an arbitrary element. getUltima picks by publication
		// date.
		String nomeArquivo = (info == null || info.isEmpty() ? null : info.iterator()
				.next().getNomeArquivo());
		if (nomeArquivo == null) {
			return mapaDeTemporarios.get(chave);
		}
		return lerArquivo(nomeArquivo);
	}

	@Override
	public X509LCR getUltima(Object chave) {
		Set<X509LCRInfo> info = mapaDeLCARs.get(chave);
		String nomeArquivo = null;
		if (info != null && !info.isEmpty()) {
			Iterator<X509LCRInfo> iterator = info.iterator();
			X509LCRInfo ultimaVersao = iterator.next();
			while (iterator.hasNext()) {
				X509LCRInfo infoIterator = iterator.next();
				// The comparison is strict, so on equal publication dates the element seen first
				// is kept.
				if (infoIterator.getDataPublicacao().after(
						ultimaVersao.getDataPublicacao())) {
					ultimaVersao = infoIterator;
				}
			}
			nomeArquivo = ultimaVersao.getNomeArquivo();
		}
		if (nomeArquivo == null) {
			return mapaDeTemporarios.get(chave);
		}
		return lerArquivo(nomeArquivo);
	}

	@Override
	public X509LCR remove(Object chave) {
		if (chave != null) {
			return removerArquivo(chave.toString());
		}
		return null;
	}

	@Override
	protected String getNomeDoArquivo(Object chave) {
		if (chave != null) {
			// This gives key plus ".crl" with no serial, unlike the names produced by
			// gerarNomeArquivo.
			return chave.toString() + EXTENSAO_LCAR;
		}
		return null;
	}

	/**
	 * Returns the file name of an arbitrary entry for the key, or null when none is mapped.
	 */
	private String getPrimeiroNomeArquivo(Object chave) {
		Set<X509LCRInfo> info = mapaDeLCARs.get(chave);
		if (info == null || info.isEmpty()) {
			return null;
		}
		return info.iterator().next().getNomeArquivo();
	}

	/**
	 * Returns the file name with the latest publication date, or null when none is mapped.
	 */
	private String getNomeArquivoUltimo(Object chave) {
		Set<X509LCRInfo> info = mapaDeLCARs.get(chave);
		if (info == null || info.isEmpty()) {
			return null;
		}
		Iterator<X509LCRInfo> iterator = info.iterator();
		X509LCRInfo ultimaVersao = iterator.next();
		while (iterator.hasNext()) {
			X509LCRInfo infoIterator = iterator.next();
			if (infoIterator.getDataPublicacao().after(
					ultimaVersao.getDataPublicacao())) {
				ultimaVersao = infoIterator;
			}
		}
		return ultimaVersao.getNomeArquivo();
	}

	private static String gerarNomeArquivo(
			Object chave, X509LCR lcar) {
		BigInteger serial = UteisCache.getNumeroLCR(lcar);
		if (chave == null) {
			chave = UteisCache.getChaveLCR(lcar);
		}
		// A null key falls back to the key derived from the LCAR itself.
		return chave + "_" + serial + EXTENSAO_LCAR;
	}

	/**
	 * Adiciona a informação ao conjunto de {@link X509LCRInfo} da chave
	 * informada, criando o conjunto caso ainda não exista.
	 *
	 * @param chave
	 *            chave de identificação.
	 * @param info
	 *            informações que serão inseridas.
	 */
	private void adicionarInfo(String chave, X509LCRInfo info) {
		Set<X509LCRInfo> infos = mapaDeLCARs.get(chave);
		if (infos == null) {
			infos = new HashSet<X509LCRInfo>();
		}
		infos.add(info);
		mapaDeLCARs.put(chave, infos);
	}

	/**
	 * Retorna um conjunto de arquivos de LCRs mapeados nesse Cache.
	 *
	 * @param chave
	 *            chave de identificação.
	 * @return Array de Arquivos.
	 */
	private File[] getArquivosPorChave(String chave) {
		if (chave == null || chave.isEmpty()) {
			return new File[0];
		}
		Set<X509LCRInfo> info = mapaDeLCARs.get(chave);
		// The array is sized to the set, and an empty result is logged as a warning.
		File arquivos[] = new File[info == null ? 0 : info
				.size()];
		if (info != null && !info.isEmpty()) {
			Iterator<X509LCRInfo> iterator = info.iterator();
			for (int i = 0; i < arquivos.length; i++) {
				arquivos[i] = new File(diretorioCache, iterator.next().getNomeArquivo());
			}
		}
		if (arquivos.length == 0) {
			logger.warn("Erro ao carregar LCARs do cache com a chave {}", chave);
		}
		return arquivos;
	}

	/**
	 * Retorna um arquivo de LCR com o nome informado caso o mesmo exista ou
	 * <code>null</code> caso contrário.
	 *
	 * @param nomeArquivo
	 *            nome do arquivo no diretório do cache.
	 * @return Arquivo indicado pelo nome ou <code>null</code>.
	 */
	private File getArquivo(String nomeArquivo) {
		if (nomeArquivo == null || nomeArquivo.isEmpty()) {
			return null;
		}
		File arquivo = new File(diretorioCache, nomeArquivo);
		if (arquivo.exists() && arquivo.exists()) {
			return arquivo;
		}
		logger.warn("Erro ao carregar LCAR do cache com a chave {}", nomeArquivo);
		return null;
	}

	private List<X509LCR> carregarLCARs(File arquivos[]) {
		List<X509LCR> lcrs = new ArrayList<X509LCR>();
		if (arquivos == null || arquivos.length <= 0) {
			return lcrs;
		}
		for (File arquivo : arquivos) {
			try {
				lcrs.add(getLCARDeArquivo(arquivo, "BC"));
			} catch (Exception e) {
				// One unreadable file does not stop the others from loading.
				continue;// Tentando carregar caso exista mais de um arquivo
			}
		}
		return lcrs;
	}

	/**
	 * Faz a leitura de uma LCR(LISTA_DE_CERTIFICADOS_REVOGADOS) do arquivo
	 * informado.
	 *
	 * @param arquivoLCR
	 *            o arquivo que contém a LCR.
	 * @param provider
	 *            o nome do provider utilizado na leitura.
	 * @return o Objeto que representa a LCR (LISTA_DE_CERTIFICADOS_REVOGADOS).
	 * @throws IOException
	 *             lançada quando não foi possível carregar a LCR do arquivo.
	 * @throws ExcecaoLCR
	 *             lançada quando o arquivo não foi informado ou não existe.
	 * @see File
	 * @see X509LCR
	 */
	protected X509LCR getLCARDeArquivo(File arquivoLCR, String provider)
			throws IOException, ExcecaoLCR {
		// A null or missing file ends in ExcecaoLCR. An IOException is logged and rethrown.
		if (arquivoLCR != null) {
			try {
				if (arquivoLCR.exists() || arquivoLCR.exists()) {
					return new X509LCR(new FileInputStream(arquivoLCR),
							provider);
				}
				logger.warn("Arquivo '" + arquivoLCR.getName() +
						"' não existe no cache");
			} catch (IOException e) {
				logger.warn(
						"Erro ao carregar LCR do cache: " + e.getMessage(), e);
				throw e;
			}
		}
		throw new ExcecaoLCR();
	}

	@Override
	public List<X509LCR> getAll(Object chave) {
		if (chave == null) {
			return new ArrayList<X509LCR>();
		}
		return carregarLCARs(
				getArquivosPorChave(chave.toString()));
	}

	@Override
	public X509LCR getLCAR(X509CertificadoAtributo cert) {
		if (cert != null) {
			// With no reference date given, the current time is used.
			return getLCAR(cert, new Date());
		}
		return null;
	}

	@Override
	public X509LCR getLCAR(X509CertificadoAtributo cert, Date dataReferencia) {
		if (cert == null) {
			return null;
		}
		String chave = cert.getChaveDaAutoridade();
		if (chave == null) {
			return null;
		}
		X509LCR lcar = buscarLCARValido(chave, cert, dataReferencia);
		if (lcar != null) {
			return lcar;
		}
		return null;
	}

	private X509LCR
			buscarLCARValido(String chave, X509CertificadoAtributo cert,
					Date dataReferencia) {
		if (cert == null) {
			return null;
		}
		X509LCR lcar = null;
		Set<X509LCRInfo> informacoes = mapaDeLCARs.get(chave);
		if (informacoes == null || informacoes.isEmpty()) {
			return null;
		}
		X509LCRInfo escolhida = null;
		Date agora = new Date();
		// The upper bound is the earlier of the certificate's end of validity and now. For a
		// certificate that expired yesterday, only LCARs published before yesterday are
		// candidates; for one still valid, anything published before now qualifies.
		Date limiteSuperior = (cert.getFimValidade().before(agora) ? cert.getFimValidade()
				: agora);
		for (X509LCRInfo info : informacoes) {
			// Considera apenas LCARs atualizadas após a data de referência e
			// publicadas antes do limite superior
			if (!info.getDataAtualizacao().after(dataReferencia)
					|| !info.getDataPublicacao().before(limiteSuperior)) {
				continue;
			}
			// Mantém a LCAR com a data de publicação mais recente
			if (escolhida == null
					|| info.getDataPublicacao().after(
							escolhida.getDataPublicacao())) {
				escolhida = info;
			}
		}
		// An entry with an empty file name gives null, as does a file that cannot be read.
		if (escolhida != null && !"".equals(escolhida.getNomeArquivo())) {
			try {
				lcar = getLCARDeArquivo(new File(diretorioCache, escolhida.getNomeArquivo()),
						providerPadrao);
			} catch (Exception e) {
				lcar = null;
			}
		}
		return lcar;
	}

	// -------------------------------------------------------------------------
	// ATRIBUTOS MAP<K,V>
	// -------------------------------------------------------------------------

	@Override
	public void clear() {
		// The superclass state is cleared first, then the key-to-file map.
		super.clear();
		mapaDeLCARs.clear();
	}

	@Override
	public boolean containsKey(Object chave) {
		// Keys of LCARs still pending in the temporary map also count.
		return mapaDeLCARs.containsKey(chave) || mapaDeTemporarios
				.containsKey(chave);
	}

	@Override
	public boolean containsValue(Object lcar) {
		if (lcar instanceof X509LCR) {
			for (String chave : mapaDeLCARs.keySet()) {
				for (X509LCR armazenada : getAll(chave)) {
					if (armazenada.getX509crl().equals(((X509LCR) lcar).getX509crl())) {
						return true;
					}
				}
			}
		}
		return mapaDeTemporarios.containsValue(lcar);
	}

	@Override
	public Set<String> keySet() {
		// This is the live key view of the map, so later puts and removals show in it.
		return mapaDeLCARs.keySet();
	}

	@Override
	public String getProviderPadrao() {
		return providerPadrao;
	}

	@Override
	public void setProviderPadrao(String providerPadrao) {
		this.providerPadrao = providerPadrao;
	}

}

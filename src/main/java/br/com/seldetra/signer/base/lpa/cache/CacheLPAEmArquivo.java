package br.com.seldetra.signer.base.lpa.cache;

import br.com.seldetra.comuns.cache.api.CacheEmArquivoAbstract;
import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.lpa.FabricaLPA;
import br.com.seldetra.signer.base.lpa.LPA;
import br.com.seldetra.signer.base.util.FiltroDeArquivosPorPadrao;
import br.com.seldetra.x509.util.X509Util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Implementação de mecanismo de cache de LPAs em arquivo.
 *
 */
public class CacheLPAEmArquivo extends CacheEmArquivoAbstract {

	/**
	 * Nome padrão para diretório temporário de armazenamento de LPAs.
	 */
	public final static String DIRETORIO_TMP = "BRyRepositorioLPAs2";
	
	/**
	 * Chave a ser definida como propriedade de sistema para definir o caminho
	 * do repositório de LPAs.
	 */
	public final static String REPOSITORIO_LPA = "br.com.seldetra.signer.lpa.repositorio";
	
	/**
	 * URL do repositório de LPAs (diretório onde LPAs serão armazenadas em arquivo).
	 */
	public final static String URL_REPOSITORIO_LPA;
	
	private final static FabricaLPA fabricaLPA = FabricaLPA.getInstance();
	
	/**
	 * Static map shared by every instance, whatever its directory or filter. get reads only from
	 * here, never from disk.
	 */
	private static Map<Padrao, LPA> lpasPorPadrao = new EnumMap<Padrao, LPA>(Padrao.class);
	
	
	static{
		// The repository directory is resolved once per class load: the system property first,
		// then the temp directory plus DIRETORIO_TMP and a separator. If the temp directory lookup
		// throws, the environment variable "cd" is used, which may be null.
		String localDiretorio = System.getProperty(REPOSITORIO_LPA);
		
		if(localDiretorio == null){
			try {
				localDiretorio = UteisIO.getDiretorioTemporario() + DIRETORIO_TMP + X509Util.BARRA_SO;
			} catch (Exception e){
				localDiretorio = System.getenv("cd");
			}
		}
		URL_REPOSITORIO_LPA = localDiretorio;
	}
	
	/**
	 * Construtor padrão. Cria uma instância que armazena em lpas em arquivos no
	 * diretório padrão -- system property "br.com.seldetra.signer.lpa.repositorio" ou 
	 * diretório temporário -- aceitando todos os tipos de LPA (XAdES, CAdES, PAdES).
	 * @throws ExcecaoCache 
	 */
	public CacheLPAEmArquivo() throws ExcecaoCache {
		this(URL_REPOSITORIO_LPA);
	}
	
	public CacheLPAEmArquivo(String diretorioDeArmazenamento) throws ExcecaoCache {
		// A filter built with a null padrao is the one used for the all-types case described on
		// the no-argument constructor.
		this(diretorioDeArmazenamento, new FiltroDeArquivosPorPadrao(null));
	}
	
	public CacheLPAEmArquivo(Padrao padrao) throws ExcecaoCache {
		this(URL_REPOSITORIO_LPA, padrao);
	}
	
	public CacheLPAEmArquivo(String diretorio, Padrao padrao) throws ExcecaoCache{
		this(diretorio, new FiltroDeArquivosPorPadrao(padrao));
	}
	
	public CacheLPAEmArquivo(String diretorio, FileFilter filtro) throws ExcecaoCache{
		super(diretorio, filtro);
	}
	
	/**
	 * Inicia o cache a partir de LPAs em um outro diretório.
	 * Não provê mecanismos de remoção de LPAs desse diretório de fallback.
	 * Para remoção torna-se necessário instanciar um novo cache.
	 * @param diretorioImportacao
	 */
	public void importarLPAs(String diretorioImportacao){
		
		File diretorio = new File(diretorioImportacao);
		// A missing path, or one that is not a directory, leaves the cache unchanged.
		if(!diretorio.exists() || !diretorio.isDirectory()) return;
		
		File[] arquivos = diretorio.listFiles(filtro);
		for(File arquivo : arquivos){
			try {
				// carregarLPA deletes any file it fails to read or parse, so invalid files are
				// removed from the import directory too.
				LPA lpa = carregarLPA(arquivo);
				if(lpa == null) continue;
				// put writes through the superclass as well as the static map, so imported LPAs
				// also land in this cache's store.
				put(lpa.getPadrao(), lpa);
			} catch (Exception e){
				// desconsiderar qualquer falha
			}
		}
	}
	
	public File getDiretorioCache(){
		return this.diretorioCache;
	}
	
	@Override
	public LPA get(Object chave) {
		return lpasPorPadrao.get(chave);
	}
	
	public LPA put(Padrao padrao, LPA lpa) {
		// The superclass is updated first, then the static map. The returned value is the previous
		// entry in the static map.
		super.put(padrao, lpa);
		return lpasPorPadrao.put(padrao, lpa);
	}

	@Override
	public LPA remove(Object padrao) {
		// Removes from the superclass and then from the static map. The returned LPA comes from
		// the static map.
		super.remove(padrao);
		return lpasPorPadrao.remove(padrao);
	}
	
	@Override
	protected String getNomeDoArquivo(Object padrao){
		String padraoStr = padrao.toString();
		// These names contain the same tokens and extensions that obterPadrao looks for, so a
		// written file is recognised when reloaded. Any value other than CADES or PADES maps to
		// the XAdES name.
		if(padraoStr.equalsIgnoreCase(Padrao.CADES.name())) return "LPA_CAdES.der";
		if(padraoStr.equalsIgnoreCase(Padrao.PADES.name())) return "LPA_PAdES.der";
		return "LPA_XAdES.xml";
	}
	
	private void salvarLPA(String padrao, LPA lpa){
		File arquivo = getArquivoCache(padrao);
		OutputStream fos = null;
		try {
			// The path is recorded before writing, and setBytesLPA is called only after
			// getBytesLPA has been written out. Any failure is swallowed, leaving the file partial
			// or absent.
			lpa.setCaminhoArquivo(arquivo.getAbsolutePath());
			fos = new FileOutputStream(arquivo);
			fos.write(lpa.getBytesLPA());
			lpa.setBytesLPA();
			fos.close();
		} catch (Exception e) {
		} finally {
			if(fos != null)IOUtils.closeQuietly(fos);
		}
	}
	
	private LPA carregarLPA(String padrao){
		return carregarLPA(getArquivoCache(padrao));
	}
	
	@Override
	protected void popularCache(){
		
		// The padrao is taken from the filter when it is a FiltroDeArquivosPorPadrao. Any other
		// FileFilter leaves it null.
		Padrao padrao = (this.filtro instanceof FiltroDeArquivosPorPadrao)
				? ((FiltroDeArquivosPorPadrao)this.filtro).getPadrao() : null;
		File[] arquivos = getArquivos();
		
		boolean aceitar = true;
		for(File arquivo: arquivos) {
			LPA lpa;

			if(this.filtro == null){
				aceitar = obterPadrao(arquivo) == padrao;
			}
			
			// Files that fail to load are skipped, and carregarLPA has already deleted them.
			if(!aceitar || (lpa = carregarLPA(arquivo)) == null) continue;
			// After loading, the bytes are released and the LPA keeps only its file path.
			lpa.setCaminhoArquivo(arquivo.getAbsolutePath());
			lpa.setBytesLPA();
			
			Padrao padrao2 = lpa.getPadrao();
			String nomeArquivo = getNomeDoArquivo(padrao2);
			
			// Keyed by the padrao of the loaded LPA, not by the file name. With two files of the
			// same padrao, the last one listed wins.
			mapaDeArquivos.put(padrao2, nomeArquivo);
			lpasPorPadrao.put(padrao2, lpa);
		}
	}
	
	private LPA removerLPA(String padrao){
		File cache = getArquivoCache(padrao);
		LPA lpa;
		// The file is deleted only if it parses. Otherwise null is returned and the file is left
		// to carregarLPA's own cleanup. If immediate deletion fails, deleteOnExit is used instead.
		if((lpa = carregarLPA(cache)) != null){
			try {
				// tentar remover o arquivo
				if(!cache.delete()){ 
					// caso não seja possível remover imediatamente, deve ser removido no encerramento da VM
					cache.deleteOnExit();
				}
			} catch (Exception e){
				// irá suprimir exceções
				cache.deleteOnExit();
			}
		}
		return lpa;
	}
	
	private File getArquivoCache(String padrao){
		return new File(diretorioCache, padrao);
	}
	
	/** Carrega um LPA específico a partir de conteúdo em arquivo.
	 * @return {@link LPA} lista de políticas e o padrão tipo de assinatura a que se aplicam */
	private LPA carregarLPA(File arquivo) {
		try {
			// A null or missing file returns null without deleting anything.
			if(arquivo == null || !arquivo.exists()) return null;
			InputStream is = new FileInputStream(arquivo);
			byte[] bytes = IOUtils.toByteArray(is);
			is.close();
			// The padrao comes from the file name and is null when the name matches none of
			// obterPadrao's rules.
			return fabricaLPA.gerarLPA(bytes, obterPadrao(arquivo)); 
		} catch (Exception e){
			// suprimir qualquer exceção
			// nesse caso, remover o arquivo inválido do repositório
			if(!arquivo.delete()){
				arquivo.deleteOnExit();
			}
		}
		return null;
	}
	
	private static Padrao obterPadrao(File arquivo){
		// Case-sensitive checks: the name must contain the token and end with the extension. XAdES
		// is tested first.
		if(arquivo.getName().contains("XAdES") && arquivo.getName().endsWith("xml")) return Padrao.XADES;
		if(arquivo.getName().contains("PAdES") && arquivo.getName().endsWith("der")) return Padrao.PADES;
		if(arquivo.getName().contains("CAdES") && arquivo.getName().endsWith("der")) return Padrao.CADES;
		return null;
	}

	@Override
	public Object put(Object padrao, Object lpa) {
		// A key that is not a Padrao, or a value that is not an LPA, throws ClassCastException.
		return put((Padrao)padrao, (LPA)lpa);
	}

	@Override
	protected Object removerArquivo(String nomeArquivo) {
		return removerLPA(nomeArquivo);
	}

	@Override
	protected Object lerArquivo(String nomeArquivo) {
		return carregarLPA(getArquivoCache(nomeArquivo));
	}

	@Override
	protected void escreverArquivo(String nomeArquivo, Object lpa) {
		LPA lpaCasted = (LPA) lpa;
		File arquivo = getArquivoCache(nomeArquivo);
		OutputStream fos = null;
		try {
			lpaCasted.setCaminhoArquivo(arquivo.getAbsolutePath());
			fos = new FileOutputStream(arquivo);
			fos.write(lpaCasted.getBytesLPA());
			lpaCasted.setBytesLPA();
			fos.close();
		} catch (Exception e) {
		} finally {
			if(fos != null)IOUtils.closeQuietly(fos);
		}
	}

}

/*
 * Keeps signature policies as files in one directory, one file per policy, named by its OID plus
 * an extension chosen from the identifier's padrao. The superclass drives the cache through the
 * overridden hooks: popularCache indexes the files already on disk by OID, while lerArquivo,
 * escreverArquivo and removerArquivo map a name to a file inside diretorioCache. Every read goes
 * through carregarPoliticaDeArquivo, which derives the padrao from the file name and hands the
 * bytes to the shared FabricaPA. importarPAs copies policies from another directory into this
 * cache via put.
 */
package br.com.seldetra.signer.base.politica.cache;

import br.com.seldetra.comuns.cache.api.CacheEmArquivoAbstract;
import br.com.seldetra.comuns.cache.excecoes.ExcecaoCache;
import br.com.seldetra.comuns.io.UteisIO;
import br.com.seldetra.signer.base.enums.IdentificadorPolitica;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.politica.FabricaPA;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.FiltroDeArquivosPorPadrao;
import br.com.seldetra.x509.util.X509Util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class CachePAEmArquivo extends CacheEmArquivoAbstract {
	public static final String DIRETORIO_TMP = "BRyRepositorioPAs";
	public static final String REPOSITORIO_PA = "br.com.seldetra.signer.pa.repositorio";
	/**
	 * Resolved once at class load. The system property named by REPOSITORIO_PA wins. Otherwise the
	 * path is the temporary directory plus DIRETORIO_TMP and a trailing separator. If that lookup
	 * throws, the environment variable cd is used, which may itself be null.
	 */
	public static final String URL_REPOSITORIO_PA;
	private static FabricaPA fabricaPA = FabricaPA.getInstance();
	static {
		String diretorioPadrao = System.getProperty(REPOSITORIO_PA);
		if (diretorioPadrao == null){
			try {
				diretorioPadrao = UteisIO.getDiretorioTemporario() + DIRETORIO_TMP + X509Util.BARRA_SO;
			} catch(Exception e) {
				diretorioPadrao = System.getenv("cd");
				
			}
		}
		URL_REPOSITORIO_PA = diretorioPadrao;
	}

	public CachePAEmArquivo() throws ExcecaoCache{
		this(URL_REPOSITORIO_PA);
	}

	public CachePAEmArquivo(String diretorioCache) throws ExcecaoCache {
		// A filter built with a null padrao accepts policy files of every standard.
		this(diretorioCache, new FiltroDeArquivosPorPadrao(null));
	}
	public CachePAEmArquivo(Padrao padrao) throws ExcecaoCache{
		this(URL_REPOSITORIO_PA, padrao);
	}

	public CachePAEmArquivo(String diretorioCache, Padrao padrao) throws ExcecaoCache {
		this(diretorioCache, new FiltroDeArquivosPorPadrao(padrao));
	}

	public CachePAEmArquivo(String diretorio, FileFilter filtro) throws ExcecaoCache{
		super(diretorio, filtro);
	}

	public void importarPAs(String diretorioImportacao) {
		File diretorio = new File(diretorioImportacao);
		// A missing path, or a path that is a plain file, is ignored without error.
		if (!diretorio.exists() || !diretorio.isDirectory()) return;
		File[] arquivos = diretorio.listFiles(filtro);
		for(File arquivo : arquivos) {
			PoliticaAssinatura pa = carregarPoliticaDeArquivo(arquivo);
			// A file that fails to load gives null and is skipped; carregarPoliticaDeArquivo has
			// already deleted it.
			if (pa != null) {
				this.put(pa.getOid(), pa);
			}
		}
	}

	@Override
	protected String getNomeDoArquivo(Object objeto){
		StringBuilder nomeDoArquivo= new StringBuilder(objeto.toString());

		IdentificadorPolitica identificador= IdentificadorPolitica.getIdentificador(nomeDoArquivo.toString());
		if (identificador.getPadrao() == Padrao.XADES) nomeDoArquivo.append(".xml");
		else nomeDoArquivo.append(".der");

		return nomeDoArquivo.toString();
	}


	@SuppressWarnings("unused")
	private void salvarPolitica(String oid, PoliticaAssinatura pa) {
		File arq = arquivoDoCache(oid);
		OutputStream w = null;
		try {
			pa.setCaminhoArquivo(arq.getAbsolutePath());
			w = new FileOutputStream(arq);
			w.write(pa.getBytesPolitica());
			pa.setBytesPolitica();
			w.close();
		} catch (Exception e) {} 
		finally {
			if (w != null) IOUtils.closeQuietly(w);
		}

	}

	@SuppressWarnings("unused")
	private PoliticaAssinatura carregarPolitica(String oid) {
		File arq = arquivoDoCache(oid);
		return carregarPoliticaDeArquivo(arq);
	}

	@Override
	protected void popularCache() {
		// The padrao is taken from the filter when it is a FiltroDeArquivosPorPadrao. Any other
		// FileFilter leaves it null.
		Padrao padrao = (filtro instanceof FiltroDeArquivosPorPadrao) ? ((FiltroDeArquivosPorPadrao) filtro).getPadrao() : null;
		boolean carregarArquivo;
		File[] arquivos = getArquivos();
		for(File arquivo : arquivos) {
			carregarArquivo = true;
			if (filtro == null) {
				carregarArquivo=(padraoDoArquivo(arquivo) == padrao);
			}  
			if (carregarArquivo) {
				PoliticaAssinatura pa = carregarPoliticaDeArquivo(arquivo);
				if (pa != null) {
					pa.setCaminhoArquivo(arquivo.getAbsolutePath());
					pa.setBytesPolitica();
					// Only the mapping from OID to file name is stored here; the loaded policy
					// object is not kept by this method.
					this.mapaDeArquivos.put(pa.getOid(), arquivo.getName());
				}
			}
		}			
	}

	private PoliticaAssinatura removerPolitica(String oid) {
		File arq = arquivoDoCache(oid);
		// The file is deleted here only when it parses. A file that fails to parse was already
		// deleted inside carregarPoliticaDeArquivo, and a missing file gives null.
		PoliticaAssinatura pa = carregarPoliticaDeArquivo(arq);
		if (pa != null) {
			try {
				// When delete returns false, removal is deferred to JVM exit.
				if (!arq.delete())
					arq.deleteOnExit();
			} catch(Exception e) {
				arq.deleteOnExit();
			}
		}
		return pa;
	}


	private  File arquivoDoCache(String oid) {
		// The given string is the whole file name; no extension is added here.
		return new File(diretorioCache, oid);
	}

	private PoliticaAssinatura carregarPoliticaDeArquivo(File arquivo) {
		if (arquivo != null && arquivo.exists()) {
			// Any failure while reading or building the policy deletes the file and returns null,
			// so a bad file is dropped from disk on its first load.
			try {
				InputStream r = new FileInputStream(arquivo);
				byte[] bytes;
				try {
					bytes = IOUtils.toByteArray(r);
				} finally {
					r.close();
				}
				// The padrao comes from the file name without its extension, not from the file
				// content.
				Padrao padrao = padraoDoArquivo(arquivo);
				PoliticaAssinatura pa = fabricaPA.gerarPoliticaAssinatura(bytes, padrao);
				return pa;
			} catch (Exception e) {
				// apaga arquivos corrompidos
				arquivo.delete();	
			}
		}		
		return null;
	}

	private static Padrao padraoDoArquivo(File arquivo) {
		String nomeDoArquivo= FilenameUtils.removeExtension(arquivo.getName());
		IdentificadorPolitica identificador= IdentificadorPolitica.getIdentificador(nomeDoArquivo);
		Padrao padrao= identificador.getPadrao();
		return padrao;
	}

	@Override
	protected Object removerArquivo(String nomeDoArquivo) {
		// Returns the removed policy, or null when the file is missing or unreadable.
		return removerPolitica(nomeDoArquivo);
	}

	@Override
	protected Object lerArquivo(String nomeDoArquivo) {
		File arq = arquivoDoCache(nomeDoArquivo);
		return carregarPoliticaDeArquivo(arq);
	}

	@Override
	protected void escreverArquivo(String nomeDoArquivo, Object objeto) {
		PoliticaAssinatura pa= (PoliticaAssinatura) objeto;
		File arq = arquivoDoCache(nomeDoArquivo);
		OutputStream w = null;
		try {
			// The path is set before writing, so the policy records this location even if the
			// write fails. Any exception is swallowed, and the caller gets no signal of failure.
			pa.setCaminhoArquivo(arq.getAbsolutePath());
			w = new FileOutputStream(arq);
			w.write(pa.getBytesPolitica());
			pa.setBytesPolitica();
			w.close();
		} catch (Exception e) {} 
		finally {
			if (w != null) IOUtils.closeQuietly(w);
		}
	}
}

package br.com.seldetra.x509.BRyX509;

import java.io.File;
import java.io.FileFilter;

/**
 * Applies the same rules as CrlFileFilter: the name must end in crl, and it must contain
 * nameFilter when one is set.
 */
public final class CrlFileFilterCopy implements FileFilter {

	/**
	 * trecho do nome do arquivo para o filtro. é uma espécie de lista de exceção para o caso do interesse por determinado arquivo ou conjunto deles. ex contido:<ul><li>"Root" contem regra apenas para arquivos que contenham "Root" no nome, como "certificadoRoot.crl".</li><li>"Blacklist" contem regra apenas para arquivos que contenham "Blacklist", como "pKIBlacklist" ou "KEYIDBlacklist".</li></ul>
	 */
	private final String nameFilter;
	

	/**
	 * constrói um filtro que exige o trecho informado no nome do arquivo
	 * @param nameFilter {@link String} trecho que o nome do arquivo deve conter. ex contido:<ul><li>"Root" contem regra apenas para arquivos que contenham "Root" no nome, como "certificadoRoot.crl".</li><li>"Blacklist" contem regra apenas para arquivos que contenham "Blacklist", como "pKIBlacklist" ou "KEYIDBlacklist".</li></ul>
	 * @see CrlFileFilterCopy#CrlFileFilterCopy()
	 */
	private CrlFileFilterCopy(String nameFilter) {
			// Private, so only code inside this class can set a name restriction.
			this.nameFilter = nameFilter;	
	}
	
	/**
	 * constrói um filtro para arquivos terminados em crl
	 */
	public CrlFileFilterCopy() {
		this.nameFilter = null;
	}
	
	@Override
	public final boolean accept(File pathname) {
		
		// A null path is rejected before getName is called.
		if (pathname == null){return false;}
		final String s;
		// The suffix test is case-sensitive and has no dot.
		boolean extFilter = (s = pathname.getName()).endsWith("crl");
		boolean iPubFilter = true;
		// A null nameFilter skips the name check; otherwise the name must contain it.
		if(this.nameFilter != null){
			 iPubFilter = s.contains(this.nameFilter);
		}
		// isFile is false for directories and missing paths.
		if (pathname.isFile() && extFilter && iPubFilter) {return true;}
		return false;
	}

}

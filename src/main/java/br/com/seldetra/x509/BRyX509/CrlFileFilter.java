package br.com.seldetra.x509.BRyX509;

import java.io.File;
import java.io.FileFilter;

/**
 * Implementa um filtro para seleção de arquivos cujo nome termine em: crl.
 * <br>Este filtro não define nenhum critério para o nome do arquivo.
 * @see FileFilter
 * @see CrlFileFilter#CrlFileFilter(String)
 *
 */
public final class CrlFileFilter implements FileFilter {

	/**
	 * trecho do nome do arquivo para o filtro. é uma espécie de lista de exceção para o caso do interesse por determinado arquivo ou conjunto deles. ex contido:<ul><li>"Root" contem regra apenas para arquivos que contenham "Root" no nome, como "certificadoRoot.crl".</li><li>"Blacklist" contem regra apenas para arquivos que contenham "Blacklist", como "pKIBlacklist" or "KEYIDBlacklist".</li></ul>		
	 */
	private final String nameFilter;
	

	/**
	 * constrói um filtro que exige o trecho informado no nome do arquivo
	 * @param nameFilter {@link String} trecho que o nome do arquivo deve conter. ex contido:<ul><li>"Root" contem regra apenas para arquivos que contenham "Root" no nome, como "certificadoRoot.crl".</li><li>"Blacklist" contem regra apenas para arquivos que contenham "Blacklist", como "pKIBlacklist" or "KEYIDBlacklist".</li></ul>
	 * @see CrlFileFilter#CrlFileFilter()
	 */
	private CrlFileFilter(String nameFilter) {
			this.nameFilter = nameFilter;	
	}
	
	/**
	 * constrói um filtro para arquivos terminados em crl
	 */
	public CrlFileFilter() {
		this.nameFilter = null;
	}
	
	/**
	 * Testa se um dado arquivo informado cumpre as regras deste filtro
	 * @param {@link File} o pathname a ser testado. se nulo, não atende ao filtro.
	 * @return boolean true se o arquivo atende ao filtro , false caso contrário
	 * @see FileFilter
	 */
	@Override
	public final boolean accept(File pathname) {
		
		// A null path is rejected before getName is called, so accept never throws on null input.
		if (pathname == null){return false;}
		final String s;
		// The suffix test is case-sensitive and has no dot, so "a.crl" and "acrl" match while
		// "a.CRL" does not.
		boolean extFilter = (s = pathname.getName()).endsWith("crl");
		boolean iPubFilter = true;
		// A null nameFilter means no name restriction; otherwise the name must contain it,
		// case-sensitively, anywhere, including inside the suffix.
		if(nameFilter != null){
			 iPubFilter = s.contains(nameFilter);
		}
		// isFile is false for directories and for paths that do not exist, so those are rejected
		// even when the name matches.
		if (pathname.isFile() && extFilter && iPubFilter) {return true;}
		return false;
	}

}

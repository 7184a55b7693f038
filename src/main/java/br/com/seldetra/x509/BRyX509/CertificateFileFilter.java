package br.com.seldetra.x509.BRyX509;

import java.io.File;
import java.io.FileFilter;

/**
 * Implementa um filtro para seleção de arquivos cujo nome termine em: cer; crt; pem;
 * @see FileFilter
 *
 */
public final class CertificateFileFilter implements FileFilter {

	/**
	 * Inicializa um filtro
	 */
	public CertificateFileFilter() {
		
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
		String s;
		// The suffix test is case-sensitive and has no dot, so "x.cer" and "xcer" both match but
		// "x.CER" does not.
		boolean filespec = (s = pathname.getName()).endsWith("cer") || s.endsWith("crt") || s.endsWith("pem");
		if (pathname.isFile() && filespec) {return true;}
		return false;
	}

}

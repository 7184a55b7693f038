/*
 * Exception for the key "excecao.x509.repositorio.arquivo.invalido", whose constructors all
 * delegate unchanged to ExcecaoX509Repositorio.
 */
package br.com.seldetra.x509.repositorios.excecoes;

/**
 * Dispara uma Exception com a mensagem definida por uma chave.
 *
 * <p>
 * A chave usada para recuperar a mensagem é
 * "excecao.x509.repositorio.arquivo.invalido".
 */
public class ExcecaoArquivoRepositorioInvalido extends ExcecaoX509Repositorio {
	private static final long	serialVersionUID	= 6141027753075736591L;
	/**
	 * Fallback key, passed only by the no-argument and Throwable-only constructors.
	 */
	private static String       chaveErro           = "excecao.x509.repositorio.arquivo.invalido";
	
	public ExcecaoArquivoRepositorioInvalido() {
		super(chaveErro);
	}

	public ExcecaoArquivoRepositorioInvalido(String chave) {
		super(chave);
	}

	public ExcecaoArquivoRepositorioInvalido(String chave, Object... args) {
		super(chave, args);
	}

	public ExcecaoArquivoRepositorioInvalido(String mensagem, String chaveErro) {
		super(mensagem, chaveErro);
	}

	public ExcecaoArquivoRepositorioInvalido(String mensagem, String chaveErro, Throwable causa) {
		super(mensagem, chaveErro, causa);
	}

	/**
	 * A call with a String and a Throwable binds here, not to the varargs overload, because
	 * fixed-arity matches are chosen first; add extra values to reach the next constructor.
	 */
	public ExcecaoArquivoRepositorioInvalido(String chave, Throwable causa) {
		super(chave, causa);
	}

	public ExcecaoArquivoRepositorioInvalido(String chave, Throwable causa, Object... args) {
		super(chave, causa, args);
	}
	
	public ExcecaoArquivoRepositorioInvalido(Throwable causa) {
		super(chaveErro, causa);
	}
}

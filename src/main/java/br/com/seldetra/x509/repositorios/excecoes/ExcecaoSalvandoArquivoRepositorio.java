/*
 * Exception keyed by "excecao.x509.repositorio.arquivo.repositorio.salvando"; each constructor
 * hands its arguments straight to ExcecaoX509Repositorio and adds nothing.
 */
package br.com.seldetra.x509.repositorios.excecoes;

/**
 * Dispara uma Exception com a mensagem definida por uma chave.
 *
 * <p>
 * A chave usada para recuperar a mensagem é
 * "excecao.x509.repositorio.arquivo.repositorio.salvando".
 */
public class ExcecaoSalvandoArquivoRepositorio extends ExcecaoX509Repositorio {
	private static final long	serialVersionUID	= -74931383146948919L;
	/**
	 * Used as the key whenever the caller supplies none, that is, in the no-argument and
	 * Throwable-only constructors.
	 */
	private static String       chaveErro           = "excecao.x509.repositorio.arquivo.repositorio.salvando";

	public ExcecaoSalvandoArquivoRepositorio() {
		super(chaveErro);
	}

	public ExcecaoSalvandoArquivoRepositorio(String chave) {
		super(chave);
	}

	/**
	 * Takes the key plus message parameters; a call with a single String and no extra values still
	 * resolves to the one-String constructor above, since fixed arity wins.
	 */
	public ExcecaoSalvandoArquivoRepositorio(String chave, Object... args) {
		super(chave, args);
	}

	public ExcecaoSalvandoArquivoRepositorio(String mensagem, String chaveErro) {
		super(mensagem, chaveErro);
	}

	public ExcecaoSalvandoArquivoRepositorio(String mensagem, String chaveErro, Throwable causa) {
		super(mensagem, chaveErro, causa);
	}

	public ExcecaoSalvandoArquivoRepositorio(String chave, Throwable causa) {
		super(chave, causa);
	}

	public ExcecaoSalvandoArquivoRepositorio(String chave, Throwable causa, Object... args) {
		super(chave, causa, args);
	}

	public ExcecaoSalvandoArquivoRepositorio(Throwable causa) {
		super(chaveErro, causa);
	}
}

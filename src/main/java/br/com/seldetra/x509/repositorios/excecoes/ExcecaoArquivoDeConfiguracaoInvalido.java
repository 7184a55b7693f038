/*
 * Exception tied to the key "excecao.x509.repositorio.arquivo.configuracao.invalido" and marked
 * deprecated; each constructor only forwards its arguments to the matching ExcecaoX509Repositorio
 * constructor.
 */
package br.com.seldetra.x509.repositorios.excecoes;

/**
 * Dispara uma Exception com a mensagem definida pela chave "excecao.x509.repositorio.arquivo.configuracao.invalido"
 */
@Deprecated
public class ExcecaoArquivoDeConfiguracaoInvalido extends ExcecaoX509Repositorio {
	
	private static final long serialVersionUID = 6932147015909029221L;
	/**
	 * Default key, used only by the no-argument and Throwable-only constructors; the other
	 * overloads pass the caller's key instead.
	 */
	private static String chaveErro = "excecao.x509.repositorio.arquivo.configuracao.invalido";
	
	public ExcecaoArquivoDeConfiguracaoInvalido() {
		super(chaveErro);
	}

	public ExcecaoArquivoDeConfiguracaoInvalido(String chave) {
		super(chave);
	}

	public ExcecaoArquivoDeConfiguracaoInvalido(String chave, Object... args) {
		super(chave, args);
	}

	/**
	 * Two String arguments select this overload rather than the varargs one, since Java prefers
	 * fixed arity; the parameter chaveErro shadows the static field.
	 */
	public ExcecaoArquivoDeConfiguracaoInvalido(String mensagem, String chaveErro) {
		super(mensagem, chaveErro);
	}

	public ExcecaoArquivoDeConfiguracaoInvalido(String mensagem, String chaveErro, Throwable causa) {
		super(mensagem, chaveErro, causa);
	}

	public ExcecaoArquivoDeConfiguracaoInvalido(String chave, Throwable causa) {
		super(chave, causa);
	}

	public ExcecaoArquivoDeConfiguracaoInvalido(String chave, Throwable causa, Object... args) {
		super(chave, causa, args);
	}
	
	public ExcecaoArquivoDeConfiguracaoInvalido(Throwable causa) {
		super(chaveErro, causa);
	}
}

package br.com.seldetra.x509.repositorios.excecoes;

/**
 * Dispara uma Exception com a mensagem definida pela chave "excecao.x509.repositorio.certificado.nao.encontrado"
 */
public class ExcecaoCertificadoNaoEncontrado extends ExcecaoX509Repositorio
{
	/**
	 * Fixed so serialized instances from before stay compatible; changing it breaks their
	 * deserialization.
	 */
	private static final long	serialVersionUID	= 1015142697455007799L;
	/**
	 * Default key for the no-argument and cause-only constructors. This private static field hides
	 * the parent's field and does not alter it.
	 */
	private static String chaveErro = "excecao.x509.repositorio.certificado.nao.encontrado";
	
	public ExcecaoCertificadoNaoEncontrado()	{
		super(chaveErro);
	}

	/**
	 * ExcecaoCertificadoNaoEncontrado
	 *
	 * Construtor da classe, com utilização de chave
	 *
	 * @param chave Chave do repositório de erros que será utilizado para tratamento
	 */
	public ExcecaoCertificadoNaoEncontrado(String chave) {
		super(chave);
	}

	/**
	 * ExcecaoCertificadoNaoEncontrado
	 *
	 * Construtor da classe, com utilização de chave e valores opcionais
	 *
	 * @param chave Chave do repositório de erros que será utilizado para tratamento
	 * @param args  Valores a serem inseridos opcionalmente como parâmetros
	 */
	public ExcecaoCertificadoNaoEncontrado(String chave, Object... args) {
		// Calls with two Strings bind to the (mensagem, chaveErro) constructor, not this one,
		// because Java picks non-varargs matches first. Pass the value as (Object) to use the key
		// and argument form.
		super(chave, args);
	}

	/**
	 * ExcecaoCertificadoNaoEncontrado
	 *
	 * Construtor da classe, com utilização de mensagem customizada e chave
	 *
	 * @param mensagem     Mensagem customizada
	 * @param chaveErro    Chave do repositório de erros
	 */
	public ExcecaoCertificadoNaoEncontrado(String mensagem, String chaveErro) {
		// This chaveErro is the parameter; the class's static default is shadowed and left unused.
		super(mensagem, chaveErro);
	}

	/**
	 * ExcecaoCertificadoNaoEncontrado
	 *
	 * Construtor da classe, com utilização de mensagem customizada, chave e throwable
	 *
	 * @param mensagem      Mensagem customizada
	 * @param chaveErro     Chave do repositório de erros
	 * @param causa         Objeto da exceção que gerou o erro
	 */
	public ExcecaoCertificadoNaoEncontrado(String mensagem, String chaveErro, Throwable causa) {
		super(mensagem, chaveErro, causa);
	}

	/**
	 * ExcecaoCertificadoNaoEncontrado
	 *
	 * Construtor da classe, com utilização de chave e throwable
	 *
	 * @param chave     Chave do repositório de erros que será utilizado para tratamento
	 * @param causa     Objeto da exceção que gerou o erro
	 */
	public ExcecaoCertificadoNaoEncontrado(String chave, Throwable causa) {
		super(chave, causa);
	}

	/**
	 * ExcecaoCertificadoNaoEncontrado
	 *
	 * Construtor da classe, com utilização de chave, throwable e valores opcionais
	 *
	 * @param chave     Chave do repositório de erros que será utilizado para tratamento
	 * @param causa     Objeto da exceção que gerou o erro
	 * @param args      Valores a serem inseridos opcionalmente como parâmetros
	 */
	public ExcecaoCertificadoNaoEncontrado(String chave, Throwable causa, Object... args) {
		super(chave, causa, args);
	}
	
	/**
	 * ExcecaoCertificadoNaoEncontrado
	 *
	 * Construtor da classe, com utilização de throwable
	 *
	 * @param causa Objeto da exceção que gerou o erro
	 */
	public ExcecaoCertificadoNaoEncontrado(Throwable causa) {
		// Falls back to this class's default key, since the caller gave only the cause.
		super(chaveErro, causa);
	}
}

package br.com.seldetra.x509.repositorios.excecoes;

/**
 * Dispara uma Exception com a mensagem definida pela chave "excecao.x509.repositorio.alias.nao.encontrado"
 */
public class ExcecaoAliasNaoEncontrado extends ExcecaoX509Repositorio
{
	/**
	 * Fixed value; altering it makes earlier serialized instances fail to deserialize.
	 */
	private static final long	serialVersionUID	= -292365483627740053L;
	/**
	 * Fallback key for the no-argument and cause-only constructors. Being private and static, it
	 * hides the parent's field rather than replacing it.
	 */
	private static String chaveErro = "excecao.x509.repositorio.alias.nao.encontrado";
	
	public ExcecaoAliasNaoEncontrado()	{
		super(chaveErro);
	}

	/**
	 * ExcecaoAliasNaoEncontrado
	 *
	 * Construtor da classe, com utilização de chave
	 *
	 * @param chave Chave do repositório de erros que será utilizado para tratamento
	 */
	public ExcecaoAliasNaoEncontrado(String chave) {
		super(chave);
	}

	/**
	 * ExcecaoAliasNaoEncontrado
	 *
	 * Construtor da classe, com utilização de chave e valores opcionais
	 *
	 * @param chave Chave do repositório de erros que será utilizado para tratamento
	 * @param args  Valores a serem inseridos opcionalmente como parâmetros
	 */
	public ExcecaoAliasNaoEncontrado(String chave, Object... args) {
		// new ExcecaoAliasNaoEncontrado("k", "v") reaches the (mensagem, chaveErro) constructor
		// instead, because fixed-arity overloads win over varargs. Use (Object) "v" to get here.
		super(chave, args);
	}

	/**
	 * ExcecaoAliasNaoEncontrado
	 *
	 * Construtor da classe, com utilização de mensagem customizada e chave
	 *
	 * @param mensagem     Mensagem customizada
	 * @param chaveErro    Chave do repositório de erros
	 */
	public ExcecaoAliasNaoEncontrado(String mensagem, String chaveErro) {
		// Here chaveErro names the parameter; the static default of this class is not consulted.
		super(mensagem, chaveErro);
	}

	/**
	 * ExcecaoAliasNaoEncontrado
	 *
	 * Construtor da classe, com utilização de mensagem customizada, chave e throwable
	 *
	 * @param mensagem      Mensagem customizada
	 * @param chaveErro     Chave do repositório de erros
	 * @param causa         Objeto da exceção que gerou o erro
	 */
	public ExcecaoAliasNaoEncontrado(String mensagem, String chaveErro, Throwable causa) {
		super(mensagem, chaveErro, causa);
	}

	/**
	 * ExcecaoAliasNaoEncontrado
	 *
	 * Construtor da classe, com utilização de chave e throwable
	 *
	 * @param chave     Chave do repositório de erros que será utilizado para tratamento
	 * @param causa     Objeto da exceção que gerou o erro
	 */
	public ExcecaoAliasNaoEncontrado(String chave, Throwable causa) {
		super(chave, causa);
	}

	/**
	 * ExcecaoAliasNaoEncontrado
	 *
	 * Construtor da classe, com utilização de chave, throwable e valores opcionais
	 *
	 * @param chave     Chave do repositório de erros que será utilizado para tratamento
	 * @param causa     Objeto da exceção que gerou o erro
	 * @param args      Valores a serem inseridos opcionalmente como parâmetros
	 */
	public ExcecaoAliasNaoEncontrado(String chave, Throwable causa, Object... args) {
		super(chave, causa, args);
	}
	
	/**
	 * ExcecaoAliasNaoEncontrado
	 *
	 * Construtor da classe, com utilização de throwable
	 *
	 * @param causa Objeto da exceção que gerou o erro
	 */
	public ExcecaoAliasNaoEncontrado(Throwable causa) {
		// Pairs the cause with this class's default key before handing both to the parent.
		super(chaveErro, causa);
	}
}

package br.com.seldetra.x509.repositorios.excecoes;

/**
 * Dispara uma Exception com a mensagem definida pela chave "excecao.x509.repositorio.keystore.acessando"
 */
public class ExcecaoAcessandoKeyStore extends ExcecaoX509Repositorio
{
	/**
	 * Kept fixed so previously serialized instances remain readable; a new value breaks
	 * deserialization of old data.
	 */
	private static final long	serialVersionUID	= 420462465810244423L;
	/**
	 * Default key used only by the no-argument and cause-only constructors. It is private to this
	 * class and hides the parent field of the same name.
	 */
	private static String chaveErro = "excecao.x509.repositorio.keystore.acessando";
	
	public ExcecaoAcessandoKeyStore()	{
		super(chaveErro);
	}

	/**
	 * ExcecaoAcessandoKeyStore
	 *
	 * Construtor da classe, com utilização de chave
	 *
	 * @param chave Chave do repositório de erros que será utilizado para tratamento
	 */
	public ExcecaoAcessandoKeyStore(String chave) {
		super(chave);
	}

	/**
	 * ExcecaoAcessandoKeyStore
	 *
	 * Construtor da classe, com utilização de chave e valores opcionais
	 *
	 * @param chave Chave do repositório de erros que será utilizado para tratamento
	 * @param args  Valores a serem inseridos opcionalmente como parâmetros
	 */
	public ExcecaoAcessandoKeyStore(String chave, Object... args) {
		// Two String arguments resolve to the (mensagem, chaveErro) overload, not here, since
		// varargs are considered last. Casting the second value to Object selects this
		// constructor.
		super(chave, args);
	}

	/**
	 * ExcecaoAcessandoKeyStore
	 *
	 * Construtor da classe, com utilização de mensagem customizada e chave
	 *
	 * @param mensagem     Mensagem customizada
	 * @param chaveErro    Chave do repositório de erros
	 */
	public ExcecaoAcessandoKeyStore(String mensagem, String chaveErro) {
		// The parameter chaveErro shadows the static field, so this class's default key plays no
		// part.
		super(mensagem, chaveErro);
	}

	/**
	 * ExcecaoAcessandoKeyStore
	 *
	 * Construtor da classe, com utilização de mensagem customizada, chave e throwable
	 *
	 * @param mensagem      Mensagem customizada
	 * @param chaveErro     Chave do repositório de erros
	 * @param causa         Objeto da exceção que gerou o erro
	 */
	public ExcecaoAcessandoKeyStore(String mensagem, String chaveErro, Throwable causa) {
		super(mensagem, chaveErro, causa);
	}

	/**
	 * ExcecaoAcessandoKeyStore
	 *
	 * Construtor da classe, com utilização de chave e throwable
	 *
	 * @param chave     Chave do repositório de erros que será utilizado para tratamento
	 * @param causa     Objeto da exceção que gerou o erro
	 */
	public ExcecaoAcessandoKeyStore(String chave, Throwable causa) {
		super(chave, causa);
	}

	/**
	 * ExcecaoAcessandoKeyStore
	 *
	 * Construtor da classe, com utilização de chave, throwable e valores opcionais
	 *
	 * @param chave     Chave do repositório de erros que será utilizado para tratamento
	 * @param causa     Objeto da exceção que gerou o erro
	 * @param args      Valores a serem inseridos opcionalmente como parâmetros
	 */
	public ExcecaoAcessandoKeyStore(String chave, Throwable causa, Object... args) {
		super(chave, causa, args);
	}
	
	/**
	 * ExcecaoAcessandoKeyStore
	 *
	 * Construtor da classe, com utilização de throwable
	 *
	 * @param causa Objeto da exceção que gerou o erro
	 */
	public ExcecaoAcessandoKeyStore(Throwable causa) {
		// Only the cause is given, so this class's own default key goes up with it.
		super(chaveErro, causa);
	}
}

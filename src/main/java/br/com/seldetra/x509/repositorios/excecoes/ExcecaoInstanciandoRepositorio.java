package br.com.seldetra.x509.repositorios.excecoes;

/**
 * Dispara uma Exception com a mensagem definida pela chave "excecao.x509.repositorio.instanciando.keystore"
 */
public class ExcecaoInstanciandoRepositorio extends ExcecaoX509Repositorio
{
	/**
	 * Must not change, or earlier serialized instances can no longer be deserialized.
	 */
	private static final long	serialVersionUID	= 7615302474021353001L;
	/**
	 * Default key for the no-argument and cause-only constructors. The key text reads keystore,
	 * independent of the class name, and this field hides the parent's.
	 */
	private static String chaveErro = "excecao.x509.repositorio.instanciando.keystore";
	
	public ExcecaoInstanciandoRepositorio()	{
		super(chaveErro);
	}

	/**
	 * ExcecaoInstanciandoRepositorio
	 *
	 * Construtor da classe, com utilização de chave
	 *
	 * @param chave Chave do repositório de erros que será utilizado para tratamento
	 */
	public ExcecaoInstanciandoRepositorio(String chave) {
		super(chave);
	}

	/**
	 * ExcecaoInstanciandoRepositorio
	 *
	 * Construtor da classe, com utilização de chave e valores opcionais
	 *
	 * @param chave Chave do repositório de erros que será utilizado para tratamento
	 * @param args  Valores a serem inseridos opcionalmente como parâmetros
	 */
	public ExcecaoInstanciandoRepositorio(String chave, Object... args) {
		// Two Strings go to the (mensagem, chaveErro) overload instead, since fixed-arity
		// constructors take precedence over varargs. Cast the value to Object to reach this
		// constructor.
		super(chave, args);
	}

	/**
	 * ExcecaoInstanciandoRepositorio
	 *
	 * Construtor da classe, com utilização de mensagem customizada e chave
	 *
	 * @param mensagem     Mensagem customizada
	 * @param chaveErro    Chave do repositório de erros
	 */
	public ExcecaoInstanciandoRepositorio(String mensagem, String chaveErro) {
		// chaveErro refers to the parameter here, which shadows the class default.
		super(mensagem, chaveErro);
	}

	/**
	 * ExcecaoInstanciandoRepositorio
	 *
	 * Construtor da classe, com utilização de mensagem customizada, chave e throwable
	 *
	 * @param mensagem      Mensagem customizada
	 * @param chaveErro     Chave do repositório de erros
	 * @param causa         Objeto da exceção que gerou o erro
	 */
	public ExcecaoInstanciandoRepositorio(String mensagem, String chaveErro, Throwable causa) {
		super(mensagem, chaveErro, causa);
	}

	/**
	 * ExcecaoInstanciandoRepositorio
	 *
	 * Construtor da classe, com utilização de chave e throwable
	 *
	 * @param chave     Chave do repositório de erros que será utilizado para tratamento
	 * @param causa     Objeto da exceção que gerou o erro
	 */
	public ExcecaoInstanciandoRepositorio(String chave, Throwable causa) {
		super(chave, causa);
	}

	/**
	 * ExcecaoInstanciandoRepositorio
	 *
	 * Construtor da classe, com utilização de chave, throwable e valores opcionais
	 *
	 * @param chave     Chave do repositório de erros que será utilizado para tratamento
	 * @param causa     Objeto da exceção que gerou o erro
	 * @param args      Valores a serem inseridos opcionalmente como parâmetros
	 */
	public ExcecaoInstanciandoRepositorio(String chave, Throwable causa, Object... args) {
		super(chave, causa, args);
	}
	
	/**
	 * ExcecaoInstanciandoRepositorio
	 *
	 * Construtor da classe, com utilização de throwable
	 *
	 * @param causa Objeto da exceção que gerou o erro
	 */
	public ExcecaoInstanciandoRepositorio(Throwable causa) {
		// Only the cause is supplied, so this class's default key is paired with it.
		super(chaveErro, causa);
	}
}

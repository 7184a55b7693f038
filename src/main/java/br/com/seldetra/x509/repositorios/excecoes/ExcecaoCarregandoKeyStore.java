package br.com.seldetra.x509.repositorios.excecoes;

/**
 * Dispara uma Exception com a mensagem definida pela chave "excecao.x509.repositorio.keystore.carregando"
 */
public class ExcecaoCarregandoKeyStore extends ExcecaoX509Repositorio
{
	/**
	 * Held constant so data serialized with this class can still be read back.
	 */
	private static final long	serialVersionUID	= 726854737694891796L;
	/**
	 * Key used when none is supplied, by the no-argument and cause-only constructors. It is
	 * independent of the parent's field with the same name.
	 */
	private static String chaveErro = "excecao.x509.repositorio.keystore.carregando";
	
	public ExcecaoCarregandoKeyStore()	{
		super(chaveErro);
	}

	/**
	 * ExcecaoCarregandoKeyStore
	 *
	 * Construtor da classe, com utilização de chave
	 *
	 * @param chave Chave do repositório de erros que será utilizado para tratamento
	 */
	public ExcecaoCarregandoKeyStore(String chave) {
		super(chave);
	}

	/**
	 * ExcecaoCarregandoKeyStore
	 *
	 * Construtor da classe, com utilização de chave e valores opcionais
	 *
	 * @param chave Chave do repositório de erros que será utilizado para tratamento
	 * @param args  Valores a serem inseridos opcionalmente como parâmetros
	 */
	public ExcecaoCarregandoKeyStore(String chave, Object... args) {
		// A second String argument does not reach here. The (mensagem, chaveErro) overload is
		// chosen first because varargs are tried last, so cast to Object to force it.
		super(chave, args);
	}

	/**
	 * ExcecaoCarregandoKeyStore
	 *
	 * Construtor da classe, com utilização de mensagem customizada e chave
	 *
	 * @param mensagem     Mensagem customizada
	 * @param chaveErro    Chave do repositório de erros
	 */
	public ExcecaoCarregandoKeyStore(String mensagem, String chaveErro) {
		// chaveErro is the parameter and shadows the class default, so that default is unused on
		// this path.
		super(mensagem, chaveErro);
	}

	/**
	 * ExcecaoCarregandoKeyStore
	 *
	 * Construtor da classe, com utilização de mensagem customizada, chave e throwable
	 *
	 * @param mensagem      Mensagem customizada
	 * @param chaveErro     Chave do repositório de erros
	 * @param causa         Objeto da exceção que gerou o erro
	 */
	public ExcecaoCarregandoKeyStore(String mensagem, String chaveErro, Throwable causa) {
		super(mensagem, chaveErro, causa);
	}

	/**
	 * ExcecaoCarregandoKeyStore
	 *
	 * Construtor da classe, com utilização de chave e throwable
	 *
	 * @param chave     Chave do repositório de erros que será utilizado para tratamento
	 * @param causa     Objeto da exceção que gerou o erro
	 */
	public ExcecaoCarregandoKeyStore(String chave, Throwable causa) {
		super(chave, causa);
	}

	/**
	 * ExcecaoCarregandoKeyStore
	 *
	 * Construtor da classe, com utilização de chave, throwable e valores opcionais
	 *
	 * @param chave     Chave do repositório de erros que será utilizado para tratamento
	 * @param causa     Objeto da exceção que gerou o erro
	 * @param args      Valores a serem inseridos opcionalmente como parâmetros
	 */
	public ExcecaoCarregandoKeyStore(String chave, Throwable causa, Object... args) {
		super(chave, causa, args);
	}
	
	/**
	 * ExcecaoCarregandoKeyStore
	 *
	 * Construtor da classe, com utilização de throwable
	 *
	 * @param causa Objeto da exceção que gerou o erro
	 */
	public ExcecaoCarregandoKeyStore(Throwable causa) {
		// The cause travels with this class's default key to the parent's (chave, causa)
		// constructor.
		super(chaveErro, causa);
	}
}

package br.com.seldetra.x509.repositorios.excecoes;

/**
 * Dispara uma Exception com a mensagem definida pela chave "excecao.x509.repositorio.dispositivo.acessando"
 */
public class ExcecaoAcessandoDispositivo extends ExcecaoX509Repositorio
{
	/**
	 * Pinned so instances serialized earlier still deserialize; changing it makes reading those
	 * streams fail with InvalidClassException.
	 */
	private static final long	serialVersionUID	= 4167186953469302917L;
	/**
	 * Default key for the no-argument and cause-only constructors. Each subclass declares its own
	 * private copy, so the parent's default never leaks in here.
	 */
	private static String chaveErro = "excecao.x509.repositorio.dispositivo.acessando";
	
	public ExcecaoAcessandoDispositivo()	{
		super(chaveErro);
	}

	/**
	 * ExcecaoAcessandoDispositivo
	 *
	 * Construtor da classe, com utilização de chave
	 *
	 * @param chave Chave do repositório de erros que será utilizado para tratamento
	 */
	public ExcecaoAcessandoDispositivo(String chave) {
		super(chave);
	}

	/**
	 * ExcecaoAcessandoDispositivo
	 *
	 * Construtor da classe, com utilização de chave e valores opcionais
	 *
	 * @param chave Chave do repositório de erros que será utilizado para tratamento
	 * @param args  Valores a serem inseridos opcionalmente como parâmetros
	 */
	public ExcecaoAcessandoDispositivo(String chave, Object... args) {
		// A call with exactly two Strings binds to the (mensagem, chaveErro) constructor, because
		// Java tries fixed-arity overloads before varargs. Cast the extra value to Object to reach
		// this one.
		super(chave, args);
	}

	/**
	 * ExcecaoAcessandoDispositivo
	 *
	 * Construtor da classe, com utilização de mensagem customizada e chave
	 *
	 * @param mensagem     Mensagem customizada
	 * @param chaveErro  Chave do repositório de erros
	 */
	public ExcecaoAcessandoDispositivo(String mensagem, String chaveErro) {
		// chaveErro here is the parameter, which shadows the static default, so the class key is
		// ignored.
		super(mensagem, chaveErro);
	}

	/**
	 * ExcecaoAcessandoDispositivo
	 *
	 * Construtor da classe, com utilização de mensagem customizada, chave e throwable
	 *
	 * @param mensagem      Mensagem customizada
	 * @param chaveErro   Chave do repositório de erros
	 * @param causa Objeto da exceção que gerou o erro
	 */
	public ExcecaoAcessandoDispositivo(String mensagem, String chaveErro, Throwable causa) {
		super(mensagem, chaveErro, causa);
	}

	/**
	 * ExcecaoAcessandoDispositivo
	 *
	 * Construtor da classe, com utilização de chave e throwable
	 *
	 * @param chave     Chave do repositório de erros que será utilizado para tratamento
	 * @param causa Objeto da exceção que gerou o erro
	 */
	public ExcecaoAcessandoDispositivo(String chave, Throwable causa) {
		super(chave, causa);
	}

	/**
	 * ExcecaoAcessandoDispositivo
	 *
	 * Construtor da classe, com utilização de chave, throwable e valores opcionais
	 *
	 * @param chave     Chave do repositório de erros que será utilizado para tratamento
	 * @param causa Objeto da exceção que gerou o erro
	 * @param args      Valores a serem inseridos opcionalmente como parâmetros
	 */
	public ExcecaoAcessandoDispositivo(String chave, Throwable causa, Object... args) {
		super(chave, causa, args);
	}
	
	/**
	 * ExcecaoAcessandoDispositivo
	 *
	 * Construtor da classe, com utilização de throwable
	 *
	 * @param causa Objeto da exceção que gerou o erro
	 */
	public ExcecaoAcessandoDispositivo(Throwable causa) {
		// Sends this class's default key together with the cause to the parent's (chave, causa)
		// overload.
		super(chaveErro, causa);
	}
}

package br.com.seldetra.x509.repositorios.excecoes;

/**
 * Dispara uma Exception com a mensagem definida pela chave "excecao.x509.repositorio.carregando.certstore"
 */
public class ExcecaoCarregandoCertStore extends ExcecaoX509Repositorio {
	
	/**
	 * Must stay constant for earlier serialized instances to deserialize; any change raises
	 * InvalidClassException when reading them.
	 */
	private static final long serialVersionUID = 6488527406709555027L;
	/**
	 * Supplies the key when the caller passes none, in the no-argument and cause-only
	 * constructors. It hides, and does not override, the parent's field.
	 */
	private static String chaveErro            = "excecao.x509.repositorio.carregando.certstore";
	
	public ExcecaoCarregandoCertStore() {
		super(chaveErro);
	}

	/**
	 * ExcecaoCarregandoCertStore
	 *
	 * Construtor da classe, com utilização de chave
	 *
	 * @param chave Chave do repositório de erros que será utilizado para tratamento
	 */
	public ExcecaoCarregandoCertStore(String chave) {
		super(chave);
	}

	/**
	 * ExcecaoCarregandoCertStore
	 *
	 * Construtor da classe, com utilização de chave e valores opcionais
	 *
	 * @param chave Chave do repositório de erros que será utilizado para tratamento
	 * @param args  Valores a serem inseridos opcionalmente como parâmetros
	 */
	public ExcecaoCarregandoCertStore(String chave, Object... args) {
		// Two String arguments go to the (mensagem, chaveErro) overload, since Java resolves
		// fixed-arity constructors before varargs. Cast the value to Object to land here.
		super(chave, args);
	}

	/**
	 * ExcecaoCarregandoCertStore
	 *
	 * Construtor da classe, com utilização de mensagem customizada e chave
	 *
	 * @param mensagem     Mensagem customizada
	 * @param chaveErro    Chave do repositório de erros
	 */
	public ExcecaoCarregandoCertStore(String mensagem, String chaveErro) {
		// The chaveErro parameter shadows the static key, so the caller's value is what reaches
		// the parent.
		super(mensagem, chaveErro);
	}

	/**
	 * ExcecaoCarregandoCertStore
	 *
	 * Construtor da classe, com utilização de mensagem customizada, chave e throwable
	 *
	 * @param mensagem      Mensagem customizada
	 * @param chaveErro     Chave do repositório de erros
	 * @param causa         Objeto da exceção que gerou o erro
	 */
	public ExcecaoCarregandoCertStore(String mensagem, String chaveErro, Throwable causa) {
		super(mensagem, chaveErro, causa);
	}

	/**
	 * ExcecaoCarregandoCertStore
	 *
	 * Construtor da classe, com utilização de chave e throwable
	 *
	 * @param chave     Chave do repositório de erros que será utilizado para tratamento
	 * @param causa     Objeto da exceção que gerou o erro
	 */
	public ExcecaoCarregandoCertStore(String chave, Throwable causa) {
		super(chave, causa);
	}

	/**
	 * ExcecaoCarregandoCertStore
	 *
	 * Construtor da classe, com utilização de chave, throwable e valores opcionais
	 *
	 * @param chave     Chave do repositório de erros que será utilizado para tratamento
	 * @param causa     Objeto da exceção que gerou o erro
	 * @param args      Valores a serem inseridos opcionalmente como parâmetros
	 */
	public ExcecaoCarregandoCertStore(String chave, Throwable causa, Object... args) {
		super(chave, causa, args);
	}
	
	/**
	 * ExcecaoCarregandoCertStore
	 *
	 * Construtor da classe, com utilização de throwable
	 *
	 * @param causa Objeto da exceção que gerou o erro
	 */
	public ExcecaoCarregandoCertStore(Throwable causa) {
		// This is the only path besides the no-argument constructor that uses this class's default
		// key.
		super(chaveErro, causa);
	}
}

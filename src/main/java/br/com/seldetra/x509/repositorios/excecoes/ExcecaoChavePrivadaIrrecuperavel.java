package br.com.seldetra.x509.repositorios.excecoes;

/**
 * Dispara uma Exception com a mensagem definida pela chave "excecao.x509.repositorio.chave.privada.irrecuperavel"
 */
public class ExcecaoChavePrivadaIrrecuperavel extends ExcecaoX509Repositorio
{
	/**
	 * Constant on purpose; a different value makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long	serialVersionUID	= 8820359836617643131L;
	/**
	 * Used as the key whenever none is given, in the no-argument and cause-only constructors. It
	 * is a separate field from the parent's, hidden rather than overridden.
	 */
	private static String chaveErro = "excecao.x509.repositorio.chave.privada.irrecuperavel";
	
	public ExcecaoChavePrivadaIrrecuperavel()	{
		super(chaveErro);
	}

	/**
	 * ExcecaoChavePrivadaIrrecuperavel
	 *
	 * Construtor da classe, com utilização de chave
	 *
	 * @param chave Chave do repositório de erros que será utilizado para tratamento
	 */
	public ExcecaoChavePrivadaIrrecuperavel(String chave) {
		super(chave);
	}

	/**
	 * ExcecaoChavePrivadaIrrecuperavel
	 *
	 * Construtor da classe, com utilização de chave e valores opcionais
	 *
	 * @param chave Chave do repositório de erros que será utilizado para tratamento
	 * @param args  Valores a serem inseridos opcionalmente como parâmetros
	 */
	public ExcecaoChavePrivadaIrrecuperavel(String chave, Object... args) {
		// With two String arguments Java selects the (mensagem, chaveErro) overload, because
		// varargs candidates are only tried when no fixed-arity one applies. Casting the value to
		// Object routes the call here.
		super(chave, args);
	}

	/**
	 * ExcecaoChavePrivadaIrrecuperavel
	 *
	 * Construtor da classe, com utilização de mensagem customizada e chave
	 *
	 * @param mensagem     Mensagem customizada
	 * @param chaveErro    Chave do repositório de erros
	 */
	public ExcecaoChavePrivadaIrrecuperavel(String mensagem, String chaveErro) {
		// The parameter chaveErro hides the static default, so the caller decides the key.
		super(mensagem, chaveErro);
	}

	/**
	 * ExcecaoChavePrivadaIrrecuperavel
	 *
	 * Construtor da classe, com utilização de mensagem customizada, chave e throwable
	 *
	 * @param mensagem      Mensagem customizada
	 * @param chaveErro     Chave do repositório de erros
	 * @param causa         Objeto da exceção que gerou o erro
	 */
	public ExcecaoChavePrivadaIrrecuperavel(String mensagem, String chaveErro, Throwable causa) {
		super(mensagem, chaveErro, causa);
	}

	/**
	 * ExcecaoChavePrivadaIrrecuperavel
	 *
	 * Construtor da classe, com utilização de chave e throwable
	 *
	 * @param chave     Chave do repositório de erros que será utilizado para tratamento
	 * @param causa     Objeto da exceção que gerou o erro
	 */
	public ExcecaoChavePrivadaIrrecuperavel(String chave, Throwable causa) {
		super(chave, causa);
	}

	/**
	 * ExcecaoChavePrivadaIrrecuperavel
	 *
	 * Construtor da classe, com utilização de chave, throwable e valores opcionais
	 *
	 * @param chave     Chave do repositório de erros que será utilizado para tratamento
	 * @param causa     Objeto da exceção que gerou o erro
	 * @param args      Valores a serem inseridos opcionalmente como parâmetros
	 */
	public ExcecaoChavePrivadaIrrecuperavel(String chave, Throwable causa, Object... args) {
		super(chave, causa, args);
	}
	
	/**
	 * ExcecaoChavePrivadaIrrecuperavel
	 *
	 * Construtor da classe, com utilização de throwable
	 *
	 * @param causa Objeto da exceção que gerou o erro
	 */
	public ExcecaoChavePrivadaIrrecuperavel(Throwable causa) {
		// Hands the cause to the parent along with this class's default key.
		super(chaveErro, causa);
	}
}

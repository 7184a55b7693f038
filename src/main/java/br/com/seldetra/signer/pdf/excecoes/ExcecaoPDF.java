package br.com.seldetra.signer.pdf.excecoes;

import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

/**
 * Exceção utilizada para representar os erros que podem ser
 * relacionados aos PDFs.
 */
public class ExcecaoPDF extends ExcecaoSigner {

	private static final long serialVersionUID = -5330520276752303936L;

	/** Chave para a mensagem padrão. */
	private static String defaultMessageKey = "excecao.signer.pdf";

	/**
	 *  Cria uma nova instancia com a chave
	 *  da mensagem padrão.
	 */
	public ExcecaoPDF( ) {
		// The message text is looked up in the bundle once, here, and stored with its key. The
		// no-argument and cause-only constructors both use the default key.
		super(defaultMessageKey, MensagensPdf.getInstancia().getString(defaultMessageKey));
	}

	/**
	 *  Cria uma nova instancia com base na chave
	 *  da mensagem a ser exibida.
	 *  
	 *  @param key Chave cuja mensagem ira ser
	 *  exibida.
	 */
	public ExcecaoPDF(String key) {
		super(key,MensagensPdf.getInstancia().getString(key));
	}

	/**
	 * Cria uma nova instancia com base na mensagem
	 * correspondente à chave bem como nos argumentos
	 * para a mesma.
	 * 
	 * @param key Chave a partir da qual a mensagem
	 * será recuperada.
	 * @param arguments Argumentos para a mensagem.
	 */
	public ExcecaoPDF(String key, Object ... arguments) {
		// Outside this class the two-string constructor is private and not accessible. A call with
		// a key and one string therefore lands here, and the string becomes a message argument
		// rather than the message itself.
		super(key,MensagensPdf.getInstancia().getString(key,arguments));
	}
	
	/**
	 * Cria uma nova instancia com os parametros definidos.
	 * 
	 * @param key Chave da mensagem desta exceção.
	 * @param message Mensagem de erro.
	 */
	private ExcecaoPDF(String key, String message) {
		super(key,message);
	}
	
	/**
	 * Cria uma nova instancia com os parametros definidos.
	 * 
	 * @param key Chave da mensagem desta exceção.
	 * @param message Mensagem de erro.
	 * @param t Exceção causadora deste objeto.
	 */
	public ExcecaoPDF(String key, String message, Throwable t) {
		super(key,message,t);
	}

	/**
	 * Cria uma nova instancia com base na chave da exceção
	 * e na exceção causadora deste objeto.
	 * 
	 * @param key Chave cuja exceção ira ser
	 * exibida.
	 * @param t Exceção causadora deste objeto.
	 */
	public ExcecaoPDF(String key, Throwable t) {
		// Same lookup as the key-only constructor, with no message arguments, plus the cause.
		super(key,MensagensPdf.getInstancia().getString(key),t);
	}
	
	/**
	 * Cria uma nova instancia com o parametros
	 * definidos.
	 * 
	 * @param key Chave da exceção.
	 * @param t Exceção causadora desta instancia.
	 * @param arguments Argumentos para a mensagem.
	 */
	private ExcecaoPDF(String key, Throwable t, Object ... arguments) {
		super(key,MensagensPdf.getInstancia().getString(key,arguments),t);
	}

	/**
	 * Cria uma nova instancia com a chave da mensagem
	 * padrão e com a exceção causadora deste objeto.
	 * 
	 * @param t Exceção causadora deste objeto.
	 */
	public ExcecaoPDF(Throwable t) {
		super(defaultMessageKey,MensagensPdf.getInstancia().getString(defaultMessageKey),t);
	}

}

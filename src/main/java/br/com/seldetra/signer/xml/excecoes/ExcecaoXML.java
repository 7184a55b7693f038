package br.com.seldetra.signer.xml.excecoes;

import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.xml.BRySignerXML_Basico.XmlMessages;

/**
 * Classe de exce&ccedil;&atilde;o padr&atilde;o para esta biblioteca.
 * 
 * <ul>
 * 	<li>
 * 		As mensagens s&atilde;o obtidas do recurso de mensagens a partir da chave informada.
 *  </li>
 * </ul>
 * <p>
 * A chave padr&atilde;o desta exce&ccedil;&atilde;o &eacute;: <br />
 * {@code excecao.signer.xml}
 * </p>
 */
public class ExcecaoXML extends ExcecaoSigner {
	
	/**
	 * One value is shared with the other classes in this library; changing it makes previously
	 * serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -7919154237690984692L;
	
	/**
	 * Chave padr&atilde;o da mensagem desta exce&ccedil;&atilde;o.
	 */
	private static String defaultKey = "excecao.signer.xml";
	
	/**
	 * Argumentos para a mensagem do recurso de mensagens
	 */
	public Object[] messageArgs = null;
	
	/**
	 * Cria uma exce&ccedil;&atilde;o com a mensagem definida no
	 * recurso com a chave {@code excecao.signer.xml}
	 */
	public ExcecaoXML() {
		// The message text is resolved from the resource here, once, so a later change to the
		// resource does not alter an exception that already exists.
		super(defaultKey, XmlMessages.getMessages().getString(defaultKey));
	}
	
	/**
	 * Cria uma exce&ccedil;&atilde;o com a mensagem definida no recurso localizado na
	 * chave definida pelo par&acirc;metro {@code key}.
	 * 
	 * @param key Chave da menssagem que referencia o recurso.
	 */
	public ExcecaoXML(String key) {
		// Only a key is given, so messageArgs stays null for this exception.
		super(key, XmlMessages.getMessages().getString(key));
	}
	
	/**
	 * Cria uma exece&ccedil;&atilde;o com a mensagem definida no
	 * recurso com a chave definida no par&acirc;metro {@code key}
	 * 
	 * @param key Chave da mensagem que referencia o recurso de menssagens.
	 * @param messageArgs Argumentos que ser&atilde;o utilizados pela menssagem
	 * definida pela chave {@code key}
	 */
	public ExcecaoXML(String key, Object... messageArgs) {
		// A call with only a key resolves to the single-key constructor instead of this one. From
		// outside this class, a String second argument lands here and is used as a message
		// argument, not as the message.
		super(key, XmlMessages.getMessages().getString(key, messageArgs));
		// If the caller passes an array, that same array is kept. Later changes to it show in this
		// field but not in the message, which is already formatted.
		this.messageArgs = messageArgs;
	}
	
	/**
	 * Cria uma exce&ccedil;&atilde;o com a menssagem definida pelo no recurso
	 * definido pela chave do {@code key} e com a causa definida pelo par&acirc;metro
	 * {@code cause}
	 * 
	 * @param key Chave da mensagem que referencia o recurso de menssagens.
	 * 
	 * @param cause Causa que gerou esta exce&ccedil;&atilde;o
	 * 
	 */
	public ExcecaoXML(String key, Throwable cause) {
		// A lone Throwable after the key selects this constructor over the varargs one, so the
		// cause is never taken as a message argument.
		super(key, XmlMessages.getMessages().getString(key), cause);
	}
	
	/**
	 * Cria uma exce&ccedil;&atilde;o com a menssagem definida pelo no recurso
	 * definido pela chave do {@code key} e com a causa definida pelo par&acirc;metro
	 * {@code cause} com menssagem din&acirc;mica devido aos argumentos definidos
	 * pelo par&acirc;metro {@code messageArgs}
	 * 
	 * @param key Chave da mensagem que referencia o recurso de menssagens.
	 * 
	 * @param cause Causa que gerou esta exce&ccedil;&atilde;o
	 * 
	 * @param messageArgs Argumentos que ser&atilde;o utilizados pela menssagem
	 * definida pela chave {@code key}
	 * 
	 */
	public ExcecaoXML(String key, Throwable cause, Object... messageArgs) {
		super(key, XmlMessages.getMessages().getString(key, messageArgs), cause);
		this.messageArgs = messageArgs;
	}
	
	/**
	 * Cria uma exce&ccedil;&atilde;o com a mensagem da chave padr&atilde;o
	 * {@code excecao.signer.xml} e com a causa definida pelo par&acirc;metro {@code cause}
	 * 
	 * @param cause Causa que motivou esta exce&ccedil;&atilde;o
	 * 
	 */
	public ExcecaoXML(Throwable cause) {
		super(defaultKey, XmlMessages.getMessages().getString(defaultKey), cause);
	}
	
	/**
	 * Cria uma exce&ccedil;&atilde;o com mensagem definida, estaticamente, pelo valor do par&acirc;metro {@code message}.
	 * 
	 * @param key Chave do recurso que define o menssagem desta exce&ccedil;&atilde;o.
	 * 
	 * @param message Mensagem que define esta exce&ccedil;&atilde;o
	 */
	private ExcecaoXML(String key, String message) {
		// Being private, this constructor is reachable only inside this class. Elsewhere, the same
		// arguments go to the varargs constructor.
		super(key, message);
	}
	
	/**
	 * Cria uma exce&ccedil;&atilde;o
	 * 
	 * @param key Chave do recurso que define o menssagem desta exce&ccedil;&atilde;o.
	 * 
	 * @param message Mensagem que define esta exce&ccedil;&atilde;o
	 * 
	 * @param cause Causa
	 */
	public ExcecaoXML(String key, String message, Throwable cause) {
		// The message is used exactly as given. The key is passed on but is not looked up.
		super(key, message, cause);
	}
	
	/**
	 * @return argumentos utilizados na menssagen Xml 
	 */
	public Object[] getMessageArgs() {
		return messageArgs;
	}
}

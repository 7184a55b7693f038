/*
 * Lazily creates one message bundle for the XML signer and, for any key that bundle lacks, answers
 * from the shared default messages; getMessages sets both statics together under the class lock.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.signer.base.util.Mensagens;

import java.util.Locale;

public final class XmlMessages extends Mensagens {

    private static Mensagens instance;
    private static Mensagens defaultMessages;

    private XmlMessages(String name, Locale locale) {
        super(name, locale);
    }

    public static synchronized Mensagens getMessages() {
        if (instance == null) {
            instance = new XmlMessages("br.com.seldetra.signer.xml.bundle", LOCALE_PADRAO);
            defaultMessages = Mensagens.getInstance();
        }

        return instance;
    }

    @Override
    public final String getString(String key) {
        final String message = super.getString(key);

        // A missing key is detected by the parent returning the key itself unchanged; for example,
        // an absent "x" yields "x", so the default messages are asked instead, also for the
        // formatted variant below.
        if (message.equals(key)) {
            //Se a chave procurada não existir no arquivo de mensagens, fará a busca nas mensagens padrão.
            return defaultMessages.getString(key);
        }
        return message;
    }

    @Override
    public final String getString(String key, Object... args) {
        final String message = super.getString(key, args);
        if (message.equals(key)) {
            return defaultMessages.getString(key, args);
        }

        return message;
    }
}

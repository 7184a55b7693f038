/*
 * Loads messages for the CMS signer from its own resource bundle for the default locale and falls
 * back to the shared Mensagens instance for keys that bundle cannot resolve. Instances come only
 * from createMessages, which sets both static fields before returning.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.signer.base.util.Mensagens;

import java.util.Locale;

public final class CmsMessages extends Mensagens {
    private static CmsMessages messages;
    private static Mensagens fallbackMessages;

    private CmsMessages(String baseName, Locale locale) {
        super(baseName, locale);
    }

    public static CmsMessages createMessages() {
        // Each call builds a new instance and replaces the static one. The default locale is read
        // at this moment, so a later locale change needs another call.
        messages = new CmsMessages("br.com.seldetra.signer.cms.bundle", Locale.getDefault());
        fallbackMessages = Mensagens.getInstance();
        return messages;
    }

    @Override
    public final String getString(String key) {
        String msg = super.getString(key);
        // A lookup that returns the key itself is treated as missing, and the same key is then
        // resolved by the fallback. Example: if "x.y" has no entry here, the fallback's text for
        // "x.y" is returned.
        if (msg.equals(key)) {
            return fallbackMessages.getString(key);
        } else {
            return msg;
        }
    }

    @Override
    public final String getString(String key, Object... args) {
        String msg = super.getString(key, args);
        // Arguments are passed unchanged to the fallback, so both sources format the same message
        // parameters.
        if (msg.equals(key)) {
            return fallbackMessages.getString(key, args);
        } else {
            return msg;
        }
    }
}

package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.base.util.Mensagens;

import java.util.Locale;

/**
 * Mensagens voltadas ao tratamento de estruturas CMS.
 *
 * A classe implementa um padr&atilde;o singleton, portanto, n&atilde;o
 * poder&aacute; ser instanciada diretamente, sendo dispon&iacute;vel apenas
 * atrav&eacute;s do m&eacute;todo est&aacute;tico
 * {@code getCmsMessages()}.
 */
public final class CmsMessages extends Mensagens {
    /**
     * Inst&acirc;ncia &uacute;nica da classe.
     * 
     * @see #CmsMessages(String, Locale)
     * @see #getCmsMessages()
     */
    private static Mensagens instance = null;

    /**
     * Inst&acirc;ncia &uacute;nica da classe pai
     * {@code br.com.seldetra.signer.base.util.Mensagens}
     * 
     * @see #getCmsMessages()
     */
    private static Mensagens defaultInstance = null;

    /**
     * Construtor privado onde a localiza&ccedil;&atilde;o
     * &eacute; fornecida.
     * 
     * @param biblioteca
     *            Nome do <i>bundle</i>.
     * @param locale
     *            Localiza&ccedil;&atilde;o
     */
    private CmsMessages(final String biblioteca, final Locale locale) {
        super(biblioteca, locale);
    }

    /**
     * Recupera a inst&acirc;ncia &uacute;nica da classe.
     * 
     * @return inst&acirc;ncia &uacute;nica da classe
     */
    public static synchronized Mensagens getCmsMessages() {
        // Both instances are created together on the first call. getString depends on
        // defaultInstance being set, so the object must be obtained through this method.
        if (CmsMessages.instance == null) {
            CmsMessages.instance = new CmsMessages("br.com.seldetra.signer.cms.bundle", Mensagens.LOCALE_PADRAO);
            CmsMessages.defaultInstance = Mensagens.getInstance();
        }
        return CmsMessages.instance;
    }

    /**
     * M&eacute;todo que fornece a string espec&iacute;fica para o erro.
     * Se n&atilde;o encontrar a string no bundle desta classe, ent&atilde;o procura
     * nas mensagens da classe pai.
     * 
     * @see br.com.seldetra.signer.base.util.Mensagens#getString(java.lang.String)
     */
    @Override
    public final String getString(final String key) {
        String mensagem = super.getString(key);
        // A result equal to the key is taken as not found in this bundle, and the lookup falls
        // back to the parent's shared instance.
        if (mensagem.equals(key)) {
            return CmsMessages.defaultInstance.getString(key);
        }
        return mensagem;
    }

    /**
     * M&eacute;todo que fornece a string espec&iacute;fica para o erro,
     * com suporte a interpola&ccedil;&atilde;o de par&acirc;metros.
     * Se n&atilde;o encontrar a string no bundle desta classe, ent&atilde;o procura
     * nas mensagens da classe pai.
     * 
     * @see br.com.seldetra.signer.base.util.Mensagens#getString(java.lang.String,
     *      Object...)
     */
    @Override
    public final String getString(final String key, final Object... args) {
        String mensagem = super.getString(key, args);
        // Same fallback rule as the one-argument form; the result is compared with the raw key,
        // not with an interpolated text.
        if (mensagem.equals(key)) {
            return CmsMessages.defaultInstance.getString(key, args);
        }
        return mensagem;
    }
}

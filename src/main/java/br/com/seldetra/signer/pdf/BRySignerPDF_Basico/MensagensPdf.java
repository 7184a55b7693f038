package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.base.util.Mensagens;

import java.util.Locale;

/**
 * Gerencia as mensagens a serem exibidas
 */
public final class MensagensPdf extends Mensagens {

    private static Mensagens instancia;
    private static Mensagens instanciaPadrao;

    /**
     * Construtor da Classe.
     *
     * @param baseName
     * @param locale
     */
    private MensagensPdf(final String baseName, final Locale locale) {
        super(baseName, locale);
    }

    /**
     * Retorna uma instancia do gerenciador de mensagens.
     *
     * @return instancia
     */
    public static Mensagens getInstancia() {
        // Both instances are created on the first call. getString needs instanciaPadrao, so this
        // instance must be obtained only through this method.
        if (instancia == null) {
            instancia = new MensagensPdf("br.com.seldetra.signer.pdf.bundle", LOCALE_PADRAO);
            instanciaPadrao = MensagensCms.getCmsMessages();
        } // if
        return instancia;
    }

    /**
     * Recupera uma mensagem a partir de sua chave.
     *
     * @param key
     *          A chave da mensagem a ser recuperada
     *
     * @return Uma String com a mensagem referente a determinada chave
     */
    @Override
    public final String getString(final String key) {
        final String mensagem = super.getString(key);
        // A lookup that returns the key itself is treated as missing and is answered by the CMS
        // messages instead.
        if (mensagem.equals(key)) return instanciaPadrao.getString(key);
        else return mensagem;
    }

    @Override
    public final String getString(final String key, final Object... params) {
        final String mensagem = super.getString(key, params);
        // Same fallback for parameterized messages, with the parameters passed unchanged to the
        // CMS messages.
        if (mensagem.equals(key)) return instanciaPadrao.getString(key, params);
        else return mensagem;
    }
}

/*
 * Exception type whose constructors pass a message key, an optional default message, cause and
 * parameters unchanged to ExcecaoX509, falling back to the key in messageKey when the caller gives
 * none.
 */
package br.com.seldetra.x509.cadeia.excecoes;

import br.com.seldetra.x509.excecoes.ExcecaoX509;

/**
 * A classe {@link ExcecaoCadeia} representa uma excecao de cadeia de certificados.
 */
public class ExcecaoCadeia extends ExcecaoX509 {

    private static final long serialVersionUID = 1512406802275005988L;
    /**
     * Used only by the no-argument and cause-only constructors; in the others the parameter of the
     * same name shadows it, so the caller's key is passed.
     */
    private static final String messageKey = "excecao.x509.cadeia";

    public ExcecaoCadeia() {
        super(messageKey);
    }

    public ExcecaoCadeia(Throwable cause) {
        super(messageKey, cause);
    }

    public ExcecaoCadeia(String messageKey) {
        super(messageKey);
    }

    /**
     * A call with exactly two strings resolves to the (String, String) constructor, not this
     * varargs one, so the second string becomes the default message rather than a parameter.
     */
    public ExcecaoCadeia(String messageKey, Object... parameters) {
        super(messageKey, parameters);
    }

    public ExcecaoCadeia(String messageKey, String defaultMessage) {
        super(messageKey, defaultMessage);
    }

    public ExcecaoCadeia(String messageKey, Throwable cause) {
        super(messageKey, cause);
    }

    public ExcecaoCadeia(String messageKey, String defaultMessage, Throwable cause) {
        super(messageKey, defaultMessage, cause);
    }

    public ExcecaoCadeia(String messageKey, Throwable cause, Object... parameters) {
        super(messageKey, cause, parameters);
    }
}

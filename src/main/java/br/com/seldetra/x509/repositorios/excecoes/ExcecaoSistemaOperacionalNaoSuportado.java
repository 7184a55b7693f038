/*
 * Exception keyed by "excecao.x509.repositorio.sistema.operacional", a thin layer whose
 * constructors forward every argument to ExcecaoX509Repositorio in the same order.
 */
package br.com.seldetra.x509.repositorios.excecoes;

/**
 * Dispara uma Exception com a mensagem definida
 * pela chave "excecao.x509.repositorio.sistema.operacional".
 */
public class ExcecaoSistemaOperacionalNaoSuportado extends ExcecaoX509Repositorio {
    private static final long serialVersionUID = 2088172441106232598L;
    /**
     * Default key for the no-argument and Throwable-only constructors; the other overloads ignore
     * it and use the key they are given.
     */
    private static String chaveErro = "excecao.x509.repositorio.sistema.operacional";

    public ExcecaoSistemaOperacionalNaoSuportado() {
        super(chaveErro);
    }

    public ExcecaoSistemaOperacionalNaoSuportado(String chave) {
        super(chave);
    }

    public ExcecaoSistemaOperacionalNaoSuportado(String chave, Object... args) {
        super(chave, args);
    }

    public ExcecaoSistemaOperacionalNaoSuportado(String mensagem, String chaveErro) {
        super(mensagem, chaveErro);
    }

    public ExcecaoSistemaOperacionalNaoSuportado(String mensagem, String chaveErro, Throwable causa) {
        super(mensagem, chaveErro, causa);
    }

    public ExcecaoSistemaOperacionalNaoSuportado(String chave, Throwable causa) {
        super(chave, causa);
    }

    /**
     * Chosen when a key, a cause and at least one more value are given; a key and cause alone bind
     * to the two-argument overload above, because Java tries fixed-arity matches before varargs.
     */
    public ExcecaoSistemaOperacionalNaoSuportado(String chave, Throwable causa, Object... args) {
        super(chave, causa, args);
    }

    public ExcecaoSistemaOperacionalNaoSuportado(Throwable causa) {
        super(chaveErro, causa);
    }
}

/*
 * Common parent of the repository exceptions in this package, extending ExcecaoX509; its
 * constructors pass their arguments unchanged to ExcecaoX509, and the subclasses shown here repeat
 * the same eight signatures.
 */
package br.com.seldetra.x509.repositorios.excecoes;

import br.com.seldetra.x509.excecoes.ExcecaoX509;

public class ExcecaoX509Repositorio extends ExcecaoX509 {
    private static final long serialVersionUID = 2630665848074640820L;
    /**
     * Generic key used when the caller gives neither a key nor a message, as in the no-argument
     * and Throwable-only constructors.
     */
    private static String chaveErro = "excecao.x509.repositorio";

    public ExcecaoX509Repositorio() {
        super(chaveErro);
    }

    public ExcecaoX509Repositorio(String chave) {
        super(chave);
    }

    public ExcecaoX509Repositorio(String chave, Object... args) {
        super(chave, args);
    }

    public ExcecaoX509Repositorio(String mensagem, String chaveErro) {
        super(mensagem, chaveErro);
    }

    public ExcecaoX509Repositorio(String mensagem, String chaveErro, Throwable causa) {
        super(mensagem, chaveErro, causa);
    }

    public ExcecaoX509Repositorio(String chave, Throwable causa) {
        super(chave, causa);
    }

    public ExcecaoX509Repositorio(String chave, Throwable causa, Object... args) {
        super(chave, causa, args);
    }

    public ExcecaoX509Repositorio(Throwable causa) {
        super(chaveErro, causa);
    }
}

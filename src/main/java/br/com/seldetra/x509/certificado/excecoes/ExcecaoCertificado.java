/*
 * Base for certificate exceptions. Each constructor passes its arguments unchanged to ExcecaoX509,
 * which either looks the key up through Mensagens or uses a literal message. Only the no-argument
 * and cause-only constructors put in the default key excecao.x509.certificado, so getChave returns
 * that key for them.
 */
package br.com.seldetra.x509.certificado.excecoes;

import br.com.seldetra.x509.excecoes.ExcecaoX509;

public class ExcecaoCertificado extends ExcecaoX509 {
	private static final long serialVersionUID = 7815230819698284342L;
	private static final String chaveMensagem = "excecao.x509.certificado";

	public ExcecaoCertificado() {
		super(chaveMensagem);
	}

	public ExcecaoCertificado(String chave) {
		super(chave);
	}

	public ExcecaoCertificado(String chave, Object... argumentos) {
		super(chave, argumentos);
	}

	public ExcecaoCertificado(String mensagem, String chave) {
		super(mensagem, chave);
	}

	public ExcecaoCertificado(String mensagem, String chave, Throwable throwable) {
		super(mensagem, chave, throwable);
	}

	public ExcecaoCertificado(String chave, Throwable throwable) {
		super(chave, throwable);
	}

	public ExcecaoCertificado(String chave, Throwable throwable, Object... argumentos) {
		super(chave, throwable, argumentos);
	}

	public ExcecaoCertificado(Throwable cause) {
		super(chaveMensagem, cause);
	}
}

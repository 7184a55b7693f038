/*
 * Exception for an extension that cannot be accepted. X509Extensoes.add throws it, using the
 * default key, when an extension's OID is null. Constructors forward to ExcecaoExtensao and
 * substitute this class's own key where none is given.
 */
package br.com.seldetra.x509.extensao.excecoes;

public class ExcecaoExtensaoInvalida extends ExcecaoExtensao {

	private static final long serialVersionUID = 7739525558412479243L;

	/**
	 * Key for the no-argument and cause-only constructors, replacing the parent's more general
	 * default.
	 */
	private static final String chavePadrao = "excecao.x509.extensao.invalida";

	public ExcecaoExtensaoInvalida() {
		super(chavePadrao);
	}

	public ExcecaoExtensaoInvalida(final String chave) {
		super(chave);
	}

	public ExcecaoExtensaoInvalida(final String chave, final Object... params) {
		super(chave, params);
	}

	public ExcecaoExtensaoInvalida(final String chave, final String detalhes) {
		super(chave, detalhes);
	}

	public ExcecaoExtensaoInvalida(final String chave, final String detalhes,
			final Throwable causa) {
		super(chave, detalhes, causa);
	}

	public ExcecaoExtensaoInvalida(final String chave, final Throwable causa) {
		super(chave, causa);
	}

	public ExcecaoExtensaoInvalida(final String chave, final Throwable causa,
			final Object... params) {
		super(chave, causa, params);
	}

	public ExcecaoExtensaoInvalida(final Throwable causa) {
		super(chavePadrao, causa);
	}

}

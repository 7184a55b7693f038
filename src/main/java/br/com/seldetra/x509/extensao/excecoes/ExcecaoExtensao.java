/*
 * Base exception for extension errors, built on ExcecaoX509 with a message key plus optional
 * details, parameters and cause. Constructors forward to the matching parent constructor and
 * supply the default key when only a cause or nothing is given.
 */
package br.com.seldetra.x509.extensao.excecoes;

import br.com.seldetra.x509.excecoes.ExcecaoX509;

public class ExcecaoExtensao extends ExcecaoX509 {
	
	private static final long serialVersionUID = -1014134160812276L;
	
	/**
	 * Key used by the no-argument and cause-only constructors, and passed unchanged to
	 * ExcecaoX509.
	 */
	private static final String chavePadrao = "excecao.x509.extensao";

	public ExcecaoExtensao() {
		super(chavePadrao);
	}

	public ExcecaoExtensao(final String chave) {
		super(chave);
	}

	public ExcecaoExtensao(final String chave, final Object... params) {
		super(chave, params);
	}

	public ExcecaoExtensao(final String chave, final String detalhes) {
		super(chave, detalhes);
	}

	public ExcecaoExtensao(final String chave, final String detalhes,
			final Throwable causa) {
		super(chave, detalhes, causa);
	}

	public ExcecaoExtensao(final String chave, final Throwable causa) {
		super(chave, causa);
	}

	public ExcecaoExtensao(final String chave, final Throwable causa,
			final Object... params) {
		super(chave, causa, params);
	}

	public ExcecaoExtensao(final Throwable causa) {
		super(chavePadrao, causa);
	}

}

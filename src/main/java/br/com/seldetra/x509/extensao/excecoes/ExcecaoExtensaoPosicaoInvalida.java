/*
 * Exception for a position outside the extension collection. X509Extensoes.get(int) throws it for
 * negative positions and for positions at or beyond the number of extensions, passing plain text
 * as the key. Constructors forward to ExcecaoExtensao unchanged.
 */
package br.com.seldetra.x509.extensao.excecoes;

public class ExcecaoExtensaoPosicaoInvalida extends ExcecaoExtensao {

	private static final long serialVersionUID = -8114998463797237174L;
	
	/**
	 * Default key for the no-argument and cause-only constructors. The calls in X509Extensoes pass
	 * their own text instead.
	 */
	private static final String chavePadrao = "excecao.x509.extensao.posicao.invalida";

	public ExcecaoExtensaoPosicaoInvalida() {
		super(chavePadrao);
	}

	public ExcecaoExtensaoPosicaoInvalida(final String chave) {
		super(chave);
	}

	public ExcecaoExtensaoPosicaoInvalida(final String chave, final Object... params) {
		super(chave, params);
	}

	public ExcecaoExtensaoPosicaoInvalida(final String chave, final String detalhes) {
		super(chave, detalhes);
	}

	public ExcecaoExtensaoPosicaoInvalida(final String chave, final String detalhes,
			final Throwable causa) {
		super(chave, detalhes, causa);
	}

	public ExcecaoExtensaoPosicaoInvalida(final String chave, final Throwable causa) {
		super(chave, causa);
	}

	public ExcecaoExtensaoPosicaoInvalida(final String chave, final Throwable causa,
			final Object... params) {
		super(chave, causa, params);
	}

	public ExcecaoExtensaoPosicaoInvalida(final Throwable causa) {
		super(chavePadrao, causa);
	}

}

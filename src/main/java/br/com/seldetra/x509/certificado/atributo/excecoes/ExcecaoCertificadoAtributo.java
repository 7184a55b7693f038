/*
 * Signals a failure to create an attribute certificate, carrying a message key for the
 * internationalization file. Each constructor forwards its arguments unchanged to ExcecaoX509; the
 * constructors that take no key fall back to the default key.
 */
package br.com.seldetra.x509.certificado.atributo.excecoes;

import br.com.seldetra.x509.excecoes.ExcecaoX509;

/**
 * Exceção disparada na falha da criação do certificado de atributo.
 * 
 */
public class ExcecaoCertificadoAtributo extends ExcecaoX509 {
	
        /**
         * Serialization version; changing it makes previously serialized instances fail to
         * deserialize.
         */
        private static final long serialVersionUID = 4745832679106662199L;

		/**
	 * Chave da mensagem exibida por esta exceção, no arquivo de internacionalização.
	 */
	private static final String CHAVE_MENSAGEM_PADRAO = "excecao.x509.certificado.atributo";

	
	/**
	 * Construtor padrão.
	 */
	public ExcecaoCertificadoAtributo() {
		super(CHAVE_MENSAGEM_PADRAO);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ExcecaoCertificadoAtributo(String chaveDeMensagem) {
		super(chaveDeMensagem);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ExcecaoCertificadoAtributo(String chaveDeMensagem, Object... informacoesAdicionais) {
		super(chaveDeMensagem, informacoesAdicionais);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ExcecaoCertificadoAtributo(String chaveDeMensagem, String informacoesAdicionais) {
		// A single String argument for the additional information binds to this overload rather
		// than the varargs one, since Java prefers fixed-arity matches.
		super(chaveDeMensagem, informacoesAdicionais);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ExcecaoCertificadoAtributo(String chaveDeMensagem, String informacoesAdicionais, Throwable causa) {
		super(chaveDeMensagem, informacoesAdicionais, causa);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ExcecaoCertificadoAtributo(String chaveDeMensagem, Throwable causa) {
		super(chaveDeMensagem, causa);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ExcecaoCertificadoAtributo(String chaveDeMensagem, Throwable causa, Object... informacoesAdicionais) {
		super(chaveDeMensagem, causa, informacoesAdicionais);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ExcecaoCertificadoAtributo(Throwable causa) {
		// Only the cause is known here, so the message comes from the default key.
		super(CHAVE_MENSAGEM_PADRAO, causa);
	}
	
}

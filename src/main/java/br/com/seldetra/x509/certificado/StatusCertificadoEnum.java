/*
 * Lists the possible outcomes of a certificate check, each flagged valid or not. The constant name
 * is used to build message keys, which fetch its localized name and description.
 */
package br.com.seldetra.x509.certificado;

import br.com.seldetra.x509.util.Mensagens;

public enum StatusCertificadoEnum {
	/**
	 * Only this constant is built with true, so isValido returns true for it alone.
	 */
	CERTIFICADO_VALIDO(true),

	CERTIFICADO_AINDA_NAO_VALIDO(false),

	CERTIFICADO_DESANINHADO(false),

	CERTIFICADO_EXPIRADO(false),

	CERTIFICADO_ASSINATURA_INVALIDA(false),

	CERTIFICADO_REVOGADO(false),

	CERTIFICADO_NAO_CONFIAVEL(false),
	
	CERTIFICADO_NAO_INFORMADO(false),

	CERTIFICADO_PROPOSITO_INVALIDO(false),

	CERTIFICADO_INVALIDO(false),

	CERTIFICADO_SEM_CAMPO_ICP_BRASIL(false),

	CERTIFICADO_DIFERENTE_REFERENCIA(false),

	CADEIA_CERTIFICACAO_INVALIDA(false),

	CADEIA_CERTIFICACAO_INCOMPLETA(false),

	ESTADO_REVOGACAO_INDEFINIDO(false),

	CERTIFICADO_NAO_CONFIAVEL_POLITICA_ASSINATURA(false),

	CERTIFICADO_POLITICA_NAO_ACEITA(false),

	CERTIFICADO_NAO_VERIFICADO(false),

	CERTIFICADO_HASH_NAO_CONFIAVEL_ICP_BRASIL(false),
	
	CERTIFICADO_ATRIBUTO_VINCULO_INVALIDO(false);

	private boolean valido;

	StatusCertificadoEnum(boolean valido) {
		this.valido = valido;
	}

	public final boolean isValido() {
		return valido;
	}

	/**
	 * Example: CERTIFICADO_EXPIRADO gives x509.certificado.status.certificado_expirado, and
	 * getChaveDescricao appends .descricao to that key.
	 */
	public final String getChave() {
		return "x509.certificado.status." + this.name().toLowerCase();
	}

	public final String getChaveDescricao() {
		return getChave() + ".descricao";
	}

	public final String getNome() {
		return Mensagens.getInstance().getString(getChave());
	}

	public final String getDescricao() {
		return Mensagens.getInstance().getString(getChaveDescricao());
	}
}

package br.com.seldetra.comuns.status.enums;

/**
 * Outcome of a check. INVALIDO_NAO_INTEGRO marks altered content, apart from other invalid
 * results.
 */
public enum StatusVerificacaoEnum {

	/** Assinatura verificada com sucesso. */
	VALIDO,

	/** Assinatura verificada, porém possui alertas ou restrições. */
	VALIDO_COM_ALERTA,

	/** Assinatura inválida. */
	INVALIDO,

	/** Assinatura não verificada. Conteúdo foi alterado. */
	INVALIDO_NAO_INTEGRO;
}

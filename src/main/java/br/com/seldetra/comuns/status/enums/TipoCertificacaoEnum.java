package br.com.seldetra.comuns.status.enums;

/**
 * Enumerador que define os tipos de certificação de um documento PDF.
 */
public enum TipoCertificacaoEnum {
	
	/**
	 * This is the only constant with no same-named counterpart in TipoRestricaoEnum.
	 */
	NENHUMA_CERTIFICACAO,
	
	DESABILITAR_QUALQUER_ALTERACAO,
	
	PERMITIR_SOMENTE_PREENCHIMENTO_FORMULARIOS,
	
	PERMITIR_COMENTARIOS_E_PREENCHIMENTO_FORMULARIOS;
}

package br.com.seldetra.comuns.status.enums;

/**
 * 
 * Enumerador que contém os tipos de status de validação.
 * 
 *
 */
public enum TipoStatusEnum {

	/**
	 * Indica que o status é referente a avaliação da assinatura.
	 * 
	 */
	ASSINATURA,
	/**
	 * Indica que o status é referente a avaliação do certificado.
	 * 
	 */
	CERTIFICADO,
	/**
	 * Indica que o status é referente a avaliação da cadeia.
	 * 
	 */
	CADEIA,
	/**
	 * Indica que o status é referente a avaliação do carimbo do tempo.
	 * 
	 */
	CARIMBO,
	/**
	 * Indica que o status é referente a avaliação da politica de assinatura.
	 * 
	 */
	POLITICA_ASSINATURA,
	/**
	 * Indica que o status é referente a avaliação da certificado de atributo.
	 * 
	 */
	CERTIFICADO_ATRIBUTO
}

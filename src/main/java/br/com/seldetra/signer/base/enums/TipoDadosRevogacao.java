package br.com.seldetra.signer.base.enums;

/**
 * Tipo dos dados de revogação incluídos na assinatura (LCR é o padrão).
 */
public enum TipoDadosRevogacao {

	LCR,

	OCSP;
}

package br.com.seldetra.signer.base.enums;

/**
 * Tipo de operação de assinatura (o serviço mapeia pelo ordinal: Assinatura 0, Coassinatura 1).
 */
public enum TipoOperacao {

	Assinatura,

	Coassinatura,

	Contra_Assinatura;
}

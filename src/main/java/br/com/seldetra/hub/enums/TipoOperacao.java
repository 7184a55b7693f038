package br.com.seldetra.hub.enums;

/**
 * Tipo de operação enviada pelo usuário.
 */
public enum TipoOperacao {
	/**
	 * These constants carry no data, so name() is their only textual form.
	 */
	ASSINATURA,COASSINATURA;
}

package br.com.seldetra.signer.base.enums;

/**
 * Padrões de assinatura. Mesmos nomes de {@link br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum}.
 */
public enum Padrao {

	CMS,

	PDF,

	CADES,

	XADES,

	XML,

	PADES;
}

package br.com.seldetra.signer.base.enums;

/**
 * Requisito de verificação do estado de revogação (EnuRevReq da RFC 3125, na ordem do ENUMERATED).
 */
public enum VerificacaoEstadoRevogacao {

	crlCheck,

	ocspCheck,

	bothCheck,

	eitherCheck,

	noCheck,

	other;
}

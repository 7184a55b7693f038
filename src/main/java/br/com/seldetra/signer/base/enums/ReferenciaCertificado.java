package br.com.seldetra.signer.base.enums;

/**
 * Referências de certificados exigidas na assinatura (CertRefReq da RFC 3125: signerOnly 1, fullPath 2).
 */
public enum ReferenciaCertificado {

	/** Sem valor na RFC 3125 (o ENUMERATED começa em 1). */
	none,

	signerOnly,

	fullPath;
}

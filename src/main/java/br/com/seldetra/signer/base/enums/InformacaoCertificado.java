package br.com.seldetra.signer.base.enums;

/**
 * Certificados exigidos na assinatura (CertInfoReq da RFC 3125: none 0, signerOnly 1, fullPath 2).
 */
public enum InformacaoCertificado {

	none,

	signerOnly,

	fullPath;
}

package br.com.seldetra.x509.util;

/**
 * Forma antiga de {@link AlgoritmoAssinatura}: as constantes correspondem às de AlgoritmoAssinatura pela posição
 * (mesma quantidade, mesma ordem).
 */
public enum AlgoritmoCifragem {

	SHA1_RSA,

	SHA1_ECDSA,

	SHA224_RSA,

	SHA224_ECDSA,

	SHA256_RSA,

	SHA256_ECDSA,

	SHA384_RSA,

	SHA384_ECDSA,

	SHA512_RSA,

	SHA512_ECDSA,

	RSA
}

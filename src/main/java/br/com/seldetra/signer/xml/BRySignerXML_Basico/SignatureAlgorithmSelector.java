package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.x509.util.AlgoritmoAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;

/**
 * Classe para auxiliar na seleção do algoritmo da assinatura
 *
 */
public final class SignatureAlgorithmSelector {

	public final AlgoritmoAssinatura signatureAlgorithm;

	/**
	 * Constructor padrão
	 * @param signatureAlgorithm Algoritmo de assinatura
	 */
	private SignatureAlgorithmSelector(AlgoritmoAssinatura signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	/**
	 * Constructor baseado no algoritmo de hash
	 * @param algoritmoHash Algoritmo de hash
	 */
	private SignatureAlgorithmSelector(AlgoritmoHash algoritmoHash) {
		if (algoritmoHash != null) {
			switch (algoritmoHash) {
				case SHA1:
					this.signatureAlgorithm = AlgoritmoAssinatura.SHA1_WITH_RSA_ENCRYPTION;
					break;
				case SHA512:
					this.signatureAlgorithm = AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION;
					break;
				default:
					this.signatureAlgorithm = AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION;
					break;
			}
		} else {
			this.signatureAlgorithm = AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION;
		}
	}

	/**
	 * Converte uma string no algoritmo de assinatura
	 *
	 * @param signatureAlgorithm String do algoritmo de assinatura
	 */
	private static AlgoritmoAssinatura fromString(String signatureAlgorithm) {
		return new SignatureAlgorithmSelector(signatureAlgorithm).signatureAlgorithm;
	}

	/**
	 * Retorna o algoritmo de assinatura
	 */
	private AlgoritmoAssinatura getSignatureAlgorithm() {
		return this.signatureAlgorithm;
	}

	private static AlgoritmoAssinatura fromHash(AlgoritmoHash algoritmoHash) {
		if (algoritmoHash == null) {
			return AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION;
		}
		switch (algoritmoHash) {
			case SHA1:
				return AlgoritmoAssinatura.SHA1_WITH_RSA_ENCRYPTION;
			case SHA512:
				return AlgoritmoAssinatura.SHA512_WITH_RSA_ENCRYPTION;
			default:
				return AlgoritmoAssinatura.SHA256_WITH_RSA_ENCRYPTION;
		}
	}

	/**
	 * Constructor do SignatureAlgorithmSelector baseado em uma String
	 * @param algorithm String do algoritmo
	 */
	public SignatureAlgorithmSelector(String algorithm) {
		if (algorithm == null || algorithm.isEmpty()) {
			throw new NullPointerException("excecao.signer.xades.algoritmoHash.uri.invalida");
		}

		algorithm = algorithm.toLowerCase();
		final String algorithmName;

		if (algorithm.contains("sha")) {
			final String algorithmInt = algorithm.replaceAll(".*sha", "");
			algorithmName = "SHA" + algorithmInt + "_WITH_RSA_ENCRYPTION";
		} else if (algorithm.contains("md5")) {
			algorithmName = "MD5";
		} else if (algorithm.contains("ripemd160")) {
			algorithmName = "RIPEMD160";
		} else {
			algorithmName = "";
		}

		this.signatureAlgorithm = AlgoritmoAssinatura.valueOf(algorithmName);
	}
}

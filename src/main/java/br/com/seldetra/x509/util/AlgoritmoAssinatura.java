package br.com.seldetra.x509.util;

/**
 * Algoritmos de assinatura (combinação do algoritmo de hash e do algoritmo de criptografia, como SHA256withRSA).
 * Para cada hash a constante RSA vem antes da ECDSA (a busca pelo nome do hash pega a primeira).
 */
public enum AlgoritmoAssinatura {

	SHA1_WITH_RSA_ENCRYPTION("1.2.840.113549.1.1.5", "http://www.w3.org/2000/09/xmldsig#rsa-sha1", "SHA1withRSA", AlgoritmoHash.SHA1),

	SHA1_WITH_ECDSA_ENCRYPTION("1.2.840.10045.4.1", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1", "SHA1withECDSA", AlgoritmoHash.SHA1),

	SHA224_WITH_RSA_ENCRYPTION("1.2.840.113549.1.1.14", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224", "SHA224withRSA", AlgoritmoHash.SHA224),

	SHA224_WITH_ECDSA_ENCRYPTION("1.2.840.10045.4.3.1", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224", "SHA224withECDSA", AlgoritmoHash.SHA224),

	SHA256_WITH_RSA_ENCRYPTION("1.2.840.113549.1.1.11", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "SHA256withRSA", AlgoritmoHash.SHA256),

	SHA256_WITH_ECDSA_ENCRYPTION("1.2.840.10045.4.3.2", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", "SHA256withECDSA", AlgoritmoHash.SHA256),

	SHA384_WITH_RSA_ENCRYPTION("1.2.840.113549.1.1.12", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", "SHA384withRSA", AlgoritmoHash.SHA384),

	SHA384_WITH_ECDSA_ENCRYPTION("1.2.840.10045.4.3.3", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", "SHA384withECDSA", AlgoritmoHash.SHA384),

	SHA512_WITH_RSA_ENCRYPTION("1.2.840.113549.1.1.13", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "SHA512withRSA", AlgoritmoHash.SHA512),

	SHA512_WITH_ECDSA_ENCRYPTION("1.2.840.10045.4.3.4", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", "SHA512withECDSA", AlgoritmoHash.SHA512),

	/** Somente a chave RSA (OID rsaEncryption), sem o hash. */
	RSA_ENCRYPTION("1.2.840.113549.1.1.1", null, "RSA", null);

	private final String oid;
	private final String uriXml;
	private final String nome;
	private final AlgoritmoHash algoritmoHash;

	private AlgoritmoAssinatura(String oid, String uriXml, String nome, AlgoritmoHash algoritmoHash) {
		this.oid = oid;
		this.uriXml = uriXml;
		this.nome = nome;
		this.algoritmoHash = algoritmoHash;
	}

	/** @return OID do algoritmo */
	public String getOid() {
		return oid;
	}

	/** @return URI do algoritmo no XMLDSig (SignatureMethod) */
	public String getUriXml() {
		return uriXml;
	}

	/** @return nome do algoritmo no JCA (ex.: SHA256withRSA) */
	public String getNome() {
		return nome;
	}

	/** @return algoritmo de hash do algoritmo de assinatura */
	public AlgoritmoHash getAlgoritmoHash() {
		return algoritmoHash;
	}

	/**
	 * @param oid OID do algoritmo
	 * @return o algoritmo do OID, ou null se não for conhecido
	 */
	public static AlgoritmoAssinatura getAlgoritmo(String oid) {
		if (oid != null) {
			for (AlgoritmoAssinatura algoritmo : values()) {
				if (algoritmo.oid.equals(oid.trim())) {
					return algoritmo;
				}
			}
		}
		return null;
	}

	/**
	 * @param uri URI XMLDSig do algoritmo
	 * @return o algoritmo da URI, ou null se não for conhecida
	 */
	public static AlgoritmoAssinatura getAlgoritmoDoURI(String uri) {
		if (uri != null) {
			for (AlgoritmoAssinatura algoritmo : values()) {
				if (uri.trim().equals(algoritmo.uriXml)) {
					return algoritmo;
				}
			}
		}
		return null;
	}

	/**
	 * @param oid OID do algoritmo
	 * @return o nome JCA do algoritmo do OID, ou o próprio OID se não for conhecido
	 */
	public static String getNome(String oid) {
		final AlgoritmoAssinatura algoritmo = getAlgoritmo(oid);
		return algoritmo == null ? oid : algoritmo.nome;
	}
}

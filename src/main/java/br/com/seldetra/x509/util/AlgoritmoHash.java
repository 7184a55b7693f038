package br.com.seldetra.x509.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Algoritmos de resumo criptográfico (hash) suportados, com o OID ASN.1 e a URI XMLDSig de cada um.
 * O nome da constante é também o seu toString() (gravado e relido com valueOf).
 */
public enum AlgoritmoHash {

	MD5("1.2.840.113549.2.5", "http://www.w3.org/2001/04/xmldsig-more#md5", "MD5"),

	RIPEMD160("1.3.36.3.2.1", "http://www.w3.org/2001/04/xmlenc#ripemd160", "RIPEMD160"),

	SHA1("1.3.14.3.2.26", "http://www.w3.org/2000/09/xmldsig#sha1", "SHA-1"),

	SHA224("2.16.840.1.101.3.4.2.4", "http://www.w3.org/2001/04/xmldsig-more#sha224", "SHA-224"),

	SHA256("2.16.840.1.101.3.4.2.1", "http://www.w3.org/2001/04/xmlenc#sha256", "SHA-256"),

	SHA384("2.16.840.1.101.3.4.2.2", "http://www.w3.org/2001/04/xmldsig-more#sha384", "SHA-384"),

	SHA512("2.16.840.1.101.3.4.2.3", "http://www.w3.org/2001/04/xmlenc#sha512", "SHA-512");

	private final String oid;
	private final String uriXml;
	private final String nome;

	private AlgoritmoHash(String oid, String uriXml, String nome) {
		this.oid = oid;
		this.uriXml = uriXml;
		this.nome = nome;
	}

	/** @return OID do algoritmo */
	public String getOid() {
		return oid;
	}

	/** @return URI do algoritmo no XMLDSig (DigestMethod) */
	public String getUriXml() {
		return uriXml;
	}

	/** @return nome do algoritmo no JCA (MessageDigest) */
	public String getNome() {
		return nome;
	}

	/**
	 * @param oid OID do algoritmo
	 * @return o algoritmo do OID, ou null se não for conhecido
	 */
	public static AlgoritmoHash getAlgoritmo(String oid) {
		if (oid != null) {
			for (AlgoritmoHash algoritmo : values()) {
				if (algoritmo.oid.equals(oid.trim())) {
					return algoritmo;
				}
			}
		}
		return null;
	}

	/**
	 * @param oid OID do algoritmo
	 * @return o algoritmo do OID, ou null se não for conhecido
	 */
	public static AlgoritmoHash getAlgoritmo(ASN1ObjectIdentifier oid) {
		return oid == null ? null : getAlgoritmo(oid.getId());
	}

	/**
	 * @param uri URI XMLDSig do algoritmo
	 * @return o algoritmo da URI, ou null se não for conhecida
	 */
	public static AlgoritmoHash getAlgoritmoDoURI(String uri) {
		if (uri != null) {
			for (AlgoritmoHash algoritmo : values()) {
				if (algoritmo.uriXml.equals(uri.trim())) {
					return algoritmo;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name();
	}
}

package br.com.seldetra.x509.certificado;

/**
 * Enumerado dos usos de chave (Key Usage, RFC 5280), na ordem dos bits da extensão.
 */
public enum KeyUsage
{
	/** bit 0 */
	DIGITAL_SIGNATURE("digitalSignature"),
	/** bit 1 */
	NON_REPUDIATION("nonRepudiation"),
	/** bit 2 */
	KEY_ENCIPHERMENT("keyEncipherment"),
	/** bit 3 */
	DATA_ENCIPHERMENT("dataEncipherment"),
	/** bit 4 */
	KEY_AGREEMENT("keyAgreement"),
	/** bit 5 */
	KEY_CERT_SIGN("keyCertSign"),
	/** bit 6 */
	CRL_SIGN("cRLSign"),
	/** bit 7 */
	ENCIPHER_ONLY("encipherOnly"),
	/** bit 8 */
	DECIPHER_ONLY("decipherOnly");

	private final String valor;

	KeyUsage(String valor) {
		this.valor = valor;
	}

	/**
	 * Recupera o nome do uso de chave (como na RFC 5280)
	 */
	public final String getValor()
	{
		return this.valor;
	}

	/**
	 * Recupera o uso de chave do bit informado
	 * 
	 * @param bit posição do bit na extensão (0 a 8); fora disso retorna null
	 */
	public static KeyUsage fromInt(int bit)
	{
		if (bit < 0 || bit >= values().length)
		{
			return null;
		}
		return values()[bit];
	}
}

package br.com.seldetra.x509.certificado;

/**
 * Enumerado que determina os tipos de OIDs de uso estendido de chave
 * (Extended Key Usage).
 * 
 */
public enum X509ExtendedKeyUsage
{
	/** 1.3.6.1.5.5.7.3.1 */
	KEY_USAGE_SERVER_AUTH("1.3.6.1.5.5.7.3.1"),
	/** 1.3.6.1.5.5.7.3.2 */
	KEY_USAGE_CLIENT_AUTH("1.3.6.1.5.5.7.3.2"),
	/** 1.3.6.1.5.5.7.3.3 */
	KEY_USAGE_CODE_SIGNING("1.3.6.1.5.5.7.3.3"),
	/** 1.3.6.1.5.5.7.3.4 */
	KEY_USAGE_EMAIL_PROTECTION("1.3.6.1.5.5.7.3.4"),
	/** 1.3.6.1.5.5.7.3.8 */
	KEY_USAGE_TIME_STAMPING("1.3.6.1.5.5.7.3.8"),
	/** 1.3.6.1.5.5.7.3.9 */
	KEY_USAGE_OCSP_SIGNING("1.3.6.1.5.5.7.3.9"),
	/** 1.3.6.1.4.1.311.20.2.1 */
	ENROLLMENT_AGENT("1.3.6.1.4.1.311.20.2.1"),
	/** 1.3.6.1.4.1.311.20.2.2 */
	KP_SMARTCARD_LOGON("1.3.6.1.4.1.311.20.2.2"),
	/** 1.3.6.1.4.1.311.20.2.3 */
	NT_PRINCIPAL_NAME("1.3.6.1.4.1.311.20.2.3"),
	/**
	 * Stands for any OID not listed; its value stays empty (the OID itself is the key kept by
	 * X509Certificado.getUsosDaChaveExtendidosOIDs).
	 */
	DESCONHECIDO("");

	private String oid;
	
	X509ExtendedKeyUsage(String oid) {
		this.oid = oid;
	}
	
	@Override
	public final String toString() {
		return this.oid;
	}
	
	/**
	 * Recupera um Extended Key Usage a partir de uma String com um OID
	 * 
	 * @param oid OID procurado; para null retorna null
	 */
	public static X509ExtendedKeyUsage fromOID(String oid)
	{
		if (oid == null)
		{
			return null;
		}
		for (X509ExtendedKeyUsage eku : X509ExtendedKeyUsage.values())
		{
			if (eku.oid.equals(oid))
			{
				return eku;
			}
		}
		// Every unknown OID returns this same shared constant, left unchanged.
		return DESCONHECIDO;
	}
	
	/**
	 * Recupera o valor do OID
	 */
	public final String getValor()
	{
		return this.oid;
	}
}

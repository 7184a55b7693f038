package br.com.seldetra.x509.repositorios.api;

/**
 * Enum utilizado para definir o tipo de repositório de arquivo do Java que está sendo utilizado pelo CP.
 */
public enum TipoRepositorioArquivo {

	/**
	 * Constructor arguments are (valor, extension, MIME type). Example: PKCS12 has valor "pkcs12",
	 * extension "p12", MIME "application/x-pkcs12".
	 */
	PKCS12("pkcs12", "p12", "application/x-pkcs12"), JKS("jks", "jks", "application/octet-stream"), JCEKS("jceks", "jce", "application/octet-stream");

	private String valor;

	private String mimeType;

	private String extencaoPadrao;

	private TipoRepositorioArquivo(String valor, String extencaoPadrao, String mimeType) {
		this.valor = valor;
		this.extencaoPadrao = extencaoPadrao;
		this.mimeType = mimeType;
	}

	public String getValor() {
		return valor;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getExtencaoPadrao() {
		return extencaoPadrao;
	}

}

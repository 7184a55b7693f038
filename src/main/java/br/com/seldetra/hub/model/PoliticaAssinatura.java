package br.com.seldetra.hub.model;

/**
 * Política de assinatura CAdES carregada do gerenciador de políticas: perfil, arquivo codificado
 * e URL da política.
 */
public class PoliticaAssinatura {

	private String perfil;

	private byte[] encoded;

	private String url;

	public PoliticaAssinatura(String perfil, byte[] encoded, String url) {
		this.perfil = perfil;
		this.encoded = encoded;
		this.url = url;
	}

	public String getPerfil() {
		return perfil;
	}

	public byte[] getEncoded() {
		return encoded;
	}

	public String getUrl() {
		return url;
	}

}

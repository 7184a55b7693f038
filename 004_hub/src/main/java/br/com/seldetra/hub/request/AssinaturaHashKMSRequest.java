package br.com.seldetra.hub.request;

import java.util.ArrayList;
import java.util.List;

public class AssinaturaHashKMSRequest {

	private String signatario;
	private String perfil;

	private String formatoDados;

	private String algoritmoHash;
	private List<String> hashes;

	/** identificador do compartimento/certificado no KMS (opcional). **/
	private String uuid;

	private String formatoAssinatura = "HASH";

	private String tipoOperacao = "ASSINATURA";

	public AssinaturaHashKMSRequest() {
		this.hashes = new ArrayList<String>();
	}

	public String getSignatario() {
		return signatario;
	}

	public void setSignatario(String signatario) {
		this.signatario = signatario;
	}

	public String getPerfil() {
		return perfil;
	}

	public void setPerfil(String perfil) {
		this.perfil = perfil;
	}

	public String getFormatoDados() {
		return formatoDados;
	}

	public void setFormatoDados(String formatoDados) {
		this.formatoDados = formatoDados;
	}

	public String getAlgoritmoHash() {
		return algoritmoHash;
	}

	public void setAlgoritmoHash(String algoritmoHash) {
		this.algoritmoHash = algoritmoHash;
	}

	public List<String> getHashes() {
		return hashes;
	}

	public void setHashes(List<String> hashes) {
		this.hashes = hashes;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getFormatoAssinatura() {
		return formatoAssinatura;
	}

	public void setFormatoAssinatura(String formatoAssinatura) {
		this.formatoAssinatura = formatoAssinatura;
	}

	public String getTipoOperacao() {
		return tipoOperacao;
	}

	public void setTipoOperacao(String tipoOperacao) {
		this.tipoOperacao = tipoOperacao;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("signatario=" + this.signatario);
		stringBuilder.append(",uuid=" + this.uuid);
		stringBuilder.append(",perfil=" + this.perfil);
		stringBuilder.append(",algoritmoHash=" + this.algoritmoHash);
		stringBuilder.append(",formatoDados=" + this.formatoDados);
		stringBuilder.append(",tipoOperacao=" + this.tipoOperacao);
		stringBuilder.append(",formatoAssinatura=" + this.formatoAssinatura);
		stringBuilder.append(",hashes=[");
		if (this.hashes != null) {
			stringBuilder.append(String.join(",", this.hashes));
		}
		stringBuilder.append("]");
		return stringBuilder.toString();
	}

}

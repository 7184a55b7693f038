package br.com.torlavia.assinatura;

import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.torlavia.assinatura.certificado.InformacaoCertificado;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Classe que representa informacao sobre os dados (certificado, hora) da
 * assinatura.
 */
public class InformacaoAssinatura {

	private InformacaoCertificado certificado;

	private Date dataAssinatura;

	/**
	 * Atribui um certificado x509, extraindo os dados do certificado.
	 * 
	 * @param certificado
	 */
	public void setCertificado(X509Certificado certificado) {
		this.certificado = new InformacaoCertificado(certificado);
	}

	/**
	 * Atribui um certificado contendo dados da assinatura.
	 * 
	 * @param certificado
	 */
	public void setCertificado(InformacaoCertificado certificado) {
		this.certificado = certificado;
	}

	/**
	 * Retorna dados do certificado.
	 * 
	 * @return
	 */
	public InformacaoCertificado getCertificado() {
		return certificado;
	}

	/**
	 * Atribui o momento em que a assinatura ocorreu.
	 * 
	 * @param dataAssinatura
	 */
	public void setDataAssinatura(Date dataAssinatura) {
		this.dataAssinatura = dataAssinatura;
	}

	/**
	 * Retorna o momento em que a assinatura ocorreu.
	 * 
	 * @return
	 */
	public Date getDataAssinatura() {
		return dataAssinatura;
	}

	/**
	 * Retorna a data hora da assinatura formatado como String.
	 * 
	 * @return
	 */
	public String getDataAssinaturaFormatada() {
		if (dataAssinatura != null) {
			Date dIni = dataAssinatura;
			SimpleDateFormat dfIni = new SimpleDateFormat("dd/MM/yyyy");
			SimpleDateFormat tfIni = new SimpleDateFormat("HH:mm:ss");

			return dfIni.format(dIni) + " " + tfIni.format(dIni);
		} else {
			return "";
		}

	}

	/**
	 * Retorna JSONObject com dados da assinatura (certificado e data da assinatura).
	 * @return
	 */
	public JSONObject toJSONObject() {
		JSONObject assinatura = new JSONObject();
		assinatura.put("certificado", getCertificado().toJsonObject());
		assinatura.put("dataHoraAssinatura", getDataAssinaturaFormatada());

		return assinatura;
	}
}

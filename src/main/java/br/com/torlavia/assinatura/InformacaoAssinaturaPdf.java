package br.com.torlavia.assinatura;

import org.json.JSONObject;

/**
 * Classe que representa informacao sobre certificado e hora da assinatura em um
 * arquivo PDF.
 */
public class InformacaoAssinaturaPdf extends InformacaoAssinatura {

	private String local;

	private String razao;

	private String campoAssinatura;

	/**
	 * Atribui a razao da assinatura.
	 * 
	 * @param razao
	 */
	public void setRazao(String razao) {
		this.razao = razao;
	}

	/**
	 * Retorna a razao da assinatura.
	 * 
	 * @return
	 */
	public String getRazao() {
		return this.razao;
	}

	/**
	 * Atribui o local em que a assinatura foi gerada.
	 * 
	 * @param local
	 */
	public void setLocal(String local) {
		this.local = local;
	}

	/**
	 * Retorna o local em que a assinatura foi gerada.
	 * 
	 * @return
	 */
	public String getLocal() {
		return this.local;
	}

	/**
	 * Atribui o nome do campo de assinatura.
	 * 
	 * @param campoAssinatura
	 */
	public void setCampoAssinatura(String campoAssinatura) {
		this.campoAssinatura = campoAssinatura;
	}

	/**
	 * Retorna o nome do campo de assinatura.
	 */
	public String getCampoAssinatura() {
		return this.campoAssinatura;
	}

	/**
	 * Retorna JSONObject com dados da assinatura (certificado e data da assinatura,
	 * local, razao e nome do campo).
	 * 
	 * @return
	 */
	@Override
	public JSONObject toJSONObject() {

		JSONObject assinatura = super.toJSONObject();
		assinatura.put("local", getLocal());
		assinatura.put("razao", getRazao());
		assinatura.put("campoAssinatura", getCampoAssinatura());

		return assinatura;
	}
}

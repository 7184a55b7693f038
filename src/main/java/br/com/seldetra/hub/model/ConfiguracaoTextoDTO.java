/*
 * Carries text settings: a free text, three flags named for CN, CPF and e-mail, and a rotation
 * value. There are no validation annotations or defaults, so absent flags stay false and absent
 * strings stay null.
 */
package br.com.seldetra.hub.model;

public class ConfiguracaoTextoDTO {

	private String texto;

	private boolean incluirCN;
	private boolean incluirCPF;
	private boolean incluirEmail;
	private String rotacaoTexto;

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public boolean isIncluirCN() {
		return incluirCN;
	}

	public void setIncluirCN(boolean incluirCN) {
		this.incluirCN = incluirCN;
	}

	public boolean isIncluirCPF() {
		return incluirCPF;
	}

	public void setIncluirCPF(boolean incluirCPF) {
		this.incluirCPF = incluirCPF;
	}

	public boolean isIncluirEmail() {
		return incluirEmail;
	}

	public void setIncluirEmail(boolean incluirEmail) {
		this.incluirEmail = incluirEmail;
	}

	public String getRotacaoTexto() {
		return rotacaoTexto;
	}

	public void setRotacaoTexto(String rotacaoTexto) {
		this.rotacaoTexto = rotacaoTexto;
	}

	@Override
	public String toString() {
		// Null strings print as "null", so the output always lists all five fields in the same
		// order.
		StringBuilder textoToString = new StringBuilder();
		textoToString.append("texto=" + texto);
		textoToString.append(",incluirCN=" + incluirCN);
		textoToString.append(",incluirCPF=" + incluirCPF);
		textoToString.append(",incluirEmail=" + incluirEmail);
		textoToString.append(",rotacaoTexto=" + rotacaoTexto);

		return textoToString.toString();
	}
}

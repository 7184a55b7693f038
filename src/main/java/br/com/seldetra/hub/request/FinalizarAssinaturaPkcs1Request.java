/*
 * Extends the PKCS#1 base request with a required, non-empty list of AssinaturaPkcs1 entries and
 * an optional formatoDeDados. @Valid makes validation check every entry in the list as well, and
 * toString appends the list to the base text.
 */
package br.com.seldetra.hub.request;

import br.com.seldetra.hub.model.AssinaturaPkcs1;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

public class FinalizarAssinaturaPkcs1Request extends AssinaturaPkcs1AbstractRequest {

	@NotNull(message = "Parâmetro 'assinaturasPkcs1' não pode ser nulo.")
	@NotEmpty(message = "Parâmetro 'assinaturasPkcs1' não pode ser nulo.")
	@Valid
	private List<AssinaturaPkcs1> assinaturasPkcs1;

	private String formatoDeDados;

	public FinalizarAssinaturaPkcs1Request() {
		// Starting with an empty list lets addAssinaturaPkcs1 and toString work before any setter
		// call; a list passed to setAssinaturasPkcs1 replaces it.
		this.assinaturasPkcs1 = new ArrayList<AssinaturaPkcs1>();
	}

	public String getFormatoDeDados() {
		return formatoDeDados;
	}

	public void setFormatoDeDados(String formatoDeDados) {
		this.formatoDeDados = formatoDeDados;
	}

	public List<AssinaturaPkcs1> getAssinaturasPkcs1() {
		return assinaturasPkcs1;
	}

	public void setAssinaturasPkcs1(List<AssinaturaPkcs1> assinaturasPkcs1) {
		this.assinaturasPkcs1 = assinaturasPkcs1;
	}

	public void addAssinaturaPkcs1(AssinaturaPkcs1 assinaturaPkcs1) {
		this.assinaturasPkcs1.add(assinaturaPkcs1);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		text.append("formatoDeDados=" + this.formatoDeDados);
		text.append(",assinaturaPkcs1=[");
		for (AssinaturaPkcs1 ass : assinaturasPkcs1) {
			text.append(ass.toString());
			text.append(",");
		}
		// remove a vírgula final
		if (!assinaturasPkcs1.isEmpty()) {
			text.deleteCharAt(text.length() - 1);
		}
		text.append("]");
		// Entries are joined by commas inside brackets, so entries A and B yield the base text
		// followed by ,formatoDeDados=F,assinaturaPkcs1=[A,B].
		return super.toString() + "," + text.toString();
	}

}

/*
 * Request for the first PKCS#1 signing step: a list of hashes on top of the fields inherited from
 * AssinaturaPkcs1AbstractRequest.
 */
package br.com.seldetra.hub.request;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

public class InicializarAssinaturaPkcs1Request extends AssinaturaPkcs1AbstractRequest {

	@NotNull(message = "Parâmetro 'hashes' não pode ser nulo.")
	@NotEmpty(message = "Parâmetro 'hashes' não pode ser vazio.")
	private List<String> hashes;

	/**
	 * Starts empty, so a body that omits hashes fails the NotEmpty check rather than NotNull.
	 */
	public InicializarAssinaturaPkcs1Request() {
		this.hashes = new ArrayList<String>();
	}

	public List<String> getHashes() {
		return hashes;
	}

	public void setHashes(List<String> hashes) {
		this.hashes = hashes;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		text.append("hashes=[");
		// setHashes can store null, and in that case the output is "hashes=[]".
		if (hashes != null) {
			text.append(String.join(",", hashes));
		}
		text.append("]");
		return super.toString() + "," + text.toString();
	}

}

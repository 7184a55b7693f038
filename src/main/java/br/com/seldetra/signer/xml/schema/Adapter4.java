/*
 * JAXB string-to-string adapter: unmarshal returns a new String with the same text, and marshal
 * passes null through.
 */
package br.com.seldetra.signer.xml.schema;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class Adapter4 extends XmlAdapter<String, String> {
	@Override
	public String unmarshal(String valor) {
		return (new String(valor));
	}

	@Override
	public String marshal(String valor) {

		if (valor == null) {
			return null;
		}

		return valor.toString();
	}
}

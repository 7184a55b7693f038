/*
 * JAXB adapter that turns xsd:time text into a Calendar with parseTime and back with printTime.
 */
package br.com.seldetra.signer.xml.schema;

import java.util.Calendar;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.adapters.XmlAdapter;

public class Adapter3 extends XmlAdapter<String, Calendar> {

	@Override
  	public Calendar unmarshal(String value) {
        return (DatatypeConverter.parseTime(value));
    }

    @Override
	public String marshal(Calendar value) {
		// A null Calendar maps to null text instead of being passed to printTime.
		if (value == null) {
			return null;
		}
		return (DatatypeConverter.printTime(value));
    }

}

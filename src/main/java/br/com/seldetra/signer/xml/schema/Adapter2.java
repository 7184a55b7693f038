/*
 * Converts between xsd:date text and Calendar through DatatypeConverter, for use as a JAXB
 * XmlAdapter.
 */
package br.com.seldetra.signer.xml.schema;

import java.util.Calendar;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Converte entre o tipo xsd:date em texto e {@link Calendar}.
 */
public class Adapter2 extends XmlAdapter<String, Calendar> {

    @Override
  	public Calendar unmarshal(String value) {
        return (DatatypeConverter.parseDate(value));
    }

    @Override
	public String marshal(Calendar value) {
		// A null Calendar yields null text instead of being passed to printDate.
		if (value == null) {
			return null;
		}
		return (DatatypeConverter.printDate(value));
    }

}

/*
 * Immutable pair of issuer name and serial number identifying a certificate, with value-based
 * equals and hashCode so it can serve as a map or set key.
 */
package br.com.seldetra.x509.certificado;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

public class EmissorSerial {

	private final X500Principal emissor;
	private final BigInteger serial;

	public EmissorSerial(X500Principal emissor, BigInteger serial) {

		this.emissor = emissor;
		this.serial = serial;
	}

	public X500Principal getEmissor() {
		return emissor;
	}

	public BigInteger getSerial() {
		return serial;
	}

	/**
	 * Null fields are allowed: a null field hashes to 0 and is equal only to a null in the same
	 * field of the other object.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((emissor == null) ? 0 : emissor.hashCode());
		result = prime * result + ((serial == null) ? 0 : serial.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EmissorSerial other = (EmissorSerial) obj;
		if (emissor == null) {
			if (other.emissor != null)
				return false;
		} else if (!emissor.equals(other.emissor))
			return false;
		if (serial == null) {
			if (other.serial != null)
				return false;
		} else if (!serial.equals(other.serial))
			return false;
		return true;
	}

}

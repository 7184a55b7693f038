/*
 * Selects X.509 certificates by optional serial number, issuer and subject. A criterion left null
 * is not checked, and match requires each criterion that is set to equal the certificate's value.
 * Issuer and subject are given as distinguished-name strings and converted to X500Principal when
 * set.
 */
package br.com.seldetra.x509.certificado;

import java.math.BigInteger;
import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class X509CertSelector implements CertSelector {

	private BigInteger serialNumber;
	private X500Principal issuer;
	private X500Principal subject;

	/**
	 * Define o serial number
	 * 
	 * @param serialNumber
	 */
	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * Define qual será o emissor
	 * 
	 * @param emissor
	 */
	public void setIssuer(String emissor) {
		// A null or empty string clears the issuer criterion instead of being parsed.
		if (emissor == null || emissor.isEmpty()) {
			issuer = null;
		} else {
			issuer = new X509DistinguishedName(emissor).toX500Principal();
		}
	}

	/**
	 * Define qual será o assunto
	 * 
	 * @param assunto
	 */
	public void setSubject(String assunto) {

		if (assunto == null || assunto.isEmpty()) {
			subject = null;
		} else {
			subject = new X509DistinguishedName(assunto).toX500Principal();
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		try {
			// super.clone copies every field, including subject; the serial and principals are
			// shared, and both types are immutable.
			X509CertSelector clone = (X509CertSelector) super.clone();
			clone.serialNumber = serialNumber;
			clone.issuer = issuer;

			return clone;
		} catch (CloneNotSupportedException e) { /* Can't happen */
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see java.security.cert.CertSelector#match(java.security.cert.Certificate)
	 */
	public boolean match(Certificate cert) {
		// Example: with only the serial set, any X509Certificate with that serial matches,
		// whatever its issuer or subject. A certificate that is not X.509 never matches.
		if (!(cert instanceof X509Certificate))
			return false;

		X509Certificate xcert = (X509Certificate) cert;

		if (serialNumber != null && !serialNumber.equals(xcert.getSerialNumber()))
			return false;

		if (issuer != null && !issuer.equals(xcert.getIssuerX500Principal()))
			return false;

		if (subject != null && !subject.equals(xcert.getSubjectX500Principal()))
			return false;

		return true;
	}
}

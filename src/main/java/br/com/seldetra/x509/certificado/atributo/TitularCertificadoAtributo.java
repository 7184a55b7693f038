/*
 * Holds how an attribute certificate names its holder: a link kind plus the fields that kind uses,
 * which are a subject name, an issuer name with a serial, or a hash with its algorithm. Setting a
 * subject or issuer principal also parses its encoded bytes into a distinguished name. toString
 * later reads that parsed name to build a short label for the chosen link kind.
 */
package br.com.seldetra.x509.certificado.atributo;

import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

public class TitularCertificadoAtributo {

	private TipoVinculoCertificadoAtributo tipoVinculo;

	private X500Principal titular;

	private X509DistinguishedName titularDn;

	private BigInteger serialTitular;

	private X500Principal emissorTitular;

	private X509DistinguishedName emissorDn;

	private AlgoritmoHash algoritmoHashTitular;

	private String hashTitular;

	public TipoVinculoCertificadoAtributo getTipoTitular() {
		return tipoVinculo;
	}

	/**
	 * A null argument is ignored, so once set the link kind can be replaced but not cleared.
	 */
	public void setTipoTitular(final TipoVinculoCertificadoAtributo tipoVinculo) {
		if (tipoVinculo != null) {
			this.tipoVinculo = tipoVinculo;
		}
	}

	public X500Principal getTitular() {
		return titular;
	}

	/**
	 * titular must not be null, since its encoding is read at once; the parsed name is rebuilt on
	 * every call so it stays in step with the principal.
	 */
	public void setTitular(final X500Principal titular) {
		this.titular = titular;
		this.titularDn = new X509DistinguishedName(titular.getEncoded());
	}

	public BigInteger getSerialTitular() {
		return serialTitular;
	}

	public void setSerialTitular(final BigInteger serialTitular) {
		this.serialTitular = serialTitular;
	}

	public X500Principal getEmissorTitular() {
		return emissorTitular;
	}

	public void setEmissorTitular(final X500Principal emissorTitular) {
		this.emissorTitular = emissorTitular;
		this.emissorDn = new X509DistinguishedName(emissorTitular.getEncoded());
	}

	public AlgoritmoHash getAlgoritmoHashTitular() {
		return algoritmoHashTitular;
	}

	public void setAlgoritmoHashTitular(final AlgoritmoHash algoritmoHashTitular) {
		this.algoritmoHashTitular = algoritmoHashTitular;
	}

	public String getHashTitular() {
		return hashTitular;
	}

	public void setHashTitular(final String hashTitular) {
		this.hashTitular = hashTitular;
	}

	/**
	 * tipoVinculo must be set first, as a switch on a null enum throws NullPointerException. For
	 * ISSUER_SERIAL the label is the issuer CN, a space and the serial, e.g. "CA 1234". Each case
	 * reads only the fields its setter filled.
	 */
	@Override
	public String toString() {
		switch (tipoVinculo) {
		case HASH_CERT:
		case HASH_PUB_KEY:
			return hashTitular;
		case ISSUER_SERIAL:
			return emissorDn.getCN() + " " + serialTitular;
		case SUBJECT:
			return titularDn.getCN();
		default:
			return "";
		}
	}
}

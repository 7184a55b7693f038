/*
 * Normalizes certificate references into one comparable value made of hash algorithm, certificate
 * hash and issuer/serial. ESSCertID implies SHA-1, while OtherCertID and CertIdV2 carry their own
 * algorithm. A CertIdV2 without an algorithm leaves hashAlgorithm null, which getHashAlgorithm
 * reads as SHA-256. equals and hashCode let references from different encodings match the same
 * certificate.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Refer&ecirc;ncia a um certificado: algoritmo e hash do certificado, emissor e
 * n&uacute;mero de s&eacute;rie. Sem algoritmo informado, considera-se SHA-256.
 */
public final class CertificateReference {
	/**
	 * Null means the algorithm was omitted. It is read through getHashAlgorithm, except by
	 * toString, which prints the raw value.
	 */
	public AlgoritmoHash hashAlgorithm;
	public final byte[] certHash;
	private final IssuerSerial issuerSerial;

	/**
	 * Reads the CertIdV2 field rather than getHashAlgorithm, so an omitted algorithm stays null.
	 */
	private CertificateReference(final CertIdV2 certId) {

		if (certId.hashAlgorithm != null)
			this.hashAlgorithm = AlgoritmoHash.getAlgoritmo(certId.hashAlgorithm.getAlgorithm().getId());
		this.certHash = certId.getCertHash();
		this.issuerSerial = certId.getIssuerSerial();
	}

	private CertificateReference(final ESSCertID certId) {
		this.hashAlgorithm = AlgoritmoHash.SHA1;
		this.certHash = certId.getCertHash();
		this.issuerSerial = certId.getIssuerSerial();
	}

	private CertificateReference(final OtherCertID otherCertId) {
		this.hashAlgorithm = AlgoritmoHash.getAlgoritmo(
				otherCertId.getAlgorithmHash().getAlgorithm().getId());
		this.certHash = otherCertId.getCertHash();
		this.issuerSerial = otherCertId.getIssuerSerial();
	}

	/**
	 * Hashes the certificate with the given algorithm and builds issuer/serial from the issuer
	 * DN's encoding wrapped in a single directory GeneralName. Any failure is wrapped in
	 * ExcecaoCMS carrying the subject CN.
	 */
	private CertificateReference(final X509Certificado x509Certificado,
			final AlgoritmoHash algoritmoHash) throws ExcecaoCMS {

		this.hashAlgorithm = algoritmoHash;
		this.certHash = x509Certificado.getHashCertificado(algoritmoHash);

		try {
			final ASN1Object ParentCertIssuer =
					ASN1Primitive.fromByteArray(x509Certificado.getX509Certificate().getIssuerX500Principal().getEncoded());
			final GeneralName genName = new GeneralName(X500Name.getInstance(ParentCertIssuer));

			final GeneralNames decodedGN = new GeneralNames(genName);
			this.issuerSerial = new IssuerSerial(decodedGN, new ASN1Integer(x509Certificado.getNumeroSerial()));

		} catch (final Exception e) {
			throw new ExcecaoCMS("excecao.signer.cades.criacao.certificado.referencia", e,
					new Object[] { x509Certificado.getAssuntoCN() });
		}
	}

	/**
	 * Types are checked in the order ESSCertID, CertIdV2, OtherCertID. A null argument matches
	 * none and fails with NullPointerException at objeto.getClass().
	 */
	public static CertificateReference fromObject(final Object objeto) {
		if (objeto instanceof CertificateReference)
			return (CertificateReference) objeto;
		else
			if (objeto instanceof ESSCertID)
				return new CertificateReference((ESSCertID) objeto);
			else
				if (objeto instanceof CertIdV2)
					return new CertificateReference((CertIdV2) objeto);
				else
					if (objeto instanceof OtherCertID)
						return new CertificateReference((OtherCertID) objeto);
		throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString(
				"excecao.signer.cades.instacia.desconhecida", objeto.getClass().toString()));
	}

	@Override
	public final boolean equals(final Object obj) {
		if (!(obj instanceof CertificateReference))
			return false;
		else {
			final CertificateReference otherRef = (CertificateReference) obj;

			// Compares the effective algorithm, so a CertIdV2 with no algorithm equals an SHA-256
			// reference with the same hash and issuer/serial. The non-short-circuit & evaluates
			// all three checks.
			return this.getHashAlgorithm().equals(otherRef.getHashAlgorithm())
					& Arrays.equals(this.certHash, otherRef.certHash) & (this.issuerSerial == null ? otherRef.issuerSerial == null : this.issuerSerial.equals(otherRef.issuerSerial));
		}
	}

	@Override
	public final int hashCode() {
		// Sum of the signed hash bytes; for example, {0x01, 0xFF} gives 1 + (-1) = 0. Equal
		// references have equal hashes, so this agrees with equals.
		int result = 0;

		for (final byte hashByte : this.certHash)
			result += hashByte;
		return result;
	}

	public final AlgoritmoHash getHashAlgorithm() {
		if (this.hashAlgorithm == null)
			return AlgoritmoHash.SHA256;
		return this.hashAlgorithm;
	}

	public final X500Principal getIssuerPrincipal() throws IOException {
		// Uses only the first issuer name; returns null when no issuer/serial was present.
		if (this.issuerSerial != null)
			return new X500Principal(this.issuerSerial.getIssuer().getNames()[0]
					.getName().toASN1Primitive().getEncoded());
		return null;
	}

	private IssuerSerial getIssuerSerial() {
		return this.issuerSerial;
	}

	public final BigInteger getSerialNumber() {
		// Returns null when issuerSerial is absent.
		try {
			return this.issuerSerial.getSerial().getValue();
		} catch (final NullPointerException npe) {
			return null;
		}
	}

	private byte[] getCertHash() {
		return this.certHash;
	}

	private AlgoritmoHash getRawHashAlgorithm() {
		return this.hashAlgorithm;
	}

	@Override
	public final String toString() {
		return this.getClass().getName() + " {\n" +
				"\tEmissor: " + this.getIssuerName() + "\n" +
				"\tSerial: " + this.getSerialNumber() + "\n" +
				"\tHash(" + this.hashAlgorithm + "): " + X509Util.toHexString(this.certHash).toUpperCase() + "\n}";
	}

	/**
	 * Concatenates every issuer name's string form with no separator; returns null when
	 * issuerSerial is absent.
	 */
	private String getIssuerName() {
		try {
			String issuer = "";
			for (final GeneralName issuerName : this.issuerSerial.getIssuer().getNames())
				issuer += issuerName.getName().toString();
			return issuer;
		} catch (final NullPointerException npe) {
			return null;
		}
	}
}

/*
 * Turns certificate references from ESSCertID, CertificateIdV2 and OtherCertID into one value
 * holding a hash algorithm, the certificate hash and an optional issuer-and-serial. fromObject
 * picks the constructor by runtime type and passes existing references through. equals compares
 * the algorithm (null counts as SHA-256), the hash bytes and issuerSerial, and hashCode sums the
 * hash bytes, so equal references share a hash code. Issuer and serial accessors return null when
 * issuerSerial is absent.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CertificateIdV2;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;

public final class CertificateReference {
	/**
	 * Left null when built from a CertificateIdV2 whose algorithm was omitted; read it through
	 * getAlgorithmOrDefault where a value is needed.
	 */
	public AlgoritmoHash			algorithm;

	public final byte[]				certHash;

	private final IssuerSerial		issuerSerial;

	@SuppressWarnings("unused")
	private CertificateReference(final OtherCertID ref) {
		algorithm = AlgoritmoHash.getAlgoritmo(ref.getAlgorithmHash().getAlgorithm().getId());
		certHash = ref.getCertHash();
		issuerSerial = ref.getIssuerSerial();
	}

	@SuppressWarnings("unused")
	private CertificateReference(final CertificateIdV2 ref) {
		// Without an explicit algorithm the field stays null, and getAlgorithmOrDefault later
		// reports SHA-256.
		if (ref.hashAlgorithm != null) {
			algorithm = AlgoritmoHash.getAlgoritmo(ref.hashAlgorithm.getAlgorithm().getId());
		}

		certHash = ref.getCertHash();
		issuerSerial = ref.getIssuerSerial();
	}

	@SuppressWarnings("unused")
	private CertificateReference(final ESSCertID ref) {
		// Version-1 ESS identifiers carry no algorithm field; their hash is SHA-1 by definition.
		algorithm = AlgoritmoHash.SHA1;
		certHash = ref.getCertHash();
		issuerSerial = ref.getIssuerSerial();
	}

	/**
	 * Dispatches on runtime type. Any other type raises IllegalArgumentException with a localized
	 * message naming the class.
	 */
	public static CertificateReference fromObject(final Object obj) {
		if (obj instanceof CertificateReference)
			return (CertificateReference) obj;

		if (obj instanceof ESSCertID)
			return new CertificateReference((ESSCertID) obj);

		if (obj instanceof CertificateIdV2)
			return new CertificateReference((CertificateIdV2) obj);

		if (obj instanceof OtherCertID)
			return new CertificateReference((OtherCertID) obj);

		throw new IllegalArgumentException(
				CmsMessages.getCmsMessages().getString(
						"excecao.signer.cades.instacia.desconhecida",
						obj.getClass().toString())
		);
	}

	@Override
	public final boolean equals(final Object obj) {
		if (!(obj instanceof CertificateReference)) {
			return false;
		}

		final CertificateReference that = (CertificateReference) obj;

		// The non-short-circuit & evaluates all three checks. For example, a reference with a null
		// algorithm equals one with SHA256 when the hash and issuerSerial match.
		return getAlgorithmOrDefault().equals(that.getAlgorithmOrDefault()) & Arrays.equals(certHash, that.certHash)
				& (issuerSerial == null ? that.issuerSerial == null : issuerSerial.equals(that.issuerSerial));
	}

	@Override
	public final int hashCode() {
		// Summing signed bytes ignores order, so permuted hashes share a value. For example, bytes
		// {1, -1} give 0.
		int value = 0;
		final byte[] certHash = this.certHash;
		final int values = certHash.length;
		for (int i = 0; i < values; ++i) {
			value += certHash[i];
		}

		return value;
	}

	@SuppressWarnings("unused")
	private CertificateReference(final X509Certificado certificado, final AlgoritmoHash algoritmo) throws ExcecaoCMS {
		// Hashes the certificate with the given algorithm and wraps the issuer name as a single
		// directory GeneralName with the serial number. Any failure becomes an ExcecaoCMS carrying
		// the subject CN.
		algorithm = algoritmo;
		certHash = certificado.getHashCertificado(algoritmo);

		try {
			final ASN1Object certASN1 = ASN1Primitive.fromByteArray(certificado.getX509Certificate()
					.getIssuerX500Principal().getEncoded());
			final GeneralName gname = new GeneralName(X500Name.getInstance(certASN1));
			final GeneralNames gnames = new GeneralNames(gname);
			issuerSerial = new IssuerSerial(gnames, new ASN1Integer(certificado.getNumeroSerial()));
		} catch (Exception e) {
			throw new ExcecaoCMS("excecao.signer.cades.criacao.certificado.referencia", e,
					new Object[]{ certificado.getAssuntoCN() });
		}
	}

	public final AlgoritmoHash getAlgorithmOrDefault() {
		if (algorithm == null) {
			return AlgoritmoHash.SHA256;
		}
		return algorithm;
	}

	public final X500Principal getIssuerPrincipal() throws IOException {
		if (issuerSerial != null) {
			// Only the first GeneralName's encoded value is passed to X500Principal, so it must be
			// a directory name.
			return new X500Principal(issuerSerial.getIssuer().getNames()[0].getName().toASN1Primitive()
					.getEncoded());
		}

		return null;
	}

	@SuppressWarnings("unused")
	private IssuerSerial getIssuerSerial() {
		return issuerSerial;
	}

	public final BigInteger getSerialNumber() {
		try {
			// A missing issuerSerial shows up as a caught NullPointerException and yields null.
			return issuerSerial.getSerial().getValue();
		} catch (NullPointerException ex) {
			return null;
		}
	}

	@SuppressWarnings("unused")
	private byte[] getCertHash() {
		return certHash;
	}

	@SuppressWarnings("unused")
	private AlgoritmoHash getHashAlgorithm() {
		return algorithm;
	}

	@Override
	public final String toString() {
		// The hash is printed as uppercase hex after the raw algorithm field, which may print as
		// null.
		return getClass().getName() + " {\n" + "\tEmissor: " + getIssuerName() + "\n" + "\tSerial: "
				+ getSerialNumber() + "\n" + "\tHash(" + algorithm + "): "
				+ X509Util.toHexString(certHash).toUpperCase() + "\n" + "}";
	}

	private String getIssuerName() {
		try {
			String issuerName = "";
			final GeneralName[] issuerNames = issuerSerial.getIssuer().getNames();

			for (GeneralName gn : issuerNames) {
				// Names are joined with no separator.
				issuerName = issuerName + gn.getName().toString();
			}

			return issuerName;
		} catch (NullPointerException ex) {
			return null;
		}
	}
}

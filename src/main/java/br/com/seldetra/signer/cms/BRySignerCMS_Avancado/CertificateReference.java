/*
 * Turns an ESSCertID, ESSCertIDv2 or OtherCertID, or a local certificate, into one form: a hash
 * algorithm, the certificate hash and an optional issuer plus serial number. fromObject picks the
 * constructor from the runtime type. equals compares all three parts, and hashCode depends only on
 * the hash bytes, so objects that are equal always share a hash code. The getters return null, not
 * an exception, when issuerSerial is absent.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;

/**
 * Estrutura SEQUENCE deste atributo
 * 
 *         <pre>
 *             ESSCertID ::=  SEQUENCE {
 *             certHash                 Hash,
 *             issuerSerial             IssuerSerial OPTIONAL
 *             }
 *             <p>
 *             Hash ::= OCTET STRING -- SHA1 hash of entire certificate
 *         </pre>
 *
 */
public final class CertificateReference {

	/**
	 * May hold null; getHashAlgorithm then reports SHA256, while getRawHashAlgorithm returns the
	 * stored value unchanged.
	 */
	private AlgoritmoHash hashAlgorithm; // SHA256 (default)

	/**
	 * It identifies the used certificate.
	 * <p>
	 * The hash (with the algorithm of the used class) of the identified certificate.
	 */
	public final byte[] certHash;

	/**
	 * Identifies the certificate issuer and its serial number, so as to distinguish between two certificates of different CAs and having
	 * the same serial number.
	 * 
	 * Contains the name of the certificate issuer and the certificate serial number.
	 */
	private final IssuerSerial issuerSerial;

	private CertificateReference(final ESSCertIDv2 certID) {
		// The algorithm is looked up by the OID string of the AlgorithmIdentifier.
		this.hashAlgorithm = AlgoritmoHash.getAlgoritmo(certID.getHashAlgorithm().getAlgorithm().getId());
		this.certHash = certID.getCertHash();
		this.issuerSerial = certID.getIssuerSerial();
	}

	private CertificateReference(final ESSCertID certID) {
		// ESSCertID has no algorithm field, so SHA-1 is fixed here.
		this.hashAlgorithm = AlgoritmoHash.SHA1; // Implicito do tipo "SHA-1"
		this.certHash = certID.getCertHash();
		this.issuerSerial = certID.getIssuerSerial();
	}

	private CertificateReference(final OtherCertID certID) {
		this.hashAlgorithm = AlgoritmoHash.getAlgoritmo(certID.getAlgorithmHash().getAlgorithm().getId());
		this.certHash = certID.getCertHash();
		this.issuerSerial = certID.getIssuerSerial();
	}

	private CertificateReference(final X509Certificado certificado, final AlgoritmoHash algoritmo) throws ExcecaoCMS {
		this.hashAlgorithm = algoritmo;
		this.certHash = certificado.getHashCertificado(algoritmo);
		try {
			// The issuer name is DER-encoded by the JDK, parsed back into a Bouncy Castle X500Name
			// and wrapped as a single directory GeneralName, which is the form IssuerSerial takes.
			final ASN1Primitive aIssuer = ASN1Primitive.fromByteArray(certificado.getX509Certificate().getIssuerX500Principal().getEncoded());
			final GeneralNames gn = new GeneralNames(new GeneralName(X500Name.getInstance(aIssuer)));
			this.issuerSerial = new IssuerSerial(gn, new ASN1Integer(certificado.getNumeroSerial()));
		} catch (final Exception e) {
			// Any failure while building the issuer or the serial number is wrapped, with the
			// certificate subject CN passed as a message argument.
			throw new ExcecaoCMS("excecao.signer.cades.criacao.certificado.referencia", e, new Object[] { certificado.getAssuntoCN() });
		}
	}

	public final static CertificateReference fromObject(final Object obj) {
		// The type checks run in this order; any other type raises IllegalArgumentException, and a
		// null obj fails at obj.getClass() with a NullPointerException.
		if (obj instanceof ESSCertID)
			return new CertificateReference((ESSCertID) obj);
		else if (obj instanceof ESSCertIDv2)
			return new CertificateReference((ESSCertIDv2) obj);
		else if (obj instanceof OtherCertID)
			return new CertificateReference((OtherCertID) obj);

		throw new IllegalArgumentException(CmsMessages.createMessages().getString("excecao.signer.cades.instacia.desconhecida", new Object[] { obj.getClass().toString() }));
	}

	@Override
	public final boolean equals(final Object obj) {
		if (!(obj instanceof CertificateReference))
			return false;

		final CertificateReference other = (CertificateReference) obj;
		// Non-short-circuit & evaluates all three comparisons. Because getHashAlgorithm maps null
		// to SHA256, a reference with no algorithm equals a SHA256 reference that has the same
		// hash and issuerSerial.
		return ((this.getHashAlgorithm()).equals(other.getHashAlgorithm())) & (Arrays.equals(this.certHash, other.certHash)) & Objects.equals(this.issuerSerial, other.issuerSerial);
	}

	@Override
	public final int hashCode() {
		// Sums the signed hash bytes, so the hash bytes {0x01, 0xFF} give 1 + (-1) = 0.
		int b = 0;
		for (final byte element : this.certHash)
			b += element;

		return b;
	}

	public final AlgoritmoHash getHashAlgorithm() {
		if (hashAlgorithm == null) { // valor default: SHA-256
			return AlgoritmoHash.SHA256;
		}
		return hashAlgorithm;
	}

	public final X500Principal getIssuerPrincipal() throws IOException {
		// Only the first GeneralName of the issuer is used; its name is DER-encoded into an
		// X500Principal.
		return (issuerSerial != null) ? new X500Principal(issuerSerial.getIssuer().getNames()[0].getName().toASN1Primitive().getEncoded()) : null;
	}

	private IssuerSerial getIssuerSerial() {
		return issuerSerial;
	}

	public final BigInteger getSerialNumber() {
		// A missing issuerSerial raises a NullPointerException here, which is turned into a null
		// result.
		try {
			return this.issuerSerial.getSerial().getValue();
		} catch (final NullPointerException e) {
			return null;
		}
	}

	private byte[] getCertHash() {
		return this.certHash;
	}

	public final AlgoritmoHash getRawHashAlgorithm() {
		return this.hashAlgorithm;
	}

	@Override
	public final String toString() {
		final StringBuilder buffer = new StringBuilder();

		// Prints the raw hashAlgorithm, which may show null, and the hash as upper-case hex.
		buffer.append(this.getClass().getName()).append(" {\n\t").append("Emissor: ").append(getIssuerName()).append("\n\t").append("Serial: ").append(getSerialNumber()).append("\n\t").append("Hash(")
				.append(this.hashAlgorithm).append("): ").append(X509Util.toHexString(this.certHash).toUpperCase()).append("\n}");

		return buffer.toString();
	}

	private String getIssuerName() {
		try {
			final GeneralName[] nomeGeral = this.issuerSerial.getIssuer().getNames();
			// Names are joined with no separator; the method returns null when issuerSerial is
			// absent.
			String nome = "";
			for (final GeneralName name : nomeGeral) {
				nome += name.getName().toString();
			}
			return nome;
		} catch (final NullPointerException e) {
			return null;
		}
	}
}

/*
 * Normalizes a reference to a certificate into one hash algorithm, one issuer-and-serial pair and
 * one certificate hash. The reference can come from an ESSCertID, an OtherCertID or a
 * BRyESSCertIDv2, or it can be built from a certificate. getInstance picks the private constructor
 * by runtime type, while the public constructor computes the hash and issuer-serial itself.
 * Readers get the issuer as an X500Principal, the serial, the hash and the algorithm; getAlgHash
 * supplies SHA-256 when none was recorded. equals and hashCode cover all three fields.
 */
package br.com.seldetra.x509.carimbo.internal;

import br.com.seldetra.x509.carimbo.excecoes.ExcecaoCarimbo;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.Mensagens;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.util.encoders.Hex;

public class CertificateRef {

	/**
	 * Null when a BRyESSCertIDv2 had no explicit algorithm or when algHash is passed as null;
	 * getAlgHash maps that case to SHA-256.
	 */
	private AlgoritmoHash verdadeiroAlgHash;

	private IssuerSerial issuerSerial;

	private byte[] certHash;

	private CertificateRef(ESSCertID essCertID) {
		// The version-one ID has no algorithm field, so SHA-1 is fixed here.
		verdadeiroAlgHash = AlgoritmoHash.SHA1;
		certHash = essCertID.getCertHash();
		issuerSerial = essCertID.getIssuerSerial();
	}

	private CertificateRef(OtherCertID otherCertID) {
		verdadeiroAlgHash = AlgoritmoHash.getAlgoritmo(otherCertID.getAlgorithmHash().getAlgorithm().getId());
		certHash = otherCertID.getCertHash();
		issuerSerial = otherCertID.getIssuerSerial();
	}

	private CertificateRef(BRyESSCertIDv2 essCertIDv2) {
		// Example: an ESSCertIDv2 encoded without its algorithm gives a null realAlgorithm.
		// verdadeiroAlgHash then stays null, so getAlgHash returns SHA256 while
		// getVerdadeiroAlgHash returns null.
		if (essCertIDv2.getRealAlgorithm() != null) {
			verdadeiroAlgHash = AlgoritmoHash.getAlgoritmo(essCertIDv2.getRealAlgorithm().getAlgorithm().getId());
		}
		certHash = essCertIDv2.getCertHash();
		issuerSerial = essCertIDv2.getIssuerSerial();
	}

	/**
	 * Gera um CertificateRef com base no certificado emissor e algoritmo de hash.
	 */
	public CertificateRef(X509Certificado certificadoEmissor, AlgoritmoHash algHash) throws ExcecaoCarimbo {
		verdadeiroAlgHash = algHash;

		certHash = certificadoEmissor.getHashCertificado(algHash);

		// Pairs the issuer name and serial of certificadoEmissor itself, so the reference
		// identifies that certificate. Any failure while re-parsing the issuer name is wrapped in
		// ExcecaoCarimbo, with the formatted subject CN.
		try {
			ASN1Primitive asn1Name = ASN1Primitive
					.fromByteArray(certificadoEmissor.getX509Certificate().getIssuerX500Principal().getEncoded());
			GeneralNames generalNames = new GeneralNames(new GeneralName(X500Name.getInstance(asn1Name)));
			issuerSerial = new IssuerSerial(generalNames,
					certificadoEmissor.getNumeroSerial());
		} catch (Exception e) {
			String identificacao = certificadoEmissor.getAssuntoCNFormatado();
			throw new ExcecaoCarimbo("excecao.x509.carimbo.criacao.certificado.referencia", identificacao, e);
		}
	}

	/**
	 * Returns an existing CertificateRef unchanged. A library ESSCertIDv2 that is not a
	 * BRyESSCertIDv2 matches no branch and is rejected. A null argument also reaches the last
	 * branch, where calling getClass throws NullPointerException.
	 */
	public static CertificateRef getInstance(Object o) {
		if (o instanceof CertificateRef) {
			return (CertificateRef) o;
		} else if (o instanceof ESSCertID) {
			return new CertificateRef((ESSCertID) o);
		} else if (o instanceof BRyESSCertIDv2) {
			return new CertificateRef((BRyESSCertIDv2) o);
		} else if (o instanceof OtherCertID) {
			return new CertificateRef((OtherCertID) o);
		} else {
			throw new IllegalArgumentException(
					Mensagens.getInstance().getString("excecao.signer.cades.instacia.desconhecida", o.getClass().toString()));
		}
	}

	/**
	 * @return Um novo <code>X500Principal</code> que encapsula o Emissor(Issuer)
	 */
	public X500Principal getEmissor() {
		if (issuerSerial != null) {
			try {
				// Only the first GeneralName of the issuer is used, re-encoded into an
				// X500Principal. An encoding failure yields null, as does a missing issuerSerial.
				return new X500Principal(issuerSerial.getIssuer().getNames()[0].getName().toASN1Primitive().getEncoded());
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * @return Emissor(Issuer) e Serial do certificado.
	 */
	public IssuerSerial getEmissorSerial() {
		return issuerSerial;
	}

	/**
	 * @return O BigInteger que representa o serial do certificado.
	 */
	public BigInteger getSerial() {
		if (issuerSerial != null) {
			// The catch turns an issuerSerial that has no serial into a null result.
			try {
				return getEmissorSerial().getSerial().getValue();
			} catch (NullPointerException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * @return O hash do certificado
	 */
	public byte[] getValorHash() {
		return this.certHash;
	}
	
	/**
	 * @return AlgoritmoHash SHA256 como default
	 */
	public AlgoritmoHash getAlgHash() {
		return verdadeiroAlgHash == null ? AlgoritmoHash.SHA256 : verdadeiroAlgHash;
	}

	/**
	 * @return o verdadeiro algoritmo do SigningCertificate
	 */
	public AlgoritmoHash getVerdadeiroAlgHash() {
		return verdadeiroAlgHash;
	}

	private void setVerdadeiroAlgHash(AlgoritmoHash alghash) {
		this.verdadeiroAlgHash = alghash;
	}

	private void setIssuerSerial(IssuerSerial issuerSerial) {
		this.issuerSerial = issuerSerial;
	}

	private void setCertHash(byte[] certHash) {
		this.certHash = certHash;
	}

	private String getIssuerString() {
		try {
			StringBuilder sb = new StringBuilder();
			// Joins the names with no separator; a missing issuer gives null through the
			// NullPointerException catch.
			for (GeneralName issuer : issuerSerial.getIssuer().getNames()) {
				sb.append(issuer.getName().toString());
			}
			return sb.toString();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String s1 = getIssuerString();
		// Prints the algorithm as stored, so it shows null where getAlgHash would report SHA-256.
		sb.append(getClass().getName()).append(" {\n") //
				.append("	Emissor: ").append(s1).append("\n") //
				.append("	Serial: ").append(issuerSerial == null ? null : getEmissorSerial().getSerial()).append("\n") //
				.append("	Hash(").append(this.verdadeiroAlgHash).append("): ") //
				.append(new String(Hex.encode(certHash)).toUpperCase().toUpperCase()).append("\n") //
				.append("}");
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((verdadeiroAlgHash == null) ? 0 : verdadeiroAlgHash.hashCode());
		result = prime * result + ((issuerSerial == null) ? 0 : issuerSerial.hashCode());
		result = prime * result + Arrays.hashCode(certHash);
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CertificateRef other = (CertificateRef) obj;
		// Compares the algorithm by reference, so a null algorithm differs from an explicit
		// SHA-256 even when the hash bytes match.
		if (verdadeiroAlgHash != other.verdadeiroAlgHash)
			return false;
		if (issuerSerial == null) {
			if (other.issuerSerial != null)
				return false;
		} else if (!issuerSerial.equals(other.issuerSerial))
			return false;
		if (!Arrays.equals(certHash, other.certHash))
			return false;
		return true;
	}

}

/*
 * Holds the fields that identify a certificate revocation list: hash algorithm, hash bytes, issue
 * date, issuer and CRL number. They are filled either by hashing an X509LCR's encoded CRL or by
 * reading the first CrlValidatedID of a Bouncy Castle CrlOcspRef. Both paths fill the same five
 * fields, and equals and hashCode compare all of them, so a reference built one way can be matched
 * against one built the other way.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;
import br.com.seldetra.x509.util.excecoes.ExcecaoX509UtilCalcularHash;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.esf.CrlIdentifier;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.OtherHash;

/**
 * Representa uma estrutura de dados CrlOcspRef.
 */
public final class CrlReference {
	public final AlgoritmoHash hashAlgorithm;
	public final byte[]        hashValue;
	public Date				issueDate;
	public X500Principal      	issuer;
    public final BigInteger    crlNumber;
	
    
    private CrlReference(X509LCR lcr, AlgoritmoHash algoritmoHash) throws ExcecaoX509UtilCalcularHash, CRLException {
    	this.hashAlgorithm = algoritmoHash;
    	// The hash covers the encoded CRL bytes; getEncoded may throw CRLException, and the
    	// hashing step may throw ExcecaoX509UtilCalcularHash.
    	this.hashValue = X509Util.calcularHash(this.hashAlgorithm, lcr.getX509crl().getEncoded());
    	this.issueDate = lcr.getDataPublicacao();
    	this.issuer = lcr.getX509crl().getIssuerX500Principal();
    	this.crlNumber = lcr.getNumeroLCR();
    }

    CrlReference(CrlOcspRef crlOcspRef) {
		// Only the first CrlValidatedID is read and any further entries are ignored; an empty
		// array throws ArrayIndexOutOfBoundsException.
		final CrlValidatedID crlVID = crlOcspRef.getCrlids().getCrls()[0];
    	final OtherHash crlHash = crlVID.getCrlHash();
    	this.hashValue = crlHash.getHashValue();
    	// The algorithm is looked up by the dotted OID string taken from the hash's algorithm
    	// identifier.
    	this.hashAlgorithm = AlgoritmoHash.getAlgoritmo(crlHash.getHashAlgorithm().getAlgorithm().getId());
    	final CrlIdentifier crlID = crlVID.getCrlIdentifier();
    	try {
    		// A ParseException is swallowed, so issueDate stays null when the issued time cannot
    		// be read.
    		this.issueDate = crlID.getCrlIssuedTime().getAdjustedDate();		
		} catch (ParseException e) {}
    	try{
    		// The issuer name is re-encoded into an X500Principal; on IOException issuer is null,
    		// which equals, hashCode and toString all accept.
    		this.issuer = new X500Principal(crlID.getCrlIssuer().getEncoded());
    	}catch(IOException ex){
    		this.issuer = null;
    	}
    	this.crlNumber = crlID.getCrlNumber();
	}

	/**
	 * Returns the same object when it already is a CrlReference and wraps a CrlOcspRef. Any other
	 * type gets an IllegalArgumentException whose localized message names its class. A null
	 * argument fails both instanceof tests and throws NullPointerException at getClass.
	 */
	private static CrlReference fromObject(Object arg0) {
		if (arg0 instanceof CrlReference) {
			return (CrlReference) arg0;
		} else if (arg0 instanceof CrlOcspRef) {
			return new CrlReference((CrlOcspRef) arg0);
		} else {
			final String msg = MensagensCms.getCmsMessages().getString("excecao.signer.cades.instacia.desconhecida", arg0.getClass().toString());
			throw new IllegalArgumentException(msg);
		}
	}

	private AlgoritmoHash getHashAlgorithm() {
		return hashAlgorithm;
	}

	private byte[] getHashValue() {
		return hashValue;
	}

	private Date getIssueDate() {
		return issueDate;
	}

	private X500Principal getIssuer() throws IOException {
		// Builds a new X500Principal from the stored encoding, so each call returns a distinct
		// object; a null issuer throws NullPointerException here.
		return new X500Principal(issuer.getEncoded());
	}

	private BigInteger getCrlNumber() {
		return crlNumber;
	}

	@Override
	public final String toString() {
		return getClass().getName() + " {\n" +
				"\tEmissor: " + this.issuer + "\n"+
				"\tData Emiss\u00e3o: " + this.issueDate + "\n"+
				"\tHash(" + hashAlgorithm + "): " + X509Util.toHexString(this.hashValue).toUpperCase() + "\n}";
	}
	
	@Override
	public final int hashCode() {
		final int primo = 31;
		final int naoPrimo = 0;
		
		// Mixes the fields in the same order equals compares them, with null fields counting as 0;
		// hash bytes go through Arrays.hashCode, so equal contents give equal codes.
		int result = primo + ((hashAlgorithm == null) ? naoPrimo : hashAlgorithm.hashCode());
		result = primo * result + ((issueDate == null) ? naoPrimo : issueDate.hashCode());
		result = primo * result + ((issuer == null) ? naoPrimo : issuer.hashCode());
		result = primo * result + ((crlNumber == null) ? naoPrimo : crlNumber.hashCode());
		result = primo * result + Arrays.hashCode(hashValue);
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		CrlReference other = (CrlReference) obj;
		
		// Compared by reference, so two references match only when they hold the very same
		// AlgoritmoHash object.
		if (hashAlgorithm != other.hashAlgorithm) {
			return false;
		}
		
		if (issueDate == null) {
			if (other.issueDate != null) {
				return false;
			}
		} else if (!issueDate.equals(other.issueDate)) {
			return false;
		}
		
		if (issuer == null) {
			if (other.issuer != null) {
				return false;
			}
		} else if (!issuer.equals(other.issuer)) {
			return false;
		}
		
		if (crlNumber == null) {
			if (other.crlNumber != null) {
				return false;
			}
		} else if (!crlNumber.equals(other.crlNumber)) {
			return false;
		}
		
		// Hash bytes are compared by content, not by array identity.
		if (!Arrays.equals(hashValue, other.hashValue)) {
			return false;
		}
		return true;
	}
}

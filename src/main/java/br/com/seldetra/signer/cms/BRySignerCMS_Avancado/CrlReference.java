/*
 * Holds the identifying data of one CRL: hash algorithm, hash value, issue date, issuer and CRL
 * number. It is built either from a parsed CRL or from the first CRL entry of a CrlOcspRef. equals
 * and hashCode use all five fields, so two references match only when every field agrees. toString
 * prints the issuer, the date and an upper-case hex hash.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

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
 * Referencia a uma LCR, obtida de uma LCR ou de uma CrlOcspRef.
 */
public final class CrlReference {
    /**
     * Algoritmo de Hash
     */
    public final AlgoritmoHash hashAlgorithm;

    /**
     * Resultado do hash
     */
    public final byte[] hashValue;

    /**
     * Data da geração da LCR.
     */
    public Date issuedDate;

    /**
     * Emissor da LCR.
     */
    public X500Principal issuer;

    /**
     * Numero da LCR
     */
    public final BigInteger crlNumber;

    /**
     * @param lcr LCR referenciada
     * @param algoritmoHash algoritmo usado no hash da LCR
     * @throws ExcecaoX509UtilCalcularHash erro no calculo do hash
     * @throws CRLException erro na codificação da LCR
     */
    private CrlReference(X509LCR lcr, AlgoritmoHash algoritmoHash) throws ExcecaoX509UtilCalcularHash, CRLException{
        // The hash covers the CRL's full encoding as returned by getEncoded, in the algorithm the
        // caller names.
        hashAlgorithm = algoritmoHash;
        hashValue = X509Util.calcularHash(algoritmoHash, lcr.getX509crl().getEncoded());
        issuedDate = lcr.getDataPublicacao();
        issuer = lcr.getX509crl().getIssuerX500Principal();
        crlNumber = lcr.getNumeroLCR();
    }
    /**
     * @param crlOcspRef referencia cuja primeira LCR é usada
     */
    CrlReference(CrlOcspRef crlOcspRef){
        // Only the first CrlValidatedID is used; any further CRLs in the reference are ignored.
        CrlValidatedID crlValidatedID = crlOcspRef.getCrlids().getCrls()[0];
        OtherHash hash = crlValidatedID.getCrlHash();
        hashValue = hash.getHashValue();
        // The algorithm is looked up by the dotted OID taken from the hash's AlgorithmIdentifier.
        hashAlgorithm = AlgoritmoHash.getAlgoritmo(hash.getHashAlgorithm().getAlgorithm().getId());

        CrlIdentifier identifier = crlValidatedID.getCrlIdentifier();
        // When decoding fails, issuedDate and issuer are left null, and equals and hashCode accept
        // null for both.
        try {
            issuedDate = identifier.getCrlIssuedTime().getAdjustedDate();
        } catch (ParseException erroDataGeracao) {
        }
        try {
            issuer = new X500Principal(identifier.getCrlIssuer().getEncoded());
        } catch (IOException eIssuerEncode) {
            issuer = null;
        }
        crlNumber = identifier.getCrlNumber();
    }
    /**
     * @param object to be converted
     * @return valid object
     */
    private static CrlReference fromObject(Object object){
        // Only CrlOcspRef is accepted. Any other type raises an IllegalArgumentException whose
        // localized message names the class.
        if (object instanceof CrlOcspRef){
            return new CrlReference((CrlOcspRef) object);
        }
        throw new IllegalArgumentException(
                CmsMessages.createMessages().getString("excecao.signer.cades.instacia.desconhecida",
                        new Object[]{object.getClass().toString()}));
    }

    /**
     * @return the hashAlgorithm
     */
    private AlgoritmoHash getHashAlgorithm() {
        return hashAlgorithm;
    }

    /**
     * @return the hashValue
     */
    private byte[] getHashValue() {
        return hashValue;
    }

    /**
     * @return the issuedDate
     */
    private Date getIssuedDate() {
        return issuedDate;
    }

    /**
     * @return the issuer
     * @throws IOException 
     */
    private X500Principal getIssuer() throws IOException {
        // Builds a new X500Principal from the stored encoding, so callers never receive the stored
        // instance.
        return new X500Principal(issuer.getEncoded());
    }

    /**
     * @return the crlNumber
     */
    private BigInteger getCrlNumber() {
        return crlNumber;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(getClass().getName());
        builder.append(" {\n\tEmissor: "); builder.append(issuer);
        builder.append("\n\tData Emissão: "); builder.append(issuedDate);
        builder.append("\n\tHash("); builder.append(hashAlgorithm); builder.append("): ");
            // The hash is printed as upper-case hex. crlNumber is not printed.
            builder.append(X509Util.toHexString(hashValue).toUpperCase());
        builder.append("\n}");
        return builder.toString();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the same five fields that equals compares, using 31 as the multiplier and 0 for
        // null fields, so equal references hash alike. hashValue is hashed by its content.
        result = prime * result + ((hashAlgorithm == null) ? 0 : hashAlgorithm.hashCode());
        result = prime * result + ((issuedDate == null) ? 0 : issuedDate.hashCode());
        result = prime * result + ((issuer == null) ? 0 : issuer.hashCode());
        result = prime * result + ((crlNumber == null) ? 0 : crlNumber.hashCode());
        result = prime * result + Arrays.hashCode(hashValue);
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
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
        // The algorithms are compared by reference. Dates, issuers and numbers use equals, with
        // both sides allowed to be null, and the hash bytes are compared by content.
        if (hashAlgorithm != other.hashAlgorithm) {
            return false;
        }
        if (issuedDate == null) {
            if (other.issuedDate != null) {
                return false;
            }
        } else if (!issuedDate.equals(other.issuedDate)) {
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
        if (!Arrays.equals(hashValue, other.hashValue)) {
            return false;
        }
        return true;
    }
}

package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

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
 * Refer&ecirc;ncia a uma LCR: algoritmo e valor do hash, data de
 * emiss&atilde;o, emissor e n&uacute;mero da LCR.
 */
public final class CrlReference {

    /**
     * Hash Algorithm.
     */
    public final AlgoritmoHash hashAlgorithm;
    /**
     * Valor do Hash.
     */
    public final byte[] hashValue;
    /**
     * Data de emiss&atilde;o da LCR.
     */
    public Date issueDate;
    /**
     * Emissor da LCR.
     */
    public X500Principal issuer;
    /**
     * N&uacute;mero da LCR.
     */
    public final BigInteger crlNumber;

    /**
     * Cria uma nova estrutura com base em uma LCR.
     *
     * Obt&eacute;m os seguintes valores:
     * <ul>
     * <li>{@code hashAlgorithm} - obtido do par&acirc;metro de
     * entrada;</li>
     * <li>{@code hashValue} - calculado a partir da codifica&ccedil;&atilde;o
     * da LCR;</li>
     * <li>{@code issueDate} - data de publica&ccedil;&atilde;o da LCR;</li>
     * <li>{@code issuer} - emissor da LCR;</li>
     * <li>{@code crlNumber} - n&uacute;mero da LCR.</li>
     * </ul>
     *
     * @param lcr
     *            LCR referenciada.
     * @param alg
     *            informa&ccedil;&atilde;o do algoritmo a ser utilizado para
     *            o c&aacute;lculo do valor do hash.
     * @throws ExcecaoX509UtilCalcularHash
     *             Caso n&atilde;o seja poss&iacute;vel calcular o hash da CRL.
     * @throws CRLException
     *             Em caso de problemas na codifica&ccedil;&atilde;o do CRL.
     */
    @SuppressWarnings("unused")
    private CrlReference(X509LCR lcr, AlgoritmoHash alg) throws ExcecaoX509UtilCalcularHash, CRLException {
        hashAlgorithm = alg;
        // The hash covers the full encoded CRL, computed with the same alg stored in
        // hashAlgorithm.
        hashValue = X509Util.calcularHash(alg, lcr.getX509crl().getEncoded());

        issueDate = lcr.getDataPublicacao();
        issuer = lcr.getX509crl().getIssuerX500Principal();
        crlNumber = lcr.getNumeroLCR();
    }

    /**
     * Cria uma estrutura com base em um CrlOcspRef.
     *
     * @param ref
     *            objeto que encapsula os valores necess&aacute;rios para
     *            a cria&ccedil;&atilde;o da estrutura.
     */
    CrlReference(CrlOcspRef ref) {
        // Only the first CrlValidatedID is read and the others are ignored; an empty array throws
        // ArrayIndexOutOfBoundsException.
        CrlValidatedID id = ref.getCrlids().getCrls()[0];

        OtherHash crlHash = id.getCrlHash();
        hashValue = crlHash.getHashValue();
        hashAlgorithm = AlgoritmoHash.getAlgoritmo(
                crlHash.getHashAlgorithm().getAlgorithm().getId());

        CrlIdentifier crlIdentifier = id.getCrlIdentifier();
        try {
            // If the time cannot be parsed, issueDate stays null and construction goes on.
            issueDate = crlIdentifier.getCrlIssuedTime().getAdjustedDate();
        } catch (ParseException e) {
            // Continua mesmo se a data de emissao nao puder ser convertida;
            // issueDate fica sem valor.
        }
        try {
            // An issuer name that fails to encode leaves issuer null rather than failing the
            // constructor.
            issuer = new X500Principal(crlIdentifier.getCrlIssuer().getEncoded());
        } catch (IOException e) {
            issuer = null;
        }
        crlNumber = crlIdentifier.getCrlNumber();
    }

    /**
     * Obtem o <i>CrlReference</i>.
     *
     * @param obj - Objeto.
     * @return CrlReference.
     */
    @SuppressWarnings("unused")
    private static CrlReference fromObject(Object obj) {
        // An existing CrlReference is returned as is and a CrlOcspRef is converted. A null
        // argument reaches obj.getClass() and throws NullPointerException, not the message below.
        if (obj instanceof CrlReference) {
            return (CrlReference) obj;
        } else if (obj instanceof CrlOcspRef) {
            return new CrlReference((CrlOcspRef) obj);
        }

        throw new IllegalArgumentException(
                CmsMessages.getCmsMessages().getString(
                        "excecao.signer.cades.instacia.desconhecida",
                        obj.getClass().toString())); //$NON-NLS-1$
    }

    /**
     * Obt&eacute;m o algoritmo utilizado para o c&aacute;lculo do hash.
     *
     * @return o algoritmo utilizado para o c&aacute;lculo do hash
     */
    @SuppressWarnings("unused")
    private AlgoritmoHash getHashAlgorithm() {
        return hashAlgorithm;
    }

    /**
     * Obt&eacute;m o valor do hash.
     *
     * @return o valor do hash.
     */
    @SuppressWarnings("unused")
    private byte[] getHashValue() {
        return hashValue;
    }

    /**
     * Obt&eacute;m a data do CRL.
     *
     * @return a data do CRL
     */
    @SuppressWarnings("unused")
    private Date getIssueDate() {
        return issueDate;
    }

    /**
     * Obt&eacute;m o emissor do CRL.
     *
     * @return emissor do CRL
     * @throws IOException
     *             caso haja problemas na codifica&ccedil;&atilde;o do nome.
     * @see X500Principal
     */
    @SuppressWarnings("unused")
    private X500Principal getIssuer() throws IOException {
        // Returns a new X500Principal built from the encoding, so callers do not share the field;
        // a null issuer throws here.
        return new X500Principal(issuer.getEncoded());
    }

    /**
     * Obt&eacute;m o n&uacute;mero do CRL.
     *
     * @return o n&uacute;mero do CRL
     */
    @SuppressWarnings("unused")
    private BigInteger getCrlNumber() {
        return crlNumber;
    }

    /**
     * Build a string representation of this object.
     *
     * @return String String representation.
     */
    @Override
    public final String toString() {
        // The hash is printed as uppercase hex; crlNumber is not included in this text.
        return this.getClass().getName() + " {\n" + "\tEmissor: " + this.issuer
                + "\n" + "\tData Emiss\u00e3o: " + this.issueDate + "\n" + "\tHash("
                + this.hashAlgorithm + "): "
                + X509Util.toHexString(this.hashValue).toUpperCase() + "\n"
                + "}";
    }

    /**
     * Calcula o HashCode da classe.
     *
     * @return - hashCode criado.
     */
    @Override
    public final int hashCode() {
        // Hashes the same five fields that equals compares, with hashValue taken by content.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((hashAlgorithm == null) ? 0 : hashAlgorithm.hashCode());
        result = prime * result
                + ((issueDate == null) ? 0 : issueDate.hashCode());
        result = prime * result + ((issuer == null) ? 0 : issuer.hashCode());
        result = prime * result
                + ((crlNumber == null) ? 0 : crlNumber.hashCode());
        result = prime * result + Arrays.hashCode(hashValue);
        return result;
    }

    /**
     * Verifica se o objeto passado como par&acirc;metro possui os mesmos
     * valores deste objeto.
     *
     * @param obj
     *            objeto a ser verificado.
     * @return true se os dois objetos possuem os mesmos valores.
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

        // The algorithms are compared by identity, not with equals.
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

        // The hash arrays are compared by content, not by reference.
        if (!Arrays.equals(hashValue, other.hashValue)) {
            return false;
        }

        return true;
    }
}

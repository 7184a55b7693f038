package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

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
 * Classe utilizada para armazenar as informações referentes a LCR utilizadas
 * como referência em uma assinatura.
 */
public final class CrlReferenceInfo {

	/**
	 * Algoritmo de hash criptográfico utilizado para calcular o hash da LCR.
	 */
	public final AlgoritmoHash algoritmoHash;

	/**
	 * Hash da LCR.
	 */
	public final byte[] hashLcr;

	/**
	 * Data de publicação da LCR.
	 */
	public Date dataPublicacao;

	/**
	 * Nome do emissor da LCR.
	 */
	public X500Principal emissor;

	/**
	 * Número da LCR.
	 */
	public final BigInteger numeroLcr;

	/**
	 * Construtor privado a partir de uma LCR.
	 * 
	 * @param lcr
	 *            {@link X509LCR}
	 * @param algoritmo
	 *            algoritmo de hash {@link AlgoritmoHash}
	 * @throws ExcecaoX509UtilCalcularHash
	 * @throws CRLException
	 */
	private CrlReferenceInfo(final X509LCR lcr,
			final AlgoritmoHash algoritmo)
			throws ExcecaoX509UtilCalcularHash, CRLException {

		this.algoritmoHash = algoritmo;
		// The hash covers the DER encoding of the whole CRL, computed with the given algorithm.
		this.hashLcr = X509Util.calcularHash(algoritmo, lcr.getX509crl().getEncoded());
		this.dataPublicacao = lcr.getDataPublicacao();
		this.emissor = lcr.getX509crl().getIssuerX500Principal();
		this.numeroLcr = lcr.getNumeroLCR();
	}

	/**
	 * Construtor a partir de uma referência {@link CrlOcspRef}. Utiliza a
	 * primeira LCR da referência.
	 * 
	 * @param ref
	 *            {@link CrlOcspRef}
	 */
	CrlReferenceInfo(final CrlOcspRef ref) {

		// Only the first CrlValidatedID is read and any others are ignored. An empty list throws
		// ArrayIndexOutOfBoundsException here.
		CrlValidatedID[] crlids = ref.getCrlids().getCrls();

		CrlValidatedID crlId = crlids[0];

		OtherHash crlHash = crlId.getCrlHash();
		// The stored hash and algorithm come from the reference as written. Nothing is recomputed
		// from an actual CRL.
		this.hashLcr = crlHash.getHashValue();
		this.algoritmoHash = AlgoritmoHash.getAlgoritmo(crlHash
				.getHashAlgorithm().getAlgorithm().getId());

		CrlIdentifier crlIdentifier = crlId.getCrlIdentifier();
		// If the issued time cannot be parsed, dataPublicacao stays null. This is why the field is
		// not final.
		try {
			this.dataPublicacao = crlIdentifier.getCrlIssuedTime()
					.getAdjustedDate();
		} catch (ParseException e) {
		}
		// If the issuer cannot be encoded, emissor is left null. equals and hashCode both accept
		// that.
		try {
			this.emissor = new X500Principal(crlIdentifier.getCrlIssuer()
					.getEncoded());
		} catch (IOException e) {
			this.emissor = null;
		}
		// This may be null when the identifier carries no CRL number. equals and hashCode treat
		// null as a value.
		this.numeroLcr = crlIdentifier.getCrlNumber();
	}

	/**
	 * Instancia a classe referente ao CrlReference.
	 * 
	 * @param objeto
	 *            objeto no formato {@link CrlOcspRef} referente ao CrlReference
	 * @return informações do CrlReference
	 * @throws IllegalArgumentException
	 *             caso a classe de origem não seja do tipo CrlOcspRef
	 */
	private static CrlReferenceInfo criarCrlReference(final Object objeto) {

		CrlReferenceInfo ret;
		if ((objeto instanceof CrlOcspRef)) {
			ret = new CrlReferenceInfo((CrlOcspRef) objeto);
		} else {
			// The message includes the rejected object's class name.
			throw new IllegalArgumentException(MensagensCadesBundle
					.getMensagensCades()
					.getString("excecao.signer.cades.instacia.desconhecida",
							new Object[] { objeto.getClass().toString() }));
		}
		return ret;
	}

	/**
	 * Retorna o algoritmo de hash presente na referência da LCR.
	 * 
	 * @return {@link AlgoritmoHash}
	 */
	private AlgoritmoHash getAlgoritmoHash() {

		return this.algoritmoHash;
	}

	/**
	 * Retorna o hash da LCR.
	 * 
	 * @return hash da LCR.
	 */
	private byte[] getHashLcr() {

		return this.hashLcr;
	}

	/**
	 * Retorna a data de publicação da LCR.
	 * 
	 * @return Date {@link Date}
	 */
	private Date getDataPublicacao() {

		return this.dataPublicacao;
	}

	/**
	 * Retorna o emissor da LCR.
	 * 
	 * @return X500Principal emissor
	 * @throws IOException
	 */
	private X500Principal getEmissor() throws IOException {

		// Returns a new principal rebuilt from the encoding, so callers do not get the stored
		// instance.
		return new X500Principal(this.emissor.getEncoded());
	}

	/**
	 * Retorna o número da LCR.
	 * 
	 * @return número da LCR.
	 */
	private BigInteger getNumeroLcr() {

		return this.numeroLcr;
	}

	/**
	 * Retorna a representação textual do objeto, com quebras de linha para
	 * facilitar a leitura dos dados.
	 * 
	 * @return {@link String} representação do objeto.
	 */
	@Override
	public final String toString() {

		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getName() + " {");
		builder.append("\n\tEmissor: " + this.emissor);
		builder.append("\n\tData Emissão: " + this.dataPublicacao);
		// The hash is printed as uppercase hex. numeroLcr is not part of the text.
		builder.append("\n\tHash(" + this.algoritmoHash + "): "
				+ X509Util.toHexString(this.hashLcr).toUpperCase());
		builder.append("\n}");
		return builder.toString();
	}

	/**
	 * Gera o valor de hash deste objeto.
	 * 
	 * @return int {@link CrlReferenceInfo#hashCode()}
	 */
	@Override
	public final int hashCode() {

		// Combines exactly the fields compared in equals, so equal objects get equal hash codes.
		// The hash array is hashed by content.
		int j = 1;
		j = 31
				* j
				+ (this.algoritmoHash == null ? 0 : this.algoritmoHash
						.hashCode());
		j = 31 * j
				+ (this.dataPublicacao == null ? 0 : this.dataPublicacao.hashCode());
		j = 31 * j + (this.emissor == null ? 0 : this.emissor.hashCode());
		j = 31 * j + (this.numeroLcr == null ? 0 : this.numeroLcr.hashCode());
		j = 31 * j + Arrays.hashCode(this.hashLcr);
		return j;
	}

	/**
	 * Determina se este {@link CrlReferenceInfo crlReference} é equivalente a outra instância.
	 * 
	 * @param obj
	 *            instância a ser comparada com o {@link CrlReferenceInfo crlReference}
	 * @return {@code true} se algoritmo, data de publicação, emissor, número
	 *         e hash da LCR forem iguais, caso contrário retorna {@code
	 *         false}.
	 */
	@Override
	public final boolean equals(final Object obj) {

		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CrlReferenceInfo other = (CrlReferenceInfo) obj;
		// Compared by reference, so two instances match only when they hold the same AlgoritmoHash
		// object.
		if (this.algoritmoHash != other.algoritmoHash)
			return false;
		if (this.dataPublicacao == null) {
			if (other.dataPublicacao != null)
				return false;
		} else if (!this.dataPublicacao.equals(other.dataPublicacao))
			return false;
		if (this.emissor == null) {
			if (other.emissor != null)
				return false;
		} else if (!this.emissor.equals(other.emissor))
			return false;
		if (this.numeroLcr == null) {
			if (other.numeroLcr != null)
				return false;
		} else if (!this.numeroLcr.equals(other.numeroLcr))
			return false;
		// The arrays are compared by content, not by reference.
		if (!Arrays.equals(this.hashLcr, other.hashLcr))
			return false;
		return true;
	}
}

package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/**
 * Estrutura <code>ATSHashIndexV3</code>: algoritmo de hash opcional seguido de
 * tres listagens de hashes, mantidas em hexadecimal.
 */
public final class AtsHashIndexV3 {

	public AlgoritmoHash algorithm;

	public List<String> dataHashes = new ArrayList<>();

	public List<String> signedHashes = new ArrayList<>();

	public List<String> otherHashes = new ArrayList<>();

	/**
	 * Construtor respons√°vel por obter a coleta de informa√ß√µes em estrutura
	 * <code>ATSHashIndexV3</code>
	 * 
	 */
	public AtsHashIndexV3(ASN1Sequence seq) {
		int offSet = 0;
		// A four-element sequence starts with the hash algorithm; with three, the lists begin at
		// index zero. For example, size 4 puts the three lists at indexes 1, 2 and 3, and size 3
		// puts them at 0, 1 and 2.
		offSet = seq.size() == 4 ? 1 : 0;
		if (offSet != 0) {
			// The algorithm is read from the OID that is the first element of that leading
			// sequence; with no leading sequence it stays null.
			this.algorithm = AlgoritmoHash.getAlgoritmo(((ASN1ObjectIdentifier) ((ASN1Sequence) seq
					.getObjectAt(0)).getObjectAt(0)).getId());
		}
		ASN1Sequence seq1;
		seq1 = (ASN1Sequence) seq.getObjectAt(offSet!=0?1:0);
		for  (int index=0;index<seq1.size();index++) {
			// Every entry must be an octet string and is kept as hex text; other element types
			// throw ClassCastException.
			this.dataHashes.add(X509Util.toHexString(((DEROctetString) seq1
					.getObjectAt(index)).getOctets()));
		}
		seq1 = (ASN1Sequence) seq.getObjectAt(offSet!=0?2:1);
		for  (int index=0;index<seq1.size();index++) {
			this.signedHashes.add(X509Util.toHexString(((DEROctetString) seq1
					.getObjectAt(index)).getOctets()));
		}
		seq1 = (ASN1Sequence) seq.getObjectAt(offSet!=0?3:2);
		for  (int index=0;index<seq1.size();index++) {
			this.otherHashes.add(X509Util.toHexString(((DEROctetString) seq1
					.getObjectAt(index)).getOctets()));
		}
	}

	/**
	 * Instancia√ß√£o do objeto localizado em um objeto.
	 * 
	 * @param obj
	 *            objeto contendo os dados referentes ao objeto.
	 * @return O objeto de uma estrutura definida segundo
	 *         <code>ATSHashIndexV3</code> nodo se encontra presente.
	 */
	static AtsHashIndexV3 getInstance(Object obj) {
		// Null gives null, and an already built instance is returned as is; anything other than an
		// ASN.1 sequence is rejected.
		if (obj == null) {
			return null;
		}
		if ( obj instanceof AtsHashIndexV3) {
			return (AtsHashIndexV3) obj;
		}
		if (obj instanceof ASN1Sequence) {
			return new AtsHashIndexV3((ASN1Sequence) obj);
		}
		throw new IllegalArgumentException(
				"unknown object in 'ATSHashIndexV3' factory : "
						+ obj.getClass().getName() + ".");
	}

	/**
	 * Obt√©m o algoritmo de hash utilizado
	 * 
	 * @return Algoritmo utilizado
	 */
	private AlgoritmoHash getAlgorithm() {
		return this.algorithm;
	}
	
	/**
	 * Retorna o hash dos dados
	 * 
	 * @return Hash dos dados.
	 */
	private List<String> getDataHashes() {
		return this.dataHashes;
	}

	/**
	 * Obt√©m vis√£o da listagem do hash do documento assinado
	 * 
	 * @return listagem dos dados assinados
	 */
	private List<String> getSignedHashes() {
		return this.signedHashes;
	}

	/**
	 * Obt√©m a listagem de outros hashs utilizados na gera√ß√£o da assinatura /
	 * anota√ß√£o do tempo.
	 * 
	 * @return listagem dos outros hashes.
	 */
	private List<String> getOtherHashes() {
		return this.otherHashes;
	}

}

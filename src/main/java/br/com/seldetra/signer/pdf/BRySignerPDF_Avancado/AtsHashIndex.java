/*
 * Parses an ATSHashIndexV3 sequence in the constructor, which does all the work; the factory and
 * getters are private. A four-element sequence carries the algorithm at position 0, and any other
 * size puts the three hash lists at positions 0 to 2.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/**
 * Índice de hashes (ATSHashIndexV3): algoritmo opcional seguido de três listas de hashes,
 * guardadas em hexadecimal.
 */
public final class AtsHashIndex   {

	/**
	 * Stays null when the sequence has no algorithm element.
	 */
	public  AlgoritmoHash algoritmo;
	
	/**
	 * Hex strings kept in the order they appear in the sequence, and likewise for the two lists
	 * below.
	 */
	public  List<String> documentHashes      = new ArrayList<String>();

	public  List<String> attributeHashes     = new ArrayList<String>();

	public  List<String> extraHashes         = new ArrayList<String>();

	
	public  AtsHashIndex( ASN1Sequence atsHashIndex ) {

		// Example: size 4 reads the lists at 1, 2 and 3; size 3 reads them at 0, 1 and 2.
		boolean hashAlgorithm =  atsHashIndex.size() == 4;
		
		// Sequence OID algoritmo: 

        if ( hashAlgorithm )
                
		this.algoritmo = AlgoritmoHash.getAlgoritmo(((ASN1ObjectIdentifier)
						((DERSequence)
					        atsHashIndex.getObjectAt(0)).getObjectAt(0)).getId());

		// The casts require DERSequence lists holding DEROctetString items; any other ASN.1 type
		// throws ClassCastException.
		DERSequence documentHashes =
				(DERSequence) atsHashIndex.getObjectAt(hashAlgorithm ? 1 : 0);
		
		for (int i=0; i<documentHashes.size(); i++) {

			this.documentHashes.add(X509Util.toHexString(((DEROctetString)
					documentHashes.getObjectAt(i)).getOctets()));
			
		}
		
		DERSequence attributeHashes =
				(DERSequence) atsHashIndex.getObjectAt(hashAlgorithm ? 2 : 1);
		
		for (int i=0; i<attributeHashes.size(); i++) {

			this.attributeHashes.add(X509Util.toHexString(((DEROctetString)
					attributeHashes.getObjectAt(i)).getOctets()));

	    }
		
		DERSequence extraHashes =
				(DERSequence) atsHashIndex.getObjectAt(hashAlgorithm ? 3 : 2);
		
		for (int i=0; i<extraHashes.size(); i++) {

			this.extraHashes.add(X509Util.toHexString(((DEROctetString)
					extraHashes.getObjectAt(i)).getOctets()));

	    }

	}

	
	/**
	 * null gives null, an existing instance is returned as is, an ASN1Sequence is parsed, and
	 * anything else throws IllegalArgumentException.
	 */
	private static AtsHashIndex getInstance(Object o) {
		if (o == null) {
			return null;
		}

		if (o instanceof AtsHashIndex) {
			return (AtsHashIndex) o;
		}

		if (o instanceof ASN1Sequence) {
			return new AtsHashIndex((ASN1Sequence) o);
		}

		throw new IllegalArgumentException(
				"unknown object in 'ATSHashIndexV3' factory : "
						+ o.getClass().getName() + ".");
	}

	
	private AlgoritmoHash getAlgoritmo() {
		return this.algoritmo;
	}

	private List<String> getDocumentHashes() {
		return this.documentHashes;
	}
	
	private List<String> getAttributeHashes() {
		return this.attributeHashes;
	}

	private List<String> getExtraHashes() {
		return this.extraHashes;
	}
}

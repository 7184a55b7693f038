/*
 * Parses a sequence of an algorithm identifier, a TimestampInfo at index 1 and an optional octet
 * string at index 2. Index 1 may already be a TimestampInfo or a sequence that TimestampInfo's
 * constructor parses; other types are rejected with a localized IllegalArgumentException.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public final class DigestInfoStructure
{
	public final AlgorithmIdentifier algorithm;
	public final TimestampInfo timestampInfo;
	/**
	 * Stays null when the sequence has only two elements.
	 */
	public ASN1OctetString optionalDigest;

	public DigestInfoStructure(ASN1Sequence sequence) {		
		algorithm = AlgorithmIdentifier.getInstance(sequence.getObjectAt(0));
		Object obj = sequence.getObjectAt(1);
		
		if (obj instanceof TimestampInfo) {
			timestampInfo=(TimestampInfo)obj;
		} else if (obj instanceof ASN1Sequence) {
    		timestampInfo = new TimestampInfo((ASN1Sequence)obj);
    	} else {
    		throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
    	}
		// Only index 2 is read here; elements past it are ignored.
		if(sequence.size() > 2){
			optionalDigest = ASN1OctetString.getInstance(sequence.getObjectAt(2));
		}
	}

	/**
	 * Returns an existing instance unchanged, parses sequences, and rejects every other type.
	 */
	private static DigestInfoStructure getInstance(Object obj) {
		if (obj instanceof DigestInfoStructure) {
			return (DigestInfoStructure)obj;
		} 
		else if (obj instanceof ASN1Sequence) {
			return new DigestInfoStructure((ASN1Sequence)obj);
		}
		throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
	}

	private AlgorithmIdentifier getAlgorithm() {
		return algorithm;
	}

	private TimestampInfo getTimestampInfo() {
		return timestampInfo;
	}

	private ASN1OctetString getOptionalDigest() {
		return optionalDigest;
	}

	
}

/*
 * Passes content bytes to the stream chain built by CadesSignedDataGenerator.open and completes
 * the SignedData encoding on close. close ends the content chain and EncapsulatedContentInfo,
 * writes the optional certificate and CRL sets, then the signer infos from generators and existing
 * signers, and finally closes SignedData and ContentInfo in nested order. It reads the generator's
 * lists through package-private accessors and records each generator's calculated digest in the
 * owner's digests map.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;

final class SignedDataOutputStream extends java.io.OutputStream {
	/**
	 * Tee chain from open; writes go here so that content reaches the eContent, the digests and
	 * the signer calculators together.
	 */
	private final OutputStream	delegate;

	private final ASN1ObjectIdentifier	contentOID;
	private final BERSequenceGenerator	contentInfoSequence;
	private final BERSequenceGenerator	signedDataSequence;
	private final BERSequenceGenerator	encapContentInfoSequence;

	private CadesSignedDataGenerator	owner;

	public SignedDataOutputStream(final CadesSignedDataGenerator owner, OutputStream outputStream,
			final ASN1ObjectIdentifier contentOID, final BERSequenceGenerator contentInfoSequence,
			final BERSequenceGenerator signedDataSequence,
			final BERSequenceGenerator encapContentInfoSequence) {
		this.owner = owner;
		this.delegate = outputStream;
		this.contentOID = contentOID;
		this.contentInfoSequence = contentInfoSequence;
		this.signedDataSequence = signedDataSequence;
		this.encapContentInfoSequence = encapContentInfoSequence;
	}

	@Override
	public final void write(final byte[] bytes) throws IOException {
		delegate.write(bytes);
	}

	@Override
	public final void write(final byte[] bytes, final int offset, final int length)
			throws IOException {
		delegate.write(bytes, offset, length);
	}

	@Override
	public final void write(final int value) throws IOException {
		delegate.write(value);
	}

	@Override
	public final void close() throws IOException {
		// Closing the delegate first ends the content chain before EncapsulatedContentInfo is
		// closed and digests are read.
		delegate.close();

		encapContentInfoSequence.close();

		// The map is cleared so it holds only values recorded during this close.
		owner.digests().clear();

		final BERSet certSet, crlSet;
		final ASN1EncodableVector dercertificates, dercrls;

		// Each set is written only when it is non-empty, as implicit [0] for certificates and
		// implicit [1] for CRLs.
		if (owner.certs().size() != 0) {
			dercertificates = new ASN1EncodableVector();

			final Iterator<?> iterator = owner.certs().iterator();
			ASN1Encodable encodable;
			while (iterator.hasNext()) {
				encodable = (ASN1Encodable) iterator.next();
				dercertificates.add(encodable);
			}

			certSet = new BERSet(dercertificates);
			signedDataSequence.getRawOutputStream().write(new BERTaggedObject(false, 0, certSet).getEncoded());
		}

		if (owner.crls().size() != 0) {
			dercrls = new ASN1EncodableVector();

			final Iterator<?> iterator = owner.crls().iterator();
			ASN1Encodable encodable;
			while (iterator.hasNext()) {
				encodable = (ASN1Encodable) iterator.next();
				dercrls.add(encodable);
			}

			crlSet = new BERSet(dercrls);
			signedDataSequence.getRawOutputStream().write(new BERTaggedObject(false, 1, crlSet).getEncoded());
		}

		final ASN1EncodableVector signerInfos = new ASN1EncodableVector();

		final Iterator<?> iterator = owner.pendingItems.iterator();
		MessageDigest digest;
		String dig = null;
		SignerInfoSupplier signerInfo = null;
		SignerInfoGenerator sigGen;
		SignerInformation signer;
		while (iterator.hasNext()) {
			iterator.next();

			// No digest or signer info source is attached to pending entries here.
			digest = null;

			final byte[] digestValue = digest.digest();
			owner.digests().put(dig, digestValue.clone());
			AlgorithmIdentifierFactory.emptyAlgorithmIdentifier();
			signerInfos.add(signerInfo.buildSignerInfo());
		}

		final Iterator<?> iterator2 = owner.signerGens().iterator();

		while (iterator2.hasNext()) {
			sigGen = (SignerInfoGenerator) iterator2.next();

			try {
				// Each generator's SignerInfo is produced for contentOID, and its digest is stored
				// under the algorithm's OID string. A CMSException becomes an IOException.
				signerInfos.add(sigGen.generate(contentOID));

				final byte[] calculatedDigest = sigGen.getCalculatedDigest();
				owner.digests().put(sigGen.getDigestAlgorithm().getAlgorithm().getId(),
						calculatedDigest);
			} catch (CMSException e) {
				throw new IOException("exception generating signers: " + e.getMessage(), e);
			}
		}

		// Existing signers are appended after the newly generated ones, unchanged.
		final Iterator<?> iterator3 = owner.signers().iterator();
		while (iterator3.hasNext()) {
			signer = (SignerInformation) iterator3.next();
			signerInfos.add(signer.toASN1Structure());
		}

		// The set is DER-encoded, which sorts its elements by encoding rather than keeping the
		// order gathered above.
		signedDataSequence.getRawOutputStream().write(new DERSet(signerInfos).getEncoded());

		// Sequences close innermost first, so each BER indefinite-length end marker lands in the
		// right place.
		signedDataSequence.close();
		contentInfoSequence.close();
	}
}

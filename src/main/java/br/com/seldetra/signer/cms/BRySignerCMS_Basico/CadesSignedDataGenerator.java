/*
 * Streams a CMS SignedData structure. open writes the ContentInfo and SignedData headers, the
 * version and the digest-algorithm set, then returns a SignedDataOutputStream for the caller's
 * content. Written bytes fan out to an optional encapsulated octet string, an optional caller
 * stream, each message digest and each signer generator's calculator. Closing that stream writes
 * certificates, CRLs and signer infos from the inherited lists exposed by the package-private
 * accessors, so open must come before any write, and close finishes the encoding.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.output.NullOutputStream;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.io.TeeOutputStream;

public final class CadesSignedDataGenerator extends CMSSignedDataStreamGenerator {
	/**
	 * open adds one placeholder digest algorithm per entry; the element values themselves are not
	 * inspected.
	 */
	final List<?> pendingItems = new ArrayList<Object>();

	/**
	 * Each MessageDigest here receives every content byte through wrapWithDigests in open.
	 */
	private final List<?> messageDigests = new ArrayList<Object>();

	private int bufferSize;

	/**
	 * Chooses the version from certs, crls and signers in a fixed order. A tag-3 cert or any
	 * tagged CRL gives 5, a tag-2 cert gives 4, a tag-1 cert or a version-3 signer gives 3,
	 * id-data content gives 1, and anything else gives 3. For example, untagged certs, no CRLs,
	 * only version-1 signers and id-data content give 1.
	 */
	private DERInteger signedDataVersion(ASN1ObjectIdentifier contentOID) {
		boolean hasX509DataV1 = false;
		boolean hasOtherAttrCert = false;
		boolean hasOtherObjectData = false;
		boolean hasAltX509Data = false;

		if (certs != null) {
			final Iterator<?> iterator = certs.iterator();
			Object iterated;
			while (iterator.hasNext()) {
				iterated = iterator.next();

				if (!(iterated instanceof ASN1TaggedObject))
					continue;
				final ASN1TaggedObject taggedObject = (ASN1TaggedObject) iterated;

				if (taggedObject.getTagNo() == 1)
					hasAltX509Data = true;
				else if (taggedObject.getTagNo() == 2)
					hasOtherObjectData = true;
				else if (taggedObject.getTagNo() == 3)
					hasOtherAttrCert = true;
			}
		}

		if (hasOtherAttrCert)
			return new DERInteger(5);

		// Any tagged entry in crls, such as those added by addCrl, forces version 5.
		if (crls != null) {
			final Iterator<?> iterator = crls.iterator();
			Object iterated;
			while (iterator.hasNext()) {
				iterated = iterator.next();

				if (iterated instanceof ASN1TaggedObject)
					hasX509DataV1 = true;

			}
		}

		if (hasX509DataV1)
			return new DERInteger(5);

		if (hasOtherObjectData)
			return new DERInteger(4);

		if (hasAltX509Data)
			return new DERInteger(3);

		if (hasVersion3Signer(_signers))
			return new DERInteger(3);

		if (CMSObjectIdentifiers.data.equals(contentOID))
			return new DERInteger(1);

		return new DERInteger(3);
	}

	/**
	 * Returns true at the first existing signer whose SignerInfo version is 3. An empty list gives
	 * false.
	 */
	private static boolean hasVersion3Signer(final List<?> _signers) {
		final Iterator<?> iterator = _signers.iterator();
		SignerInformation signerInformation;
		while (iterator.hasNext()) {
			signerInformation = (SignerInformation) iterator.next();

			final SignerInfo signerInfo = SignerInfo
					.getInstance(signerInformation.toASN1Structure());
			if (signerInfo.getVersion().getValue().intValue() == 3)
				return true;
		}

		return false;
	}

	private static ASN1Set toBerSet(final List<?> asn1Encodable) {
		final ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();

		final Iterator<?> iterator = asn1Encodable.iterator();
		ASN1Encodable encodable;
		while (iterator.hasNext()) {
			encodable = (ASN1Encodable) iterator.next();

			asn1EncodableVector.add(encodable);
		}

		return new BERSet(asn1EncodableVector);
	}

	/**
	 * Stores the pair as an implicitly tagged [1] object in crls, so the next open reports version
	 * 5 and close writes it inside the CRL set.
	 */
	public final void addCrl(final ASN1ObjectIdentifier objectIdentifier,
			final ASN1Encodable encodable) {
		crls.add(new DERTaggedObject(false, 1, new OidValuePair(objectIdentifier, encodable)));
	}

	@Override
	public final OutputStream open(final ASN1ObjectIdentifier contentOID,
			final OutputStream secondOutputStream, final boolean willUseEncapsulatedData,
			final OutputStream firstOutputStream) throws IOException {
		final BERSequenceGenerator contentInfoSequence = new BERSequenceGenerator(
				secondOutputStream);
		contentInfoSequence.addObject(CMSObjectIdentifiers.signedData);

		// SignedData is nested as an explicit [0] inside ContentInfo, which the CMS ContentInfo
		// layout requires.
		final BERSequenceGenerator signedDataSequence = new BERSequenceGenerator(
				contentInfoSequence.getRawOutputStream(), 0, true);

		signedDataSequence.addObject(signedDataVersion(contentOID));

		// allSigners records the algorithms already added, so each existing signer's and
		// counter-signer's digest algorithm appears once. For example, two SHA-256 signers add one
		// entry.
		final ASN1EncodableVector allSignerAlgs = new ASN1EncodableVector();
		final List<AlgorithmIdentifier> allSigners = new ArrayList<AlgorithmIdentifier>();

		final Iterator<?> _signersIterator = _signers.iterator();
		while (_signersIterator.hasNext()) {
			final SignerInformation signerInformation = (SignerInformation) _signersIterator.next();
			final AlgorithmIdentifier digestAlgorithmId = signerInformation.getDigestAlgorithmID();

			if (!allSigners.contains(digestAlgorithmId)) {
				allSigners.add(digestAlgorithmId);
				allSignerAlgs.add(digestAlgorithmId);
			}

			final Iterator<?> cSigners = signerInformation
					.getCounterSignatures().getSigners().iterator();
			while (cSigners.hasNext()) {
				final AlgorithmIdentifier id = ((SignerInformation) cSigners
						.next()).getDigestAlgorithmID();
				if (!allSigners.contains(id)) {
					allSigners.add(id);
					allSignerAlgs.add(id);
				}
			}
		}

		// Pending entries and signer generators are appended without that duplicate check, so they
		// can repeat an algorithm already listed.
		final Iterator<?> iterator = pendingItems.iterator();
		while (iterator.hasNext()) {
			iterator.next();

			allSignerAlgs.add(AlgorithmIdentifierFactory.emptyAlgorithmIdentifier());
		}

		final Iterator<?> iterator2 = signerGens.iterator();
		while (iterator2.hasNext()) {
			final SignerInfoGenerator signerInfoGenerator = (SignerInfoGenerator) iterator2.next();
			allSignerAlgs.add(signerInfoGenerator.getDigestAlgorithm());
		}

		// Writing the DER set's bytes to the raw stream places digestAlgorithms right after the
		// version.
		signedDataSequence.getRawOutputStream().write(new DERSet(allSignerAlgs).getEncoded());

		// EncapsulatedContentInfo is left open here; SignedDataOutputStream closes it after the
		// content has been written.
		BERSequenceGenerator contentInfoSequenceGenerator = new BERSequenceGenerator(
				signedDataSequence.getRawOutputStream());

		contentInfoSequenceGenerator.addObject(contentOID);

		OutputStream encapStream = null;
		// For encapsulated content, eContent is an explicit [0] BER octet string streamed in
		// chunks. Otherwise encapStream stays null and no eContent is written.
		if (willUseEncapsulatedData) {
			final OutputStream rawOutputStream = contentInfoSequenceGenerator.getRawOutputStream();
			final BEROctetStringGenerator octetStringGenerator = new BEROctetStringGenerator(
					rawOutputStream, 0, true);

			encapStream = octetStringGenerator.getOctetOutputStream();
		}

		// Wrapping order is the caller stream and eContent first, then each message digest, then
		// each signer calculator, so every written byte reaches all of them. If both first streams
		// are null, a NullOutputStream absorbs the bytes.
		OutputStream out = teeStreams(firstOutputStream, encapStream);
		out = wrapWithDigests(messageDigests, out);
		out = wrapWithCalculators(signerGens, out);

		return new SignedDataOutputStream(this, out, contentOID, contentInfoSequence,
				signedDataSequence, contentInfoSequenceGenerator);
	}

	/**
	 * BouncyCastle 1.50 keeps these generator fields protected; SignedDataOutputStream reads them here.
	 */
	@SuppressWarnings("rawtypes")
	Map digests() {
		return digests;
	}

	@SuppressWarnings("rawtypes")
	List certs() {
		return certs;
	}

	@SuppressWarnings("rawtypes")
	List crls() {
		return crls;
	}

	@SuppressWarnings("rawtypes")
	List signerGens() {
		return signerGens;
	}

	@SuppressWarnings("rawtypes")
	List signers() {
		return _signers;
	}

	private static OutputStream bufferedOctetStream(final OutputStream outputStream,
			final int size) throws IOException {
		final BEROctetStringGenerator octetStringGenerator = new BEROctetStringGenerator(
				outputStream, 0, true);

		if (size != 0) {
			return octetStringGenerator.getOctetOutputStream(new byte[size]);
		}
		return octetStringGenerator.getOctetOutputStream();
	}

	private static OutputStream nullSafeStream(final OutputStream outputStream) {
		if (outputStream == null)
			return new NullOutputStream();

		return outputStream;
	}

	/**
	 * Returns the non-null stream alone when the other is null, so chained calls add only real
	 * targets. For example, (null, x) returns x, and (null, null) returns a NullOutputStream.
	 */
	private static OutputStream teeStreams(final OutputStream stream1, final OutputStream stream2) {
		if (stream1 == null)
			return nullSafeStream(stream2);

		if (stream2 == null)
			return nullSafeStream(stream1);

		return new TeeOutputStream(stream1, stream2);
	}

	/**
	 * Each digest adds one tee layer, so n digests nest n TeeOutputStreams around the incoming
	 * stream.
	 */
	private static OutputStream wrapWithDigests(final Collection<?> messageDigests,
			OutputStream outputStream) {
		final Iterator<?> iterator = messageDigests.iterator();
		MessageDigest messageDigest;
		while (iterator.hasNext()) {
			messageDigest = (MessageDigest) iterator.next();
			outputStream = teeStreams(outputStream, new DigestOutputStream(messageDigest));
		}

		return outputStream;
	}

	/**
	 * Adds each signer generator's calculating stream; close later reads the result through
	 * getCalculatedDigest.
	 */
	private static OutputStream wrapWithCalculators(final Collection<?> signerGens,
			OutputStream outputStream) {
		final Iterator<?> iterator = signerGens.iterator();
		SignerInfoGenerator signerInfoGenerator;
		while (iterator.hasNext()) {
			signerInfoGenerator = (SignerInfoGenerator) iterator.next();
			outputStream = teeStreams(outputStream,
					signerInfoGenerator.getCalculatingOutputStream());
		}

		return outputStream;
	}
}

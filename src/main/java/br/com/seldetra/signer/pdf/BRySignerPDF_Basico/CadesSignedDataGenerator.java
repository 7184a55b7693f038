/*
 * Streams a CMS SignedData structure in two phases. open writes the ContentInfo header, the
 * computed version, the digest algorithm set and the start of the encapsulated content, then
 * returns a SignedDataOutputStream. Every byte written to that stream is teed to the caller's
 * stream, to the content octet string when encapsulating, and to each message digest and signer
 * calculator. Closing it ends the content and writes the certificates, CRLs and SignerInfo set
 * from the certs, crls, _signers, signerGens and digests state inherited from the parent
 * generator. Certificates, CRLs and signers must be added before open, and close must be called to
 * finish the encoding.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.output.NullOutputStream;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.io.TeeOutputStream;

/**
 * {@link CMSSignedDataStreamGenerator} que calcula a versão do SignedData a
 * partir dos certificados, CRLs e assinantes presentes, sendo 5 quando houver
 * certificados ou CRLs em outros formatos.
 */
public final class CadesSignedDataGenerator extends CMSSignedDataStreamGenerator {
	/**
	 * MessageDigest objects that open chains into the data stream; each one is updated with the
	 * content bytes.
	 */
	private final List<?> messageDigests = new ArrayList();
	/**
	 * open appends one empty algorithm identifier to the digest set for each entry here, whatever
	 * the entry holds.
	 */
	final List<?> extraAlgorithms = new ArrayList();
	private int sequenceNumber;

	/**
	 * Picks the SignedData version by fixed priority. A [3]-tagged certificate entry or any tagged
	 * CRL entry gives 5, and a [2]-tagged certificate gives 4. A [1]-tagged certificate, an
	 * existing version 3 signer or content other than id-data gives 3, and otherwise the result is
	 * 1. For example, certs holding one [1]-tagged object with plain-data content yields 3.
	 */
	private ASN1Integer computeVersion(final ASN1ObjectIdentifier contentOID) {
		boolean otherCert = false, pfxPdu = false, psPdu = false, attrCertV2 = false;

		// Certificate entries that are not ASN1TaggedObject leave every flag false, and tag
		// numbers other than 1, 2 and 3 are ignored.
		if (this.certs != null)
			for (final Object object : this.certs)
				if (object instanceof ASN1TaggedObject) {
					final ASN1TaggedObject tagged = (ASN1TaggedObject) object;
					if (tagged.getTagNo() == 1)
						otherCert = true;
					else if (tagged.getTagNo() == 2)
						attrCertV2 = true;
					else if (tagged.getTagNo() == 3)
						pfxPdu = true;
				}

		// Returns before the CRL scan, since nothing can raise the version above 5.
		if (pfxPdu)
			return new ASN1Integer(5);

		// One tagged CRL entry is enough, such as one added by addOtherRevocationInfo, so the scan
		// stops at the first.
		if (this.crls != null)
			for (final Object object : this.crls)
				if (object instanceof ASN1TaggedObject) {
					psPdu = true;
					break;
				}

		if (psPdu)
			return new ASN1Integer(5);

		if (attrCertV2)
			return new ASN1Integer(4);
		else if (otherCert)
			return new ASN1Integer(3);
		else if (CadesSignedDataGenerator.hasVersion3Signer(this._signers))
			return new ASN1Integer(3);
		else if (!CMSObjectIdentifiers.data.equals(contentOID))
			return new ASN1Integer(3);
		return new ASN1Integer(1);
	}

	/**
	 * Re-reads each existing signer's ASN.1 form and checks its version field; an empty list gives
	 * false.
	 */
	private static boolean hasVersion3Signer(final List<?> oSigners) {
		for (final SignerInformation signer : (List<SignerInformation>) oSigners) {
			final SignerInfo signerInfo = SignerInfo.getInstance(signer.toASN1Structure());
			if (signerInfo.getVersion().getValue().intValue() == 3)
				return true;
		}
		return false;
	}

	/**
	 * Stores the value as an implicit [1] tagged entry in the inherited CRL list. This makes
	 * computeVersion return 5, and the entry is written inside the CRL set on close.
	 */
	public final void addOtherRevocationInfo(final ASN1ObjectIdentifier oidCrl,
			final ASN1Encodable crl) {
		this.crls.add(new DERTaggedObject(false, 1, new OidValuePair(oidCrl, crl)));
	}

	@Override
	public final OutputStream open(final ASN1ObjectIdentifier contentOID, final OutputStream original,
			final boolean encapsulate, final OutputStream obStream) throws IOException {
		// Outer ContentInfo: a BER sequence whose contentType is signedData, written straight to
		// the caller's stream.
		final BERSequenceGenerator bERSequenceGenerator = new BERSequenceGenerator(original);
		bERSequenceGenerator.addObject(CMSObjectIdentifiers.signedData);

		// Explicit [0] content field holding the SignedData sequence. The version is computed
		// here, so certs, CRLs or signers added after open do not change it.
		final BERSequenceGenerator bERSequenceGenerator2 = new BERSequenceGenerator(bERSequenceGenerator.getRawOutputStream(), 0, true);
		bERSequenceGenerator2.addObject(this.computeVersion(contentOID));

		final ASN1EncodableVector digestAlgs = new ASN1EncodableVector();
		// Algorithms from existing signers and their countersigners are deduplicated through
		// AlgorithmIdentifier equality, keeping first-seen order.
		final List<AlgorithmIdentifier> seen = new ArrayList();
		for (final SignerInformation signer : (List<SignerInformation>) this._signers) {
			final AlgorithmIdentifier algorithmID = signer.getDigestAlgorithmID();
			if (!seen.contains(algorithmID)) {
				seen.add(algorithmID);
				digestAlgs.add(algorithmID);
			}

			final SignerInformationStore counterSignatures = signer.getCounterSignatures();
			for (final Iterator<SignerInformation> csIt = counterSignatures.getSigners()
					.iterator(); csIt.hasNext();) {
				final SignerInformation cSigner = csIt.next();

				final AlgorithmIdentifier cAlgID = cSigner.getDigestAlgorithmID();
				if (!seen.contains(cAlgID)) {
					seen.add(cAlgID);
					digestAlgs.add(cAlgID);
				}
			}
		}

		for (final Object element : this.extraAlgorithms)
			digestAlgs.add(DefaultAlgorithmIdentifiers.emptyAlgorithmIdentifier());

		// Digest algorithms of the signer generators are appended without the seen check.
		for (final SignerInfoGenerator sig : (List<SignerInfoGenerator>) this.signerGens)
			digestAlgs.add(sig.getDigestAlgorithm());

		// Written as a DER set onto the raw SignedData stream, so the elements are encoded in DER
		// order, not insertion order.
		bERSequenceGenerator2.getRawOutputStream().write(new DERSet(digestAlgs).getEncoded());

		// EncapsulatedContentInfo sequence; it stays open until SignedDataOutputStream.close
		// closes it.
		final BERSequenceGenerator eiGen = new BERSequenceGenerator(
				bERSequenceGenerator2.getRawOutputStream());
		eiGen.addObject(contentOID);

		OutputStream octetStream;
		// Encapsulated content goes into an explicit [0] BER octet string. When encapsulate is
		// false the signature is detached, and content bytes reach only obStream and the digest
		// calculators.
		if (encapsulate) {
			final OutputStream octetOutputStream = eiGen.getRawOutputStream();
			octetStream = CadesSignedDataGenerator.newOctetStream(octetOutputStream, 0);
		} else
			octetStream = null;

		// Builds the fan-out chain innermost first: the caller stream and octet stream, then each
		// message digest, then each signer calculator. With obStream null, no encapsulation, no
		// message digests and one signer generator, the result is a tee of a NullOutputStream and
		// that signer's calculating stream.
		OutputStream out = CadesSignedDataGenerator.teeStreams(obStream, octetStream);
		out = CadesSignedDataGenerator.wrapWithDigests(this.messageDigests, out);
		out = CadesSignedDataGenerator.wrapWithCalculators(this.signerGens, out);

		// The three sequence generators are handed over so that close can finish them in nesting
		// order.
		return new SignedDataOutputStream(this, out, contentOID, bERSequenceGenerator,
				bERSequenceGenerator2, eiGen);
	}

	/**
	 * The BERSet keeps list order; it is used for the certificate and CRL sets.
	 */
	private static ASN1Set toAsn1Set(final List<?> list) {
		final ASN1EncodableVector v = new ASN1EncodableVector();
		for (final ASN1Encodable ob : (List<ASN1Encodable>) list)
			v.add(ob);
		return new BERSet(v);
	}

	/**
	 * A cFactor of 0 uses the generator's default buffer, and any other value sets the buffer size
	 * in bytes.
	 */
	private static OutputStream newOctetStream(final OutputStream original, final int cFactor)
			throws IOException {
		final BEROctetStringGenerator octetStringGen = new BEROctetStringGenerator(original,
				0, true);
		if (cFactor != 0)
			return octetStringGen.getOctetOutputStream(new byte[cFactor]);
		return octetStringGen.getOctetOutputStream();
	}

	/**
	 * A null on either side collapses to the other stream, and two nulls give a NullOutputStream,
	 * so the result is never null.
	 */
	private static OutputStream teeStreams(final OutputStream obStream1,
			final OutputStream obStream2) {
		if (obStream1 == null)
			return CadesSignedDataGenerator.nullSafeStream(obStream2);
		else if (obStream2 == null)
			return CadesSignedDataGenerator.nullSafeStream(obStream1);
		return new TeeOutputStream(obStream1, obStream2);
	}

	/**
	 * Each digest wraps the stream built so far, so every digest sees the same bytes as the
	 * streams already in the chain.
	 */
	private static OutputStream wrapWithDigests(final Collection<?> digestGenerators,
			OutputStream out) {
		for (final MessageDigest md : (Collection<MessageDigest>) digestGenerators)
			out = CadesSignedDataGenerator.teeStreams(out, new MessageDigestOutputStream(md));
		return out;
	}

	private static OutputStream wrapWithCalculators(final Collection<?> signerGens,
			OutputStream out) {
		for (final SignerInfoGenerator sGen : (Collection<SignerInfoGenerator>) signerGens)
			out = CadesSignedDataGenerator.teeStreams(out, sGen.getCalculatingOutputStream());
		return out;
	}

	private static OutputStream nullSafeStream(final OutputStream obStream) {
		if (obStream != null)
			return obStream;
		return new NullOutputStream();
	}

	/**
	 * Fluxo devolvido por {@link #open}; ao ser fechado grava os certificados,
	 * as CRLs e os SignerInfos do SignedData.
	 */
	static final class SignedDataOutputStream extends OutputStream {
		/**
		 * Head of the fan-out chain built by open; every write goes only here.
		 */
		private final OutputStream dataStream;
		private final ASN1ObjectIdentifier contentOID;

		/**
		 * Generators for the ContentInfo, SignedData and EncapsulatedContentInfo sequences, closed
		 * in close from innermost to outermost.
		 */
		private final BERSequenceGenerator OuterGen;
		private final BERSequenceGenerator digGen;
		private final BERSequenceGenerator eiGen;

		private CadesSignedDataGenerator owner;

		public SignedDataOutputStream(final CadesSignedDataGenerator owner, final OutputStream dataStream,
				final ASN1ObjectIdentifier contentOID, final BERSequenceGenerator SigGen,
				final BERSequenceGenerator digGen, final BERSequenceGenerator eiGen) {
			this.owner = owner;
			this.dataStream = dataStream;
			this.contentOID = contentOID;
			this.OuterGen = SigGen;
			this.digGen = digGen;
			this.eiGen = eiGen;
		}

		/**
		 * The order of steps matters. Closing dataStream first ends the octet string and finishes
		 * every signer calculator, which sigGen.generate needs. Closing eiGen then ends the
		 * content info before the optional [0] certificates and [1] CRLs. The SignerInfo set must
		 * come last, before the SignedData and ContentInfo sequences close.
		 */
		@Override
		public final void close() throws IOException {
			this.dataStream.close();
			this.eiGen.close();
			// Cleared so that digests ends up holding only the values recorded for this stream's
			// signer generators.
			this.owner.digests.clear();

			// Each field is left out entirely when its list is empty; both use implicit tags over
			// BER sets.
			if (this.owner.certs.size() != 0) {
				final ASN1Set certSet = CadesSignedDataGenerator.toAsn1Set(this.owner.certs);
				this.digGen.getRawOutputStream().write(new BERTaggedObject(false, 0, certSet).getEncoded());
			}

			if (this.owner.crls.size() != 0) {
				final ASN1Set crlSet = CadesSignedDataGenerator.toAsn1Set(this.owner.crls);
				this.digGen.getRawOutputStream().write(new BERTaggedObject(false, 1, crlSet).getEncoded());
			}

			final ASN1EncodableVector signerInfos = new ASN1EncodableVector();

			for (final Object element : this.owner.extraAlgorithms) {
				final MessageDigest dig = null;
				final byte[] hash = dig.digest();
				this.owner.digests.put(null, hash.clone());

				DefaultAlgorithmIdentifiers.emptyAlgorithmIdentifier();

				signerInfos.add(((SignerInfoSource) null).getSignerInfo());
			}

			// Each generated SignerInfo has its calculated digest recorded under the digest
			// algorithm's OID string. If two generators share an algorithm, only the last digest
			// remains.
			for (final SignerInfoGenerator sigGen : (List<SignerInfoGenerator>) this.owner.signerGens) {
				try {
					signerInfos.add(sigGen.generate(this.contentOID));
					final byte[] calculatedDigest = sigGen.getCalculatedDigest();
					this.owner.digests.put(sigGen.getDigestAlgorithm().getAlgorithm().getId(),
							calculatedDigest);
				} catch (final CMSException e) {
					throw new IOException(
							"exception generating signers: " + e.getMessage(), e);
				}
			}

			// Previously built signers are appended unchanged, after the newly generated ones.
			for (final SignerInformation signer : (List<SignerInformation>) this.owner._signers)
				signerInfos.add(signer.toASN1Structure());

			// Written as DER, so the SignerInfos are ordered by encoding, not by the order of the
			// loops above.
			this.digGen.getRawOutputStream().write(new DERSet(signerInfos).getEncoded());
			this.digGen.close();
			this.OuterGen.close();
		}

		@Override
		public final void write(final byte[] bytes) throws IOException {
			this.dataStream.write(bytes);
		}

		@Override
		public final void write(final byte[] bytes, final int off, final int len)
				throws IOException {
			this.dataStream.write(bytes, off, len);
		}

		@Override
		public final void write(final int b) throws IOException {
			this.dataStream.write(b);
		}
	}
}

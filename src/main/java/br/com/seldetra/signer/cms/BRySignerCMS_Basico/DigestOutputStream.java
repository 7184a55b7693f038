/*
 * Output stream that feeds every written byte into a MessageDigest and stores nothing, so it
 * serves as one branch of the tee chain in CadesSignedDataGenerator.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

public final class DigestOutputStream extends OutputStream {
	private final MessageDigest digest;

	DigestOutputStream(MessageDigest digest) {
		this.digest = digest;
	}

	@Override
	public final void write(byte[] buf, int off, int len) throws IOException {
		digest.update(buf, off, len);
	}

	@Override
	public final void write(int b) throws IOException {
		digest.update((byte) b);
	}
}

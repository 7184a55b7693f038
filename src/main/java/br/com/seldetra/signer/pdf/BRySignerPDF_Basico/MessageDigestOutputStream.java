/*
 * Discards written bytes after feeding them into the MessageDigest. Nothing is forwarded and
 * closing does not finish the digest, so its value is read from the MessageDigest itself.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * OutputStream que apenas atualiza o {@link MessageDigest} com os bytes
 * escritos.
 */
public final class MessageDigestOutputStream extends OutputStream {

	private final MessageDigest digest;

	MessageDigestOutputStream(final MessageDigest digest) {
		this.digest = digest;
	}

	@Override
	public final void write(final byte[] buf, final int off, final int len) throws IOException {
		this.digest.update(buf, off, len);
	}

	@Override
	public final void write(final int b) throws IOException {
		this.digest.update((byte) b);
	}
}

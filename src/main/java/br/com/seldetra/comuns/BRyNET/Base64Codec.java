/*
 * Declares Base64 encoding of bytes, and decoding of bytes or strings, with each method writing
 * its result to the given output stream.
 */
package br.com.seldetra.comuns.BRyNET;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface de codificação de dados no padrão Base64.
 *
 */
public interface Base64Codec {
	int encodeBytes(final byte[] data, final int length, final OutputStream out) throws IOException;

	int decodeBytes(final byte[] indata, final int start, final int length, final OutputStream out)
			throws IOException;

	int decodeString(final String s, final OutputStream out) throws IOException;
}

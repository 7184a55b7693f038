/*
 * Converts document contents between text and bytes in Base64 and hex. decodificar dispatches on
 * FormatoDadosEnum to the list decoders; the other methods decode single strings or encode byte
 * arrays and streams back to text. Each conversion failure becomes a HubException with status 400,
 * using a message key per direction and format. The list methods stop at the first bad entry and
 * drop everything built so far.
 */
package br.com.seldetra.hub.util;

import br.com.seldetra.hub.enums.FormatoDadosEnum;
import br.com.seldetra.hub.exception.HubException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.springframework.http.HttpStatus;

public class EncoderUtil {
	
	/**
	 * Returns null for any format other than BASE64 or HEXA. A null formato throws
	 * NullPointerException from equals.
	 */
	public static List<byte[]> decodificar(final List<String> conteudos, final FormatoDadosEnum formato) {
		
		List<byte[]> conteudosDecode = null;
		
		if (formato.equals(FormatoDadosEnum.BASE64)) {
			conteudosDecode = decodificarBase64(conteudos);
		} else if (formato.equals(FormatoDadosEnum.HEXA)) {
			conteudosDecode = decodificarHexa(conteudos);
		}
		
		return conteudosDecode;
		
	}
	
	
	/**
	 * The output keeps input order, one array per string. A null list fails with
	 * NullPointerException in the for-each. Example: "AQI=" decodes to the bytes 1 and 2.
	 */
	public static List<byte[]> decodificarBase64(final List<String> conteudos) {
		final List<byte[]> conteudosBytes = new ArrayList<>();
		byte[] doc = null;
		for (final String conteudo : conteudos) {
			doc = null;
			try {
				doc = Base64.decode(conteudo);
			} catch (final Exception e) {
				throw new HubException("excecao.hub.decodificar.base64", HttpStatus.BAD_REQUEST);
			}
			
			conteudosBytes.add(doc);
		}
		return conteudosBytes;
	}
	
	/**
	 * Single-value form of the list decoder, using the same message key on failure.
	 */
	public static byte[] decodificarBase64(final String conteudo) {
		byte[] doc = null;
		try {
			doc = Base64.decode(conteudo);
		} catch (final Exception e) {
			throw new HubException("excecao.hub.decodificar.base64", HttpStatus.BAD_REQUEST);
		}
		return doc;
	}
	

	/**
	 * The hex text is turned into bytes with the platform default charset before decoding; hex
	 * digits are ASCII, so that charset only matters if it does not keep ASCII. Example: "0a1f"
	 * yields the bytes 10 and 31.
	 */
	public static List<byte[]> decodificarHexa(final List<String> conteudos) {
		final List<byte[]> conteudosBytes = new ArrayList<>();
		byte[] doc = null;
		for (final String conteudo : conteudos) {
			doc = null;
			try {
				final byte[] docCodificado = conteudo.getBytes();
				doc = Hex.decode(docCodificado);
			} catch (final Exception e) {
				throw new HubException("excecao.hub.decodificar.hexa", HttpStatus.BAD_REQUEST);
			}
			
			conteudosBytes.add(doc);
		}
		return conteudosBytes;
	}
	
	public static byte[] decodificarHexa(final String conteudo ) {
		byte[] doc = null;
		try {
			final byte[] docCodificado = conteudo.getBytes();
			doc = Hex.decode(docCodificado);
		} catch (final Exception e) {
			throw new HubException("excecao.hub.decodificar.hexa", HttpStatus.BAD_REQUEST);
		}
		return doc;
	}
	
	
	/**
	 * Callers must handle the declared IOException, although any failure inside the loop is caught
	 * and rethrown as a HubException. Example: the bytes 1 and 2 encode to "AQI=".
	 */
	public static List<String> codificarBytesBase64(final List<byte[]> conteudos) throws FileNotFoundException, IOException {
		final List<String> conteudosString = new ArrayList<>();
		String conteudostring = null;

		for (final byte[] conteudo : conteudos) {
			conteudostring = null;
			try {
				conteudostring = Base64.toBase64String(conteudo);
			} catch (final Exception e) {
				throw new HubException("excecao.hub.codificar.base64", HttpStatus.BAD_REQUEST);
			}
			conteudosString.add(conteudostring);
		}
		return conteudosString;
	}
	
	/**
	 * IOUtils.toByteArray reads each stream to its end, so a stream cannot be read again
	 * afterwards, and none is closed here. A read failure surfaces as a 400 HubException, not as
	 * an IOException.
	 */
	public static List<String> codificarInputStreamBase64(List<InputStream> conteudos) throws IOException {
		final List<String> conteudosString = new ArrayList<>();
		String conteudostring = null;
		for (InputStream conteudo : conteudos) {
			conteudostring = null;
			try {
				conteudostring = Base64.toBase64String(IOUtils.toByteArray(conteudo));
			} catch (final Exception e) {
				throw new HubException("excecao.hub.codificar.base64", HttpStatus.BAD_REQUEST);

			}
			conteudosString.add(conteudostring);
		}
		return conteudosString;
	}
	
	/**
	 * Produces lowercase hex, two characters per byte: the bytes 10 and 31 give "0a1f".
	 */
	public static List<String> codificarInputStreamHex(final List<InputStream> conteudos) throws IOException {
		final List<String> conteudosString = new ArrayList<>();
		String conteudostring = null;
		for (final InputStream conteudo : conteudos) {
			conteudostring = null;
			try {
				final byte[] docCodificado = org.apache.commons.io.IOUtils.toByteArray(conteudo);
				conteudostring = new String(Hex.encode(docCodificado));
			} catch (final Exception e) {
				throw new HubException("excecao.hub.codificar.hexa", HttpStatus.BAD_REQUEST);
			}
			conteudosString.add(conteudostring);
		}
		return conteudosString;
	}

	/**
	 * Same encoding as the stream version, but it works on byte arrays already in memory and
	 * declares no checked exception.
	 */
	public static List<String> codificarBytesHex(final List<byte[]> documentos) {
		final List<String> documentosString = new ArrayList<>();
		String conteudostring = null;
		for (final byte[] documento : documentos) {
			conteudostring = null;
			try {
				conteudostring = new String(Hex.encode(documento));
			} catch (final Exception e) {
				throw new HubException("excecao.hub.codificar.hexa", HttpStatus.BAD_REQUEST);
			}
			documentosString.add(conteudostring);
		}
		return documentosString;
	}
}

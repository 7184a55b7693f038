package br.com.seldetra.comuns.BRyNET;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementação da interface Base64Codec.
 * 
 *
 */
public final class Base64Coder implements Base64Codec{

	private static final int VALUE_ONE = 1;
	private static final int VALUE_TWO = 2;
	private static final int VALUE_THREE = 3;
	private static final int VALUE_FOUR = 4;
	private static final int VALUE_SIX = 6;
	private static final int VALUE_128 = 128;

	/**
	 * Standard Base64 alphabet. A character's index, 0 to 63, is its 6-bit code.
	 */
	private static final byte[] ALPHABET = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
        'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y',
        'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',
        'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4',
        '5', '6', '7', '8', '9', '+', '/'};

	private byte PAD = '=';

	/**
	 * Indexed by character code, so only codes below 128 can be looked up. Characters not in
	 * ALPHABET map to 0.
	 */
	private byte[] DECODE_TABLE = new byte[VALUE_128];

	public Base64Coder() {
		super();
		/* Iniciliza a tabela DECODE_TABLE. */
		initDecodeTable();
	}

	@Override
	public final int encodeBytes(final byte[] data, final int length, final OutputStream out) throws IOException {

		// A negative length gives a negative remainder, which ends in the IOException of the
		// default branch.
		int remainder = length % VALUE_THREE;
        int end = length - remainder;

        // Each 3 input bytes become 4 characters. For example, "Man" (77, 97, 110) gives indexes
        // 19, 22, 5, 46, which is "TWFu".
        for (int i = 0; i < end; i += 3)
        {
            int v0 = data[i] & 0xff;
            int v1 = data[i + 1] & 0xff;
            int v2 = data[i + 2] & 0xff;

            out.write(ALPHABET[(v0 >>> 2) & 0x3f]);
            out.write(ALPHABET[((v0 << 4) | (v1 >>> 4)) & 0x3f]);
            out.write(ALPHABET[((v1 << 2) | (v2 >>> 6)) & 0x3f]);
            out.write(ALPHABET[v2 & 0x3f]);
        }

        switch (remainder)
        {
        case 0:
            break;
        case 1:
        	encodeSingleTail(data, end, out, 0);
            break;
        case 2:
        	encodePairTail(data, end, out, 0);
            break;
        default:
            throw new IOException();

        }

        // Counts characters written, padding included. For length 5: (3 / 3) * 4 + 4 = 8.
        return (end / 3) * 4 + (remainder == 0 ? 0 : 4);
	}

	/**
	 * Codifica grupos incompletos de 1 byte em Base64.
	 * @param data dados a serem codificados em base64.
	 * @param offset deslocamento inicial em 'data' para leitura de dados.
	 * @param out stream de saída para dados codificados em Base64.
	 * @param i deslocamento adicional somado a offset.
	 * @throws IOException em falhas ao gravar em out.
	 */
	private void encodeSingleTail(byte[] data, int offset, OutputStream out, int i) throws IOException {
		// One trailing byte yields two characters and two pads, so "M" becomes "TQ==".
		int b0 = data[offset + i] & 0xff;
		int one = (b0 >>> VALUE_TWO) & 0x3f;
		int two = (b0 << VALUE_FOUR) & 0x3f;

		out.write(ALPHABET[one]);
		out.write(ALPHABET[two]);
		out.write(PAD);
		out.write(PAD);
	}

	/**
     * Codifica grupos incompletos de 2 bytes em Base64.
     * @param data dados a serem codificados em base64.
     * @param offset deslocamento inicial em 'data' para leitura de dados.
     * @param out stream de saída para dados codificados em Base64.
     * @param i deslocamento adicional somado a offset.
     * @throws IOException em falhas ao gravar em out.
     */
	private void encodePairTail(byte[] data, int offset, OutputStream out, int i) throws IOException {
		// Two trailing bytes yield three characters and one pad, so "Ma" becomes "TWE=".
		int b0 = data[offset + i] & 0xff;
        int b1 = data[offset + i + 1] & 0xff;
        int one = (b0 >>> VALUE_TWO) & 0x3f;
        int two = ((b0 << VALUE_FOUR) | (b1 >>> VALUE_FOUR)) & 0x3f;
        int three = (b1 << VALUE_TWO) & 0x3f;

        out.write(ALPHABET[one]);
        out.write(ALPHABET[two]);
        out.write(ALPHABET[three]);
        out.write(PAD);
	}

	@Override
	public final int decodeBytes(final byte[] indata, final int start, final int length, final OutputStream out) throws IOException {
		/* Ignora os espaços em branco no final dos dados. */
        int count = 0;
        int len = start + length;
        // Trailing whitespace is trimmed first, so the last four remaining bytes form the final
        // group, padding included.
        while (len > start && isWhitespace((char) indata[len - 1]))
        	len--;

        int quadruplesEnd = len - 4;

        /* Descodifica em grupos de 4 bytes. */
        for (int i = skipWhitespaceBytes(indata, start, quadruplesEnd); i < quadruplesEnd;
                i = skipWhitespaceBytes(indata, i, quadruplesEnd))
        {
            // Whitespace between characters of a group is skipped. Bytes above 127 are negative in
            // Java and fail the table lookup.
            int d0 = DECODE_TABLE[indata[i++]];
            i = skipWhitespaceBytes(indata, i, quadruplesEnd);

            int d1 = DECODE_TABLE[indata[i++]];
            i = skipWhitespaceBytes(indata, i, quadruplesEnd);

            int d2 = DECODE_TABLE[indata[i++]];
            i = skipWhitespaceBytes(indata, i, quadruplesEnd);

            int d3 = DECODE_TABLE[indata[i++]];

            // write(int) keeps only the low 8 bits, so bits shifted above them are dropped.
            out.write((d0 << VALUE_TWO) | (d1 >> VALUE_FOUR));
            out.write((d1 << VALUE_FOUR) | (d2 >> VALUE_TWO));
            out.write((d2 << VALUE_SIX) | d3);

            count += 3;
        }

        // The final group is read as is, without skipping inner whitespace. Input with fewer than
        // four characters fails here with an index exception.
        count += decodeQuad(
        		out,
                (char) indata[len - 4],
                (char) indata[len - 3],
                (char) indata[len - 2],
                (char) indata[len - 1]);

        return count;
	}

	@Override
	public final int decodeString(final String s, final OutputStream out) throws IOException {
		/* Ignora os espaços em branco no final da string. */
        int count = 0;
        // Same scheme as decodeBytes. Characters with codes of 128 and above fail the table
        // lookup.
        int len = s.length();
        while (len > 0 && isWhitespace(s.charAt(len - 1)))
            len--;

        int quadruplesEnd = len - 4;

        /* Descodifica em grupos de 4 bytes. */
        for (int i = skipWhitespaceString(s, 0, quadruplesEnd); i < quadruplesEnd;
                i = skipWhitespaceString(s, i, quadruplesEnd))
        {
            int d0 = DECODE_TABLE[s.charAt(i++)];
            i = skipWhitespaceString(s, i, quadruplesEnd);

            int d1 = DECODE_TABLE[s.charAt(i++)];
            i = skipWhitespaceString(s, i, quadruplesEnd);

            int d2 = DECODE_TABLE[s.charAt(i++)];
            i = skipWhitespaceString(s, i, quadruplesEnd);

            int d3 = DECODE_TABLE[s.charAt(i++)];

            out.write((d0 << VALUE_TWO) | (d1 >> VALUE_FOUR));
            out.write((d1 << VALUE_FOUR) | (d2 >> VALUE_TWO));
            out.write((d2 << VALUE_SIX) | d3);

            count += 3;
        }

        // An empty or all-whitespace string reaches charAt with a negative index and throws
        // StringIndexOutOfBoundsException.
        count += decodeQuad(out,
                s.charAt(len - 4),
                s.charAt(len - 3),
                s.charAt(len - 2),
                s.charAt(len - 1));

        return count;
	}

	/**
     * Cria a tabela de decodificação de dados binários.
     */
	private void initDecodeTable() {
		// Fills only the 64 alphabet entries. PAD and every other code keep 0.
		for (int i = 0; i < ALPHABET.length; i++)
			DECODE_TABLE[ALPHABET[i]] = (byte) i;
	}

	/**
	 * Verifica se um caractere fornecido é um espaço em branco.
	 * 
	 * @param ch
	 *            Caractere para verificação.
	 * @return Boolean indicando se o caractere fornecido é um espaço em branco
	 *         ou não.
	 */
	private static boolean isWhitespace(char ch) {
		// Only these four characters count as whitespace. Everything else is looked up as data.
		return ch == '\n' || ch == '\r' || ch == '\t' || ch == ' ';
	}

	
	/**
	 * Método auxiliar para pular espaços em branco em dados binários.
	 * 
	 * @param ba
	 *            Dados binários.
	 * @param i
	 *            Índice de início (inclusivo).
	 * @param end
	 *            End index (exclusivo).
	 * @return Novo índice início (inclusivo).
	 */
	private static int skipWhitespaceBytes(byte[] ba, int i, int end) {
		while (i < end && isWhitespace((char) ba[i]))
			i++;
		return i;
	}

	/**
	 * Método auxiliar para pular espaços em branco em uma string.
	 * 
	 * @param s
	 *            String a ser percorrida.
	 * @param i
	 *            Índice de início (inclusivo).
	 * @param end
	 *            End index (exlusivo).
	 * @return Novo índice início (inclusivo).
	 */
	private static int skipWhitespaceString(String s, int i, int end) {
		while (i < end && isWhitespace(s.charAt(i)))
			i++;
		return i;
	}
	
	/**
	 * Decodifica padrões de 4 caracteres/bytes.
	 * 
	 * @param out
	 *            Stream dos dados decodificados.
	 * @param d0
	 *            Primeiro byte ou caractere.
	 * @param d1
	 *            Segundo byte ou caractere.
	 * @param d2
	 *            Terceiro byte ou caractere
	 * @param d3
	 *            Quarto byte ou caractere.
	 * @return Número de bytes decodificados.
	 * @throws IOException
	 *             Em caso de erro de manipulação da stream.
	 */
	private int decodeQuad(final OutputStream out, final char d0, final char d1, final char d2, final char d3) throws IOException
	{
		// A pad in the third position means one byte, in the fourth two bytes. The third is
		// checked first, so "TQ==" yields one byte.
		if (d2 == PAD)
		{
			out.write((DECODE_TABLE[d0] << 2) | (DECODE_TABLE[d1] >> 4));
			return 1;
		}
		else if (d3 == PAD)
		{
			int b0 = DECODE_TABLE[d0];
			int b1 = DECODE_TABLE[d1];
			int b2 = DECODE_TABLE[d2];

			out.write((b0 << VALUE_TWO) | (b1 >> VALUE_FOUR));
			out.write((b1 << VALUE_FOUR) | (b2 >> VALUE_TWO));

			return 2;
		}
		else
		{
			int b0 = DECODE_TABLE[d0];
			int b1 = DECODE_TABLE[d1];
			int b2 = DECODE_TABLE[d2];
			int b3 = DECODE_TABLE[d3];

			out.write((b0 << VALUE_TWO) | (b1 >> VALUE_FOUR));
			out.write((b1 << VALUE_FOUR) | (b2 >> VALUE_TWO));
			out.write((b2 << VALUE_SIX) | b3);

			return 3;
		}
	}
}

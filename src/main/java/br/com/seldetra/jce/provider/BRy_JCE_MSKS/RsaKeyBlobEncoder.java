package br.com.seldetra.jce.provider.BRy_JCE_MSKS;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Classe responsável por converter uma chave privada RSA para o formato de blob do MS Crypto API,
 * invertendo a ordem dos bytes de seus componentes.
 *
 */
public final class RsaKeyBlobEncoder {

	/*
	 * //* bType
	 * 
	 * PRIVATEKEYBLOB (0x07)
	 * 
	 * //* bVersion (0x02)
	 * 
	 * //* reserved (WORD = 0x0000)
	 * 
	 * //* aiKeyAlg (ALG_ID = CALG_RSA_KEYX)
	 * 
	 * //* magic (DWORD)
	 * 
	 * //* bitlen (DWORD)
	 * 
	 * //* pubexp (DWORD)
	 * 
	 * //* modulus (LONGBLOB)
	 * 
	 * //* prime1 [publexp/2] (LONGBLOB)
	 * 
	 * //* prime2 [publexp/2] (LONGBLOB)
	 * 
	 * //* exponent1 [publexp/2] (LONGBLOB)
	 * 
	 * //* exponent2 [publexp/2] (LONGBLOB)
	 * 
	 * //* coefficient [publexp/2] (LONGBLOB)
	 * 
	 * //* prviateExponent (LONGBLOB)
	 * 
	 * tamanhoBits = bitlen
	 * 
	 * tamanhoBytes = tamanhoBits / 8
	 */

	/** Campo "BType" para chave privada [0x07]. */
	private static final byte TIPO_BLOB = 0x07;

	/** Campo "BVersion". */
	private static final byte VERSAO_BLOB = 0x02;

	/** Campo "Reserved". */
	private static final short RESERVADO = 0x0000;

	/** Campo "aiKeyAlg" para RSA.  */
	private static final int ALGORITMO_CHAVE = 0x0000A400;

	/** Valor alternativo para o campo "aiKeyAlg". */
	private static final int TIPO_CHAVE = 0x00002400;

	/** Constante indicando que é uma chave privada. */
	private static final int TIPO_PRIVADA = 0x00000001;

	/** Constante indicando que é chave pública. */
	private static final int TIPO_PUBLICA = 0x00000002;

	/** Lista de valores possíveis para o campo "aiKeyAlg". */
	private static final int[] CABECALHOS_ALGORITMO = {0x00000000, ALGORITMO_CHAVE, TIPO_CHAVE};

	/** Assinatura da chave de entrada. */
	private static final String ASSINATURA_RSA = "RSA2";

	/** Tamanho da chave informada em bits. */
	private static int tamanhoBits = 0;

	/** Tamanho da chave informada em bytes. */
	private static int tamanhoBytes = 0;

	/** Modulo da chave informada. */
	private static byte[] modulo = null;
	private static int ultimoTamanho;

	/**
	 * Converte a chave privada para o formato "PRIVATEKEYBLOB" entendido pelo MS Crypto API.
	 * 
	 * @param  encoded vetor de bytes no formato 'PKCS#8'
	 * @param  tipo tipo da chave (não utilizado)
	 * @return Chave em um vetor de bytes que é entendida pelo MS Crypto API, ou nulo em caso de erro
	 */
	public static synchronized byte[] converterChavePrivada(byte[] encoded, int tipo) {
		// Null input gives null. Any failure below also gives null, after the error is printed to
		// stderr.
		if (encoded == null) {
			return null;
		}

		try {

			ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOS);

			PKCS8EncodedKeySpec encodingSpec = new PKCS8EncodedKeySpec(encoded);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			// Only RSA keys with CRT parameters are accepted. Any other key type fails the cast
			// and the method returns null.
			RSAPrivateCrtKey rsaPrivKey = (RSAPrivateCrtKey) factory.generatePrivate(encodingSpec);

			// toByteArray is big-endian and adds a leading 0x00 when the top bit is set, giving
			// e.g. 257 bytes for a 2048-bit modulus. That sign byte is not counted, so
			// tamanhoBytes is 256 and tamanhoBits is 2048.
			modulo = rsaPrivKey.getModulus().toByteArray();
			if (modulo[0] == 0x00) {
				tamanhoBytes = modulo.length - 1;
			} else {
				tamanhoBytes = modulo.length;
			}

			tamanhoBits = tamanhoBytes * 8;

			// ..........................................................
			// Montando a estrutura do blob. Seguindo a ordem definida.
			// ..........................................................

			out.write(TIPO_BLOB);
			out.write(VERSAO_BLOB);
			// The reserved word is zero, so big-endian writeShort gives the same two bytes as
			// little-endian would.
			out.writeShort(RESERVADO);
			// aiKeyAlg is written little-endian, so 0x0000A400 becomes 00 A4 00 00.
			escreverInteiro(CABECALHOS_ALGORITMO[1], out);
			// writeBytes keeps the low byte of each char, giving four ASCII bytes.
			out.writeBytes(ASSINATURA_RSA);

			escreverInteiro(tamanhoBits, out);

			// Parsed into an int through its decimal text, so 65537 is written as 01 00 01 00. An
			// exponent beyond int range makes the method return null.
			escreverInteiro(Integer.parseInt(rsaPrivKey.getPublicExponent().toString()), out);

			// Reversed in place, so a leading sign byte moves to the end, and writing only
			// tamanhoBytes bytes leaves it out.
			inverterOrdemBytes(modulo);
			out.write(modulo, 0, tamanhoBytes);

			byte[] componente;

			inverterOrdemBytes(componente = rsaPrivKey.getPrimeP().toByteArray());
			// Prime-sized parts take half the modulus length, e.g. 128 bytes for a 2048-bit key.
			// A shorter array is padded with zero bytes up to that length.
			escreverComponente(componente, tamanhoBytes / 2, out);

			inverterOrdemBytes(componente = rsaPrivKey.getPrimeQ().toByteArray());
			escreverComponente(componente, tamanhoBytes / 2, out);

			inverterOrdemBytes(componente = rsaPrivKey.getPrimeExponentP().toByteArray());
			escreverComponente(componente, tamanhoBytes / 2, out);

			inverterOrdemBytes(componente = rsaPrivKey.getPrimeExponentQ().toByteArray());
			escreverComponente(componente, tamanhoBytes / 2, out);

			inverterOrdemBytes(componente = rsaPrivKey.getCrtCoefficient().toByteArray());
			escreverComponente(componente, tamanhoBytes / 2, out);

			inverterOrdemBytes(componente = rsaPrivKey.getPrivateExponent().toByteArray());
			// The private exponent is written at full modulus length.
			escreverComponente(componente, tamanhoBytes, out);

			out.flush();
			out.close();
			
			return byteOS.toByteArray();
		} catch (Exception error) {
			System.err.println(error);
			return null;
		}
	}

	/**
	 * Converte um inteiro para ser armazenado em {@link OutputStream}.
	 * 
	 * @param value int Valor a ser convertido
	 * @param os OutputStream Objeto onde a informação convertida será gravada
	 * 
	 * @exception IOException caso ocorra erro de gravação em  {@link OutputStream} 
	 */
	private static void escreverInteiro(int value, OutputStream os) throws IOException {
		// Little-endian, lowest byte first, so 2048 becomes 00 08 00 00.
		os.write((value) & 0xFF);
		os.write((value >>> 8) & 0xFF);
		os.write((value >>> 16) & 0xFF);
		os.write((value >>> 24));
	}

	/**
	 * Grava um componente em ordem little-endian, completando com zeros até o tamanho indicado.
	 */
	private static void escreverComponente(byte[] componente, int tamanho, OutputStream os) throws IOException {
		int n = Math.min(componente.length, tamanho);
		os.write(componente, 0, n);
		for (int i = n; i < tamanho; i++) {
			os.write(0);
		}
	}

	/**
	 * Inverte a ordem dos bytes.
	 * 
	 * @param entrada vetor de bytes
	 */ 
	private static void inverterOrdemBytes(byte[] entrada) {
		// Swaps from both ends toward the middle. The middle byte of an odd-length array stays in
		// place.
		byte temp;
		int tamanho = entrada.length;
		for (int i = 0; i < tamanho / 2; i++) {
			temp = entrada[i];
			entrada[i] = entrada[tamanho - i - 1];
			entrada[tamanho - i - 1] = temp;
		}	
	}

	/**
	 * Construtor privado e vazio.
	 */
	private RsaKeyBlobEncoder() {}
}

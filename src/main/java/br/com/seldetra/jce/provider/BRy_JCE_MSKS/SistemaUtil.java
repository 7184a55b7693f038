package br.com.seldetra.jce.provider.BRy_JCE_MSKS;

import java.security.interfaces.RSAPrivateCrtKey;

/**
 * Classe utilitária com operações relacionadas com o sistema operacional.
 * 
 */
public final class SistemaUtil {

	// ------------------------
	// Propriedades específicas
	// ------------------------

	private static final String SO_WINDOWS = "Windows";

	// --------------------
	// Propriedades globais
	// --------------------

	private static String nomeSistema = lerPropriedade("os.name");

	/**
	 * Null when the property is absent or unreadable. Callers compare it only with "32" and "64".
	 */
	public static final String modeloDados = lerPropriedade("sun.arch.data.model");

	public static final boolean ehWindows;

	static {
		// nomeSistema is initialized earlier in textual order, so it is already set here. A null
		// name counts as not Windows.
		ehWindows = nomeSistema == null ? false : nomeSistema.startsWith(SO_WINDOWS);
	}

	/**
	 * Construtor privado.
	 */
	private SistemaUtil() {
		// Construtor utilitário
	}	

	/**
	 * Extrai a chave-pública como sendo um vetor de bytes.
	 * 
	 * @param source vetor de bytes contendo a chave-pública
	 * 
	 * @return Vetor de bytes com o conteúdo da chave-pública.
	 * 
	 * @throws Exception Caso os dados da chave sejam inválidos.
	 */
	public static byte[] extrairChavePublica(byte [] source) throws Exception  
	{ 
		// Walks a DER SubjectPublicKeyInfo: the outer SEQUENCE, then the AlgorithmIdentifier
		// SEQUENCE, then the BIT STRING. It returns everything from the first nonzero content byte
		// to the end of source. For a 294-byte 2048-bit RSA key, that is the 270 bytes starting at
		// offset 24.
		int length;
		int index = 0;
		if (source[index++] != 0x30 ) 
			throw new Exception("Missing SEQUENCE tag for variable 'subjectPublicKeyInfo'. Invalid key data."); 
		
		// skip the length octets
		if (((source[index]) & 0xff) > 0x80) 
		{ 
			// In long form, 0x82 means two length bytes follow, so the index skips them plus the
			// 0x82 byte itself.
			index += ((source[index] & 0xff) - 0x80) + 1;
		}
		else 
		{ 
			// Short form uses a single length byte.
			index++;
		} 
		
		if (source[index++] != 0x30) 
			throw new Exception("Missing SEQUENCE tag for variable 'algorithm'. Invalid key data."); 
		// In short form, the length byte and the contents are skipped, e.g. 0x0d skips 14 bytes.
		length = source[index] & 0xff;
		
		if (length < 0x80) 
		{ 
			index += length + 1;
		} 
		else 
		{ 
			int x = 0; 
			int octets = (length & 0x7f);
			for (int j = octets; j > 0; j--)
			{ 
				x += (source[index + j] & 0xff) + ((j - 1) << 8); 
			} 
			index += octets;
			index += x;
			index++;
		}

		// Tag 3 is BIT STRING.
		if (source[index++] != 3) 
			throw new Exception("Missing BITSTRING tag for variable 'subjectPublicKey'. Invalid key data."); 

		boolean firstPass = false; 
		// In long form, the count byte and the length bytes are skipped here. In short form, the
		// loop below steps over the single length byte first.
		if (((source[index] & 0xff) > 0x80)) 
		{ 
			int times = (source[index++] & 0xff) - 0x80; 
			index += times;
			firstPass = true;
		} 

		// avança até o primeiro byte não nulo da cadeia de bits
		while (true) 
		{ 
			// Zero bytes are skipped one by one, which also drops the unused-bits byte. If no
			// nonzero byte remains, indexing runs past the array and throws
			// ArrayIndexOutOfBoundsException.
			if (firstPass) 
			{ 
				if (source[index] != 0) 
				{ 
					byte[] chavePublicaRsaParamsEmBytes;
					// Copies up to the end of source, so any bytes after the key are included.
					chavePublicaRsaParamsEmBytes = new byte[source.length - index];
					for (int i = 0; i < chavePublicaRsaParamsEmBytes.length; i++)
					{
						chavePublicaRsaParamsEmBytes[i] = source[index++];
					}

					return chavePublicaRsaParamsEmBytes;
				} 

				firstPass = false; 
				continue;
			} 

			++index; 
			firstPass = true; 
		} 
	} 

	/**
	 * Inverte a ordem dos bytes contidos na estrutura de dados.
	 * 
	 * @param bytes - Vetor contendo a cadeia de bytes ordenada.
	 * 
	 * @return Retorna um vetor na ordem inversa.
	 */
	private static byte[] inverterBytes(byte[] bytes) {
		// Builds a new array and leaves the input unchanged, e.g. {1,2,3} gives {3,2,1}.
		byte[] tmp = new byte[bytes.length];

		for (int i = 0; i < tmp.length; i++) {
			tmp[i] = bytes[tmp.length - i - 1];
		}

		return tmp;
	}

	/**
	 * Converte uma cadeia de texto hexadecimal em um vetor de bytes.
	 * 
	 * @param str - Chave em formato hexadecimal.
	 * 
	 * @return Retorna um vetor de bytes que representa a chave em hexadecimal.
	 * 
	 * @throws NumberFormatException Caso a string não seja representativa de um número em hexadecimal.
	 */
	private static byte[] hexParaBytes(String str) throws NumberFormatException {
		// Every byte takes two hex digits, so odd lengths are rejected. For example, "0a1f" gives
		// {0x0a, 0x1f}.
		if ((str.length() & 1) != 0) {
			throw new NumberFormatException("The string contains an non-even number of hexadecimal characters i.e. a nibble is missing.");
		}

		byte xbyte[] = new byte[str.length() / 2];
		for (int i = 0; i < xbyte.length; i++) {
			xbyte[i] = (byte) Integer.parseInt(str.substring(i << 1, (i << 1) + 2), 16);
		}

		return xbyte;
	}

	/**
	 * Converte a chave privada para utilização nos parâmetros do RSA.
	 * 
	 * @param chave - Chave privada utilizada na assinatura.
	 * @return Retorna uma lista de bytes no tamanho do modulo, p, q, expP, expQ, coeficiente, privada e pública.
	 */
	public static byte[][] converterChaveRsa(RSAPrivateCrtKey chave) {
		// Output order is modulus, P, Q, exponent P, exponent Q, coefficient, private exponent,
		// public exponent. Each is left-padded with zeros, then reversed to little-endian.
		byte[][] componentesChavePrivada = new byte[8][0];
		// The bit length is rounded up to even. A 2048-bit key gives 512 hex digits (256 bytes)
		// for the modulus and private exponent, and 256 hex digits (128 bytes) for the prime-sized
		// parts.
		int bitLength = chave.getModulus().bitLength() + (chave.getModulus().bitLength() & 1);
		String tmp = null;

		tmp = chave.getModulus().toString(16);
		// Padding only lengthens. A value with more digits than the target is kept as is.
		if (tmp.length() != (bitLength / 4)) {
			for (int i = (bitLength / 4) - tmp.length(); i > 0; i--){
				tmp = "0" + tmp;
			}
		}
		componentesChavePrivada[0] = inverterBytes(hexParaBytes(tmp));				
	
		tmp = chave.getPrimeP().toString(16);
		if (tmp.length() != (bitLength / 8)){
			for (int i = (bitLength / 8) - tmp.length(); i > 0; i--){
				tmp = "0" + tmp;
			}
		}
		componentesChavePrivada[1] = inverterBytes(hexParaBytes(tmp));				
	
		tmp = chave.getPrimeQ().toString(16);
		if (tmp.length() != (bitLength / 8)){
			for (int i = (bitLength / 8) - tmp.length(); i > 0; i--){
				tmp = "0" + tmp;
			}
		}		
		componentesChavePrivada[2] = inverterBytes(hexParaBytes(tmp));				
	
		tmp = chave.getPrimeExponentP().toString(16);
		if (tmp.length() != (bitLength / 8)){
			for (int i = (bitLength / 8) - tmp.length(); i > 0; i--){
				tmp = "0" + tmp;
			}
		}
		componentesChavePrivada[3] = inverterBytes(hexParaBytes(tmp));
	
		tmp = chave.getPrimeExponentQ().toString(16);
		if (tmp.length() != (bitLength / 8)){
			for (int i = (bitLength / 8) - tmp.length(); i > 0; i--){
				tmp = "0" + tmp;
			}	
		}
		componentesChavePrivada[4] = inverterBytes(hexParaBytes(tmp));				
	
		tmp = chave.getCrtCoefficient().toString(16);
		if (tmp.length() != (bitLength / 8)){
			for (int i = (bitLength / 8) - tmp.length(); i > 0; i--) {
				tmp = "0" + tmp;
			}
		}
		componentesChavePrivada[5] = inverterBytes(hexParaBytes(tmp));				
	
		tmp = chave.getPrivateExponent().toString(16);
		if (tmp.length() != (bitLength / 4)) {
			for (int i = (bitLength / 4) - tmp.length(); i > 0; i--) {
				tmp = "0" + tmp;
			}
		}
		componentesChavePrivada[6] = inverterBytes(hexParaBytes(tmp));				
	
		tmp = chave.getPublicExponent().toString(16);
		// The public exponent is always padded to 8 hex digits (4 bytes). For example, 65537 gives
		// "00010001", reversed to 01 00 01 00.
		if (tmp.length() != 8) {
			for (int i = 8 - tmp.length(); i > 0; i--) {
				tmp = "0" + tmp;
			}
		}
		componentesChavePrivada[7] = inverterBytes(hexParaBytes(tmp));

		return componentesChavePrivada;
	}

	/**
	 * Valida se o nome do sistema operacional começa com o valor informado.
	 * 
	 * @param value - Valor do nome do sistema operacional.
	 * 
	 * @return Valor boolean indicando se o sistema começa com o nome informado.
	 */
	private static boolean sistemaComeca(String value) {
		if (nomeSistema == null) {
			return false;
		}

		return nomeSistema.startsWith(value);
	}	
	
	/**
	 * Realiza a leitura de uma propriedade do sistema retornando o valor da propriedade, caso exista.
	 * Caso não exista o valor correspondente é nulo. 
	 * 
	 * @param propriedade Nome da propriedade a ser consultada.
	 * @return Retorna o valor da propriedade ou nulo caso não tenha.
	 */
	private static String lerPropriedade(String propriedade) {
		try {
			return System.getProperty(propriedade);
		} catch (SecurityException e) {
			// A denied read yields null instead of an exception.
			System.err.println("SecurityException ao ler propriedades do sistema '" + propriedade + "'; Será utilizado 'nulo'!");
		}

		return null;
	}
}

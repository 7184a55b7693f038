/*
 * Holds the same AlgoritmoHash ordinal-to-case numbering as HashAlgorithmSwitchMap, with MD5,
 * RIPEMD160, SHA1, SHA224, SHA256, SHA384 and SHA512 as 1 to 7, filled once when the class
 * initialises.
 */
package br.com.seldetra.x509.BRyX509;

import br.com.seldetra.x509.util.AlgoritmoHash;

//CSOFF: HideUtilityClassConstructor
/**
 * Mapeamento dos ordinais de {@link AlgoritmoHash} para os casos de um switch
 *
 */
public final class HashAlgorithmSwitchMapAlt {

	/**
	 * One slot per ordinal, so any ordinal is in range. A slot not assigned below stays 0 and
	 * matches none of the cases 1 to 7.
	 */
	public static final int[] $SwitchMap$br$com$bry$x509$util$AlgoritmoHash = new int[AlgoritmoHash.values().length];

	static {
		// If a listed constant no longer exists, its lookup throws NoSuchFieldError, which is
		// caught here so the later writes still run.
		try {
			$SwitchMap$br$com$bry$x509$util$AlgoritmoHash[AlgoritmoHash.MD5.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$br$com$bry$x509$util$AlgoritmoHash[AlgoritmoHash.RIPEMD160.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$br$com$bry$x509$util$AlgoritmoHash[AlgoritmoHash.SHA1.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$br$com$bry$x509$util$AlgoritmoHash[AlgoritmoHash.SHA224.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$br$com$bry$x509$util$AlgoritmoHash[AlgoritmoHash.SHA256.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$br$com$bry$x509$util$AlgoritmoHash[AlgoritmoHash.SHA384.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$br$com$bry$x509$util$AlgoritmoHash[AlgoritmoHash.SHA512.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
	}

}
//CSON: HideUtilityClassConstructor

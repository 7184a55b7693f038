/*
 * Supplies nonces from one shared SecureRandom. Each nonce is a full-range long, so it may be
 * negative or zero.
 */
package br.com.seldetra.hub.util;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class GeradorNonce {
	
	private static final Random random = new SecureRandom();
	
	public static BigInteger getNonce() {
		return BigInteger.valueOf(random.nextLong());
	}

}

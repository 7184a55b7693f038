package br.com.seldetra.hub.util;

import java.math.BigInteger;
import java.util.Random;

public class GeradorNonce {
	
	private static final Random random = new Random(System.currentTimeMillis());
	
	public static BigInteger getNonce() {
		return BigInteger.valueOf(random.nextLong());
	}

}

/*
 * Represents an RSA private key by reference: it keeps the store name and the bytes it is built
 * with, which engineGetKey passes as the alias bytes. It reports format "MS_HANDLE" and returns
 * zero for the modulus and private exponent, since it holds no key material.
 */
package br.com.seldetra.jce.provider.ms.keyStore;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 *  Implementação de RSAPrivateKey contendo somente identificação da chave ao invés da própria chave. </br>
 * 
 */
public class MSRSAPrivateKey implements RSAPrivateKey { 
  
  private static final long serialVersionUID = -505026157185801156L;

  private byte[] encodedKey;

  /**
   * Public and mutable, so any code can reassign the name that getStoreName returns.
   */
  public String storeName;
  
  MSRSAPrivateKey(String storeName, byte[] encodedKey) {
    this.storeName = storeName; 
    this.encodedKey = null;
    
    this.encodedKey = encodedKey;
  }
  
  public String getAlgorithm() {
    return "RSA";
  }
  
  /**
   * Returns the held array itself rather than a copy.
   */
  public byte[] getEncoded() {
    return this.encodedKey;
  }
  
  public String getFormat() {
    return "MS_HANDLE";
  }
  
  public BigInteger getPrivateExponent() {
    return new BigInteger("0");
  }
  
  public BigInteger getModulus() {
    return new BigInteger("0");
  }

  public final String getStoreName() {
    return this.storeName;
  }
  
}

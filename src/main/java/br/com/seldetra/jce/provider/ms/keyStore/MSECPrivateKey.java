/*
 * Represents an EC private key by reference rather than by value: it keeps the store name and the
 * bytes it is built with, which engineGetKey passes as the alias bytes. It reports format
 * "MS_HANDLE" and returns null for curve parameters and S because it holds no key material.
 */
package br.com.seldetra.jce.provider.ms.keyStore;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 *  Implementação de ECPrivateKey contendo somente identificação da chave ao invés da própria chave. </br>
 */
public class MSECPrivateKey implements ECPrivateKey { 

  private static final long serialVersionUID = -1779938871975493714L;

  private byte[] encodedKey;
  private String storeName;
  
  MSECPrivateKey(String storeName, byte[] encodedKey) {
    this.storeName = storeName; 
    this.encodedKey = null;
    
    this.encodedKey = encodedKey;
  }
  
  @Override
  public String getAlgorithm() {
    return "EC";
  }

  @Override
  public byte[] getEncoded() {
    // Returns the held array itself, so a caller that changes it changes this key's identifier.
    return this.encodedKey;
  }

  @Override
  public String getFormat() {
    return "MS_HANDLE";
  }

  private String getStoreName() {
    return this.storeName;
  }

  @Override
  public ECParameterSpec getParams() {
    return null;
  }

  @Override
  public BigInteger getS() {
    return null;
  }
}

/*
 * Implements RSA signing and verification by buffering all input in memory and handing it in one
 * piece to native methods. engineInitSign or engineInitVerify picks the key material and clears
 * the buffer. The update methods append to the buffer. engineSign or engineVerify passes the
 * buffer, the store name and the digest name set by the subclass to native code, then clears the
 * buffer once a result comes back.
 */
package br.com.seldetra.jce.provider.ms.assinatura.rsa;

import br.com.seldetra.jce.provider.BRy_JCE_MSKS.MensagensBundle;
import br.com.seldetra.jce.provider.BRy_JCE_MSKS.SistemaUtil;
import br.com.seldetra.jce.provider.ms.excecoes.ExcecaoJCEMSKSInvalidKey;
import br.com.seldetra.jce.provider.ms.excecoes.ExcecaoJCEMSKSSignature;
import br.com.seldetra.jce.provider.ms.keyStore.MSRSAPrivateKey;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Concrete subclasses only choose the digest name, and all state and checks live here.
 */
abstract class AssinaturaRSAJNIAbstract
  extends SignatureSpi
{
  private static Logger logger = Logger.getLogger(AssinaturaRSAJNIAbstract.class.getName());
  /**
   * Defaults to "MY" and is replaced by the store of an MSRSAPrivateKey on initSign; a CRT key
   * keeps whatever name was already set.
   */
  private String nomeKeystore;
  private MensagensBundle messages = MensagensBundle.getInstancia();
  private String algorithm = null;
  /**
   * After a successful engineInitSign, exactly one of this field and crtKeyInfo is non-null, which
   * tells the native code which key source to use.
   */
  private byte[] encodedMsPrivateKey = null;
  private byte[][] crtKeyInfo = null;
  private PublicKey publicKey = null;
  /**
   * Holds every byte given since the last init or completed operation, so memory use grows with
   * the message size.
   */
  private ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
  
  protected native byte[] assinar(String storeName, byte[][] crtKeyInfo, byte[] encodedMsPrivateKey, String algorithm, byte[] data)
    throws ExcecaoJCEMSKSSignature;
  
  protected native boolean verificar(String storeName, byte[] publicKey, String algorithm, byte[] signature, byte[] data)
    throws ExcecaoJCEMSKSSignature;
  
  /**
   * Leaves the store name and algorithm null; the shown subclasses all use the one-argument
   * constructor.
   */
  protected AssinaturaRSAJNIAbstract() {}
  
  /**
   * Signing and verification start against the "MY" store unless a key names another one.
   */
  protected AssinaturaRSAJNIAbstract(String algorithm)
  {
    this("MY", algorithm);
  }
  
  private AssinaturaRSAJNIAbstract(String storeName, String signatureAlgorithm)
  {
    nomeKeystore = storeName;
    algorithm = null;
    encodedMsPrivateKey = null;
    crtKeyInfo = null;
    publicKey = null;
    dataBuffer = new ByteArrayOutputStream();
    algorithm = signatureAlgorithm;
  }
  
  /**
   * No engine parameters are supported, so both getters return null.
   */
  protected Object engineGetParameter(String paramString)
  {
    return null;
  }
  
  protected AlgorithmParameters engineGetParameters()
    throws UnsupportedOperationException
  {
    return null;
  }
  
  /**
   * Both key fields are cleared first so that key material from an earlier init cannot reach
   * assinar. An MSRSAPrivateKey is checked before RSAPrivateCrtKey, so a key that is both is taken
   * from its store. Any other private key type is rejected.
   */
  protected synchronized void engineInitSign(PrivateKey paramPrivateKey)
    throws InvalidKeyException
  {
    if (paramPrivateKey == null) {
      throw new ExcecaoJCEMSKSInvalidKey("assinatura.inicializaAssinatura.erro.chaveNula", this.messages.getMensagem("assinatura.inicializaAssinatura.erro.chaveNula"));
    }
    this.crtKeyInfo = null;
    this.encodedMsPrivateKey = null;
    if ((paramPrivateKey instanceof MSRSAPrivateKey))
    {
      this.encodedMsPrivateKey = paramPrivateKey.getEncoded();
      this.nomeKeystore = ((MSRSAPrivateKey)paramPrivateKey).storeName;
    }
    else
    {
      if ((paramPrivateKey instanceof RSAPrivateCrtKey))
      {
        this.crtKeyInfo = SistemaUtil.converterChaveRsa((RSAPrivateCrtKey)paramPrivateKey);
      }
      else
      {
        throw new ExcecaoJCEMSKSInvalidKey("assinatura.inicializaAssinatura.erro.chaveInvalida", this.messages.getMensagem("assinatura.inicializaAssinatura.erro.chaveInvalida"));
      }
    }
    // Data passed to update before this init is discarded.
    this.dataBuffer = new ByteArrayOutputStream();
  }
  
  /**
   * The algorithm must equal "RSA" exactly, while the format check ignores case and accepts both
   * "X509" and "X.509"; the buffer is then cleared as in engineInitSign.
   */
  protected void engineInitVerify(PublicKey paramPublicKey)
    throws InvalidKeyException
  {
    if (paramPublicKey == null) {
      throw new ExcecaoJCEMSKSInvalidKey("assinatura.verificaInicializacao.erro.chaveNula", this.messages.getMensagem("assinatura.verificaInicializacao.erro.chaveNula"));
    }
    if (!paramPublicKey.getAlgorithm().equals("RSA")) {
      throw new ExcecaoJCEMSKSInvalidKey("assinatura.verificaInicializacao.erro.chaveInvalida", this.messages.getMensagem("assinatura.verificaInicializacao.erro.chaveInvalida"));
    }
    if ((!paramPublicKey.getFormat().toUpperCase().equals("X509")) && (!paramPublicKey.getFormat().toUpperCase().equals("X.509"))) {
      throw new ExcecaoJCEMSKSInvalidKey("assinatura.verificaInicializacao.erro.formatoChave", this.messages.formatarMensagem("assinatura.verificaInicializacao.erro.formatoChave", paramPublicKey.getFormat()));
    }
    this.publicKey = paramPublicKey;
    this.dataBuffer = new ByteArrayOutputStream();
  }
  
  protected void engineSetParameter(String paramString, Object paramObject)
    throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * An empty buffer is refused before any native call. A null or empty native result throws a
   * SignatureException and leaves the buffer intact. Only a successful signature clears the buffer
   * for the next message.
   */
  protected synchronized byte[] engineSign()
    throws SignatureException
  {
    if (this.dataBuffer.size() == 0) {
      throw new ExcecaoJCEMSKSSignature("assinatura.assina.erro.documentoInvalido", this.messages.getMensagem("assinatura.assina.erro.documentoInvalido"));
    }
    // Debug output goes to standard output rather than the logger, and the data is decoded with
    // the platform default charset.
    if (logger.isLoggable(Level.FINE))
    {
      System.out.println("nomeKeystore: " + this.nomeKeystore);
      System.out.println("myPrivateCRTKeyInfo: " + this.crtKeyInfo);
      // only the size of the key material is printed, never its content
      System.out.println("myMSRSAPrivateKey: " + (this.encodedMsPrivateKey == null ? "null" : this.encodedMsPrivateKey.length + " bytes"));
      System.out.println("myAlgorithm: " + this.algorithm);
      System.out.println("myData.toByteArray(): " + new String(this.dataBuffer.toByteArray()));
    }
    byte[] signature = assinar(this.nomeKeystore, this.crtKeyInfo, this.encodedMsPrivateKey, this.algorithm, this.dataBuffer.toByteArray());
    if ((signature != null) && (signature.length != 0))
    {
      this.dataBuffer = new ByteArrayOutputStream();
      return signature;
    }
    logger.severe("abyte0: " + signature);
    throw new SignatureException(this.messages.getMensagem("assinatura.assina.erro.assinturaInvalida"));
  }
  
  /**
   * A single byte is appended without any checks.
   */
  protected synchronized void engineUpdate(byte paramByte)
    throws SignatureException
  {
    this.dataBuffer.write(paramByte);
  }
  
  /**
   * Rules: a null or empty array, a negative offset, a length of zero or less, or an offset at or
   * past the end are rejected. Then the range must fit, e.g. length 10 with offset 8 and length 3
   * gives 11 > 10 and is refused.
   */
  protected synchronized void engineUpdate(byte[] data, int offset, int length)
    throws SignatureException
  {
    if ((data != null) && (data.length != 0))
    {
      if ((offset < 0) || (length <= 0) || (offset >= data.length)) {
        throw new ExcecaoJCEMSKSSignature("assinatura.atualiza.erro.valoresOffSetInvalido", this.messages.getMensagem("assinatura.atualiza.erro.valoresOffSetInvalido"));
      }
      if (offset + length > data.length) {
        throw new ExcecaoJCEMSKSSignature("assinatura.atualiza.erro.interacaoMaiorQueBytes", this.messages.getMensagem("assinatura.atualiza.erro.interacaoMaiorQueBytes"));
      }
      this.dataBuffer.write(data, offset, length);
    }
    else
    {
      throw new ExcecaoJCEMSKSSignature("assinatura.atualiza.erro.arrayBytesVazio", this.messages.getMensagem("assinatura.atualiza.erro.arrayBytesVazio"));
    }
  }
  
  /**
   * A null or empty signature is refused up front. The buffer is cleared only when the native call
   * returns. Any exception in the try block, including one caused by calling this without
   * engineInitVerify, is rewrapped with its message used as the message key.
   */
  protected boolean engineVerify(byte[] signature)
    throws SignatureException
  {
    if ((signature == null) || (signature.length == 0)) {
      throw new ExcecaoJCEMSKSSignature("assinatura.verifica.erro.dadosAssinturaInvalido", this.messages.getMensagem("assinatura.verifica.erro.dadosAssinturaInvalido"));
    }
    try
    {
      byte[] encodedPublicKey = SistemaUtil.extrairChavePublica(this.publicKey.getEncoded());
      boolean valid = verificar(this.nomeKeystore, encodedPublicKey, this.algorithm, signature, this.dataBuffer.toByteArray());
      this.dataBuffer = new ByteArrayOutputStream();
      return valid;
    }
    catch (Exception localException)
    {
      throw new ExcecaoJCEMSKSSignature(localException.getMessage(), this.messages.getMensagem(localException.getMessage()));
    }
  }
}

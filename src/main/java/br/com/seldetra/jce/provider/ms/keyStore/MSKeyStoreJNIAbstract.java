/*
 * Implements the JCA KeyStoreSpi over a named native certificate store, and passes storeName to
 * every native call, so each subclass selects a store only through its constructor argument. Reads
 * go to native code on every call, and certificate bytes are parsed by an X.509 CertificateFactory
 * from the "BC" provider when one was registered at construction, or the default one otherwise.
 * engineGetKey reads the alias's certificate and returns a key object holding only the store name
 * and alias bytes, chosen by the public key algorithm. Writes require a null alias, and RSA
 * private keys are turned into a blob by RsaKeyBlobEncoder before native storage. engineLoad does
 * nothing and engineStore always throws, so all state lives in the native store.
 */
package br.com.seldetra.jce.provider.ms.keyStore;

import br.com.seldetra.jce.provider.BRy_JCE_MSKS.MensagensBundle;
import br.com.seldetra.jce.provider.BRy_JCE_MSKS.RsaKeyBlobEncoder;
import br.com.seldetra.jce.provider.ms.excecoes.ExcecaoJCEMSKSKeyStore;
import br.com.seldetra.jce.provider.ms.excecoes.ExcecaoJCEMSKSUnrecoverableKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Prove acesso ao depósito de chaves (Key store) da Microsoft por JNI.
 */
abstract class MSKeyStoreJNIAbstract extends KeyStoreSpi {
  private static Logger logger = Logger.getLogger(MSKeyStoreJNIAbstract.class.getName());
  private static MensagensBundle messages = MensagensBundle.getInstancia();
  
  /**
   * Reused by engineAliases, which clears and refills it; an Enumeration returned earlier reads
   * this same Vector, so a later call changes what it yields.
   */
  private Vector<String> aliasList = new Vector<String>();
  private String storeName;
  /**
   * Set only in the constructor, so a "BC" provider registered after this object is created is not
   * used.
   */
  private boolean hasBouncyCastle;
  
  // métodos implementados no código nativo (JNI)
  private native int getTotalCertificados(String storeName); 
  private native String[] aliases(String storeName);
  private native boolean existeAlias(String storeName, String alias);
  private native byte[] getCertificado(String storeName, String alias);
  private native String getAliasCertificado(String storeName, byte[] encodedCert);
  private native byte[] getKey(String storeName, String alias, String senha);
  private native byte[][] getCadeia(String storeName, String alias);
  /**
   * In the shown code it is called with a one-element blob array and a null password.
   */
  private native boolean setKeyEntry(String storeName, byte[][] keyBlob, byte[] senha, byte[][] chain) throws ExcecaoJCEMSKSKeyStore;
  private native boolean setCertificateEntry(String storeName, byte[] encodedCert) throws ExcecaoJCEMSKSKeyStore;
  private native boolean removerCertificado(String storeName, String alias) throws ExcecaoJCEMSKSKeyStore;
  private native boolean isCertificateEntry(String storeName, String alias);
  private native boolean existeChaveAssociada(String storeName, String alias);
  
  /**
   * @param keyStore nome do depósito de chaves associado a este objeto.
   */
  public MSKeyStoreJNIAbstract(String keyStore) {    
    this.storeName = keyStore;
    this.hasBouncyCastle = false;
    
    // Scans every registered provider and matches the name "BC" without regard to case.
    Provider prov[] = Security.getProviders();
    for(int i=0; i< prov.length; i++){
      if ("BC".equalsIgnoreCase(prov[i].getName())){
        this.hasBouncyCastle = true;
      }
    }
    
    logger.fine("Possui BouncyCastle: " + this.hasBouncyCastle);
  }

  public Enumeration<String> engineAliases() {
    this.aliasList.clear();
    
    // A null array from native code is treated as an empty store and yields an empty Enumeration.
    String aliases[] = aliases(this.storeName);
    if (aliases != null){
      for (int i = 0; i < aliases.length; i++) {
        this.aliasList.add(aliases[i]);
      }
    }
    return this.aliasList.elements();
  }

  public boolean engineContainsAlias(String alias) {
    
    // A null or empty alias answers false without calling native code.
    if (alias != null && !alias.equals("")){
       return existeAlias(this.storeName, alias);
    }
    return false;
  }

  public void engineDeleteEntry(String alias) throws KeyStoreException {

    if (alias == null || alias.equals("")){
      String mensageErro = "keyStore.removerCertificado.erro.aliasNaoDefinido";
      throw new ExcecaoJCEMSKSKeyStore(mensageErro, messages.getMensagem(mensageErro));
    }
    
    try{
      // The catch below also receives the exception thrown for a false return, so every failure
      // leaves as a new ExcecaoJCEMSKSKeyStore with the original as its cause.
      if (!this.removerCertificado(this.storeName, alias)){
        String mensageErro = "keyStore.removerCertificado.erro.naoPodeRemover";
        throw new ExcecaoJCEMSKSKeyStore(mensageErro, messages.formatarMensagem(mensageErro, alias));
      }
    }
    catch(Exception e){
        throw new ExcecaoJCEMSKSKeyStore(messages.getMensagem(e.getMessage()), e.getMessage(), e);
    }
  }

  /**
   * Returns null for a null or empty alias or when native code finds no certificate bytes; parse
   * failures become a RuntimeException that keeps only the message.
   */
  public Certificate engineGetCertificate(String alias) {
    if (alias == null || alias.equals("")){
      return null;
    }
    
    byte[] encodedCertificado = getCertificado(this.storeName, alias);    
    if (encodedCertificado == null){
      return null;
    }
    
    try{
      X509Certificate cert = null;
      ByteArrayInputStream is = new ByteArrayInputStream(encodedCertificado);
      cert = (X509Certificate) getCertificateFactory().generateCertificate(is);
      is.close();
      return cert;
    }
    catch(Exception e){
      throw new RuntimeException(e.getMessage());
    }    
  }

  /**
   * A new factory is obtained on each call, using the provider choice made at construction.
   */
  private CertificateFactory getCertificateFactory() throws CertificateException, NoSuchProviderException{
    CertificateFactory certFact;
    if (this.hasBouncyCastle){
      certFact = CertificateFactory.getInstance("X.509", "BC");
    }
    else{
      certFact = CertificateFactory.getInstance("X.509");
    }
    return certFact;
  }
  
  /**
   * Only X509 certificates are looked up by their DER encoding; a null, empty or whitespace-only
   * alias from native code is returned as null, meaning not found.
   */
  public String engineGetCertificateAlias(Certificate certificado) {
    if (certificado == null || !(certificado instanceof X509Certificate)){
      return null;
    }
    
    String alias = null;
    try{
      alias = getAliasCertificado(this.storeName, certificado.getEncoded());
      if (alias != null){
        if (alias.trim().length() == 0){
          alias = null;
        }
        
      }
    }
    catch(Exception e){
      throw new RuntimeException(e.getMessage());
    }    
    
    return alias;
  }

  public Certificate[] engineGetCertificateChain(String alias) {
    if (alias == null || alias.equals("")){
      return null;
    }
    
    X509Certificate[] cadeiaX509 = null;
    
    // The chain is read only for an alias that has a key or exists at all; for any other alias the
    // method returns null.
    if (this.engineIsKeyEntry(alias) || this.engineIsCertificateEntry(alias)){
      try{
        byte[][] cadeia = getCadeia(this.storeName, alias);
        int quantidadeCertificados = cadeia.length;
        ByteArrayInputStream is = null;
        cadeiaX509 = new X509Certificate[quantidadeCertificados];
        
        // Certificates are parsed in the order native code returns them, and any parse error
        // becomes a RuntimeException with its cause.
        for(int i=0; i<quantidadeCertificados; i++){
          is = new ByteArrayInputStream(cadeia[i]);
          cadeiaX509[i] = (X509Certificate) getCertificateFactory().generateCertificate(is);
          is.close();
        }
      }
      catch(Exception e){
        throw new RuntimeException(e.getMessage(), e);
      }
    }
    
    return cadeiaX509;
  }

  /**
   * The native store exposes no creation date, so the answer is always null.
   */
  public Date engineGetCreationDate(String alias) {
    return null;
  }

  /**
   * The password is ignored. Example: alias "abc" whose certificate holds an RSA public key yields
   * an MSRSAPrivateKey holding "abc".getBytes() in the platform default charset; for an algorithm
   * other than RSA or EC the result is null.
   */
  public Key engineGetKey(String alias, char[] senha) throws UnrecoverableKeyException {
    if (alias == null || alias.equals("")){
      String mensageErro = "keyStore.retornaChave.erro.aliasInvalido";
      throw new ExcecaoJCEMSKSUnrecoverableKey(mensageErro, messages.formatarMensagem(mensageErro, alias));
    }
    
    X509Certificate cert;
    // A missing certificate is reported with the same message as a null or empty alias, since the
    // key type is taken from the certificate.
    if ((cert = (X509Certificate)this.engineGetCertificate(alias)) == null){
      String mensageErro = "keyStore.retornaChave.erro.aliasInvalido";
      throw new ExcecaoJCEMSKSUnrecoverableKey(mensageErro, messages.formatarMensagem(mensageErro, alias));
    }
  
    Key keyPrivada = null;
    String algoritmo = cert.getPublicKey().getAlgorithm();
    if ("RSA".equalsIgnoreCase(algoritmo)){
      keyPrivada = new MSRSAPrivateKey(this.storeName, alias.getBytes());
    } else if ("EC".equalsIgnoreCase(algoritmo)) {
      keyPrivada = new MSECPrivateKey(this.storeName, alias.getBytes());
    }
    
    return keyPrivada;
  }

  /**
   * Uses the same native existence check as engineContainsAlias, so an alias that has a key also
   * answers true here.
   */
  public boolean engineIsCertificateEntry(String alias) {
    if (alias == null || alias.length() == 0){
      return false;
    }
    
    return existeAlias(this.storeName, alias);
  }

  public boolean engineIsKeyEntry(String alias) {
    if (alias == null || alias.length() == 0){
      return false;
    }
    
    return existeChaveAssociada(this.storeName, alias);
  }

  /**
   * The stream and password are ignored because every method reads the native store directly.
   */
  public void engineLoad(InputStream is, char[] senha) {
    return;
  }

  /**
   * Checks run in this order: certificate not null, X509, alias null, RSA public key, then
   * non-empty public key encoding. For example, a certificate with an EC key fails at the RSA
   * check.
   */
  public void engineSetCertificateEntry(String alias, Certificate certificado) throws KeyStoreException {
    if (certificado == null){
      String mensageErro = "keyStore.adicionaCertificado.erro.certificadoNulo";
      throw new ExcecaoJCEMSKSKeyStore(mensageErro, messages.getMensagem(mensageErro));
    }
    
    if (!(certificado instanceof X509Certificate)){
      String mensageErro = "keyStore.adicionaCertificado.erro.certificadoX509incorreto";
      throw new ExcecaoJCEMSKSKeyStore(mensageErro, messages.getMensagem(mensageErro));
    }
    
    if (alias != null){
      String mensageErro = "keyStore.adicionaCertificado.erro.aliasNaoNulo";
      throw new ExcecaoJCEMSKSKeyStore(mensageErro, messages.getMensagem(mensageErro));
    }
    
    if (!(certificado.getPublicKey() instanceof RSAPublicKey)){
      String mensageErro = "keyStore.adicionaCertificado.erro.naoContemChavePublica";
      throw new ExcecaoJCEMSKSKeyStore(mensageErro, messages.getMensagem(mensageErro));
    }
    
    if (certificado.getPublicKey().getEncoded() == null || certificado.getPublicKey().getEncoded().length == 0){
      String mensageErro = "keyStore.adicionaCertificado.erro.chavePublicaVazio";
      throw new ExcecaoJCEMSKSKeyStore(mensageErro, messages.getMensagem(mensageErro));
    }
    
    try{
      if (!this.setCertificateEntry(this.storeName, certificado.getEncoded())){
        String mensageErro = "keyStore.adicionaCertificado.erro.desconhecido";
        throw new ExcecaoJCEMSKSKeyStore(mensageErro, messages.getMensagem(mensageErro));
      }
    }
    catch(Exception e){
      throw new ExcecaoJCEMSKSKeyStore(messages.getMensagem(e.getMessage()), e.getMessage(), e);
    }
    
  }

  /**
   * The raw byte-array form of a key entry is rejected on every call.
   */
  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] certs) throws KeyStoreException  {
    String mensageErro = "keyStore.adicionaCertificado.erro.metodoNaoSuportado";
    throw new ExcecaoJCEMSKSKeyStore(mensageErro, messages.getMensagem(mensageErro));
  }

  /**
   * Checks run in this order: alias null, key present with a non-empty encoding, RSA, password
   * null or empty, then chain X509, non-empty and free of null elements. Only after all of these
   * is the chain encoded and the key converted.
   */
  public void engineSetKeyEntry(String alias, Key chave, char[] senha, Certificate[] cadeia) throws KeyStoreException {
    if (alias != null){
      String mensageErro = "keyStore.adicionaChave.erro.aliasNaoNulo";
      throw new ExcecaoJCEMSKSKeyStore(mensageErro, messages.getMensagem(mensageErro));
    }
    
    if (chave == null){
      String mensageErro = "keyStore.adicionaChave.erro.chaveNula";
      throw new ExcecaoJCEMSKSKeyStore(mensageErro, messages.getMensagem(mensageErro));
    }
    
    if (chave.getEncoded() == null || chave.getEncoded().length == 0){
      String mensageErro = "keyStore.adicionaChave.erro.chaveVazia";
      throw new ExcecaoJCEMSKSKeyStore(mensageErro, messages.getMensagem(mensageErro));
    }
    
    // An MSRSAPrivateKey is rejected because its encoding holds alias bytes rather than key
    // material.
    if (!(chave instanceof RSAPrivateKey) || (chave instanceof MSRSAPrivateKey) ){
      String mensageErro = "keyStore.adicionaChave.erro.naoRSA";
      throw new ExcecaoJCEMSKSKeyStore(mensageErro, messages.getMensagem(mensageErro));
    }
    
    if (senha != null){
      if (senha.length > 0){
        String mensageErro = "keyStore.adicionaChave.erro.senhaNaoNula";
        throw new ExcecaoJCEMSKSKeyStore(mensageErro, messages.getMensagem(mensageErro));
      }
    }
    
    // isCadeiaX509 lets null elements through, so they are reported below with their index.
    if (!isCadeiaX509(cadeia)){
      String mensageErro = "keyStore.adicionaChave.erro.certificadoInvalido";
      throw new ExcecaoJCEMSKSKeyStore(mensageErro, messages.getMensagem(mensageErro));
    }
    
    int tamanhoCadeia;  
    if ( (tamanhoCadeia = cadeia.length) == 0){
      String mensageErro = "keyStore.adicionaChave.erro.tamanhoCadeia";
      throw new ExcecaoJCEMSKSKeyStore(mensageErro, messages.getMensagem(mensageErro));
    }
    
    for(int i=0; i<tamanhoCadeia; i++){
      if(cadeia[i] == null){
        String mensageErro = "keyStore.adicionaChave.erro.elementoCadeiaNulo";
        throw new ExcecaoJCEMSKSKeyStore(mensageErro, messages.formatarMensagem(mensageErro, i));
      }
    }
    
    // Each certificate's DER encoding is taken in chain order, and an encoding failure is reported
    // as a corrupt certificate.
    byte[][] encodedCadeia = new byte[tamanhoCadeia][0];
    try{
      for(int i=0; i<tamanhoCadeia; i++) {
        encodedCadeia[i] = cadeia[i].getEncoded();
      }  
    }
    catch(CertificateEncodingException e){
      throw new ExcecaoJCEMSKSKeyStore(messages.getMensagem("keyStore.adicionaChave.erro.certificadoCorrumpido"), "keyStore.adicionaChave.erro.certificadoCorrumpido", e);
    }
    
    // The converted key goes into a one-element array, and the native call receives a null
    // password.
    byte[][] keyBlob = new byte[1][0];
    keyBlob[0] = RsaKeyBlobEncoder.converterChavePrivada(chave.getEncoded(), 1);
    
    try{
      if (!this.setKeyEntry(this.storeName, keyBlob, null, encodedCadeia)){
        String mensageErro = "keyStore.adicionaChave.erro.microsoftKeyStore";
        throw new ExcecaoJCEMSKSKeyStore(mensageErro, messages.getMensagem(mensageErro));
      }
    }
    catch(Exception e){
      // Any failure, including the exception thrown for a false return, is rewrapped with its
      // message and cause.
      throw new ExcecaoJCEMSKSKeyStore(e.getMessage(), e);
    } 
  }

  /**
   * A null array fails the check; null elements are skipped and an empty array passes, so the
   * caller checks both separately.
   */
  private static boolean isCadeiaX509(Certificate[] cadeia) {
    if (cadeia == null) {
      return false;
    }
    for (Certificate cert : cadeia) {
      if (cert != null && !(cert instanceof X509Certificate)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The count comes straight from native code and does not depend on aliasList.
   */
  public int engineSize() {
    return getTotalCertificados(this.storeName);
  }

  /**
   * Always throws, because the set and delete methods write to the native store directly.
   */
  public void engineStore(OutputStream os, char[] key) throws IOException {
    throw new java.io.IOException(messages.getMensagem("keyStore.erro.metodoNaoSuportado"));
  } 
}

package br.com.seldetra.jce.provider.ms.keyStore;

/**
 *  Prove acesso ao depósito de chaves da Microsoft "CA" por DLL. </br>
 */
public class MSKeyStoreCAJNI extends MSKeyStoreJNIAbstract {
  
  public MSKeyStoreCAJNI() {
    // This name is passed to every native call as the Windows store to use.
    super("CA");
  }
}

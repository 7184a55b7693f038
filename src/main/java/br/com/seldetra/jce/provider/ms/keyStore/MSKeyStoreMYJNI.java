package br.com.seldetra.jce.provider.ms.keyStore;

/**
 *  Prove acesso ao depósito de chaves da Microsoft "MY" por DLL.
 */
public final class MSKeyStoreMYJNI extends MSKeyStoreJNIAbstract {
  
  public MSKeyStoreMYJNI() {
    // This name is passed to every native call as the Windows store to use.
    super("MY");
  }
}

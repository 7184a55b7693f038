package br.com.seldetra.jce.provider.ms.keyStore;

/**
 *  Prove acesso ao depósito de chaves da Microsoft "ROOT" por DLL.
 */
public final class MSKeyStoreRootJNI extends MSKeyStoreJNIAbstract {
  
  public MSKeyStoreRootJNI() {
    // This name is passed to every native call as the Windows store to use.
    super("ROOT");
  }

}

package br.com.seldetra.jce.provider.ms.keyStore;

/**
 *  Prove acesso ao depósito de chaves da Microsoft "ADDRESSBOOK" por DLL.
 */
public class MSKeyStoreADDRESSBOOKJNI extends MSKeyStoreJNIAbstract {
  
  public MSKeyStoreADDRESSBOOKJNI() {
    // This name is passed to every native call as the Windows store to use.
    super("ADDRESSBOOK");
  }
}

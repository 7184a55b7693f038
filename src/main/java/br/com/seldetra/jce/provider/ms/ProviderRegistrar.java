/*
 * Fills a provider's property table with its services when run inside doPrivileged. It maps four
 * key store names, four RSA signature algorithms and four cert store names to their implementing
 * classes. For each of these it adds alias spellings that all resolve to one canonical name.
 */
package br.com.seldetra.jce.provider.ms;

import br.com.seldetra.jce.provider.ms.assinatura.rsa.AssinaturaRSASHA1JNI;
import br.com.seldetra.jce.provider.ms.assinatura.rsa.AssinaturaRSASHA256JNI;
import br.com.seldetra.jce.provider.ms.assinatura.rsa.AssinaturaRSASHA384JNI;
import br.com.seldetra.jce.provider.ms.assinatura.rsa.AssinaturaRSASHA512JNI;
import br.com.seldetra.jce.provider.ms.certStore.MSCertStoreADDRESSBOOKJNI;
import br.com.seldetra.jce.provider.ms.certStore.MSCertStoreCAJNI;
import br.com.seldetra.jce.provider.ms.certStore.MSCertStoreMYJNI;
import br.com.seldetra.jce.provider.ms.certStore.MSCertStoreROOTJNI;
import br.com.seldetra.jce.provider.ms.keyStore.MSKeyStoreADDRESSBOOKJNI;
import br.com.seldetra.jce.provider.ms.keyStore.MSKeyStoreCAJNI;
import br.com.seldetra.jce.provider.ms.keyStore.MSKeyStoreMYJNI;
import br.com.seldetra.jce.provider.ms.keyStore.MSKeyStoreRootJNI;

import java.security.KeyStoreSpi;
import java.security.PrivilegedAction;
import java.security.SignatureSpi;
import java.security.cert.CertStoreSpi;

/**
 * A PrivilegedAction whose run only writes entries into the provider it was given and returns
 * null.
 */
final class ProviderRegistrar
  implements PrivilegedAction
{
  private BRyJCEMSKSProvider provider;
  
  ProviderRegistrar(BRyJCEMSKSProvider provider)
  {
    this.provider = provider;
  }
  
  /**
   * The order matters only for the bare "RSA" alias, which is put after the four signatures and
   * points at the SHA-1 engine.
   */
  public final Object run()
  {
    registerKeyStore("MY", MSKeyStoreMYJNI.class);
    registerKeyStore("CA", MSKeyStoreCAJNI.class);
    registerKeyStore("ADDRESSBOOK", MSKeyStoreADDRESSBOOKJNI.class);
    registerKeyStore("ROOT", MSKeyStoreRootJNI.class);
    registerSignature("RSA", "SHA-1", "Encryption", "1.2.840.113549.1.1.5", AssinaturaRSASHA1JNI.class);
    registerSignature("RSA", "SHA-256", "Encryption", "1.2.840.113549.1.1.11", AssinaturaRSASHA256JNI.class);
    registerSignature("RSA", "SHA-384", "Encryption", "1.2.840.113549.1.1.12", AssinaturaRSASHA384JNI.class);
    registerSignature("RSA", "SHA-512", "Encryption", "1.2.840.113549.1.1.13", AssinaturaRSASHA512JNI.class);
    // Signature.getInstance("RSA") on this provider therefore yields SHA1withRSA.
    provider.put("Alg.Alias.Signature.RSA", "SHA1withRSA");
    registerCertStore("MY", MSCertStoreMYJNI.class);
    registerCertStore("ADDRESSBOOK", MSCertStoreADDRESSBOOKJNI.class);
    registerCertStore("CA", MSCertStoreCAJNI.class);
    registerCertStore("ROOT", MSCertStoreROOTJNI.class);
    return null;
  }
  
  /**
   * For "MY" this puts "CertStore.MY" mapped to the class's canonical name, plus the aliases
   * "Windows-MY", "Windows/MY" and "Windows_MY", each pointing back to "MY".
   */
  private <T extends CertStoreSpi> void registerCertStore(String storeName, Class<T> spiClass)
  {
    provider.put("CertStore." + storeName, spiClass.getCanonicalName());
    provider.put("Alg.Alias.CertStore.Windows-" + storeName, storeName);
    provider.put("Alg.Alias.CertStore.Windows/" + storeName, storeName);
    provider.put("Alg.Alias.CertStore.Windows_" + storeName, storeName);
  }
  
  /**
   * Follows the same pattern as registerCertStore, but under the "KeyStore." prefix.
   */
  private <T extends KeyStoreSpi> void registerKeyStore(String storeName, Class<T> spiClass)
  {
    provider.put("KeyStore." + storeName, spiClass.getCanonicalName());
    provider.put("Alg.Alias.KeyStore.Windows-" + storeName, storeName);
    provider.put("Alg.Alias.KeyStore.Windows/" + storeName, storeName);
    provider.put("Alg.Alias.KeyStore.Windows_" + storeName, storeName);
  }
  
  /**
   * Example for ("RSA", "SHA-256", "Encryption", "1.2.840.113549.1.1.11"): this puts
   * "SHA256withRSA" mapped to the class, an alias from the OID, and the aliases "SHA256/RSA",
   * "SHA-256/RSA", "SHA256WithRSAEncryption" and "SHA-256WithRSAEncryption". A digest with no
   * hyphen yields the same key twice, and the second put just rewrites the same value.
   */
  private <T extends SignatureSpi> void registerSignature(String keyAlgorithm, String digest, String suffix, String oid, Class<T> spiClass)
  {
    String hyphenatedDigest = digest;
    digest = digest.replace("-", "");
    String signatureName = digest + "with" + keyAlgorithm;
    provider.put("Signature." + signatureName, spiClass.getCanonicalName());
    // A null or blank OID adds no OID alias, while the canonical entry is still put.
    if (oid != null)
    {
      oid = oid.trim();
      if (!"".equals(oid)) {
        provider.put("Alg.Alias.Signature." + oid, signatureName);
      }
    }
    String[] digestNames = { digest, hyphenatedDigest };
    for (String digestName : digestNames)
    {
      provider.put("Alg.Alias.Signature." + digestName + "/" + keyAlgorithm, signatureName);
      if (suffix != null)
      {
        // The suffix is trimmed on each pass, so after the first pass this changes nothing; a null
        // or blank suffix skips only the "With…" aliases.
        suffix = suffix.trim();
        if (!"".equals(suffix)) {
          provider.put("Alg.Alias.Signature." + digestName + "With" + keyAlgorithm + suffix, signatureName);
        }
      }
    }
  }
}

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

final class ProviderRegistrar
  implements PrivilegedAction
{
  private BRyJCEMSKSProvider provider;
  
  ProviderRegistrar(BRyJCEMSKSProvider paramProvider)
  {
    provider = paramProvider;
  }
  
  /**
   * Registers every service under its own name and several aliases. Provider.put replaces any
   * earlier value stored under the same key.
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
    // A plain "RSA" signature request resolves to SHA1withRSA.
    provider.put("Alg.Alias.Signature.RSA", "SHA1withRSA");
    registerCertStore("MY", MSCertStoreMYJNI.class);
    registerCertStore("ADDRESSBOOK", MSCertStoreADDRESSBOOKJNI.class);
    registerCertStore("CA", MSCertStoreCAJNI.class);
    registerCertStore("ROOT", MSCertStoreROOTJNI.class);
    // The action has no result. The put() calls are its whole effect.
    return null;
  }
  
  private <T extends CertStoreSpi> void registerCertStore(String paramString, Class<T> paramClass)
  {
    // A store can be looked up by its bare name or with a Windows- , Windows/ or Windows_ prefix.
    // For example, "MY" is also reachable as "Windows-MY".
    provider.put("CertStore." + paramString, paramClass.getCanonicalName());
    provider.put("Alg.Alias.CertStore.Windows-" + paramString, paramString);
    provider.put("Alg.Alias.CertStore.Windows/" + paramString, paramString);
    provider.put("Alg.Alias.CertStore.Windows_" + paramString, paramString);
  }
  
  private <T extends KeyStoreSpi> void registerKeyStore(String paramString, Class<T> paramClass)
  {
    provider.put("KeyStore." + paramString, paramClass.getCanonicalName());
    provider.put("Alg.Alias.KeyStore.Windows-" + paramString, paramString);
    provider.put("Alg.Alias.KeyStore.Windows/" + paramString, paramString);
    provider.put("Alg.Alias.KeyStore.Windows_" + paramString, paramString);
  }
  
  /**
   * Example with ("RSA", "SHA-256", "Encryption", oid): the primary name is "SHA256withRSA". Its
   * aliases are the oid, "SHA256/RSA", "SHA-256/RSA", "SHA256WithRSAEncryption" and
   * "SHA-256WithRSAEncryption".
   */
  private <T extends SignatureSpi> void registerSignature(String paramString1, String paramString2, String paramString3, String paramString4, Class<T> paramClass)
  {
    String str1 = paramString2;
    paramString2 = paramString2.replace("-", "");
    String str2 = paramString2 + "with" + paramString1;
    provider.put("Signature." + str2, paramClass.getCanonicalName());
    // A null or blank OID adds no alias.
    if (paramString4 != null)
    {
      paramString4 = paramString4.trim();
      if (!"".equals(paramString4)) {
        provider.put("Alg.Alias.Signature." + paramString4, str2);
      }
    }
    // Both spellings of the digest, with and without the hyphen, get aliases. A null or blank
    // suffix adds only the "/" aliases.
    String[] arrayOfString1 = { paramString2, str1 };
    for (String str3 : arrayOfString1)
    {
      provider.put("Alg.Alias.Signature." + str3 + "/" + paramString1, str2);
      if (paramString3 != null)
      {
        paramString3 = paramString3.trim();
        if (!"".equals(paramString3)) {
          provider.put("Alg.Alias.Signature." + str3 + "With" + paramString1 + paramString3, str2);
        }
      }
    }
  }
}

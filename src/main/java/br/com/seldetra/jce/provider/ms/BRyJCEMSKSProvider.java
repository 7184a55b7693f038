/*
 * Defines the JCE provider "bry-jce-msks". Its static initializer loads the provider through
 * ProviderLoader and turns ProviderLoader.versaoProvider into the numeric version passed to
 * Provider. Each constructor call then has ProviderRegistrar put the service entries under
 * doPrivileged. Any failure in the static block becomes a ProviderException, so the class fails to
 * initialize and no instance can be built.
 */
package br.com.seldetra.jce.provider.ms;

import br.com.seldetra.jce.provider.BRy_JCE_MSKS.ProviderLoader;
import br.com.seldetra.jce.provider.ms.certStore.MSCertStoreMYJNI;

import java.security.AccessController;
import java.security.Provider;
import java.security.ProviderException;
import java.security.cert.CertificateException;

public final class BRyJCEMSKSProvider
  extends Provider
{
  private static final long serialVersionUID = -1203132485682000026L;
  private static final String providerDescription = "Provider JCE Acme, implementação para acesso e uso dos repositorios de certificado Microsoft utilizando JNI.";
  private static final double providerVersion;
  
  static
  {
    double d = 0.0D;
    String[] arrayOfString;
    try
    {
      ProviderLoader.carregarProvider();
      String str = ProviderLoader.versaoProvider;
      // The snapshot suffix is dropped first so that parseDouble does not fail, e.g.
      // "2.1-SNAPSHOT" becomes "2.1" and then 2.01.
      str = str.replaceAll("-SNAPSHOT", "");
      arrayOfString = str.split("\\.");
      // each version part is weighted by 100^-index, e.g. "1.2.3" -> 1.0203
      for (int j = 0; j < arrayOfString.length; j++) {
        d += Double.parseDouble(arrayOfString[j]) * Math.pow(10.0D, -j << 1);
      }
    }
    catch (CertificateException localCertificateException)
    {
      // A CertificateException during loading is reported and rethrown, like every other failure below.
      System.err.println("Erro fatal ao inicializar Provider JCE Acme: " + localCertificateException.getMessage());
      throw new ProviderException("Erro fatal ao inicializar Provider JCE Acme: " + localCertificateException.getMessage(), localCertificateException);
    }
    catch (Throwable localThrowable)
    {
      // Anything else is wrapped without printing, including a NumberFormatException from a
      // non-numeric version part.
      String str = "Erro ao inicializar Provider JCE Acme: " + localThrowable.getMessage();
      throw new ProviderException(str, localThrowable);
    }
    // Assigned only after parsing succeeds, because every failure path above throws and the final
    // field must be set exactly once.
    providerVersion = d;
  }
  
  public BRyJCEMSKSProvider()
  {
    super("bry-jce-msks", providerVersion, "Provider JCE Acme, implementação para acesso e uso dos repositorios de certificado Microsoft utilizando JNI.");
    // Service entries go onto this instance only after super has set the name, version and
    // description.
    AccessController.doPrivileged(new ProviderRegistrar(this));
  }
  
  private static void logCertStoreClassName()
  {
    System.out.println(MSCertStoreMYJNI.class.getCanonicalName());
  }
}

/*
 * Builds a text diagnostic of the runtime environment. It first tries to construct the provider,
 * which runs its static loading, and to read the native library version. It then appends selected
 * system properties and every registered security provider. A failure in the first step is written
 * into the dump as a stack trace instead of being thrown, so toString always returns a report.
 */
package br.com.seldetra.jce.provider.ms;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.Provider;
import java.security.Security;

public final class ContextoSistemaJNI
{
  /**
   * Implemented in native code, so it works only once the matching native library is bound to this
   * class.
   */
  public final native String getVersaoDll();
  
  public final String toString()
  {
    String str = "***** Start of environment dump *****\n";
    try
    {
      // The first construction runs the provider's static initializer, and a failure there
      // surfaces here as a Throwable (ExceptionInInitializerError, then NoClassDefFoundError on
      // later attempts).
      BRyJCEMSKSProvider provider = new BRyJCEMSKSProvider();
      str = str + "\nAssembla JCE Provider version: " + provider.getVersion();
      str = str + "\nAssembla JCE Provider DLL version: " + getVersaoDll();
    }
    catch (Throwable failure)
    {
      str = str + "\nOops, could not initiate the Assembla JCE Provider. Fatal error:\n";
      ByteArrayOutputStream stackTrace = new ByteArrayOutputStream();
      // printStackTrace writes through println, so the auto-flushing PrintWriter has pushed every
      // line into the byte stream before toString reads it.
      failure.printStackTrace(new PrintWriter(stackTrace, true));
      str = str + stackTrace.toString();
    }
    str = str + "\n\nJava version: " + System.getProperty("java.version");
    str = str + "\nJava vendor: " + System.getProperty("java.vendor");
    str = str + "\nJava class path: " + System.getProperty("java.class.path");
    str = str + "\nJava library path: " + System.getProperty("java.library.path");
    str = str + "\nJVM version: " + System.getProperty("java.vm.version");
    str = str + "\nJVM vendor: " + System.getProperty("java.vm.vendor");
    str = str + "\nOS name: " + System.getProperty("os.name");
    str = str + "\nOS architecture: " + System.getProperty("os.arch");
    str = str + "\nOS version: " + System.getProperty("os.version");
    str = str + "\n\nRegistered security providers:";
    Provider[] providers = Security.getProviders();
    for (int i = 0; i < providers.length; i++) {
      // The numbering starts at 1 and follows the order of Security.getProviders, which is the
      // provider preference order.
      str = str + "\n" + (i + 1) + ". " + providers[i].getName() + ", version " + providers[i].getVersion();
    }
    str = str + "\n\n***** End of environment dump *****\n";
    return str;
  }
}

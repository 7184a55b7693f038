/*
 * Binds the shared JNI RSA engine to digest name "SHA256".
 */
package br.com.seldetra.jce.provider.ms.assinatura.rsa;

public final class AssinaturaRSASHA256JNI
  extends AssinaturaRSAJNIAbstract
{
  public AssinaturaRSASHA256JNI()
  {
    super("SHA256");
  }
}

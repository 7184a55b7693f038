/*
 * Binds the shared JNI RSA engine to digest name "SHA512".
 */
package br.com.seldetra.jce.provider.ms.assinatura.rsa;

public final class AssinaturaRSASHA512JNI
  extends AssinaturaRSAJNIAbstract
{
  public AssinaturaRSASHA512JNI()
  {
    super("SHA512");
  }
}

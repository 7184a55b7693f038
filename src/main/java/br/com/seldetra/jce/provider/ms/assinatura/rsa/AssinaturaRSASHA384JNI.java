/*
 * Binds the shared JNI RSA engine to digest name "SHA384".
 */
package br.com.seldetra.jce.provider.ms.assinatura.rsa;

public final class AssinaturaRSASHA384JNI
  extends AssinaturaRSAJNIAbstract
{
  public AssinaturaRSASHA384JNI()
  {
    super("SHA384");
  }
}

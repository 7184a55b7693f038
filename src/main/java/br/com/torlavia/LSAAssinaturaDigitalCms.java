/*
 * Runs the base signing setup, then sets the CMS signer's comment from the COMENTARIO_CONTEUDO
 * parameter.
 */
package br.com.torlavia;

import br.com.torlavia.assinatura.AssinaturaDigitalCms;
import br.com.torlavia.enums.LSAAssinaturaParametrosEnum;
import br.com.torlavia.exception.LSAAssinaturaDigitalException;

/**
 * Classe para assinatura de arquivos formato CMS/PKCS7
 */
public class LSAAssinaturaDigitalCms extends LSAAssinaturaDigitalBase {

  @Override
  public void doIniciaAssinatura() throws LSAAssinaturaDigitalException {
    super.doIniciaAssinatura();
    // The cast succeeds only when the PADRAO_ASSINATURA parameter selected "CMS". Any other value
    // makes this line fail.
    AssinaturaDigitalCms assinaturaCms = (AssinaturaDigitalCms) this.assinatura;
    assinaturaCms.setComentario(this.getParametro(LSAAssinaturaParametrosEnum.COMENTARIO_CONTEUDO.toString()));
  }
}

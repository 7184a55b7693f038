/*
 * For plain CMS signatures, copies the signer attribute text of the signature into the simple
 * status as the file comment. Other standards are left untouched, and the cast relies on CMS
 * statuses being StatusAssinaturaSimples.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaSimples;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

public final class CommentVerifier extends BaseVerification {

  public CommentVerifier(
      final StatusAssinaturaAbstract status,
      final ContainerCMS context,
      final AssinaturaCMS dados,
      final PoliticaAssinatura politica) {
    super(status, context, dados, politica);
  }

  @Override
  public final void verificar() {
    if (this.status.getPadraoAssinatura() == PadraoAssinaturaEnum.CMS) {
      ((StatusAssinaturaSimples) this.status).setComentarioArquivo(this.dados.getSignerAttributeText());
    }
  }



}

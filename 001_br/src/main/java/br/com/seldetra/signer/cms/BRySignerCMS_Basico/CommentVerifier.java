package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaSimples;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

/**
 * Classe de verificação do comentário do arquivo assinado.
 */
public final class CommentVerifier extends AbstractVerifier {

    public CommentVerifier(StatusAssinaturaAbstract aStatusAssinatura,
            CmsSignatureBuilder aSignature,
            CmsSignerInfo aSigner,
            PoliticaAssinatura aPolitica) {

        super(aStatusAssinatura, aSignature, aSigner, aPolitica);
    }

    /**
     * Método para fazer a verificação de comentário em assinatura CMS simples.
     */
    @Override
    public final void verificar() {
        // Only CMS statuses get the comment, and the cast assumes they are
        // StatusAssinaturaSimples. For other standards nothing is set.
        if (this.statusAssinatura.getPadraoAssinatura() == PadraoAssinaturaEnum.CMS) {
            ((StatusAssinaturaSimples) this.statusAssinatura).setComentarioArquivo(this.signer.getStringAttribute());
        }
    }
}

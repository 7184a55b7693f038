/*
 * Copies the signer's string attribute into the signature status as the signed file's comment, but
 * only when the status reports plain CMS. The status, signer data and policy come from the fields
 * of the base verifier.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaSimples;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

/**
 * Classe de verificação do comentário do arquivo assinado.
 */
public final class CommentVerifier extends AbstractAttributeVerifier {

    public CommentVerifier(StatusAssinaturaAbstract aStatusAssinatura,
            CmsSignatureBuilder aSignature,
            SignerInfoWrapper aSigner,
            PoliticaAssinatura aPolitica) {

        super(aStatusAssinatura, aSignature, aSigner, aPolitica);
    }

    /**
     * Método para fazer a verificação de comentário em assinatura CMS simples.
     */
    @Override
    public final void execute() {
        // The cast assumes that a status reporting CMS is a StatusAssinaturaSimples; for any other
        // standard the status is left untouched.
        if (this.status.getPadraoAssinatura() == PadraoAssinaturaEnum.CMS) {
            ((StatusAssinaturaSimples) this.status).setComentarioArquivo(this.signerData.getStringAttribute());
        }
    }
}

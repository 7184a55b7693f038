package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaSimples;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

/**
 * Classe responsável por inserir os atributos específicos do CMS.
 * Adiciona ao status o valor correspondente ao atributo SignerName.
 *
 */
public final class CmsFileNameVerifier extends AbstractAttributeVerifier {

    /**
     * Cria o verificador do atributo.
     * @param status status parcial da assinatura a ser verificada.
     * @param builder builder da assinatura a ser verificada.
     * @param info informação do assinante a ser verificado.
     * @param politica política da assinatura a ser verificada.
     */
    public CmsFileNameVerifier(StatusAssinaturaAbstract status, CmsSignatureBuilder builder,
            SignerInfoWrapper info, PoliticaAssinatura politica) {

        super(status, builder, info,politica);
    }

    @Override
    public final void execute() {

        // Only plain CMS statuses are cast to StatusAssinaturaSimples. The SignerName value goes
        // into the file-name field, and other standards are left untouched.
        if (this.status.getPadraoAssinatura() == PadraoAssinaturaEnum.CMS) {
            ((StatusAssinaturaSimples) this.status).setNomeArquivo(this.signerData.getSignerName());
        }
    }
}

package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.signer.cms.util.interno.EstruturaMIME;
import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

/**
 * Classe responsável por verificar o atributo DocumentName de uma assinatura.
 *
 */
public final class DocumentNameVerifier extends AbstractAttributeVerifier {

	/**
     * Cria o verificador do atributo.
	 * @param status status parcial da assinatura a ser verificada.
	 * @param builder builder da assinatura a ser verificada.
	 * @param info informação do assinante a ser verificado.
	 * @param politica política da assinatura a ser verificada.
	 */
	public DocumentNameVerifier(StatusAssinaturaAbstract status, CmsSignatureBuilder builder,
            SignerInfoWrapper info, PoliticaAssinatura politica) {
		super(status, builder, info,politica);
	}

	@Override
    public final void execute() {

	    EstruturaMIME mime;
		// Obtém o nome do arquivo do atributo e o armazena no campo correspondente do objeto de status da assinatura.
		if ((mime = this.signerData.getContentHints()) != null) {
			// Without content hints the file name stays unchanged. Otherwise the hint's fileName
			// is copied as it is, with no check.
			this.status.setNomeArquivo(mime.fileName);
		}
	}
}

/*
 * For a CAdES status whose policy profile is PBAD, copies the context's signer attribute into the
 * status's file information. Any other status is left unchanged.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

public final class PbadFileInfoVerifier extends AbstractVerifier{
	
	public PbadFileInfoVerifier(StatusAssinaturaAbstract status, 
			CmsSignatureBuilder builder, SignerInfoWrapper signerInfo, 
			PoliticaAssinatura politica) {
		super(status, builder, signerInfo, politica);
	}

	@Override
	public final void verificar() {
		// The cast to StatusAssinaturaAvancado is reached only when the standard is CAdES, because
		// && short-circuits.
		boolean decision = this.status.getPadraoAssinatura() == PadraoAssinaturaEnum.CADES && ((StatusAssinaturaAvancado)this.status).getStatusPoliticaAssinatura().getPerfil().isPBAD();

		if (decision) {
			((StatusAssinaturaAvancado)this.status).setInformacaoArquivo(this.context.getSignerAttribute());
		}
	}

}

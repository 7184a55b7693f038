/*
 * For a CAdES status whose policy profile is ETSI, copies the context's signer role into the
 * status's file information. Any other status is left unchanged.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

/**
 * 
 * Preenche a informação de arquivo do status para assinaturas CAdES com perfil ETSI.
 *
 */
public final class EtsiFileInfoVerifier extends AbstractVerifier{
	
	public EtsiFileInfoVerifier(StatusAssinaturaAbstract status, 
								CmsSignatureBuilder builder, 
								SignerInfoWrapper signerInfo,
								PoliticaAssinatura politica){
		super(status, builder, signerInfo, politica);
	}

	@Override
	public final void verificar() {
			// Short-circuit evaluation means the cast to StatusAssinaturaAvancado runs only after
			// the CAdES check passes.
			boolean decision = (this.status.getPadraoAssinatura() == PadraoAssinaturaEnum.CADES) && ((StatusAssinaturaAvancado)this.status).getStatusPoliticaAssinatura().getPerfil().isETSI();
			
			if (decision) {
				((StatusAssinaturaAvancado)this.status).setInformacaoArquivo(this.context.getSignerRole());
		}
	}


}

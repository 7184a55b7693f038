/*
 * For CAdES signatures whose policy profile is ETSI, copies the claimed signer role from the
 * signature data into the advanced status as its file information; in every other case the status
 * is left untouched.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

public final class EtsiInfoValidator extends BaseVerification {

	/**
	 * BaseVerification da assinatura
	 *
	 * @param statusAssinatura
	 */
	public EtsiInfoValidator(final StatusAssinaturaAbstract statusAssinatura, ContainerCMS container, AssinaturaCMS dataHolder, PoliticaAssinatura politica) {

		super(statusAssinatura, container, dataHolder, politica);
	}

	@Override
	public final void verificar() {
		// The CAdES check runs first, so the cast to the advanced status happens only for CAdES
		// statuses.
		if (status.getPadraoAssinatura() == PadraoAssinaturaEnum.CADES && ((StatusAssinaturaAvancado) status).getStatusPoliticaAssinatura().getPerfil().isETSI()) {
			((StatusAssinaturaAvancado) status).setInformacaoArquivo(dados.getClaimedSignerRole());
		}
	}
}

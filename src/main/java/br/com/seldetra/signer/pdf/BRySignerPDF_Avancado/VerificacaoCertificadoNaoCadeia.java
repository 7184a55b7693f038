/*
 * Marks the signature invalid when the instant stored on the status falls outside the signer
 * certificate's validity period. The instant is read from the status, so the check only has effect
 * after a step such as VerificacaoSigningTime has stored it. A null instant or a missing
 * certificate skips the check.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import java.util.Date;

/**
 * Confere que o certificado do signatario era valido no instante declarado da assinatura.
 */
public final class VerificacaoCertificadoNaoCadeia extends VerificacaoPasso {


	public VerificacaoCertificadoNaoCadeia(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaCMS assinatura, PoliticaAssinatura politica) {
		super(status, dados, assinatura, politica);
	}

	@Override
	public void verificar() {
		try {
			final Date instante = status.getDataInstanteAssinatura();
			if (assinatura.certificado == null || instante == null) return;
			// before and after are strict, so an instant equal to the start or end date counts as
			// within validity.
			if (instante.before(assinatura.certificado.getDataInicio()) || instante.after(assinatura.certificado.getDataTermino())) {
				registrar("erro.assinatura.certificado.fora.validade", status, null, StatusVerificacaoEnum.INVALIDO);
			}
		} catch (Exception e) {
			registrar("erro.assinatura.invalida.estrutura", status, e, StatusVerificacaoEnum.INVALIDO);
		}
	}
}

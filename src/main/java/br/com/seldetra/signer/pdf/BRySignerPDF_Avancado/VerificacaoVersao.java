/*
 * Checks a CMS signer's version against how the signer is identified: a subject key identifier
 * requires version 3, and anything else requires version 1. A mismatch is recorded as invalid.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import org.bouncycastle.cms.SignerInformation;

/**
 * Verifica a versao do SignerInfo frente ao tipo de identificador do assinante (1: emissor e serie, 3: chave).
 */
public final class VerificacaoVersao extends VerificacaoPasso {


	public VerificacaoVersao(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaCMS assinatura, PoliticaAssinatura politica) {
		super(status, dados, assinatura, politica);
	}

	@Override
	public void verificar() {
		try {
			final SignerInformation si = assinatura.signerInformation;
			// With no SignerInformation there is nothing to check, so nothing is recorded.
			if (si == null) return;
			final boolean porChave = si.getSID().getSubjectKeyIdentifier() != null;
			if ((porChave && si.getVersion() != 3) || (!porChave && si.getVersion() != 1)) {
				registrar("erro.estrutura.assinatura", status, null, StatusVerificacaoEnum.INVALIDO);
			}
		} catch (Exception e) {
			// Any failure while reading the signer is recorded under a separate message key, also
			// as invalid.
			registrar("erro.assinatura.invalida.estrutura", status, e, StatusVerificacaoEnum.INVALIDO);
		}
	}
}

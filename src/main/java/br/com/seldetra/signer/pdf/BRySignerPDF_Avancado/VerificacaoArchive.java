/*
 * Marks the signature invalid when the policy requires an archive time-stamp, in either the v3 or
 * the v2 form, and neither form is among the unsigned attributes. Any exception raised while
 * reading the attributes is recorded as a structural error instead of propagating.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

/**
 * Confere a presenca do carimbo de arquivamento quando a politica o exige.
 */
public final class VerificacaoArchive extends VerificacaoPasso {


	public VerificacaoArchive(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaCMS assinatura, PoliticaAssinatura politica) {
		super(status, dados, assinatura, politica);
	}

	@Override
	public void verificar() {
		try {
			final boolean exigido = obrigatorio(AttributeOids.ARCHIVE_TIMESTAMP_V3) || obrigatorio(AttributeOids.ARCHIVE_TIMESTAMP_V2);
			// Either version satisfies the requirement, so a policy that requires v3 is still met
			// when only v2 is present, and the other way round.
			if (exigido && valor(AttributeOids.ARCHIVE_TIMESTAMP_V3, false) == null && valor(AttributeOids.ARCHIVE_TIMESTAMP_V2, false) == null) {
				registrar("erro.assinatura.atributo.obrigatorio.ausente.archiveTimeStamp", status, null, StatusVerificacaoEnum.INVALIDO);
			}
		} catch (Exception e) {
			registrar("erro.assinatura.invalida.estrutura", status, e, StatusVerificacaoEnum.INVALIDO);
		}
	}
}

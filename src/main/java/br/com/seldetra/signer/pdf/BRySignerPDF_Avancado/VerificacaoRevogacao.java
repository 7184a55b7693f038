/*
 * Checks the revocation-values unsigned attribute against the policy. A missing attribute is an
 * error when the policy requires it. A present attribute gives an alert when the policy forbids
 * it. A present attribute is invalid when the signature yields no CRLs and no OCSP response. The
 * branches are exclusive, so each run records at most one message.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Confere os valores de revogacao (LCRs/OCSP) frente a politica.
 */
public final class VerificacaoRevogacao extends VerificacaoPasso {

	protected final GerenciadorDeCadeiaELCR gerenciador;
	protected final ContextoVerificacao contexto;

	public VerificacaoRevogacao(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaCMS assinatura, PoliticaAssinatura politica, GerenciadorDeCadeiaELCR gerenciador, ContextoVerificacao contexto) {
		super(status, dados, assinatura, politica);
		this.gerenciador = gerenciador;
		this.contexto = contexto;
	}

	@Override
	public void verificar() {
		try {
			final boolean presente = valor(PKCSObjectIdentifiers.id_aa_ets_revocationValues, false) != null;
			if (!presente && obrigatorio(PKCSObjectIdentifiers.id_aa_ets_revocationValues)) {
				registrar("erro.assinatura.atributo.obrigatorio.ausente.revocationValues", status, null, StatusVerificacaoEnum.INVALIDO);
			} else if (presente && naoPermitido(PKCSObjectIdentifiers.id_aa_ets_revocationValues)) {
				registrar("alerta.assinatura.atributo.nao.permitido.presente.revocationValues", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			} else if (presente && assinatura.obterLCRs().isEmpty() && assinatura.ocspResponse == null) {
				registrar("erro.assinatura.atributo.obrigatorio.invalido.revocationValues", status, null, StatusVerificacaoEnum.INVALIDO);
			}
		} catch (Exception e) {
			registrar("erro.assinatura.invalida.estrutura", status, e, StatusVerificacaoEnum.INVALIDO);
		}
	}
}

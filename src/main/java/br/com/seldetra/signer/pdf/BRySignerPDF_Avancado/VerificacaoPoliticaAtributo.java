/*
 * Checks the signature-policy identifier of the signer. Absence is an error only when the policy
 * requires it and the signer is not a counter-signature. Presence on a counter-signature only
 * yields an alert. Otherwise the identifier's policyId must equal the policy's OID, and the
 * mismatch error carries the policyId that was found.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Confere o atributo signature-policy-identifier frente a politica.
 */
public final class VerificacaoPoliticaAtributo extends VerificacaoPasso {


	public VerificacaoPoliticaAtributo(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaCMS assinatura, PoliticaAssinatura politica) {
		super(status, dados, assinatura, politica);
	}

	@Override
	public void verificar() {
		try {
			final PolicyIdentifier id = assinatura.getPolicyIdentifier();
			if (id == null) {
				if (obrigatorio(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId) && !assinatura.contraAssinatura) {
					registrar("erro.assinatura.atributo.obrigatorio.ausente.sigPolicyId", status, null, StatusVerificacaoEnum.INVALIDO);
				}
				return;
			}
			if (assinatura.contraAssinatura) {
				registrar("alerta.assinatura.atributo.nao.permitido.presente.contra.sigPolicyID", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			} else if (politica != null && politica.getOid() != null && !politica.getOid().equals(id.policyId)) {
				registrar("erro.assinatura.atributo.sigPolicyId.oid.diferente", status, null, StatusVerificacaoEnum.INVALIDO, id.policyId);
			}
		} catch (Exception e) {
			registrar("erro.assinatura.invalida.estrutura", status, e, StatusVerificacaoEnum.INVALIDO);
		}
	}
}

/*
 * Checks the signed commitment-type-indication attribute. When it is absent, an error is recorded
 * only if the policy requires it. When it is present, the value is parsed as a
 * CommitmentTypeIndication and the result is discarded.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.esf.CommitmentTypeIndication;

/**
 * Confere o atributo commitment-type-indication frente a politica.
 */
public final class VerificacaoCommitment extends VerificacaoPasso {


	public VerificacaoCommitment(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaCMS assinatura, PoliticaAssinatura politica) {
		super(status, dados, assinatura, politica);
	}

	@Override
	public void verificar() {
		try {
			final ASN1Encodable valor = valor(PKCSObjectIdentifiers.id_aa_ets_commitmentType, true);
			if (valor == null) {
				if (obrigatorio(PKCSObjectIdentifiers.id_aa_ets_commitmentType)) {
					registrar("erro.assinatura.atributo.obrigatorio.ausente.commitmentType", status, null, StatusVerificacaoEnum.INVALIDO);
				}
				return;
			}
			// Decoding is the only test on a present value; a malformed structure throws and is
			// recorded as a structural error.
			CommitmentTypeIndication.getInstance(valor);
		} catch (Exception e) {
			registrar("erro.assinatura.invalida.estrutura", status, e, StatusVerificacaoEnum.INVALIDO);
		}
	}
}

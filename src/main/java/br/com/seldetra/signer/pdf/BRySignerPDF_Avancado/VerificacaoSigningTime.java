/*
 * Reads the signed signing-time attribute and applies the policy's required and forbidden rules. A
 * present but forbidden time gives an alert, and a missing required one gives an error. The date
 * is then stored on the status as the signature instant, where VerificacaoCertificadoNaoCadeia
 * reads it.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import java.util.Date;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cms.Time;

/**
 * Le o signing-time e confere se a politica o exige ou o proibe.
 */
public final class VerificacaoSigningTime extends VerificacaoPasso {


	public VerificacaoSigningTime(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaCMS assinatura, PoliticaAssinatura politica) {
		super(status, dados, assinatura, politica);
	}

	@Override
	public void verificar() {
		try {
			final ASN1Encodable valor = valor(PKCSObjectIdentifiers.pkcs_9_at_signingTime, true);
			final Date data = valor == null ? null : Time.getInstance(valor).getDate();
			if (data != null && naoPermitido(PKCSObjectIdentifiers.pkcs_9_at_signingTime)) {
				registrar("alerta.assinatura.atributo.nao.permitido.presente.signingTime", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			} else if (data == null && obrigatorio(PKCSObjectIdentifiers.pkcs_9_at_signingTime)) {
				registrar("erro.assinatura.atributo.obrigatorio.ausente.signingTime", status, null, StatusVerificacaoEnum.INVALIDO);
			}
			// The date is stored even when it is null or forbidden, so a null here replaces any
			// earlier instant. If Time parsing throws, this line is skipped and the earlier
			// instant stays.
			status.setDataInstanteAssinatura(data);
		} catch (Exception e) {
			registrar("erro.assinatura.invalida.estrutura", status, e, StatusVerificacaoEnum.INVALIDO);
		}
	}
}

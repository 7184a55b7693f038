package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.util.X509Util;
import java.util.List;

/**
 * Confere que cada carimbo do tempo da assinatura cobre o valor desta assinatura.
 */
public final class VerificacaoAtributoTimestamp extends VerificacaoPasso {


	public VerificacaoAtributoTimestamp(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaLPA assinatura, PoliticaAssinatura politica) {
		super(status, dados, assinatura, politica);
	}

	@Override
	public void a() {
		try {
			final List<Object> carimbos = assinatura.obterAtributos(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			if (carimbos.isEmpty()) {
				if (obrigatorio(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)) {
					registrar("erro.assinatura.atributo.obrigatorio.ausente.signatureTimeStampToken", status, null, StatusVerificacaoEnum.INVALIDO);
				}
				return;
			}
			for (Object objeto : carimbos) {
				if (!(objeto instanceof Carimbo)) {
					registrar("erro.carimbo.assinatura.invalida.nao.integra", status, (Exception) objeto, StatusVerificacaoEnum.INVALIDO);
					continue;
				}
				final Carimbo carimbo = (Carimbo) objeto;
				try {
					carimbo.verificarHashConteudoOriginal(X509Util.calcularHash(carimbo.getAlgHash(), assinatura.signerInformation.getSignature()));
				} catch (Exception e) {
					registrar("erro.carimbo.hash.assinatura.diferente", status, e, StatusVerificacaoEnum.INVALIDO);
				}
			}
		} catch (Exception e) {
			registrar("erro.assinatura.invalida.estrutura", status, e, StatusVerificacaoEnum.INVALIDO);
		}
	}
}

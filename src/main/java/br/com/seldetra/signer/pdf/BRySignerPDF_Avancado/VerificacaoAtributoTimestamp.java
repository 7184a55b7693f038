/*
 * Verifies each signature time-stamp token found in the unsigned attributes. For each token, the
 * code hashes this signer's signature value with that token's hash algorithm and hands the digest
 * to VerificacaoCarimbos. VerificacaoCarimbos then replaces the token's list entry with its
 * checked status. After the loop, if the first token is not valid, one alert is added to the
 * status, unless that alert key is already there.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import br.com.seldetra.signer.base.verificacao.atributos.VerificacaoCarimbos;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import br.com.seldetra.x509.util.X509Util;
import java.util.List;

/**
 * Verifica cada carimbo do tempo da assinatura, cujo resumo cobre o valor desta assinatura, e o registra no status.
 */
public final class VerificacaoAtributoTimestamp extends VerificacaoPasso {

	private final VerificacaoCarimbos verificacaoCarimbos;

	public VerificacaoAtributoTimestamp(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaCMS assinatura, PoliticaAssinatura politica, GerenciadorDeCadeiaELCR gerenciador, ContextoVerificacao contexto) {
		super(status, dados, assinatura, politica);
		verificacaoCarimbos = new VerificacaoCarimbos(status, politica, gerenciador, contexto, PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId(), false);
	}

	@Override
	public void verificar() {
		try {
			// inicializarStatus turns the time-stamp attributes into one status per token, and
			// each entry of the returned list is then overwritten with its verified status.
			final List<StatusCarimbo> carimbos = verificacaoCarimbos.inicializarStatus(assinatura.obterAtributos(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
			// The loop walks from the last token to the first and writes each result back to the
			// same index.
			for (int i = carimbos.size() - 1; i >= 0; i--) {
				byte[] hash = null;
				try {
					// If hashing fails, for example because the token names an algorithm X509Util
					// cannot use, hash stays null and verificarCarimbo receives null; the failure
					// is not recorded here.
					hash = X509Util.calcularHash(carimbos.get(i).getCarimbo().getAlgHash(), assinatura.signerInformation.getSignature());
				} catch (Exception e) {
				}
				carimbos.set(i, verificacaoCarimbos.verificarCarimbo(carimbos.get(i), hash));
			}
			// Only the token at index 0 decides the alert, and the contains check keeps the alert
			// from being added twice when the key is already on the status.
			if (!carimbos.isEmpty() && carimbos.get(0).getStatusVerificacao() != StatusVerificacaoEnum.VALIDO && !status.getRetornoAlertas().getListaDeChaves().contains("alerta.assinatura.carimbo.signatureTimeStampToken")) {
				registrar("alerta.assinatura.carimbo.signatureTimeStampToken", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			}
		} catch (Exception e) {
			registrar("erro.assinatura.invalida.estrutura", status, e, StatusVerificacaoEnum.INVALIDO);
		}
	}
}

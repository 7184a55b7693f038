/*
 * First rejects a signer that has no SignerInformation. Then, when a policy is present, records an
 * error carrying the OID for each mandatory signed attribute that is missing. A signer with no
 * signed attributes at all fails every mandatory OID.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;

/**
 * Verifica a presenca dos atributos assinados que a politica exige.
 */
public final class VerificacaoEstrutura extends VerificacaoPasso {


	public VerificacaoEstrutura(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaCMS assinatura, PoliticaAssinatura politica) {
		super(status, dados, assinatura, politica);
	}

	@Override
	public void verificar() {
		try {
			if (assinatura.signerInformation == null) {
				registrar("erro.estrutura.assinatura", status, null, StatusVerificacaoEnum.INVALIDO);
				// The early return matters because the code below reads signerInformation
				// directly.
				return;
			}
			if (politica == null) return;
			final AttributeTable assinados = assinatura.signerInformation.getSignedAttributes();
			for (String oid : politica.getAtributosAssinadosObrigatorios()) {
				if (assinados == null || assinados.get(new ASN1ObjectIdentifier(oid)) == null) {
					registrar("erro.assinatura.atributo.obrigatorio.ausente", status, null, StatusVerificacaoEnum.INVALIDO, oid);
				}
			}
		} catch (Exception e) {
			registrar("erro.assinatura.invalida.estrutura", status, e, StatusVerificacaoEnum.INVALIDO);
		}
	}
}

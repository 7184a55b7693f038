/*
 * Checks the signed content-type attribute. On a counter-signature its presence only yields an
 * alert. Otherwise it must equal the id-data OID, and it is required whenever the signer has any
 * signed attributes. A signer with neither signed attributes nor a content type passes.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Confere o atributo content-type (id-data; ausente em contra-assinaturas).
 */
public final class VerificacaoContentType extends VerificacaoPasso {


	public VerificacaoContentType(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaCMS assinatura, PoliticaAssinatura politica) {
		super(status, dados, assinatura, politica);
	}

	@Override
	public void verificar() {
		try {
			final ASN1Encodable valor = valor(PKCSObjectIdentifiers.pkcs_9_at_contentType, true);
			final boolean temAssinados = assinatura.signerInformation.getSignedAttributes() != null;
			if (valor != null) {
				if (assinatura.contraAssinatura) {
					registrar("alerta.assinatura.atributo.nao.permitido.presente.contra.contentType", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
				} else if (!PKCSObjectIdentifiers.data.equals(ASN1ObjectIdentifier.getInstance(valor))) {
					registrar("erro.assinatura.atributo.obrigatorio.presente.contentType.invalido", status, null, StatusVerificacaoEnum.INVALIDO);
				}
			} else if (temAssinados && !assinatura.contraAssinatura) {
				registrar("erro.assinatura.atributo.obrigatorio.ausente.contentType", status, null, StatusVerificacaoEnum.INVALIDO);
			}
		} catch (Exception e) {
			registrar("erro.assinatura.invalida.estrutura", status, e, StatusVerificacaoEnum.INVALIDO);
		}
	}
}

/*
 * Checks signature time-stamp tokens by overriding three hooks of TimestampVerifier. They supply
 * the signature time-stamp OID, the tokens stored under that OID, and the hash each token should
 * cover. That hash is the hash of the signer's signature value, computed with the algorithm named
 * in the token's TSTInfo.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import br.com.seldetra.x509.util.X509Util;

import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public final class SignatureTimestampValidator extends TimestampVerifier {

	/**
	 * Construtor
	 *
	 * @param statusAssinatura a instancia de status da assinatura
	 */
	public SignatureTimestampValidator(final StatusAssinaturaAbstract statusAssinatura, ContainerCMS container, AssinaturaCMS dataHolder, PoliticaAssinatura politica, 
			GerenciadorDeCadeiaELCR gerenciadorCadeia, ContextoVerificacao contextoVerificacao) {

		super(statusAssinatura, container, dataHolder, politica, gerenciadorCadeia, contextoVerificacao);
	}

	@Override
	protected final String getOidCarimbo () {
		return PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId ();
	}

	@Override
	protected final List<Object> getCarimbos () {
		return dados.getTimeStampsByOid (PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
	}

	@Override
	protected final byte[] calcularHashCarimbo (final StatusCarimbo carimbo) {
		byte []hashCalculado = null;
		if (carimbo.getCarimbo () != null) {
			// The imprint covers the raw signature value bytes, not the signed content or the
			// signed attributes.
			final byte []conteudo = dados.signerInformation.getSignature ();
			if (conteudo != null) {
				try {
					hashCalculado = X509Util.calcularHash(carimbo.getCarimbo().getTSTInfo().getAlgoritmoHash(), conteudo);
				} catch (Exception e) {
					// A hashing failure marks the stamp as not intact and leaves the result null.
					adicionarMensagem("erro.carimbo.calcular.hash.conteudo", carimbo, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
				}
			} else {
				//algo muito errado nao obteve conteudo do carimbo
				//em condicoes normais isto nao ocorrera
				adicionarMensagem("erro.carimbo.assinatura.atributos", carimbo, null, StatusVerificacaoEnum.INVALIDO);
			}
		}
		// Null is returned when the stamp has no token, when the signature bytes are missing, or
		// when hashing fails.
		return hashCalculado;
	}
}

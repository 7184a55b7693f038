/*
 * Checks the signature-time-stamp attribute of one signer. The three overrides supply what the
 * inherited timestamp check needs: the attribute OID, the tokens the verification context found
 * under that OID, and the hash each token's imprint is compared with. That hash is computed over
 * the signer's signature value. The constructor only forwards its arguments to TimestampVerifier.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import br.com.seldetra.x509.util.X509Util;

import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Timestamp over the signature value, stored under signatureTimeStampToken.
 */
public final class SignatureTimestampVerifier extends TimestampVerifier{

	public SignatureTimestampVerifier(StatusAssinaturaAbstract status, CmsSignatureBuilder builder,	SignerInfoWrapper signerInfo, PoliticaAssinatura politica, GerenciadorDeCadeiaELCR manager, ContextoVerificacao context) {
		super(status, builder, signerInfo, politica, manager, context);
	}

	@Override
	protected final String getOid() {
		return PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId();
	}
	
	@Override
	protected final List<Object> getTimestamps() {
		return context.getTimeStamps(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
	}

	@Override
	protected final byte[] calcularHash(StatusCarimbo status) {
		byte[] attributeValue;
			// A status with no parsed token yields null and adds no message.
			if (status.getCarimbo() == null) return null;
			
			// A signer with no signature value cannot be covered by a timestamp, so the status is
			// marked INVALIDO.
			if ((attributeValue = context.signerInformation.getSignature()) == null){
				addMensagem("erro.carimbo.assinatura.atributos", status,
						null, StatusVerificacaoEnum.INVALIDO);
				return null;
			}
			
			// The digest algorithm comes from the token's TSTInfo, not from the signer, so the
			// hash matches what the TSA hashed.
			try {
				return X509Util.calcularHash(
						status.getCarimbo().getTSTInfo().getAlgoritmoHash(),
						attributeValue);
			}catch (Exception e) {
				// A hashing failure marks the status INVALIDO_NAO_INTEGRO and falls through to
				// return null.
				addMensagem("erro.carimbo.calcular.hash.conteudo", 
						status, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			}
			return null;
	}

	
	
}

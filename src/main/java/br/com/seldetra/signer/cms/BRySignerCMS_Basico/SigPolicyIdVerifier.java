package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignaturePolicy;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.util.Arrays;

/**
 * Checks the hash in the sigPolicyId attribute against the hash held by the signature policy.
 */
public final class SigPolicyIdVerifier extends AbstractVerifier{

	public boolean sigPolicyIdPresent = false;

	public SigPolicyIdVerifier(StatusAssinaturaAbstract status, CmsSignatureBuilder builder, SignerInfoWrapper signerInfo, PoliticaAssinatura politica) {
		super(status, builder, signerInfo, politica);
	}

	@Override
	public final void verificar() {
		SignaturePolicy sigPolicyId;
		
		sigPolicyId = context.getSignaturePolicy();

			// Plain CMS, ETSI profiles and a missing or unreadable attribute are skipped. The
			// cast runs only for a non-CMS status.
			if (status.getPadraoAssinatura() == PadraoAssinaturaEnum.CMS || ((StatusAssinaturaAvancado)status).getStatusPoliticaAssinatura().getPerfil().isETSI() || 
					sigPolicyId == null
					)
				return;
			
			// atributo não permitido presente
			if (sigPolicyIdPresent)
				addMensagem("alerta.assinatura.atributo.nao.permitido.presente.contra.sigPolicyID", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			
				AlgoritmoHash hashAlgorithm;
				byte[] hashValue;
				
				hashAlgorithm = sigPolicyId.hashAlgorithm;
				hashValue = sigPolicyId.hashValue;
				
				// Expected digest sizes in bytes: SHA-1 20, SHA-256 32, SHA-512 64. Other
				// algorithms are not size-checked.
				boolean wrongSizeSha1Value = hashAlgorithm == AlgoritmoHash.SHA1 && hashValue.length != 20;

				boolean wrongSizeSha256Value = hashAlgorithm == AlgoritmoHash.SHA256 && hashValue.length != 32;

				boolean wrongSizeSha512Value = hashAlgorithm == AlgoritmoHash.SHA512 && hashValue.length != 64;

				if (wrongSizeSha1Value || wrongSizeSha256Value || wrongSizeSha512Value){

					// Algorithm and actual length fill the message parameters.
					Object[] complements =  {(hashAlgorithm), (hashValue.length)};

					addMensagem("alerta.assinatura.atributo.sigPolicyId.hash.nao.confere", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA, complements);

				}

				// checar se os hash conferem
				byte[] calculatedHash;
				// A null result means the policy has no hash for this algorithm. On a mismatch the
				// stored policy hash gets a second try, and the alert needs both to differ; with
				// no stored hash the mismatch is alerted at once.
				if ( ( calculatedHash = this.politica.getHashCalculadoPolitica(hashAlgorithm) ) != null && !Arrays.equals(calculatedHash, hashValue)){
					if (!Arrays.equals(this.politica.getHashPoltica(), hashValue)){
						addMensagem("alerta.assinatura.atributo.sigPolicyId.hash.diferente", this.status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
					}
				} else if (calculatedHash == null){
					addMensagem("alerta.assinatura.atributo.sigPolicyId.algoritmo.hash.diferente", this.status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
				}

	}

	private void setSigPolicyIdPresent(boolean sigPolicyIdPresent) {
		this.sigPolicyIdPresent = sigPolicyIdPresent;
	}

}

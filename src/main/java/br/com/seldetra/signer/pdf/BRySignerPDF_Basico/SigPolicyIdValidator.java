package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.util.Arrays;

/**
 * Verificador do atributo <i>signature-policy-identifier</i> aninhado em relacao
 * a ausencia e presenca em determinadas assinaturas
 */
public final class SigPolicyIdValidator extends BaseVerification {

	/**
	 * Define a presenca do atributo <i>signature-policy-identifier</i>
	 */
	public boolean presente = false;

	/**
	 * BaseVerification da assinatura
	 *
	 * @param statusAssinatura
	 */
	public SigPolicyIdValidator(final StatusAssinaturaAbstract statusAssinatura, ContainerCMS container, AssinaturaCMS dataHolder, PoliticaAssinatura politica) {
		super(statusAssinatura, container, dataHolder, politica);
	}

	/**
	 * @param presente the presente to set
	 */
	private void setPresente(boolean presente) {
		this.presente = presente;
	}

	@Override
	public final void verificar() {
		SignaturePolicyInfo spi = dados.getSignaturePolicy ();

		//Para CMS e ETSI o SignaturePolicyInfo nao eh validado, nem quando presente sem politica
		if(status.getPadraoAssinatura() == PadraoAssinaturaEnum.CMS || 
				((StatusAssinaturaAvancado) status).getStatusPoliticaAssinatura().getPerfil().isETSI() ||
				spi == null) {
			// The cast is evaluated only when the standard is not CMS. When no policy info exists,
			// nothing is checked.
			return;
		}

		if (presente) {
			//atributo presente nao permitido junto ao sigPolicyID
			adicionarMensagem("alerta.assinatura.atributo.nao.permitido.presente.contra.sigPolicyID", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}

		AlgoritmoHash algoritmo = spi.hashAlgorithm;
		byte []hash = spi.hashValue;

		// The expected digest sizes are 20 bytes for SHA-1, 32 for SHA-256 and 64 for SHA-512.
		// Other algorithms are not size-checked.
		boolean sha1 = algoritmo == AlgoritmoHash.SHA1 && hash.length != 20;
		boolean sha256 = algoritmo == AlgoritmoHash.SHA256 && hash.length != 32;
		boolean sha512 = algoritmo == AlgoritmoHash.SHA512 && hash.length != 64;

		if (sha1 || sha256 || sha512) {
			//tamanho de hash invalido para o algortimo indicado
			Object [] paramters = new Object[] { algoritmo, hash.length };
			adicionarMensagem ("alerta.assinatura.atributo.sigPolicyId.hash.nao.confere", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA, paramters);
		}

		//politica do padrao
		byte []hashCalculadoPolitica = politica.getHashCalculadoPolitica (algoritmo);
		// The alert is given only when the hash differs from both the calculated hash and the
		// stored policy hash; with no stored hash, a mismatch with the calculated hash is enough.
		if (hashCalculadoPolitica != null && !Arrays.equals(hashCalculadoPolitica, hash)) {
			//hash diferente do hash da politica
			if(!Arrays.equals (politica.getHashPoltica(), hash)) {				
				adicionarMensagem ("alerta.assinatura.atributo.sigPolicyId.hash.diferente", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			}						
		} else if (hashCalculadoPolitica == null) {
			// A null means the policy has no hash calculated for the algorithm the attribute
			// names.
			adicionarMensagem ("alerta.assinatura.atributo.sigPolicyId.algoritmo.hash.diferente", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA); 
		}
	}
}

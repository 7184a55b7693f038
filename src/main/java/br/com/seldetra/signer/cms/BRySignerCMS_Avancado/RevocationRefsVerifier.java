/*
 * Checks a signer's revocation-references attribute against the LCRs and the OCSP response
 * gathered for it, and records error or alert statuses. execute() first handles an absent
 * mandatory attribute and the attribute's presence in PAdES. For ADRC and ADRA profiles only, it
 * then checks the OCSP reference by responder, production time and hash, and pairs each CRL
 * reference with an LCR by hash. The references and LCRs left unpaired decide between the invalid,
 * incomplete and excess results.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public final class RevocationRefsVerifier extends AbstractAttributeVerifier{

	/**
	 * LCRs available for the check. execute() removes each LCR it pairs with a reference, so
	 * afterwards the list holds only unpaired LCRs.
	 */
	public List<X509LCR> lcrs;
	/**
	 * OCSP response to check against the signer's OCSP reference; when null, the OCSP check is
	 * skipped.
	 */
	public RespostaOCSPBasica respostaOcsp;

	public RevocationRefsVerifier(StatusAssinaturaAbstract status, CmsSignatureBuilder builder, SignerInfoWrapper signerInfo, PoliticaAssinatura politica) {
		super(status, builder, signerInfo, politica);
		lcrs = new ArrayList<X509LCR>();
	}

	private void setLcrs(List<X509LCR> lcrs) {
		// Copies the list so the removals in execute() do not alter the caller's list.
		this.lcrs = new ArrayList<X509LCR>(lcrs);
	}

	private void setRespostaOcsp(RespostaOCSPBasica respostaOcsp) {
		this.respostaOcsp = respostaOcsp;
	}

	@Override
	public final void execute() {
		List<CrlReference> revocationRefs;
		revocationRefs = signerData.getRevocationRefs();

		// Flags the missing mandatory attribute without returning; with no references, every later
		// branch is skipped anyway.
		if (revocationRefs.isEmpty() && politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_ets_revocationRefs.getId()))
			addStatus("erro.assinatura.atributo.obrigatorio.ausente.revocationRefs", status, 
					null, StatusVerificacaoEnum.INVALIDO);
				
		if (!revocationRefs.isEmpty() && politica.getPadrao() == Padrao.PADES) {
			addStatus("alerta.assinatura.atributo.nao.permitido.presente.revocationRefs", status, 
					null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);		
			return;
		}

		// checar as referências de revogação contra as LCRs e a resposta OCSP encontradas
		if ((politica.getPerfil() == Perfil.ADRC || politica.getPerfil() == Perfil.ADRA)
				&& !this.lcrs.isEmpty() && !revocationRefs.isEmpty()){

			OcspResponsesID ocspId = signerData.ocspResponsesId;
			boolean ocspOk = true;

			// If either the response or the signer's OCSP reference is absent, ocspOk stays true
			// and only the LCRs decide the outcome.
			if (this.respostaOcsp != null && ocspId != null) {
				try {
					boolean sameRespId = this.respostaOcsp.getBasicOCSPResp()
							.getResponderId().toASN1Object()
							.equals(ocspId.getOcspIdentifier().getOcspResponderID());
					boolean sameDate = this.respostaOcsp.getBasicOCSPResp()
							.getProducedAt().equals(ocspId.getOcspIdentifier()
									.getProducedAt().getDate());

					if (sameDate && sameRespId) {
						OtherHash calculatedHash = ocspId.getOcspRepHash();
						AlgoritmoHash algHash = AlgoritmoHash.getAlgoritmo(
								calculatedHash.getHashAlgorithm()
								.getAlgorithm().getId());
						ocspOk = Arrays.equals(
								X509Util.calcularHash(algHash,
										this.respostaOcsp.getBasicOCSPResp().getEncoded()),
								calculatedHash.getHashValue());

					} else {
						ocspOk = false;
					}
				} catch (Exception e) {
					ocspOk = false;
				}
			}

			// Count taken before pairing, so an unchanged size later means no LCR matched any
			// reference.
			int lcrTamanho = this.lcrs.size();

			Map<String, byte[]> hashTable = new HashMap<String, byte[]>();
			for (int i = 0; i < revocationRefs.size(); i++) {
				CrlReference crl = revocationRefs.get(i);

				try {
					X500Principal issuer = new X500Principal(crl.issuer.getEncoded());
					for (int j = 0; j < this.lcrs.size(); j++) {
						X509LCR lcr = this.lcrs.get(j);

						byte[] calculatedHashValue;
						// Caches each LCR's hash per algorithm. For example, three SHA-256
						// references against two LCRs cost at most two hash computations instead
						// of six.
						String chaveLcr = lcr.getChaveDaAutoridade() + "_" + lcr.getNumeroLCR() + "_" + crl.hashAlgorithm;
						if((calculatedHashValue = hashTable.get(chaveLcr)) == null) {	
							calculatedHashValue = X509Util.calcularHash(crl.hashAlgorithm, lcr.getX509crl().getEncoded());
							hashTable.put(chaveLcr, calculatedHashValue);
						}

						boolean mesmoHash = Arrays.equals(crl.hashValue, calculatedHashValue);

						if (mesmoHash) {
							if (crl.crlNumber != null && !crl.crlNumber.equals(lcr.getNumeroLCR()))
								addStatus("alerta.assinatura.atributo.revocationRefs.numero.serial.diferente", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);

							if (crl.issuedDate != null && !crl.issuedDate.equals(lcr.getDataPublicacao()))
								addStatus("alerta.assinatura.atributo.revocationRefs.data.diferente", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);

							if (!issuer.equals(lcr.getX509crl().getIssuerX500Principal()))
								addStatus("alerta.assinatura.atributo.revocationRefs.emissor.diferente",status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);

							// Removing the pair stops one LCR from satisfying two references.
							// Stepping i back compensates for the list shifting left, so the next
							// element is not skipped.
							revocationRefs.remove(i);
							this.lcrs.remove(j);

							i = i - 1;
							break;
						}
					}
				} catch (Exception er) {
				}
			}
			
			// Invalid when references remain, no LCR matched, and there is either no OCSP response
			// or an OCSP reference that failed its check.
			if ((!revocationRefs.isEmpty() && this.lcrs.size() == lcrTamanho && this.respostaOcsp == null)
				|| (this.respostaOcsp != null && ocspId != null && !ocspOk && !revocationRefs.isEmpty() && this.lcrs.size() == lcrTamanho))
			{
				addStatus("erro.assinatura.atributo.obrigatorio.invalido.revocationRefs",
						status, null, 
						StatusVerificacaoEnum.INVALIDO);
				return;
			}

			// Any LCR left without a reference, or a failed OCSP check, makes the attribute
			// incomplete.
			if (!this.lcrs.isEmpty() || !ocspOk) {
				addStatus("erro.assinatura.atributo.obrigatorio.incompleto.revocationRefs", 
						status, 
						null, StatusVerificacaoEnum.INVALIDO);
				return;
			}

			// For example, with three references and two LCRs that both match, one reference
			// remains while the LCR count fell from 2 to 0, so the excess alert is raised.
			if (!revocationRefs.isEmpty() && this.lcrs.size() != lcrTamanho)
				addStatus("alerta.assinatura.atributo.obrigatorio.excesso.revocationRefs",
						status,
						null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
		}
	}

}

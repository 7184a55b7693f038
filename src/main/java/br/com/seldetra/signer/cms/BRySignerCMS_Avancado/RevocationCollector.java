/*
 * Gathers revocation data for a signer's certificates. It matches the CRLs and the OCSP response
 * embedded in the signer's revocationValues attribute against the certificates list: matched CRLs
 * move into lcrs, and the certificates they cover are removed. Each outcome is recorded through
 * addStatus according to the policy. When the embedded data is missing, too short or matches
 * nothing, fetchExternalLcrs asks the chain manager for an OCSP response and CRLs for the
 * certificates that remain. PAdES policies collect nothing.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public final class RevocationCollector extends AbstractAttributeVerifier{

	public List<X509Certificado> certificates;
	public List<X509LCR> lcrs;
	public RespostaOCSPBasica respostaOcsp;

	/**
	 * Becomes false only when execute matches the embedded OCSP response to a certificate. While
	 * it is true, fetchExternalLcrs puts the signer certificate in front of the list even if it
	 * obtained a response.
	 */
	private boolean ocspUnresolved = true;
	private final GerenciadorDeCadeiaELCR chainManager;


	public RevocationCollector(StatusAssinaturaAbstract status,
			CmsSignatureBuilder builder, SignerInfoWrapper signerInfo,
			PoliticaAssinatura politica,
			GerenciadorDeCadeiaELCR manager) {
		super(status, builder, signerInfo, politica);
		this.certificates = new ArrayList<X509Certificado>();
		this.lcrs = new ArrayList<X509LCR>();
		this.chainManager = manager;
	}

	private List<X509LCR> getLcrs(){
		return lcrs;
	}

	private RespostaOCSPBasica getRespostaOcsp(){
		return respostaOcsp;
	}

	private void setCertificates(List<X509Certificado> certificates){
		// Copies the list, so the removals made by execute do not change the caller's list.
		this.certificates = new ArrayList<X509Certificado>(certificates);
	}

	@Override
	public final void execute() {
		// Cleared first, so a response from an earlier run is not kept when nothing matches this
		// time.
		this.respostaOcsp = null;
		List<X509LCR> revocationValues = signerData.getCrls();
		// Recording the missing attribute as invalid does not stop execution. The empty list later
		// leads to external fetching.
		if (revocationValues.isEmpty() && politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId()) && politica.getPadrao() != Padrao.PADES)
			addStatus("erro.assinatura.atributo.obrigatorio.ausente.revocationValues", status, 
					null, StatusVerificacaoEnum.INVALIDO);
				
		// Under PAdES, embedded revocationValues yield only an alert, and the next check ends
		// PAdES runs in every case.
		if (!revocationValues.isEmpty() && politica.getPadrao() == Padrao.PADES) {
			addStatus("alerta.assinatura.atributo.nao.permitido.presente.revocationValues", status, 
					null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);		
			return;
		}
		
		if (politica.getPadrao() == Padrao.PADES) return;

		// checar os valores presentes na resposta contra os contidos no atributo encontrado
		RespostaOCSPBasica ocspResponse = this.signerData.ocspResponse;

		if (this.certificates.isEmpty() || revocationValues.isEmpty()){
			fetchExternalLcrs();
		} else {
			// Taken before OCSP matching, so a certificate removed by the OCSP match counts as
			// progress in the comparison after the CRL loop.
			int copySize = this.certificates.size();

			if (ocspResponse != null) {
				// With no signer on the response, the first certificate for which isEmitida is
				// true is treated as covered by it and removed.
				if(ocspResponse.getSignatario() == null) {
					for(int i = 0; i < this.certificates.size(); i++) {
						if(ocspResponse.isEmitida(this.certificates.get(i))) {
							this.certificates.remove(i);
							this.ocspUnresolved = false;
							this.respostaOcsp = ocspResponse;
							break;
						} 
					}
				}else if(ocspResponse.isEmitida(ocspResponse.getSignatario())) {
					for (int i = 0; i < this.certificates.size(); i++) {
						if (ocspResponse.getSignatario().equals(this.certificates.get(i))
								|| ocspResponse.getSignatario().isEmitido(this.certificates.get(i))) {
							this.certificates.remove(i);
							this.respostaOcsp = ocspResponse;
							this.ocspUnresolved = false;
							break;
						}
					}
				}
			}

			// Too few CRLs means fewer CRLs than certificates, with one extra certificate allowed
			// when an OCSP response exists. For example, with 2 CRLs and 3 certificates plus OCSP,
			// 2+1<3 is false, so matching runs; without OCSP the data is fetched externally.
			if (revocationValues.size() < this.certificates.size()
					&& (ocspResponse == null || revocationValues.size() + 1 < this.certificates.size())) {
				// The incomplete error is raised only when both lists are non-empty and the
				// attribute is mandatory; external fetching happens either way.
				if(!this.certificates.isEmpty() && !revocationValues.isEmpty()) {
					if(politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId()))
						addStatus("erro.assinatura.atributo.obrigatorio.incompleto.revocationValues", status, null, StatusVerificacaoEnum.INVALIDO);
				}
				fetchExternalLcrs();
			}
			else {
				for (int i = 0; i < revocationValues.size(); i++) {
					X509LCR lcr = revocationValues.get(i);
					for (int j = 0; j < this.certificates.size(); j++) {
						if (lcr.isEmitida(this.certificates.get(j))){

							this.lcrs.add(lcr);
							// Removing CRL i shifts the next CRL into slot i, so i is stepped
							// back. With CRLs [A,B] where A matches, i goes to -1 and then 0, and
							// B is checked at index 0.
							revocationValues.remove(i);
							this.certificates.remove(j);

							i = i -1;
							break;
						}
					}
				}

				// No certificate was removed by either matching step, so the embedded values cover
				// nothing.
				if (this.certificates.size() == copySize) {
					addStatus("erro.assinatura.atributo.obrigatorio.invalido.revocationValues", status, 
							null, StatusVerificacaoEnum.INVALIDO);
					fetchExternalLcrs();
					return;
				}
				
				else if ((!this.certificates.isEmpty() && !revocationValues.isEmpty() &&
					politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId())) ||
					(ocspResponse != null && this.certificates.size() == 1 && revocationValues.isEmpty() && 
					politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId()))){
					addStatus("erro.assinatura.atributo.obrigatorio.incompleto.revocationValues", 
							status, null, 
							StatusVerificacaoEnum.INVALIDO);
					fetchExternalLcrs();
					return;

				} 
				else if (!revocationValues.isEmpty()) {
					addStatus("alerta.assinatura.atributo.obrigatorio.excesso.revocationValues", 
							status, 
							null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
					// Certificates left over still have their data fetched.
					if (!this.certificates.isEmpty())
						fetchExternalLcrs();
				}
			}
			
		}
	}


	/**
	 * Asks for an OCSP response for the signer certificate together with the first listed
	 * certificate. Exceptions are ignored, including an empty list.
	 */
	private void fetchExternalLcrs(){
		X509Certificado certificate = this.signerData.certificate;

		try {
			this.respostaOcsp = this.chainManager.getRespostaOCSP(certificate, this.certificates.get(0));
		}catch (Exception e) { }

		// This condition reduces to respostaOcsp == null || ocspUnresolved. The identical check
		// below removes the certificate inserted here, and nothing in this class assigns either
		// field between the two checks.
		if(this.respostaOcsp == null || (this.respostaOcsp != null && ocspUnresolved))
			this.certificates.add(0,certificate);

		List<X509LCR> lcrs = new ArrayList<X509LCR>();

		// The informational statuses below are added only for a CADES status whose policy profile
		// is PBAD.
		boolean isPBAD = (this.status.getPadraoAssinatura() == PadraoAssinaturaEnum.CADES && ((StatusAssinaturaAvancado)this.status).getStatusPoliticaAssinatura().getPerfil().isPBAD());

		try {
			// On failure the local list stays empty, so no external CRL is appended.
			lcrs = this.chainManager.getLCR(this.certificates);
			if(isPBAD) {
				addStatus("info.assinatura.revocationValues.externos", this.status, null, null);
			}

		}  catch (Exception e) {
			if(isPBAD) {
				addStatus("info.assinatura.revocationValues.externos.erro", this.status, null, null);
			}
		}

		if(this.respostaOcsp == null ||(this.respostaOcsp != null && ocspUnresolved)) {
			this.certificates.remove(0);
		}

		for(X509LCR lcr: lcrs)
			this.lcrs.add(lcr);

	}


	/**
	 * Performs the same OCSP lookup and conditional insert as fetchExternalLcrs, but fetches no
	 * CRLs and leaves the inserted certificate in the list.
	 */
	private void fetchOcspResponse(X509Certificado certificado){
		try {
			this.respostaOcsp = chainManager.getRespostaOCSP(certificado, this.certificates.get(0));
		} catch (Exception e) {	}

		if (this.respostaOcsp == null || (this.respostaOcsp != null && ocspUnresolved))
			this.certificates.add(0, certificado);
	}

}

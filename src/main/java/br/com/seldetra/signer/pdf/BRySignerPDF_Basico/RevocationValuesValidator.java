package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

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

/**
 * Pairs the CRLs of the revocation-values attribute with the certificates in certificados. Matched
 * CRLs move to lcrs, and certificates left over have their revocation data fetched through
 * gerenciadorCadeia.
 */
public final class RevocationValuesValidator extends BaseVerification {

	public List<X509Certificado> certificados = new ArrayList<X509Certificado>();
	public List<X509LCR> lcrs = new ArrayList<X509LCR>();
	public RespostaOCSPBasica ocspResponse;
	//indica que nenhum certificado da lista foi coberto pela resposta OCSP
	private boolean certificadoPendente = true;
	private final GerenciadorDeCadeiaELCR gerenciadorCadeia;

	/**
	 * BaseVerification da assinatura
	 *
	 * @param statusAssinatura
	 */
	public RevocationValuesValidator(final StatusAssinaturaAbstract statusAssinatura, ContainerCMS container, AssinaturaCMS dataHolder, PoliticaAssinatura politica, GerenciadorDeCadeiaELCR gerenciadorCadeia) {
		super(statusAssinatura, container, dataHolder, politica);
		this.gerenciadorCadeia = gerenciadorCadeia;
	}


	private List<X509LCR> getLcrs() {
		return this.lcrs;
	}
	
	private RespostaOCSPBasica getOcspResponse() {
		return this.ocspResponse;
	}

	private void setCertificados(List<X509Certificado> certificados) {
		this.certificados = new ArrayList<X509Certificado>(certificados);
	}

	@Override
	public final void verificar() {
		// Reset so a response from an earlier run does not remain. The field is set again only
		// when the signature's response covers a certificate.
		ocspResponse = null;
		List<X509LCR> revocationValues = dados.getCrlValues();
		if (revocationValues.isEmpty()  && politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId())
				//Nao deve obter este alerta quando a assinatura for oriunda de PAdES
				&& politica.getPadrao() != Padrao.PADES) {
				adicionarMensagem("erro.assinatura.atributo.obrigatorio.ausente.revocationValues", status, null, StatusVerificacaoEnum.INVALIDO);
		}
		//Revocation Values nao permitido para PAdES
		if (!revocationValues.isEmpty() && politica.getPadrao() == Padrao.PADES) {
			adicionarMensagem("alerta.assinatura.atributo.nao.permitido.presente.revocationValues", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			return;
		}

		// PAdES stops here whether or not values are present.
		if(politica.getPadrao() == Padrao.PADES)
			return;

		//resposta OCSP presente na assinatura
		RespostaOCSPBasica ocspResponse = dados.basicOcspResponse;

		//nao ha refs para validar, por enquanto nao ha mais nada a fazer 
		//nem do cliente
		if (certificados.isEmpty() || revocationValues.isEmpty()) {
			// With nothing to match, everything still listed is fetched from outside.
			completarRevocationValues();
			return;
		}

		int quantidade_de_certificados = certificados.size();
		if(ocspResponse != null) {							
			//Alguma resposta dos OCSPResponses for a do signatario
			if(ocspResponse.getSignatario() == null) {
				//A OCSPResponse tem additional certificates (porém nao possui um em especifico)
				for(int indiceCert = 0; indiceCert < certificados.size (); indiceCert++) {
					X509Certificado certificadoExemplo = certificados.get(indiceCert);
					
					if(ocspResponse.isEmitida(certificadoExemplo)) {
						certificados.remove(indiceCert);
						certificadoPendente = false;
						this.ocspResponse = ocspResponse;
						// Ends the loop after the first covered certificate, so only one is
						// removed.
						indiceCert = certificados.size();
					}
				}
			} else { 
				// When the response names a signer, only that signer or certificates it issued
				// count as covered.
				if(ocspResponse.isEmitida(ocspResponse.getSignatario())) {					
					for(int indiceCert = 0; indiceCert < certificados.size(); indiceCert ++) {
						X509Certificado certificadoExemplo = certificados.get(indiceCert);
						
						if(ocspResponse.getSignatario().equals(certificadoExemplo) || ocspResponse.getSignatario().isEmitido(certificadoExemplo)) {
							certificados.remove(indiceCert);
							this.ocspResponse = ocspResponse;
							certificadoPendente = false;							
							indiceCert = certificados.size();
						}
					}
				}
			} 
		}
		
		// atributo possui algum valor nao obrigatorio auxiliar diferente do Signatario
		if(revocationValues.size () < certificados.size () 
				&& (ocspResponse == null 
				|| revocationValues.size() + 1 < certificados.size())) {

			// There are fewer values than certificates, with one extra allowed when an OCSP
			// response is present. For example, 1 CRL, 3 certificates and an OCSP response give 1
			// + 1 < 3, so this path is taken.
			if (!certificados.isEmpty() && !revocationValues.isEmpty() && politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId())) {
				adicionarMensagem("erro.assinatura.atributo.obrigatorio.incompleto.revocationValues", status, null, StatusVerificacaoEnum.INVALIDO);
			}
			//completa o Revocation Values
			completarRevocationValues();
			return;
		}


		//Obter a LCR correspondente ao certificado assinante
		//for das CRLs (do atributo presente na assinatura)
		for(int i = 0; i < revocationValues.size(); i++) {
			X509LCR lcr = revocationValues.get(i);
			// for dos Certificates Values (do atributo presente
			// na assinatura)
			for (int j = 0; j < certificados.size(); j++) {
				if(lcr.isEmitida(certificados.get(j))) {
					//se eh emitida deixa de ser a LCR para baixar
					lcrs.add(lcr);
					revocationValues.remove(i);
					certificados.remove(j);
					// Goes back one step so the CRL shifted into slot i is checked; each CRL and
					// certificate are paired at most once.
					i--;
					break;
				}
			}
		}

		//Se nao tiver nenhuma lcr corresponde ao certificado invalido
		if(quantidade_de_certificados == certificados.size()) {
			// The count was taken before the OCSP step, so this is reached only when neither OCSP
			// nor any CRL covered a certificate.
			adicionarMensagem("erro.assinatura.atributo.obrigatorio.invalido.revocationValues", status, null, StatusVerificacaoEnum.INVALIDO);

			completarRevocationValues();

			return;
		}


		//Certificates Values ou OCSPResponse nao foram compativeis com o certificado
		//parte do atributo obrigatorio foi obtido
		if(!certificados.isEmpty() && !revocationValues.isEmpty()
				&& politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId())
				 ||

				//tem a OCSPResponse e certificates ainda estao no atributo (eh apenas o signatario) 
				//inarredavelmente é o signatário que falta
				ocspResponse != null && certificados.size() == 1 && revocationValues.isEmpty()
				&& politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_ets_revocationValues.getId())) {			

			//Atributo obrigatorio incompleto nao possui referencia para valores
			//somente pode conter a lista de LCRs
			//e no OCSPResponses nao eh possivel guardar os valores extra caso
			//o mesmo exista junto fora do signatario
			adicionarMensagem("erro.assinatura.atributo.obrigatorio.incompleto.revocationValues",  status, null, StatusVerificacaoEnum.INVALIDO);

			completarRevocationValues();
			return;
		} 
		
		if(!revocationValues.isEmpty()) {
			//Ficaram valores que nao correspondem a certificados do atributo
			adicionarMensagem("alerta.assinatura.atributo.obrigatorio.excesso.revocationValues",  status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
			// Extra values give an alert; certificates left over still have their data fetched.
			if(!certificados.isEmpty()) {
				completarRevocationValues();
			}
			return;
		}
	}
	
	/**
	 * Fetches an OCSP response for the signer and the first remaining certificate, then CRLs for
	 * the remaining certificates, and appends them to lcrs.
	 */
	private void completarRevocationValues() {
		//baixar CRL dos certificados que restaram
		X509Certificado signatario = dados.certificate;

		try {
			// On any exception, such as an empty certificados list, ocspResponse keeps its earlier
			// value.
			ocspResponse = gerenciadorCadeia.getRespostaOCSP(signatario, certificados.get(0));
		} catch (Exception e) {
		}
		
		// The signer goes in at index 0 so the CRL fetch covers it. The same test at the removal
		// below reads fields nothing changes in between, so the add and the remove always pair up.
		if(ocspResponse == null || (ocspResponse != null && certificadoPendente)) {
			//retorna o assinante pois nao tem uma ocspResponse ou é a resposta dele
			//(necessario para o RevocationRefs e o baixar LCR do GerenciadorDeCadeiaELCR)
			certificados.add(0, signatario);
		}
		
		List<X509LCR> lcrsExternas = new ArrayList<X509LCR>();
		//baixar crls externos somente para pbad
		boolean infoExterno = status.getPadraoAssinatura() == PadraoAssinaturaEnum.CADES && ((StatusAssinaturaAvancado) status).getStatusPoliticaAssinatura().getPerfil().isPBAD(); 

		try {
			lcrsExternas = gerenciadorCadeia.getLCR(certificados);
			if(infoExterno) {
				adicionarMensagem("info.assinatura.revocationValues.externos", status, null, null);
			}
		}catch(Exception e) {
			if(infoExterno) {
				adicionarMensagem("info.assinatura.revocationValues.externos.erro", status, null, null);
			}
		}
		
		if(ocspResponse == null || (ocspResponse != null && certificadoPendente)) {			
			//p/ nao acontecer de ficar o assinante sozinho e o ocspResponse nulo
			certificados.remove(0);	
		}

		for(X509LCR lcr : lcrsExternas) {
			lcrs.add(lcr);
		}
	}
	
	
	private void buscarRespostaOcsp(X509Certificado signatario) {
		try {
			ocspResponse = gerenciadorCadeia.getRespostaOCSP(signatario, certificados.get(0));
		} catch (Exception e) {
			//quando há algum problema na conexão (ex: ocsp fora do ar, etc)
			//eu continuei verificando a assinatura mas sem a resposta
			//do OCSP (já está nula)
		}
		
		if(ocspResponse == null || (ocspResponse != null && certificadoPendente)) {
			//retorna o assinante pois nao tem uma ocspResponse ou é a resposta dele
			certificados.add(0, signatario);
		}
	}
}
